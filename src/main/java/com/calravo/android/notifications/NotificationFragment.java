/*
 * Shows the signed-in user's notification list and navigates from a tapped row to the post or
 * profile it refers to. onCreateView builds the static listArray and the adapter that reads it,
 * then onViewCreated wires pull-to-refresh and posts a "getnotifications" request whose success
 * handler parses the "data" array into NotificationModel items, swaps them into listArray and
 * notifies the adapter. Each row's avatar, text and time views carry the row position as a tag.
 * showNotificationClick uses that position either to fetch the post through "getpost" and open
 * HomeComments, or to open ProfileFragment directly. Both request paths start the shared progress
 * indicator and stop it when their handler finishes.
 */
package com.calravo.android.notifications;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.models.NotificationModel;
import com.calravo.android.components.models.PeepUser;
import com.calravo.android.components.models.PostModel;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;
import com.calravo.android.homefeed.HomeComments;
import com.calravo.android.profile.ProfileFragment;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/****************************************************
 * NotificationFragment
 * @see PeepAPI
 * Shows the user's notifications and opens the post or profile they point to.
 *****************************************************/
public class NotificationFragment extends GFragment {
	
	/****************************************************
	 * Objects
	 *****************************************************/
	private ListView listView;
	/**
	 * The two tab buttons; their click listeners only swap each button's background and text color
	 * between the selected and unselected styles.
	 */
	private Button notificationTab, chatTab;
	private ListViewAdapter listAdapter;
	private PullToRefreshLayout pullToRefresh;
	private NumberFormat priceFormat;
	private boolean isLoading;
	/**
	 * Static list that the adapter and the row click listener both read by position; a successful
	 * load assigns a new list rather than editing this one in place.
	 */
	public static ArrayList<NotificationModel> listArray;
	/**
	 * Replaced by a fresh PeepAPI on each request, so it refers only to the most recent call.
	 */
	private PeepAPI api;
	
	/****************************************************
	 * Initialization Subroutines
	 *****************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
	    // Currency formatter for User.locale with fraction digits cut to zero; for a US locale,
	    // 1234.56 would render as "$1,235".
	    priceFormat = NumberFormat.getCurrencyInstance(User.locale);
	    priceFormat.setMaximumFractionDigits(0);
	}
    
	/****************************************************
     * FLOW: onCreateView --> onViewCreated
     * @param LayoutInflater The inflater used to inflate.
     * @param ViewGroup The container holding the view.
     * @param Bundle The fragments bundle.
     * @return Returns the View after inflation.
     *****************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment manager attaches the returned
		// view itself.
		View view = inflater.inflate(R.layout.fragment_notifications, container, false);	
			
		//Initialize Action Bar
    	MainActivity mainActivity = ((MainActivity)getActivity());
    	mainActivity.showLeftButton("optionsButton");
		mainActivity.setActionBarTitle("Messages");

		//Initialize List View
		listArray = new ArrayList<NotificationModel>();
		listAdapter = new ListViewAdapter();
		listView = (ListView) view.findViewById(R.id.notification_listview);
	    listView.setAdapter(listAdapter);
	    
	    notificationTab = (Button) view.findViewById(R.id.notification_tab_1);
	    notificationTab.setOnClickListener(notificationTabClick);
	    
	    chatTab = (Button) view.findViewById(R.id.notification_tab_2);
	    chatTab.setOnClickListener(chatTabClick);
	    
    	return view;
	}
    
	/****************************************************
     * FLOW: onViewCreated
     * Takes the inflated view and starts the process of populating it with the proper information and content.
     * 
     * @param Bundle The fragments bundle.
     * @return Returns nothing.
     *****************************************************/
    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
		//Initalize PullToRefresh
		initPullToRefresh(view);
    	
