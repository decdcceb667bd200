/*
 * Lists the user's payment methods and lets the user add, edit or delete one, or make one the
 * default. onCreateView inflates the layout, registers a result listener with the host activity
 * and wires up list and empty-text clicks; onActivityCreated reads the session token and requests
 * the list. paymentMethodsCallback fills paymentMethods and calls refreshList, which rebuilds the
 * adapter contents, the parallel paymentLabels and paymentIds used by the delete dialog, and the
 * menu items. Add and edit open EditPaymentMethodActivity, first offering location settings if
 * location is off. Delete and the long-press default both reply through saveCallback, which sets a
 * result for the activity and requests the list again.
 */
package app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.PaymentMethodAdapter;
import app.helper.CardTypeHelper;
import app.model.AddPaymentMethodRequest;
import app.model.ApiResponse;
import app.model.PaymentMethod;
import app.model.PaymentMethodsResponse;
import app.model.UpdateCardRequest;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.activity.EditPaymentMethodActivity;
import com.groundwidgets.gw.activity.MyPaymentMethodsActivity;
import com.groundwidgets.gw.activity.MyPaymentMethodsActivity.PaymentMethodsActivityListener;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.ApiClient.ApiCallback;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentMethodsFragment extends Fragment 
{
	private ApiClient api          = null;
	private View      rootView     = null;
	private ListView  listView     = null;
	private String    sessionToken = "";
	/**
	 * Null until onActivityCreated, then replaced by a fresh list on each reload; refreshList
	 * fills the adapter from it.
	 */
	private List<PaymentMethod> paymentMethods  = null;
	private PaymentMethodAdapter adapter        = null;
	private PaymentMethod 		 selectedPaymentMethod = null;
	/**
	 * Kept so that the location dialog's continue button, which runs later, edits the same row.
	 */
	private int 				 selectedPosition 	   = 0;
	/**
	 * paymentLabels and paymentIds are parallel: entry i of each describes entry i of
	 * paymentMethods, and the delete dialog depends on that. paymentIds is package-visible so
	 * PaymentMethodDeleteListener can read it.
	 */
	private List<String> 		 paymentLabels = new ArrayList<String>(); 
 	ArrayList<Integer> 			 paymentIds	   = new ArrayList<Integer>();
 	/**
 	 * Null until onCreateOptionsMenu runs, so the code that updates them checks for null first.
 	 */
 	private MenuItem       addMenuItem    = null;
 	private MenuItem       deleteMenuItem = null;
	public TextView        emptyView      = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		this.setHasOptionsMenu(true);
		
		// Created here but attached to the list only in refreshList, after the first reply.
		adapter = new PaymentMethodAdapter(getActivity(), R.layout.item_payment_method_type);
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() 
		{		
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// A long press makes the row the default and sends the whole payment method in an
				// update request.
				paymentMethods.get(position).setDefault(true);
				
				selectedPaymentMethod = paymentMethods.get(position);
				selectedPaymentMethod.setPaymentMethodType(paymentMethods.get(position).getPaymentMethodType());
				selectedPaymentMethod.setPaymentMethodId(paymentMethods.get(position).getPaymentMethodId());
				selectedPaymentMethod.setDefault(true);
				selectedPaymentMethod.setCardType(paymentMethods.get(position).getCardType());
				selectedPaymentMethod.setCardNumber(paymentMethods.get(position).getCardNumber());
				selectedPaymentMethod.setHolderName(paymentMethods.get(position).getHolderName());
				selectedPaymentMethod.setExpYear(paymentMethods.get(position).getExpYear());
				selectedPaymentMethod.setExpMonth(paymentMethods.get(position).getExpMonth());
				selectedPaymentMethod.setPostalCode(paymentMethods.get(position).getPostalCode());
				
				// The reply goes to saveCallback, which reloads the list on success.
				saveSelectedPaymentMethod();
				
				return true;
			}
		});
		
		// The token is read once here and reused by every request this
		// fragment sends.
		SharedPreferences settings = getActivity().getSharedPreferences("PREFS_FILE" + 
				                                              getString(R.string.app_name), 
										                Context.MODE_PRIVATE);
		
		sessionToken = settings.getString("SESSION_TOKEN", "");
		
		// An empty list is in place before the request, so the reply and onCreateOptionsMenu have
		// one to use.
		paymentMethods = new ArrayList<PaymentMethod>();
		
		api.getPaymentMethods(getActivity(), 
				         paymentMethodsCallback, 
				         "YOUR_API_KEY",  
				         sessionToken, 
				         true);
	}
	
	private PaymentMethodsActivityListener activityListener = new PaymentMethodsActivityListener()
	{
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			// Reloads only when the edit screen returns RESULT_OK with update_data set; any other
			// result leaves the list as it is.
			if( resultCode == Activity.RESULT_OK &&
				data.getBooleanExtra("update_data", false) )
			{
				adapter.clear();
				adapter.notifyDataSetChanged();
				
				paymentMethods = new ArrayList<PaymentMethod>();

				// The new adapter is not attached here; refreshList attaches it once the reply has
				// arrived.
				adapter = new PaymentMethodAdapter(getActivity(), R.layout.item_payment_method_type);
				
				api.getPaymentMethods(getActivity(), 
				         paymentMethodsCallback, 
				         "YOUR_API_KEY",  
				         sessionToken, 
				         true);
			}
		}
	};
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        inflater.inflate(R.menu.my_payment_methods_menu, menu);

        // These are still null if a reply arrives before the menu is created, so the items are set
        // from the list here as well.
        addMenuItem = menu.findItem(R.id.menu_add_payment_method);
        deleteMenuItem = menu.findItem(R.id.menu_delete_payment_method);
        // The list is capped at four: with 3 methods both items show, with 4 the add item hides,
        // and with 0 the delete item hides.
        addMenuItem.setVisible(paymentMethods.size() < 4);
        deleteMenuItem.setVisible(paymentMethods.size() > 0);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle presses on the action bar items
	    switch (item.getItemId()) 
	    {
	        case R.id.menu_add_payment_method:
	        {
	        	// When location is off, the user is offered the system location settings, and the
	        	// second listener goes ahead with the add anyway.
	        	if(AppUtils.isLocationDisabled(getActivity()))
	        	{

	        	     AppUtils.showConfirmDialog(getActivity(), getString(R.string.confirm_about_location_settings),
	        	    		                              new DialogInterface.OnClickListener()
	        	    		                              {

														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															// Opens the system location settings only; no
															// payment screen follows from this button.
															getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));


														}
	        	    		                              },
	        	    		                              new DialogInterface.OnClickListener()
	        	    		                              	{

		        	    								@Override
		        	    								public void onClick(DialogInterface dialog, int which)
		        	    								{
		        	    									addPaymentMethod();
		        	    								}


	        	    		                              	});
	        	}
	        	else
	        	{
	        		addPaymentMethod();
	        	}
	        	
	            return true;
	        }
	        
	        case R.id.menu_delete_payment_method:
	        {
		        	String string_cancel = getString(R.string.dialog_cancel);
		            // The whole Cancel label gets a bold span; the span end uses the string's
		            // length because the spannable holds the same text.
		            Spannable cancel = SpannableString.valueOf("" + string_cancel);
		            cancel.setSpan(new StyleSpan(Typeface.BOLD), 0, string_cancel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	        	builder.setNeutralButton(cancel, new DialogInterface.OnClickListener() 
	        	{
	        	    public void onClick(DialogInterface dialog, int item) 
	        	    {
	        	        dialog.cancel();
	        	    }
	        	});
	        	
	        	// -1 leaves no entry checked; PaymentMethodDeleteListener resolves the picked
	        	// index through paymentIds.
	        	builder.setSingleChoiceItems(toStringArray(paymentLabels), -1, new PaymentMethodDeleteListener(this));
	        	
	        	AlertDialog alert = builder.create();	        	
	        	alert.show();
	        	
	        	// The buttons are styled after show() because AlertDialog creates them only when
	        	// it is shown.
	        	alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
	        	alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_size_larger));
	        	
	        	return true;
	        }
	        
	        default:
	        {
	            // Other items go to the superclass.
	            return super.onOptionsItemSelected(item);
	        }
	    }
	}
	
	/**
	 * Opens the edit screen in add mode with request code 0; its result goes to the host activity.
	 */
	public void addPaymentMethod()
	{
		Intent addIntent  = new Intent(getActivity(), EditPaymentMethodActivity.class);
		
		addIntent.putExtra("is_new_payment_method", 
						    true);
		
		getActivity().startActivityForResult(addIntent, 0);
	}
	
	private ApiCallback saveCallback = new ApiCallback()
	{
		@Override
		public void onResponse(ApiResponse response) 
		{
			// The user may have left the screen before the reply; without an activity there is
			// nothing to update.
			if (getActivity() == null)
				return;
			
			// Both delete and update replies land here. Success sets this activity's result with
			// update_data so its caller knows to reload, then asks for the list again.
			if( response.getCode() == ApiResponse.SUCCESS )
			{
				Intent resultIntent = new Intent();
				
				resultIntent.putExtra("update_data", 
							           true);
				
				getActivity().setResult(Activity.RESULT_OK, 
						       resultIntent);
				
				api.getPaymentMethods(getActivity(), 
				          paymentMethodsCallback, 
				          "YOUR_API_KEY",  
				          sessionToken, 
				          true);
				
				// The list and an empty adapter are swapped in and attached at once, so the old
				// rows disappear until paymentMethodsCallback refills the list.
				paymentMethods = new ArrayList<PaymentMethod>();

				adapter = new PaymentMethodAdapter(getActivity(), R.layout.item_payment_method_type);
				
				listView.setAdapter(adapter); 
			}
			else if( response.getMessage() != null && 
					 response.getMessage().trim().length() != 0 )
			{
				AppUtils.showAlertDialog(getActivity(), 
						                 "My Payment Methods", 
						                 response.getMessage(), 
						                 null);
			}
			else
			{
				AppUtils.showAlertDialog(getActivity(), 
						                 "My Payment Methods", 
						                 "An error occured", 
						                 null);
			}
		}
	};
	
	/**
	 * Deletion sends only the id in an AddPaymentMethodRequest, and saveCallback handles its reply
	 * as it does an update's.
	 */
	public void deletePaymentMethod(int paymentMethodId)
	{
		AddPaymentMethodRequest request = new AddPaymentMethodRequest();
		
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setPaymentMethodId(paymentMethodId);
		
		api.deletePaymentMethod(getActivity(), 
				    saveCallback, 
				    request, 
				    "YOUR_API_KEY", 
				    sessionToken);
	}
	
	/**
	 * Sends selectedPaymentMethod, which the long-press handler set with its default flag on.
	 */
	public void saveSelectedPaymentMethod()
	{
		UpdateCardRequest request = new UpdateCardRequest();
		
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(sessionToken);
		request.setPaymentMethod(selectedPaymentMethod);
		
		api.updatePaymentMethod(getActivity(), 
				saveCallback, 
				request,
				"YOUR_API_KEY",  
				sessionToken);
	}
	
	/**
	 * Rebuilds the adapter contents, the parallel label and id lists and the menu items from
	 * paymentMethods; it runs after each successful list reply.
	 */
	protected void refreshList() 
	{
		adapter.clear();
		adapter.notifyDataSetChanged();
		
		paymentLabels.clear();
		paymentIds.clear();
		
		listView.setAdapter(adapter); 
		
		// Locate the default payment method
		int i =0;
	    for (i = 0; i < paymentMethods.size(); i++) 
	    {		
	        if( paymentMethods.get(i).isDefault())
	        {
	        	break;
	        }	        
	    }
		
	    for (int index = 0; index < paymentMethods.size(); index++) 
	    {
	    	try
	    	{
	    		// Non-card methods are labelled with their type name. Cards get the card type
	    		// name, " ***" and the last four digits, so a number ending in 1234 gives the card
	    		// type name followed by ***1234.
	    		if(paymentMethods.get(index).getPaymentMethodType() != CardTypeHelper.getCardPaymentType(getActivity()))
		    	{
	    			paymentLabels.add(CardTypeHelper.getPaymentTypeName(getActivity(), paymentMethods.get(index).getPaymentMethodType()));
		    	}
		    	else
		    	{
		    		try
		    		{
		    			paymentLabels.add(AppUtils.getCardTypeName(paymentMethods.get(index).getCardType()) + " ***" +
		          	   			      paymentMethods.get(index).getCardNumber().substring(paymentMethods.get(index).getCardNumber().length() - 4));
		    		}
		    		catch (Exception e) 
		    		{
		    			// A null card number, or one shorter than four characters, throws in
		    			// substring, and the label falls back to the type name.
		    			paymentLabels.add(CardTypeHelper.getPaymentTypeName(getActivity(), paymentMethods.get(index).getPaymentMethodType()));
					}
		    	}
	    		
	    		// Added after the label so both lists grow together at this index.
	    		paymentIds.add(paymentMethods.get(index).getPaymentMethodId()); 
			}
	    	catch (NullPointerException e) 
	    	{
	    		// A NullPointerException outside the inner try still produces a type-name label.
	    		paymentLabels.add(CardTypeHelper.getPaymentTypeName(getActivity(), paymentMethods.get(index).getPaymentMethodType()));
	    		// Keeps paymentIds at the same index as its label.
	    		paymentIds.add(paymentMethods.get(index).getPaymentMethodId());
			}
	        
	    }
	    
    	// Added in list order, which matches the label and id order.
    	for (PaymentMethod paymentMethod : paymentMethods) 
	    {	    	
	       adapter.addPaymentMethod(paymentMethod);
	    }
	    
	    adapter.notifyDataSetChanged();
	    
	    // Without the menu yet, onCreateOptionsMenu sets the items from the list.
	    if (addMenuItem == null || deleteMenuItem == null)
	    	return;
	    
	    // Uses the same thresholds as onCreateOptionsMenu.
	    if(paymentMethods.size() >= 4)
	    {
	    	addMenuItem.setVisible(false);
	    }
	    else
	    {
	    	addMenuItem.setVisible(true);
	    }
	    
	    if(paymentMethods.size() == 0)
	    {
	    	deleteMenuItem.setVisible(false);
	    }
	    else
	    {
	    	deleteMenuItem.setVisible(true);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched here, before onActivityCreated sends the first request through it.
		api = ApiClient.getInstance();
		
		getActivity().setTitle(getString(R.string.my_payment_methods));
		
		((MyPaymentMethodsActivity)getActivity()).setPaymentMethodsListener(activityListener);
		
		rootView = inflater.inflate(R.layout.my_payment_methods,
			        				null);
		
		listView = (ListView)rootView.findViewById(R.id.lvPaymentMethods);
		
		// A row tap edits that payment method; a tap on the empty text starts an add.
		listView.setOnItemClickListener(itemClickListener);
		
		emptyView  = (TextView)rootView.findViewById(R.id.tvEmpty);
		emptyView.setOnClickListener(emptyClickListener);
		
		return rootView;
	}
	
	/**
	 * Copies each string into a new list, then into an array of the same size; an empty list gives
	 * an empty array.
	 */
	static String[] toStringArray(List<String> list)
	{ 
		  // Convert List to String[]
		  ArrayList<String> strings = new ArrayList<String>();
		  
		  for (String string : list) 
	      {
	         Collections.addAll(strings, string);
	      }
		  
		  return strings.toArray(new String[strings.size()]);  
	}
	
	private void editPaymentMethod(int position) 
	{
		// The adapter position maps to the method that refreshList added at that index.
		PaymentMethod paymentMethod = adapter.getItem(position);
		
		Intent editIntent  = new Intent(getActivity(), EditPaymentMethodActivity.class);
		
		editIntent.putExtra("CREDIT_CARD_EXP_MONTH", paymentMethod.getExpMonth());
		editIntent.putExtra("CREDIT_CARD_EXP_YEAR", paymentMethod.getExpYear());
		editIntent.putExtra("CREDIT_CARD_HOLDER_NAME", paymentMethod.getHolderName());
		editIntent.putExtra("CREDIT_CARD_NUMBER", paymentMethod.getCardNumber());
		editIntent.putExtra("CREDIT_CARD_TYPE", paymentMethod.getCardType());
		editIntent.putExtra("PAYMENT_METHOD_ID", paymentMethod.getPaymentMethodId());
		editIntent.putExtra("PAYMENT_METHOD_TYPE", paymentMethod.getPaymentMethodType());
		editIntent.putExtra("IS_DEFAULT", paymentMethod.isDefault());
		editIntent.putExtra("CREDIT_CARD_POSTAL_CODE", paymentMethod.getPostalCode());
		// Each field travels as a separate extra, and is_new_payment_method is false, unlike in
		// addPaymentMethod.
		editIntent.putExtra("is_new_payment_method", false);
		getActivity().startActivityForResult(editIntent, 0);
		
	}
	
	private View.OnClickListener emptyClickListener = new View.OnClickListener() 		  
			  
	{
		@Override  
		public void onClick(View view)
		{
			// Shows the same location prompt as the add menu item.
			if(AppUtils.isLocationDisabled(getActivity()))
			{
				AppUtils.showConfirmDialog(getActivity(), 
							    getString(R.string.confirm_about_location_settings),
				                new DialogInterface.OnClickListener()
	               	  	      {

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}        	    		                              
				    		  	},
				    		  	new DialogInterface.OnClickListener()
				     	  	    {

			    	  			@Override
			    	  			public void onClick(DialogInterface dialog, int which) 
			    	  			{
			    	  				addPaymentMethod();
			    	  			}


			     	  	    });
			}
			else
			{
				addPaymentMethod();
			}
		}
	};
	
	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, 
                                View view, 
                                int position,
                                long id)
		{	
			// Stored because the confirm dialog's callback runs after this method returns.
			selectedPosition =  position;
			
			if(AppUtils.isLocationDisabled(getActivity()))
			{
				AppUtils.showConfirmDialog(getActivity(), 
							    getString(R.string.confirm_about_location_settings),
				                new DialogInterface.OnClickListener()
	               	  	      {

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}        	    		                              
				    		  	},
				    		  	new DialogInterface.OnClickListener()
				     	  	    {

			    	  			@Override
			    	  			public void onClick(DialogInterface dialog, int which) 
			    	  			{
			    	  				editPaymentMethod(selectedPosition);
				    			}

			     	  	    });
			}
			else
			{
				editPaymentMethod(selectedPosition);
			}
		}
	};

	private ApiCallback paymentMethodsCallback = new ApiCallback()
	{
		@Override
		public void onResponse(ApiResponse response)
		{
			if (getActivity() == null)
				return;
					
			if( response.getCode() == ApiResponse.SUCCESS )
			{
				if (!(response instanceof PaymentMethodsResponse))
				{
					// A successful reply of another type adds one method from
					// AppUtils.createPaymentMethod to the current list without clearing it.
					PaymentMethod paymentMethod = AppUtils.createPaymentMethod();
					
				        paymentMethods.add(paymentMethod);
				} 
				else
				{
					// Cleared first so that a reply replaces the list instead of adding to it.
					paymentMethods.clear();
					
					PaymentMethodsResponse paymentMethodsResponse = (PaymentMethodsResponse)response;
					
					if(paymentMethodsResponse.getPaymentMethods().size() > 0)
					{
						paymentMethods.addAll(paymentMethodsResponse.getPaymentMethods());
						
						emptyView.setVisibility(View.GONE);
					}
					else
					{
						emptyView.setVisibility(View.VISIBLE);
					}
				}
				
				// Runs for both success branches, so labels, ids and menu items follow the new
				// list.
				refreshList();
			}
			else
			{
				// On failure the delete item shows only if methods remain from an earlier load,
				// and the empty text is shown either way.
				if(paymentMethods.size() == 0)
				{
					if (deleteMenuItem != null)
						deleteMenuItem.setVisible(false);
					emptyView.setVisibility(View.VISIBLE);
				}
				else if (deleteMenuItem != null)
				{
					deleteMenuItem.setVisible(true);
				}
				
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
}
