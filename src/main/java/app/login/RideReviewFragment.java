/*
 * Builds a rating form for one ride from the review source held by AppSettings and posts the
 * ratings when the save menu item is chosen. onCreateView reads the source, sets the title and
 * inflates the layout. onActivityCreated then adds one expandable list per section, tagged with
 * the section id and backed by a ReviewAdapter that keeps one rating per item. Rating bar changes
 * write into those rating lists, and collectRatings walks the section lists in order to build the
 * submission. A successful post finishes the hosting activity.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.model.ApiResponse;
import app.model.ReviewItem;
import app.model.ReviewRating;
import app.model.ReviewRequest;
import app.model.ReviewSection;
import app.model.ReviewSource;
import app.model.ReviewSubmission;

import com.groundwidgets.gateway.R;
import com.groundwidgets.gw.components.ExpandableHeightListView;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppSettings;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;

public class RideReviewFragment extends Fragment {

	private ApiClient apiClient = null;
	private View rootView = null;
	private LinearLayout sectionContainer = null;
	private AppSettings sessionManager = null;
	private ListView sectionList = null;
	private String sessionToken = "";
	private ArrayList<ReviewSection> reviewSections = null;
	/**
	 * One list view per review section, in section order. collectRatings reads each view's tag as
	 * the section id and its adapter's ratings.
	 */
	ArrayList<ExpandableHeightListView> rideReviewViews;
	private ReviewSource reviewSource = null;
	/**
	 * Read from the launching intent's RES_NO extra. getStringExtra gives null when that extra is
	 * absent.
	 */
	String resNo = "";

	/**
	 * The ratings are collected at the moment Save is chosen, and the server's reply goes to
	 * submitCallback.
	 */
	private void submitReview(){
		ReviewRequest request = new ReviewRequest();
		request.setApiKey("YOUR_API_KEY");
		request.setSessionToken(this.sessionToken);
		request.setResNo(this.resNo);
		request.setSections(collectRatings());		
		this.apiClient.postReview(getActivity(), submitCallback, request, "YOUR_API_KEY", this.sessionToken);
	}

	/**
	 * Each section yields one submission holding every rating in item order, including items the
	 * user never touched. If any step throws, the error is printed and the sections gathered so
	 * far are returned.
	 */
	private ArrayList<ReviewSubmission> collectRatings(){
		ArrayList<ReviewSubmission> sections = new ArrayList<ReviewSubmission>();;
		
		try{
		for(ExpandableHeightListView listView : this.rideReviewViews){
			
			ReviewSubmission sectionSubmit = new ReviewSubmission();
			// The tag was set to the section id in onActivityCreated, so this pairs the ratings
			// with their section.
			sectionSubmit.setSectionId(listView.getTag().toString());
			ReviewAdapter adapter = (ReviewAdapter) listView.getAdapter();
			for(ReviewRating rating : adapter.ratings)
				sectionSubmit.addRating(rating);
			sections.add(sectionSubmit);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return sections;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		SharedPreferences preferences = getActivity().getSharedPreferences("PREFS_FILE"
				+ getString(R.string.app_name), Context.MODE_PRIVATE);
		this.sessionToken = preferences.getString("SESSION_TOKEN", "");

		this.reviewSections = new ArrayList<ReviewSection>();
		// reviewSource was loaded in onCreateView, which the lifecycle runs before this method.
		this.reviewSections = this.reviewSource.getSections();

		this.resNo = getActivity().getIntent().getStringExtra("RES_NO");

		this.rideReviewViews = new ArrayList<ExpandableHeightListView>();
		for(ReviewSection section : this.reviewSections) {
			ExpandableHeightListView sectionRating = new ExpandableHeightListView(getActivity());
			// Each section list copies the layout parameters of the list declared in the layout,
			// so all sections are sized alike.
			sectionRating.setLayoutParams(this.sectionList.getLayoutParams());
			sectionRating.setTag(section.getSectionId());
			
			ReviewAdapter adapter = new ReviewAdapter(getActivity(), R.layout.item_ride_review);
			adapter.setItems(section.getItems());
			sectionRating.setAdapter(adapter);
			sectionRating.setExpanded(true);
			
			this.rideReviewViews.add(sectionRating);
			// Lists are added to the container in the same order as rideReviewViews, so the screen
			// order matches the submission order.
			this.sectionContainer.addView(sectionRating);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The inflated menu supplies menu_save, which onOptionsItemSelected turns into a submit.
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.apiClient = ApiClient.getInstance();
		this.sessionManager = AppSettings.getInstance(getActivity());
		this.reviewSource = this.sessionManager.getReviewSource();
		
		// Any exception while reading the title, such as a null review source, falls back to the
		// fixed title.
		try {
			getActivity().setTitle(this.reviewSource.getTitle());
		}
		catch (Exception e) {
			getActivity().setTitle("Ride Review");
		}
		
		this.rootView = inflater.inflate(R.layout.ride_review, null);
		this.sectionContainer = (LinearLayout) this.rootView.findViewById(R.id.llMain);
		this.sectionList = (ListView) this.rootView.findViewById(R.id.lvRideReviewSection);
		return this.rootView;
	}
	
	private ApiClient.ApiCallback submitCallback = new ApiClient.ApiCallback(){
		@Override
		public void onResponse(ApiResponse response) {
			
			// A non-success code shows the server's non-blank message or the generic text, and the
			// screen stays open so the user can try again.
			if(response.getCode() != ApiResponse.SUCCESS){
				if(response.getMessage() != null && response.getMessage().trim().length() != 0)
					AppUtils.showAlertDialog(getActivity(), "Submit Ride Review", response.getMessage(),null);
				else
					AppUtils.showAlertDialog(getActivity(), "Submit Ride Review", "An error occured",null);				
				
			}else{
					AppUtils.showToast(getActivity(), "Ride Review successfully submitted");
					// On success the whole hosting activity closes, not just this fragment.
					getActivity().finish();
			}			
		}
	};	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_save:
				// After submitting, control still falls through to the superclass handler.
				submitReview();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Keeps its own item list plus a ratings list that setItems fills with one ReviewRating per
	 * item. So on a fresh adapter, rating i belongs to item i, and each row's listener writes into
	 * the rating at its position.
	 */
	private class ReviewAdapter extends ArrayAdapter<ReviewItem>{
		private LayoutInflater inflater = null;
		private ArrayList<ReviewItem> items = null;
		public ArrayList<ReviewRating> ratings = null;
		/**
		 * One holder field is shared by all rows and is reassigned on every buildView call.
		 */
		private ViewHolder holder = null;
		private View convertView = null;
		private int layoutRes = 0;
		
		public ReviewAdapter(Context context, int resource) {
			super(context, resource);
			this.items = new ArrayList<ReviewItem>();
			this.ratings = new ArrayList<ReviewRating>();
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutRes = resource;
		}

		@Override
		public ReviewItem getItem(int position) {
			// Items live in this class's own list, not in ArrayAdapter's storage, which is why
			// getCount is overridden too.
			return this.items.get(position);
		}

		public void setItems(ArrayList<ReviewItem> items){
			this.items = items;
			for(ReviewItem item : items) {
				ReviewRating rating = new ReviewRating();
				// Each rating starts with only its item id. Its score stays whatever a new
				// ReviewRating holds until the user moves the bar.
				rating.setItemId(item.getId());
				this.ratings.add(rating);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public View getDropDownView(int position, View conView, ViewGroup parent) {
			return buildView(position, conView, parent, false);
		}

		@Override
		public View getView(int position, View conView, ViewGroup parent) {
			return buildView(position, conView, parent, true);
		}

		/**
		 * A new row view is inflated and its holder cached in its tag. A recycled view reuses its
		 * holder. Either way, the title and both listeners are bound again, because a recycled
		 * view may now show a different position.
		 */
		public View buildView(final int position, View conView, ViewGroup parent, boolean isList){
			this.convertView = conView;			
			
			try{
				if(this.convertView == null){
					this.holder = new ViewHolder();
					this.convertView = this.inflater.inflate(this.layoutRes, null);

					this.holder.title = (TextView) this.convertView.findViewById(R.id.tvTitle);
					this.holder.clearButton = (ImageButton) this.convertView.findViewById(R.id.btnClear);
					this.holder.ratingBar = (RatingBar) this.convertView.findViewById(R.id.rbRatingBar);					
					
					// The clear button carries the holder so its click handler finds the rating
					// bar of the row it sits in.
					this.holder.clearButton.setTag(this.holder);

					try {						
						Drawable stars = this.holder.ratingBar.getProgressDrawable();
						// The star drawable is tinted once, when a row is inflated. A failure is
						// only printed and leaves the default colors.
						DrawableCompat.setTint(stars, Color.parseColor("#E6C200"));						
					}catch(Exception e){
						e.printStackTrace();
					}					
					
					this.convertView.setTag(this.holder);
				}
				else{
					this.holder = (ViewHolder) this.convertView.getTag();
				}

				this.holder.title.setText(getItem(position).getTitle());

				// The listeners are set again on every bind so they capture the row's current
				// position rather than the one it was first built for.
				this.holder.clearButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							holder = (ViewHolder) view.getTag();
							// Setting the bar to 0 fires its change listener (with fromUser
							// false), which stores 0 in this row's rating.
							holder.ratingBar.setRating(0);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				this.holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						 // The float is cast to int, so a rating of 3.5 is stored as 3.
						 ratings.get(position).setRating((int) rating);
					}
				});
			}catch(NullPointerException e){

			}
			return this.convertView;
		}
		
		public class ViewHolder{
			public TextView title;
			public ImageButton clearButton;
			public RatingBar ratingBar;
		}
	}
}