    	//Load the notifications
		getNotificationFeed();    	
    }
    
	/****************************************************
     * FLOW: onDestroy
     * Prepares the fragment for removal.
     * 
     * @return Returns nothing.
     *****************************************************/
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }	
    
    /**
     * Get feed data and display.
     */
    private void getNotificationFeed(){
    	// Stopped again on each exit of both handlers below, including the early return when the
    	// fragment has been detached.
    	MainActivity.startProgress();
        RequestParams params = new RequestParams();
		params.put("user_id", User.userid);
		api = new PeepAPI();
		api.postTo("getnotifications", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// getString needs an attached activity, so only the log is skipped once the
				// fragment has gone; the refresh gesture and progress indicator are still reset.
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseString);
				}
				isLoading = false;
				pullToRefresh.setRefreshComplete();
				MainActivity.stopProgress();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);		
				
				// If the activity has changed, escape early.
		        if (getActivity() == null) {
		            MainActivity.stopProgress();
		            return;
		        }
		        
		        Log.i(getString(R.string.app_name), "Success - GetNotifications: " + response.toString());

				//Get the model information
				try {
					JSONArray arr = response.getJSONArray("data");
					
					ArrayList<NotificationModel> resultArray = new ArrayList<NotificationModel>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						
						NotificationModel item = new NotificationModel();
						// getString throws JSONException when a key is absent, so one notification
						// missing any of these seven fields aborts the whole parse and the rows
						// shown before stay in place.
						item.time_elapsed = obj.getString("time_elapsed");
						item.aws_url_profile = obj.getString("aws_url_profile");
						item.content_name = obj.getString("content_name");
						item.content = obj.getString("content");
						item.go_to_profile = obj.getString("go_to_profile");
						item.go_to_post = obj.getString("go_to_post");
						item.username = obj.getString("username");
						resultArray.add(item);
					}					
					
					Log.i(getString(R.string.app_name), "New Items: " + resultArray.size());	
					// The adapter keeps no copy and reads listArray directly, so assigning the new
					// list and then calling notifyDataSetChanged is what redraws the rows; an
					// empty "data" array empties the list.
					listArray = resultArray;
					listAdapter.notifyDataSetChanged();
					isLoading = false;
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs whether parsing succeeded or threw, so the pull gesture and the progress
				// indicator end either way.
				pullToRefresh.setRefreshComplete();
		    	MainActivity.stopProgress();
			}
		});
    }
    
	/** 
     * Get single post data from server and display
     * 
     * @param postuid
     */
	private void getPost(String postuid) {
		
		MainActivity.startProgress();
		RequestParams params = new RequestParams();
		params.put("post_uid", postuid);
		api = new PeepAPI();

		api.postTo("getpost", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseString);
				}
				isLoading = false;
				MainActivity.stopProgress();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				// If the activity has changed, escape early.
		        if (getActivity() == null) {
		            MainActivity.stopProgress();
		            return;
		        }	
		        
		        Log.i(getString(R.string.app_name), "Success - GetNotifications: " + response.toString());

				//Get the model information
				PostModel item = new PostModel();
				try {
					// Each field is copied only when its key is present, so a post lacking, say,
					// "price_cad" keeps PostModel's default for that field instead of failing the
					// whole parse.
					JSONObject obj = response.getJSONObject("data");
					//Add Payload Data
					if (obj.has("post_id"))
						item.post_id = obj.getString("post_id");
					if (obj.has("post_uid"))
						item.post_uid = obj.getString("post_uid");
					if (obj.has("user_id"))
						item.user_id = obj.getString("user_id");
					if (obj.has("price"))
						item.price = obj.getString("price");
					if (obj.has("post_comment"))
						item.post_comment = obj.getString("post_comment");
					if (obj.has("views"))
						item.views = obj.getString("views");
					if (obj.has("username"))
						item.username = obj.getString("username");
					if (obj.has("name"))
						item.name = obj.getString("name");
					if (obj.has("price_eur"))
						item.price_eur = obj.getString("price_eur");
					if (obj.has("price_gbp"))
						item.price_gbp = obj.getString("price_gbp");
					if (obj.has("price_jpy"))
						item.price_jpy = obj.getString("price_jpy");
					if (obj.has("price_try"))
						item.price_try = obj.getString("price_try");
					if (obj.has("price_chf"))
						item.price_chf = obj.getString("price_chf");
					if (obj.has("price_brl"))
						item.price_brl = obj.getString("price_brl");
					if (obj.has("price_rub"))
						item.price_rub = obj.getString("price_rub");
					if (obj.has("price_cad"))
						item.price_cad = obj.getString("price_cad");
					if (obj.has("comment_count"))
						item.comment_count = obj.getString("comment_count");
					//Added For Posts
					if (obj.has("aws_url"))
						item.image_url = obj.getString("aws_url");
					if (obj.has("aws_url_profile"))
						item.profile_url = obj.getString("aws_url_profile");
					if (obj.has("time_elapsed"))
						item.time_elapsed = obj.getString("time_elapsed");
					
				} catch (JSONException e) {
					// A response without a "data" object stops the progress indicator and returns
					// without opening any screen.
					e.printStackTrace();
					MainActivity.stopProgress();
					return;
				}
				
				pullToRefresh.setRefreshComplete();
		    	MainActivity.stopProgress();
		    	
		    	Bundle args = new Bundle();
    	        // HomeComments receives the parsed post under the "post" key.
    	        args.putParcelable("post", item);
    	        
    	        //Go to post
    	        Fragment existingFragment = getActivity()
    		            .getFragmentManager().findFragmentById(R.id.fragment_content);
    	        HomeComments homeComments = new HomeComments(); 
    		    homeComments.setArguments(args); 
    		    FragmentTransaction fragmentTransaction = getActivity()
    		            .getFragmentManager().beginTransaction();
    		    
    			// The four animators are, in order, enter and exit for this transaction, then
    			// enter and exit when it is popped off the back stack.
    			fragmentTransaction.setCustomAnimations(
    				    R.animator.slide_in_right, R.animator.slide_out_left,
    				    R.animator.slide_in_left, R.animator.slide_out_right);

    		    fragmentTransaction.replace(R.id.fragment_content,
    		            homeComments, homeComments.getClass().getSimpleName());
    		    
    		    // The back-stack entry is named after the fragment being replaced, so pressing
    		    // back reverses the replace and returns to that screen.
    		    fragmentTransaction.addToBackStack(existingFragment.getClass().getSimpleName());
    		                        
    		    fragmentTransaction.commit();    	        
			}
		});
	}
	
	/*******************************************************
     * Initializes the PullToRefresh tool to be used in the list view.
     * @param View The main view of the fragment.
     ********************************************************/
	private void initPullToRefresh(View view){
		// The cast expects the fragment's root layout to be a ViewGroup; the library inserts the
		// new PullToRefreshLayout into it around its children.
		ViewGroup viewGroup = (ViewGroup) view;
		pullToRefresh = new PullToRefreshLayout(viewGroup.getContext());
		ActionBarPullToRefresh.from(getActivity()).insertLayoutInto(viewGroup)
		
			//Marks all children as pullable
			.allChildrenArePullable()
			// Set the OnRefreshListener
			.listener(new OnRefreshListener() {
				@Override
				public void onRefreshStarted(View page) {
					Log.i(getString(R.string.app_name), "Refresh Started");
					// A pull repeats the same request as the first load, and its handlers call
					// setRefreshComplete on pullToRefresh to end the gesture.
					getNotificationFeed();
				}
			})
			// Finally commit the setup to our PullToRefreshLayout
			.setup(pullToRefresh);
	}
	
	/****************************************************
	 * Button Click Listeners
	 *****************************************************/	
	View.OnClickListener notificationTabClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//Update Button Layout
			notificationTab.setBackgroundResource(R.drawable.button_bar_notifications_selected);
			// Both tab listeners only restyle the buttons; neither reloads nor filters listArray.
			notificationTab.setTextColor(getResources().getColor(R.color.text_black));
			chatTab.setBackgroundResource(R.drawable.button_bar_notifications);
			chatTab.setTextColor(getResources().getColor(R.color.text_gray));
		}
	};

	View.OnClickListener chatTabClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//Update Button Layout
			notificationTab.setBackgroundResource(R.drawable.button_bar_notifications);
			notificationTab.setTextColor(getResources().getColor(R.color.text_gray));
			chatTab.setBackgroundResource(R.drawable.button_bar_notifications_selected);
			chatTab.setTextColor(getResources().getColor(R.color.text_black));
		}
	};
	
	View.OnClickListener showNotificationClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//Get the row index
			Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
			// The tag is the row position that getView stores on the avatar, name and time views,
			// so a tap on any of the three resolves to the same entry in listArray.
			NotificationModel row = listArray.get((Integer)v.getTag());
			
			// A post target wins over a profile target; each needs at least two characters, so an
			// empty or one-character value such as "" or "0" counts as absent, and a row with
			// neither does nothing.
			if(row.go_to_post.length() > 1){
				
				//Get the Post
				getPost(row.go_to_post);
			}
			else if(row.go_to_profile.length() > 1){
				
				//Build user model to send via bundle and be able to get user profile from server
				PeepUser model = new PeepUser();
				model.username = row.go_to_profile;
				Bundle args = new Bundle();
    	        args.putParcelable("peepUser", model);
    	                    
    	        //Go to Profile of user
    	        Fragment existingFragment = getActivity()
    		            .getFragmentManager().findFragmentById(R.id.fragment_content);
    	        // Opens the profile with the same transaction pattern as getPost, but needs no
    	        // request first because only the username is passed on.
    	        ProfileFragment profileFragment = new ProfileFragment();  
    		    profileFragment.setArguments(args);
    		    
    		    FragmentTransaction fragmentTransaction = getActivity()
    		            .getFragmentManager().beginTransaction();
    		    
    		    fragmentTransaction.setCustomAnimations(
        			    R.animator.slide_in_right, R.animator.slide_out_left,
        			    R.animator.slide_in_left, R.animator.slide_out_right);
    		    
    		    fragmentTransaction.replace(R.id.fragment_content,
    		            profileFragment, profileFragment.getClass().getSimpleName());
    		    
    		    fragmentTransaction.addToBackStack(existingFragment.getClass().getSimpleName());
    		                        
    		    fragmentTransaction.commit();
			}
		}
	};
	
	/****************************************************
	 * List Adapters
	 *****************************************************/
	public class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listArray.size();
		}

		@Override
		public NotificationModel getItem(int position) {
			return listArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids follow positions, so an item's id changes whenever a reload moves it to another
			// row.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			ViewHolder viewHolder;
			
			// reuse views
			if (rowView == null) {
				// Only a fresh row is inflated and gets its click listeners; a recycled row keeps
				// those listeners and reuses its cached ViewHolder.
				LayoutInflater inflater = getActivity().getLayoutInflater();
				rowView = inflater.inflate(R.layout.fragment_notifications_list_row, null);
				
				viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) rowView.findViewById(R.id.notification_row_avatar);
				viewHolder.avatar.setOnClickListener(showNotificationClick);
				viewHolder.name = (TextView) rowView.findViewById(R.id.notification_row_name);
				viewHolder.name.setOnClickListener(showNotificationClick);
				viewHolder.time = (TextView) rowView.findViewById(R.id.notification_row_time);
				viewHolder.time.setOnClickListener(showNotificationClick);
				// The row's own tag holds the ViewHolder while its three child views hold the
				// position, so the two uses of tags never clash.
				rowView.setTag(viewHolder);
				
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			
			NotificationModel item = listArray.get(position);
			if (item != null) {
				ImageLoader.getInstance().displayImage(item.aws_url_profile, viewHolder.avatar);
				// Position tags are rewritten on every bind because a recycled row may now show a
				// different item.
				viewHolder.avatar.setTag(position);
				
				// Joins the two parts with a space, e.g. content_name "Someone" and content "liked
				// your post" become "Someone liked your post".
				viewHolder.name.setText(item.content_name + " " + item.content);
				viewHolder.name.setTag(position);
				
				viewHolder.time.setText(item.time_elapsed);
				viewHolder.time.setTag(position);
				
			}
			return rowView;
		}
	}
	
	/**
	 * Caches one row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView time;
	}
}
