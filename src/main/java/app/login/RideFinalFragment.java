/*
 * Shows the end-of-ride screen for one reservation: it loads the ride's charges and rating
 * prompts, lets the rider pick a preset or custom tip, rate the ride and comment, then submits the
 * review. onCreateView builds the views and wires the submit button. onActivityCreated requests
 * the ride details. detailsCallback then sets the money format and fills an ActionAdapter with
 * charge rows followed by rating rows. Tip taps, the custom-tip popup and row rebinds all read and
 * write the shared fields selectedTip, customTip, baseTotal and fixedCharges, and the total row
 * shows baseTotal plus the chosen tip. The rating bar and comment box write straight into
 * submitRequest, which submitReview completes and sends.
 */
package app.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.model.ChargeItem;
import app.model.RatingItem;
import app.model.RideDetailsResponse;
import app.model.RideInfoRequest;
import app.model.TipOption;
import app.model.ReviewSubmission2;
import app.model.ApiResponse;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.components.ExpandableHeightListView;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.ApiClient.ApiCallback;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RideFinalFragment extends Fragment {
	private ApiClient api = null;
    private View rootView = null;
    private ExpandableHeightListView actionList = null;
	private Button submitButton = null;
	private View popupMask = null;
	/**
	 * Read from shared preferences in onActivityCreated; sent with both the details request and
	 * the review submission.
	 */
	private String sessionToken = "";
	/**
	 * Created in onActivityCreated before the details request; the rating listener and comments
	 * watcher fill it as the rider types, and submitReview adds the remaining fields.
	 */
	ReviewSubmission2 submitRequest;
	RideDetailsResponse rideInfo;
	/**
	 * Null until a successful details response; the adapter and the popup are only reachable after
	 * that response, so their formatting calls can rely on it.
	 */
	DecimalFormat moneyFormat;
	/**
	 * Amount the tip is added to: the fixed charges summed once during binding, or the
	 * "TotalWithoutTip" charge value once the custom tip button is tapped.
	 */
	double baseTotal = 0;
	/**
	 * Taken from the launching intent's "RES_NO" extra; stays null if the extra is absent.
	 */
	String resNo = "";

    /**
     * Wraps one list row's data, a ChargeItem with type 0 or a RatingItem with type 1; the type
     * picks the row layout through getItemViewType.
     */
    public class ActionItem
    {
    	private Object value;
    	private int type;

    	public ActionItem(Object value, int type)
    	{
    		this.value = value;
    		this.type = type;
    	}

        public int getType()
        {
            return type;
        }
    }

    /**
     * Acts only on a successful RideDetailsResponse; any other result leaves the screen without a
     * list and shows no message.
     */
    private ApiCallback detailsCallback = new ApiCallback()
    {
        @Override
        public void onResponse(ApiResponse result)
        {
            if (result.getCode() == ApiResponse.SUCCESS && result instanceof RideDetailsResponse) {
                rideInfo = (RideDetailsResponse)result;
                // The currency symbol (or "$" when missing or empty) becomes a literal prefix
                // before "0.00", so 12.5 formats as "$12.50"; getPositivePrefix later returns that
                // symbol so it can be stripped from charge values.
                moneyFormat = new DecimalFormat((rideInfo.getCurrencySymbol() != null && !rideInfo.getCurrencySymbol().equals("") ? rideInfo.getCurrencySymbol() : "$") + "0.00");
                
                // Retrieve some data points from rideDetails to apply them to the view
                try {
                	if (rideInfo.getTitle() != null && !rideInfo.getTitle().isEmpty()) getActivity().setTitle(rideInfo.getTitle());
                } catch (Exception ex) { ex.printStackTrace(); }

                try {
                	if (rideInfo.getSubmitText() != null && !rideInfo.getSubmitText().isEmpty()) submitButton.setText(rideInfo.getSubmitText());
                } catch (Exception ex) {}

                try {
                	if (rideInfo.getSubmitStyle() != null && !rideInfo.getSubmitStyle().isEmpty()) applyStyle(submitButton, rideInfo.getSubmitStyle());
                } catch (Exception ex) { ex.printStackTrace(); }

                // Charge rows come first and rating rows after them, in the order the response
                // lists them.
                ArrayList<ActionItem> adapterItems = new ArrayList<>();
                
                // Any exception while building the adapter is swallowed, leaving the list without
                // an adapter.
                try
                {
                	if (rideInfo.getChargeItems() != null && !rideInfo.getChargeItems().isEmpty())
                		for(ChargeItem item : rideInfo.getChargeItems()) {
                			adapterItems.add(new ActionItem(item, 0));
                		}
                	
                	if (rideInfo.getRatingItems() != null && !rideInfo.getRatingItems().isEmpty())
                		for(RatingItem item : rideInfo.getRatingItems()) {
                			adapterItems.add(new ActionItem(item, 1));
                		}

        			ActionAdapter adapter = new ActionAdapter(getActivity());
        			adapter.setItems(adapterItems);
        			adapter.notifyDataSetChanged();
        			
            		actionList.setAdapter(adapter);
                    actionList.setExpanded(true);
        			actionList.setVisibility(View.VISIBLE);
                }
                catch (Exception ex) {}
            }
        }
    };

    /**
     * On success it toasts and closes the activity; otherwise it alerts with the server message
     * when that is non-blank, or with a generic error text.
     */
    private ApiCallback submitCallback = new ApiCallback()
    {
        @Override
        public void onResponse(ApiResponse result)
        {
            if (result.getCode() == ApiResponse.SUCCESS) {
            	AppUtils.showToast(getActivity(), "Ride Review Successfully submitted");
            	getActivity().finish();
            } else if (result.getMessage()!=null&&result.getMessage().trim().length()!=0){
            	AppUtils.showAlertDialog(getActivity(), "Ride Review", result.getMessage(), null);
            } else {
            	AppUtils.showAlertDialog(getActivity(), "Ride Review", "An error occured", null);
            }
        }
    };
    
    /**
     * Views of one charge row; charges gathers, without duplicates (by equals), every ChargeItem
     * this row view has been bound to, and the total row searches that list.
     */
    public class GratuityHolder
    {
    	public ArrayList<ChargeItem> charges = new ArrayList<>();
    	public LinearLayout titleRow;
    	public TextView caption;
    	public TextView value;
    	public LinearLayout buttonRow;
    }
    
    /**
     * commentsWatcher is kept on the holder so the next bind can remove it before adding a new
     * one.
     */
    public class RatingHolder
    {
    	public LinearLayout ratingRow;
    	public LinearLayout commentsRow;
    	public RatingBar ratingBar;
    	public EditText comments;
    	public TextView title;
    	public ImageButton clearRatingButton;
    	public ImageButton clearCommentsButton;
    	public TextWatcher commentsWatcher;
    }
    
    private class ActionAdapter extends BaseAdapter
    {
    	private LayoutInflater inflater = null;
    	private ArrayList<ActionItem> items = null;
    	/**
    	 * The row view being built by getRowView and returned at its end.
    	 */
    	private View currentView = null;
    	/**
    	 * gratuityHolder and ratingHolder point at the holder of the row bound most recently;
    	 * click handlers reload ratingHolder from the clicked view's tag for that reason.
    	 */
    	private GratuityHolder gratuityHolder = null;
    	/**
    	 * Holder of the total row (display type 3 whose value contains "+"); setTotalText writes
    	 * into it, so it must have been bound before that call.
    	 */
    	private GratuityHolder activeGratuity = null;
    	private RatingHolder ratingHolder = null;
    	/**
    	 * Tip buttons that clearSelection resets; entries are added only while the list is shorter
    	 * than the current charge's option count, so buttons created by later rebinds are not
    	 * added.
    	 */
    	private ArrayList<TextView> gratuityButtons = new ArrayList<>();
    	
    	/**
    	 * Preset tip tap: drops any custom amount, clears every flag, flags this option and shows
    	 * baseTotal plus its amount, e.g. 40.00 + 6.00 shows "$46.00"; the final notify rebinds so
    	 * every button redraws from the flags.
    	 */
    	private OnClickListener buttonClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				customTip = 0;
				
				TextView btn = (TextView)view;
				TipOption tip = (TipOption)view.getTag();
				
				// clear selection
				clearSelection();
				
				// select the current item
				tip.setSelected(true);
				btn.setBackground(getResources().getDrawable(R.color.light_green));
				
				// calculate the total
				selectedTip = tip.getAmount();
				setTotalText(baseTotal + selectedTip);
				
				// refresh by observable pattern using the notify
				((ActionAdapter)actionList.getAdapter()).notifyDataSetChanged();
			}
		};
		
		public void setItems(ArrayList<ActionItem> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}
		
		/**
		 * Resets the background and selected flag of each tracked button through the TipOption in
		 * its tag, then rebinds so the rows redraw.
		 */
		public void clearSelection() {
			// clear selection
			for (TextView tv:gratuityButtons) {
				tv.setBackground(getResources().getDrawable(android.R.drawable.btn_default));
				TipOption tip = (TipOption)tv.getTag();
				if (tip.isSelected()) {
					tip.setSelected(false);
					tv.setSelected(false);
				}
			}
			
			ActionAdapter adapter = (ActionAdapter)actionList.getAdapter();
			adapter.notifyDataSetChanged();
		}
		
		public void setTotalText(double total) {
			activeGratuity.value.setText(moneyFormat.format(total));
		}
		
		public void setActiveGratuity(GratuityHolder holder) {
			activeGratuity = holder;
		}

    	public ActionAdapter(Context context)
    	{
    		items = new ArrayList<>();
    		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
        	return getRowView(position, convertView, parent, false);
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Returns the ActionItem type (0 or 1); together with getViewTypeCount returning 2, a
         * recycled view only comes back for a row of the same type, so the holder cast from its
         * tag matches.
         */
        @Override
    	public int getItemViewType(int position)
    	{
    	    return items.get(position).getType();
    	}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	return getRowView(position, convertView, parent, true);
        }
    	
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        /**
         * Inflates a new row or reuses convertView with the holder in its tag, then binds the
         * charge or rating at this position into that holder.
         */
        public View getRowView(int position, View convertView, ViewGroup parent, boolean isSelected)
        {
        	currentView = convertView;

        	// Get data
        	final ActionItem item = items.get(position);

        	// calculating type of item.
        	final int type = getItemViewType(position);
        	
        	// A NullPointerException anywhere in binding is caught silently and the partly bound
        	// view is still returned.
        	try
        	{
        		if (currentView == null)
        		{
        			if (type == 0) {
        				gratuityHolder = new GratuityHolder();
        				currentView = inflater.inflate(R.layout.item_ride_final_gratuity_actions, null);
        				gratuityHolder.titleRow = (LinearLayout)currentView.findViewById(R.id.llTitleWithValue);
        				gratuityHolder.caption = (TextView)currentView.findViewById(R.id.tvCaption);
        				gratuityHolder.value = (TextView)currentView.findViewById(R.id.tvValue);
        				gratuityHolder.buttonRow = (LinearLayout)currentView.findViewById(R.id.llGratuityButtons);
        		        currentView.setTag(gratuityHolder);
        			} else {
        				ratingHolder = new RatingHolder();
        				currentView = inflater.inflate(R.layout.item_ride_final_rating_actions, null);
        				ratingHolder.ratingRow = (LinearLayout)currentView.findViewById(R.id.llRatingBar);
        				ratingHolder.commentsRow = (LinearLayout)currentView.findViewById(R.id.llComments);
        				ratingHolder.comments = (EditText)currentView.findViewById(R.id.etComments);
        				ratingHolder.title = (TextView)currentView.findViewById(R.id.tvRatingBarCaption);
        				ratingHolder.clearRatingButton = (ImageButton)currentView.findViewById(R.id.btnRatingsBarClear);
        				ratingHolder.clearCommentsButton = (ImageButton)currentView.findViewById(R.id.btnCommentsClear);
        				// Both clear buttons carry their holder as a tag so their click handlers
        				// act on their own row, not on the last one bound.
        				ratingHolder.clearCommentsButton.setTag(ratingHolder);
        				ratingHolder.ratingBar = (RatingBar)currentView.findViewById(R.id.rbRatingBar);
        				ratingHolder.clearRatingButton.setTag(ratingHolder);
        				try {
        					Drawable stars = ratingHolder.ratingBar.getProgressDrawable();
							// Tints the star drawable; if that fails the exception is only printed
							// and the default stars stay.
							DrawableCompat.setTint(stars, Color.parseColor("#E6C200"));
						} catch (Exception ex) { ex.printStackTrace(); }
        				currentView.setTag(ratingHolder);
        			}
        		} else {
    				// view is recycled. Use its existing holder
    				if (type == 0) gratuityHolder = (GratuityHolder)currentView.getTag();
    				else ratingHolder = (RatingHolder)currentView.getTag();
        		}
        		
                // update view items
                if (type == 0)
                {
                	ChargeItem charge = (ChargeItem)items.get(position).value;
                	if (!gratuityHolder.charges.contains(charge)) gratuityHolder.charges.add(charge);
                	
                	// Display types 0 to 3 show the caption row, aligned center, left and right
                	// for 0, 1 and 2, while 3 puts the caption left and a value right; type 4
                	// shows the tip button row. Any other value sets nothing, so a recycled view
                	// keeps its old visibility.
                	switch(charge.getDisplayType()) {
	                	case 0:
	                	case 2:
	                	case 1:
	                	case 3:
		            		gratuityHolder.titleRow.setVisibility(View.VISIBLE);
		            		gratuityHolder.value.setVisibility(View.GONE);
		            		gratuityHolder.buttonRow.setVisibility(View.GONE);
		                	gratuityHolder.caption.setText(charge.getCaption());
		            		if (charge.getCaptionStyle()!=null&&!charge.getCaptionStyle().isEmpty()) applyStyle(gratuityHolder.caption, charge.getCaptionStyle());
		            		if (charge.getDisplayType() == 0) gratuityHolder.caption.setGravity(Gravity.CENTER);
		            		if (charge.getDisplayType() == 1) gratuityHolder.caption.setGravity(Gravity.LEFT);
		            		if (charge.getDisplayType() == 2) gratuityHolder.caption.setGravity(Gravity.RIGHT);
		            		if (charge.getDisplayType() == 3) {
		            			gratuityHolder.caption.setGravity(Gravity.LEFT);
			                	gratuityHolder.value.setVisibility(View.VISIBLE);
			                	gratuityHolder.value.setGravity(Gravity.RIGHT);
			                	// A value with "+" marks the total row; its value names the keys
			                	// of the charges summed into it, and this row becomes the target
			                	// of setTotalText.
			                	if (charge.getValue().contains("+")) {
			                		setActiveGratuity(gratuityHolder);
			                		
			                		for (ChargeItem listed:gratuityHolder.charges) {
			                			// Matching is by substring: with value "Fare+Tolls+Tip",
			                			// charges keyed "Fare", "Tolls" and "Tip" all match, as
			                			// would any key contained in another.
			                			if (charge.getValue().indexOf(listed.getKey()) != -1) {
			                				// A charge with tip options adds its selected preset's
			                				// amount; a charge without options counts as a fixed
			                				// charge.
			                				if (listed.getTipOptions() != null)
			                					for (TipOption tip:listed.getTipOptions()) {
			                						if (tip.isSelected()) {
			                							// take the selected preset tip
			                							if (tip.getType() == 0)
			                								selectedTip = tip.getAmount();
			                							// The loop stops at the first selected option even
			                							// when it is the custom one, which leaves
			                							// selectedTip as the custom amount set on save.
			                							break;
			                						}
			                					}
			                				else fixedCharges.add(listed);
			                			}
			                		}
			                		
			                		// getView runs many times, so fixed charges are added into
			                		// baseTotal only once. Each value must parse as a double once
			                		// the currency symbol and grouping commas are removed.
			                		if (!tipsInitialized && fixedCharges != null && !fixedCharges.isEmpty()) {
			                			// fixedCharges gains entries on every bind, but this flag
			                			// lets the sum into baseTotal happen only on the first.
			                			tipsInitialized = true;
			                			for (ChargeItem s:fixedCharges) {
			                				// With prefix "$", a value of "$1,234.50" becomes
			                				// "1234.50" and adds 1234.5.
			                				baseTotal = baseTotal + Double.parseDouble(s.getValue().replace(moneyFormat.getPositivePrefix(),"").replace(",",""));
			                			}
			                		}
			                		
			                		try {
			                			gratuityHolder.value.setText(moneyFormat.format(baseTotal+selectedTip));
			                		} catch (Exception ex) {
			                			gratuityHolder.value.setText("$"+baseTotal+selectedTip);
			                		}
			                	}
			                	else gratuityHolder.value.setText(charge.getValue());
		            		
		            		
			                	// The value style is applied for display type 3 rows only.
			                	if (charge.getValueStyle()!=null&&!charge.getValueStyle().isEmpty()) applyStyle(gratuityHolder.value, charge.getValueStyle());
		            		}
		            		
	                		break;
	                	case 4:
		            		// The button row is rebuilt from scratch on each bind, so the buttons
		            		// always reflect the current TipOption flags and customTip.
		            		gratuityHolder.buttonRow.setVisibility(View.VISIBLE);
		            		gratuityHolder.titleRow.setVisibility(View.GONE);
		            		gratuityHolder.buttonRow.removeAllViewsInLayout();
		            		
		                	// Each option becomes a zero-width button with weight 1, so all
		                	// options share the row's width equally.
		                	for(TipOption pair:charge.getTipOptions()) {
			            		TextView btn = null;
		                		if (pair.getType() == 0) {
		                			String caption = "";
		                			btn = new TextView(getActivity(), null, android.R.style.Holo_ButtonBar);
				            		btn.setTag(pair);
				                	LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
				                	params.weight=1;
				                	btn.setLayoutParams(params);
				                	btn.setGravity(Gravity.CENTER);
				                	btn.setBackground(getResources().getDrawable(android.R.drawable.btn_default));
				                	// Caption plus description builds e.g. " 15%" then "
				                	// 15%\n$6.00", the description going on a second line.
				                	if (pair.getCaption() != null && !pair.getCaption().isEmpty()) caption = caption+" "+pair.getCaption();
	                				if (pair.getDescription() != null && !pair.getDescription().isEmpty()) caption = caption+"\n"+pair.getDescription();
	                				btn.setText(caption);
	                				btn.setOnClickListener(buttonClickListener);
				                	if (pair.isSelected()) btn.setBackground(getResources().getDrawable(R.color.light_green));
		                		} else {
				            		btn = new TextView(getActivity(), null, android.R.style.Holo_ButtonBar);
				            		btn.setTag(pair);
				                	LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
				                	params.weight=1;
				                	btn.setLayoutParams(params);
				                	btn.setGravity(Gravity.CENTER);
				                	btn.setBackground(getResources().getDrawable(android.R.drawable.btn_default));
				                	try {
				                		String caption = "Custom";
				                		// The custom button is highlighted and shows its amount as
				                		// soon as a custom amount exists, even while a preset is
				                		// flagged.
				                		if (customTip>0 || pair.isSelected()) {
				                			btn.setBackground(getResources().getDrawable(R.color.light_green));
				                			caption = "Custom"+"\n"+moneyFormat.format(customTip);
				                		}
				                		btn.setText(caption);
					                	btn.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View view) {
												// for a custom tip, drop the preset tip and start from the total without tip
												selectedTip = 0;
												// A custom tip starts from the "TotalWithoutTip"
												// charge rather than the summed fixed charges. That
												// charge's value must parse once the currency symbol
												// and grouping commas are removed.
												for (ChargeItem s:rideInfo.getChargeItems()) {
													// A custom tip starts from the TotalWithoutTip
													// charge; if no charge has that key, baseTotal keeps
													// its previous value.
													if (s.getKey().equals("TotalWithoutTip")) baseTotal = Double.parseDouble(s.getValue().replace(moneyFormat.getPositivePrefix(),"").replace(",",""));
												}
												showGratuityPopup(view);
											}
										});
				                	} catch (Exception ex) {
				                		btn.setText("Custom");
					                	btn.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View view) {
												// for a custom tip, drop the preset tip and start from the total without tip
												selectedTip = 0;
												for (ChargeItem s:rideInfo.getChargeItems()) {
													if (s.getKey().equals("TotalWithoutTip")) baseTotal = Double.parseDouble(s.getValue().replace(moneyFormat.getPositivePrefix(),"").replace(",",""));
												}
												
												showGratuityPopup(view);
											}
										});
				                	}
		                		}
			                	gratuityHolder.buttonRow.addView(btn);
			                	
			                	// The list is capped at the option count, so each button created
			                	// on a rebind is dropped once the list is full.
			                	if (gratuityButtons.size() < charge.getTipOptions().size()) gratuityButtons.add(btn);
		                	}

		                	break;
                	}
                } else {
                	RatingItem rating = (RatingItem)items.get(position).value;
                	
                	// Rating type 0 shows the star bar and type 1 the comments box; other types
                	// change nothing.
                	switch(rating.getType()) {
                		case 0:
                			ratingHolder.commentsRow.setVisibility(View.GONE);
                			ratingHolder.ratingRow.setVisibility(View.VISIBLE);
                			if (rating.getCaption()!=null&&!rating.getCaption().isEmpty()) {
                				ratingHolder.title.setVisibility(View.VISIBLE);
                				ratingHolder.title.setText(rating.getCaption());
                			} else ratingHolder.title.setVisibility(View.GONE);
                			
                			ratingHolder.clearRatingButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										ratingHolder = (RatingHolder)view.getTag();
										  ratingHolder.ratingBar.setRating(0);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});
                			
                			ratingHolder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
    							@Override
    							public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
    								// The float rating is truncated to an int, so 3.5 stars is
    								// sent as 3.
    								submitRequest.setRating((int)v);
    							}
    						});
                			break;
                		case 1:
                			ratingHolder.commentsRow.setVisibility(View.VISIBLE);
                			ratingHolder.ratingRow.setVisibility(View.GONE);
                			// The caption is used as the comment box hint; without one the
                			// layout's hint stays.
                			if (rating.getCaption()!=null&&!rating.getCaption().isEmpty()) ratingHolder.comments.setHint(rating.getCaption());
                			
                			ratingHolder.clearCommentsButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										ratingHolder = (RatingHolder)view.getTag();
										ratingHolder.comments.setText("");
	                				} catch (Exception ex) {
	                					ex.printStackTrace();
	                				}
								}
							});
                			
                			// A rebind replaces the row's watcher rather than adding another.
                			ratingHolder.comments.removeTextChangedListener(ratingHolder.commentsWatcher);
                			ratingHolder.commentsWatcher = new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
								@Override
								public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
								
								@Override
								public void afterTextChanged(Editable editable) {
									submitRequest.setComments(editable.toString());
								}
							};
                			ratingHolder.comments.addTextChangedListener(ratingHolder.commentsWatcher);
                			break;
                	}
                }
        	}
        	catch (NullPointerException ex) {}

            return currentView;
        }
    };
    
    /**
     * Completes the request with credentials, provider id, reservation number and selectedTip as
     * gratuity, which is the preset amount or, after a popup save, the custom amount.
     */
    private void submitReview() {
    	submitRequest.setApiKey("YOUR_API_KEY");
    	submitRequest.setProviderId(getResources().getString(R.string.PROVIDER_ID));
    	submitRequest.setSessionToken(sessionToken);
    	submitRequest.setReservationNumber(resNo);
    	submitRequest.setGratuity(selectedTip);
    	api.submitRideReview(getActivity(), submitCallback, submitRequest, "YOUR_API_KEY", sessionToken);
    }
    
    /**
     * Tip in the total: a preset amount, or customTip after the popup is saved; reset to 0 when
     * the custom button is tapped.
     */
    double selectedTip = 0;
    /**
     * Amount edited in the popup; kept between popups and cleared by a preset tap.
     */
    double customTip = 0;
	boolean tipsInitialized = false;
	/**
	 * Charges named by the total row that have no tip options; summed into baseTotal once.
	 */
	ArrayList<ChargeItem> fixedCharges = new ArrayList<>();
    /**
     * Opens the custom tip editor; anchor must be the custom TextView whose tag is its TipOption.
     */
    public void showGratuityPopup(View anchor) {
    	final TipOption tip = (TipOption)anchor.getTag();
    	// Used to round typed amounts to two decimals. Amounts of 1000 or more get grouping
    	// commas, which are taken out before Double.parseDouble.
    	final DecimalFormat formatter = new DecimalFormat("#,###,##0.00");
    	final View button = anchor;
    	final TextView buttonView = (TextView)anchor;
    	// Lets Cancel restore the custom amount from before the popup opened.
    	final double savedCustomTip = customTip;
    	
    	LayoutInflater inflater = getLayoutInflater();
    	View popupView = inflater.inflate(R.layout.custom_gratuity_popup, null);
    	final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

    	Button btnSave = popupView.findViewById(R.id.btnSave);
    	final Button btnCancel = popupView.findViewById(R.id.btnCancel);
    	final ImageButton btnMinus = popupView.findViewById(R.id.btnMinus);
    	final ImageButton btnPlus = popupView.findViewById(R.id.btnPlus);
    	final TextView tvTitle = popupView.findViewById(R.id.tvTitle);
    	final TextView tvTotalCaption = popupView.findViewById(R.id.tvGratuityTotalCaption);
    	final EditText etAmount = popupView.findViewById(R.id.etAmount);
    	final TextView tvTotal = popupView.findViewById(R.id.tvTotal);
    	
    	// Prefills the current custom amount, e.g. 0 shows "0.00"; setting the text here runs
    	// before the watcher is added.
    	etAmount.setText(formatter.format(customTip));
    	
    	etAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
			@Override
			public void afterTextChanged(Editable editable) {
				try {
					// Rounds the typed amount to cents: "1234.567" formats as "1,234.57", the
					// comma is dropped and 1234.57 is stored; text that is empty or not a number
					// throws, and customTip keeps its last value.
					customTip = Double.parseDouble(formatter.format(Double.parseDouble(editable.toString())).replace(",",""));
					tvTotal.setText(moneyFormat.format(baseTotal + customTip));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
    	
    	if (rideInfo.getPopupTitle() != null && !rideInfo.getPopupTitle().isEmpty()) tvTitle.setText(rideInfo.getPopupTitle());
    	
    	tvTotal.setText(moneyFormat.format(baseTotal+customTip));
    	
    	if (rideInfo.getPopupTotalCaption() != null && !rideInfo.getPopupTotalCaption().isEmpty()) tvTotalCaption.setText(rideInfo.getPopupTotalCaption());
    	
    	btnMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps down by 0.01 only while positive; setting the text also runs the watcher,
				// which re-rounds the amount.
				if (customTip>0) {
					customTip = customTip-0.01;
					etAmount.setText(formatter.format(customTip));
					tvTotal.setText(moneyFormat.format(baseTotal+customTip));
				}
			}
		});
    	
    	btnPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps up by 0.01 while the amount is at most 99.99, so the largest amount
				// reached this way is about 100.00.
				if (customTip<=99.99) {
					customTip = customTip+0.01;
					etAmount.setText(formatter.format(customTip));
					tvTotal.setText(moneyFormat.format(baseTotal+customTip));
				}
			}
		});
    	
    	btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saving needs text in the box; the amount saved is whatever the watcher last
				// parsed into customTip.
				if (etAmount.getText().toString().isEmpty()) {
					AppUtils.showAlertDialog(getActivity(), tvTitle.getText().toString(), "Please enter a value or click Cancel", null);
				} else {
					// Clears the presets, makes the custom amount the selected tip and flags the
					// custom option; the notify rebinds the total row, which adds the custom
					// amount to baseTotal again.
					ActionAdapter adapter = (ActionAdapter)actionList.getAdapter();
					adapter.clearSelection();
					adapter.setTotalText(baseTotal+selectedTip);
					selectedTip = customTip;
					tip.setSelected(true);
					buttonView.setText("Custom\n"+moneyFormat.format(customTip));
					button.setBackground(getResources().getDrawable(R.color.light_green));
					adapter.notifyDataSetChanged();
					popupMask.setVisibility(View.GONE);
					popupWindow.dismiss();
				}
			}
		});
    	
    	btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel keeps the tip chosen before: the rebind takes back a selected preset.
				customTip = savedCustomTip;
				// A custom option that was flagged keeps its restored amount as selectedTip;
				// otherwise the rebind takes back the selected preset's amount.
				if (tip.isSelected()) selectedTip = customTip;
				((ActionAdapter)actionList.getAdapter()).notifyDataSetChanged();
				popupMask.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		});

    	// let the popup take the focus
    	popupWindow.setFocusable(true);

    	// A tap outside the popup or back dismisses it too: the mask goes with it.
    	popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupMask.setVisibility(View.GONE);
			}
		});

    	int location[] = new int[2];

    	anchor.getLocationOnScreen(location);

    	// Shown centered over the root view, pushed down by a sixth of the window's layout height.
    	popupWindow.showAtLocation( rootView, Gravity.CENTER, 0,  getActivity().getWindow().getAttributes().height/6);

    	// show the mask behind the popup
    	popupMask.setVisibility(View.VISIBLE);
    }

	/**
	 * Reads the session token, saved under "SESSION_TOKEN" in the app's private preferences ("" if
	 * absent), and requests the ride details; api is set in onCreateView, which runs before this.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    setHasOptionsMenu(false);
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE" + getString(R.string.app_name), Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");
		resNo = getActivity().getIntent().getStringExtra("RES_NO");
		
		submitRequest = new ReviewSubmission2();
		RideInfoRequest request = new RideInfoRequest();
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setReservationNumber(resNo);
		api.getRideDetails(getActivity(), detailsCallback, request, false);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

	/**
	 * Gets the API client, sets up app settings, inflates the layout, finds the list, submit
	 * button and popup mask, and wires submit to submitReview.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super
				.onCreate(savedInstanceState);

        api = ApiClient.getInstance();
        AppSettings.getInstance(getActivity());
        rootView = inflater.inflate(R.layout.ride_final_actions, null);
		LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.llMain);
        actionList = (ExpandableHeightListView)rootView.findViewById(R.id.lvRideActionItems);
		submitButton = (Button)rootView.findViewById(R.id.btnSubmit);
		popupMask = rootView.findViewById(R.id.vPopupMask);
		
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				submitReview();
			}
		});
		
		return rootView;
	}

	/**
	 * Styles a view from "background;text;bold" ("|" also separates). Each color is hex,
	 * optionally ",alpha". An empty first part makes the background transparent, and a third part
	 * equal to "bold" in any case sets bold. Example: "FFFFFF|000000,0.5|bold" gives a #FFFFFF
	 * background, #7F000000 text and a bold face.
	 */
	private void applyStyle(TextView target, String style)
	{
		// split drops trailing empty parts, so "FF0000;;" yields one entry; the length checks
		// below cover that, and "" yields one empty entry, meaning transparent.
		String[] arSettings = style.replace("|", ";").split(";");
		
		try {
			if (!arSettings[0].isEmpty()) {
				String color = arSettings[0];
				if (color.contains(",")) {
					String[] arColor = color.split(",");
					try {
						// "hex,alpha" puts alpha*255 as two hex digits in front of the hex. "FF0000,0.5"
						// becomes "#7FFF0000". If alpha does not parse, the raw string goes to
						// Color.parseColor, which throws; the exception is caught and the color is
						// left unchanged.
						color = String.format("%02X", (int)(Double.parseDouble(arColor[1]) * 255))+arColor[0];
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				target.setBackgroundColor(Color.parseColor("#"+color));
			} else target.setBackgroundColor(Color.TRANSPARENT);
		} catch (Exception ex) { ex.printStackTrace(); }
		
		// Each part has its own try, so a bad text color does not stop the bold setting.
		try {
			if (arSettings.length > 1 && !arSettings[1].isEmpty()) {
				String color = arSettings[1];
				if (color.contains(",")) {
					String[] arColor = color.split(",");
					try {
						color = String.format("%02X", (int)(Double.parseDouble(arColor[1]) * 255))+arColor[0];
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				target.setTextColor(Color.parseColor("#"+color));
			}
		} catch (Exception ex) { ex.printStackTrace(); }
		
		try {
			if (arSettings.length > 2 && !arSettings[2].isEmpty()
					&& arSettings[2].equalsIgnoreCase("bold")) target.setTypeface(Typeface.DEFAULT_BOLD);
		} catch (Exception ex) {}
	}
}
