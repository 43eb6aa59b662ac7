/*
 * Shows one user's profile: a header with avatar, name, location, a currency-formatted total, up
 * to four avatars from a following lookup and a follow toggle, above a paged list of that user's
 * posts. The user comes from the "peepUser" or "facebookFriends" argument, or from the signed-in
 * User when there are no arguments. Each onResume and pull-to-refresh sets page to 1 and calls
 * getProfileInfo, whose success sends the following, is-following and posts requests, so the ids
 * it reads are in place first. Scrolling to the end raises page and fetches more, guarded by
 * isLoading, and the adapter and click listeners all read the shared listArray.
 */
package com.calravo.android.profile;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravo.android.MainActivity;
import com.calravo.android.Peep;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.models.PeepUser;
import com.calravo.android.components.models.PostModel;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;
import com.calravo.android.facebook.FacebookFriendModel;
import com.calravo.android.homefeed.HomeComments;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ProfileFragment extends GFragment {
	private PeepAPI api;
	/**
	 * displayingUserID and displayingUsername are set in onCreateView and the id may be replaced
	 * by getProfileInfo's response; displayingUserUID is only ever set from that response, so it
	 * stays null until the first profile answer arrives.
	 */
	private String displayingUserUID, displayingUserID, displayingUsername;
	private Button peepingButton, peepersButton, peepPeeping;
	/**
	 * The four small avatars are filled in order from the first four entries of the following
	 * lookup.
	 */
	private ImageView peepingAvatar1, peepingAvatar2, peepingAvatar3, peepingAvatar4, headerAvatar;
    private TextView headerName, headerLocation, headerPrice; 
    private ListView listView;
    private View listViewHeader;
    private View listViewFooter;
    private TextView listViewFooterLabel;
    private ListViewAdapter listAdapter;
    /**
     * Backing list for ListViewAdapter, replaced when page 1 arrives and appended to for later
     * pages; row tags hold indexes into it.
     */
    private ArrayList<PostModel> listArray;
    /**
     * Available width in pixels for post images, set in onViewCreated and used by getView to scale
     * each image's height.
     */
    private int imgWidth;
	/**
	 * The current* values are the last numbers onScroll reported and are read once scrolling
	 * stops; page is sent to getpostsbyuserid and is replaced by the server's "page" value after
	 * each successful response.
	 */
	private int currentFirstVisibleItem, currentVisibleItemCount, currentTotalItemCount, page;
	/**
	 * True while a posts request is in flight. It stops the scroll listener from firing
	 * duplicates.
	 */
	private Boolean isLoading = false;
    private PullToRefreshLayout pullToRefresh;
    /**
     * Built in onResume and used both for the header total and for every row's price.
     */
    private NumberFormat priceFormat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set Page Number
		this.page = 1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		
		MainActivity activity = (MainActivity) getActivity();
		activity.setActionBarTitle("Profile");
		
        // Initialize List
        this.listArray = new ArrayList<PostModel>();
		// The adapter reads the listArray field on every call, so later reassignment of listArray
		// is seen after notifyDataSetChanged.
		this.listAdapter = new ListViewAdapter();
		listView = (ListView)view.findViewById(R.id.profile_listview);
		
		// Inflate List Header
		listViewHeader = inflater.inflate(R.layout.fragment_profile_list_header, null);
		headerAvatar = (ImageView)listViewHeader.findViewById(R.id.profile_list_header_avatar);
		headerName = (TextView)listViewHeader.findViewById(R.id.profile_list_header_name);
		headerLocation = (TextView)listViewHeader.findViewById(R.id.profile_list_header_location);
		headerPrice = (TextView)listViewHeader.findViewById(R.id.profile_list_header_price);
		peepingAvatar1 = (ImageView)listViewHeader.findViewById(R.id.profile_list_header_peeping_1);
		peepingAvatar2 = (ImageView)listViewHeader.findViewById(R.id.profile_list_header_peeping_2);
		peepingAvatar3 = (ImageView)listViewHeader.findViewById(R.id.profile_list_header_peeping_3);
		peepingAvatar4 = (ImageView)listViewHeader.findViewById(R.id.profile_list_header_peeping_4);
		peepingButton = (Button)listViewHeader.findViewById(R.id.profile_list_header_peeping_button);
		peepingButton.setOnClickListener(peepingButtonBarClick);
		peepersButton = (Button)listViewHeader.findViewById(R.id.profile_list_header_peepers_button);
		peepersButton.setOnClickListener(peepersButtonBarClick);
		peepPeeping = (Button)listViewHeader.findViewById(R.id.profile_list_header_peep_button);
		peepPeeping.setOnClickListener(peepPeepingClick);
		// Header and footer are added before setAdapter, which older ListView versions require;
		// the ListView then offsets positions so the adapter still sees post index 0 as its first
		// row.
		listView.addHeaderView(listViewHeader);
		
		// Inflate List Footer
		listViewFooter = inflater.inflate(R.layout.fragment_home_list_footer, null);
		listViewFooterLabel = (TextView)listViewFooter.findViewById(R.id.home_footer_lbl);
		// getPostsByUserid replaces this text with the loaded count.
		listViewFooterLabel.setText("Loading...");
		listView.addFooterView(listViewFooter);
		
		// Initialize List Adapter
		listView.setAdapter(listAdapter);

		// Setup Scroll Listener
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	           // The next page loads only once scrolling stops with the last item in view. The
	           // counts include the header and footer views. isLoading blocks a second request
	           // until the current one finishes.
	           if (scrollState == SCROLL_STATE_IDLE)
	            if(currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount && !isLoading){
	            	isLoading = true;
	            	// page is raised before the request; the failure handler lowers it again so
	            	// the same page is asked for next time.
	            	page++;
	                getPostsByUserid();
	            }
	        }             
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        	currentFirstVisibleItem = firstVisibleItem;
	            currentVisibleItemCount = visibleItemCount;
	            currentTotalItemCount = totalItemCount;
	        }
	    });
		
		// Any arguments mean this profile was opened from another screen, so a back button is
		// shown; "peepUser" is checked before "facebookFriends".
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// Set Left Button to Back Button
			activity.showLeftButton("backButton");
			
			if(bundle.containsKey("peepUser")) {
				PeepUser pu = bundle.getParcelable("peepUser");
				this.displayingUserID = pu.user_id;
				this.displayingUsername = pu.username;
			} else if(bundle.containsKey("facebookFriends")) {
				FacebookFriendModel ff = bundle.getParcelable("facebookFriends");
				this.displayingUserID = ff.user_id;
				this.displayingUsername = ff.username;
			}
		} else {
			// Set Left Button to Options
			activity.showLeftButton("optionsButton");
			// With no arguments the profile is the signed-in user's own, with the options button
			// on the left.
			this.displayingUserID = User.userid;
			this.displayingUsername = User.username;
		}
		
		Log.i(getString(R.string.app_name), "PROFILE LOADING USERID: " + this.displayingUserID);
		Log.i(getString(R.string.app_name), "PROFILE LOADING USERNAME: " + this.displayingUsername);
		
		// Usernames are compared ignoring case; INVISIBLE hides the follow button on one's own
		// profile while keeping its space in the header layout.
		if(this.displayingUsername.equalsIgnoreCase(User.username)) {
			peepPeeping.setVisibility(View.INVISIBLE);
		} else {
			peepPeeping.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	    // Set Pull to Refresh
	    initPullToRefresh(view);
	  
	    // GET SCREEN SIZE AND SCALEBACK
	    Point screenSize = new Point();
	    getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
	    float pix = Peep.convertDpToPixel(60f, getActivity());
	    // Example: a screen 1080 pixels wide and a value of 180 from Peep.convertDpToPixel for 60
	    // give imgWidth 900.
	    imgWidth = screenSize.x - (Math.round(pix));
	}
	
	@Override
    public void onResume() {
    	super.onResume();
        
        // Setup Currency Format
        priceFormat = NumberFormat.getCurrencyInstance(User.locale);
        priceFormat.setMaximumFractionDigits(0);
        
    	// GET DATA, from page 1, whose answer replaces the list the fragment may still hold
    	page = 1;
    	getProfileInfo();
    }
	
	/**
	 * onPause clears the right action bar button, which getProfileInfo sets to "profile" on the
	 * signed-in user's own page.
	 */
	@Override
	public void onPause() {
    	super.onPause();
    	((MainActivity)getActivity()).showRightButton("");
	}
	
	@Override
    public void onDestroy(){
        super.onDestroy();
    }
	
	// Show Profile Edit
	public void showProfileEditPage() {
		// Requires the user_uid from getProfileInfo; while it is null or empty the method does
		// nothing.
		if(displayingUserUID != null && displayingUserUID.length() != 0) {
	        Bundle bundle = new Bundle();
	    	bundle.putString("user_uid", displayingUserUID);
	    	
	    	Fragment existingFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
	    	Fragment newFragment = new ProfileEditFragment();
	    	newFragment.setArguments(bundle);
	    	FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
	    	// Same navigation pattern as the click listeners below: slide animations, replace
	    	// fragment_content, and push a back stack entry named after the current fragment's
	    	// class.
	    	fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
	    	fragmentTransaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
	    	fragmentTransaction.addToBackStack(existingFragment.getClass().getSimpleName());
	    	fragmentTransaction.commit();
		}
	}
	
	// Get Profile Info
	private void getProfileInfo() {
		// Starts the load chain: the profile request, then, on success, the following lookup, the
		// follow state and the posts page.
		Log.i(getString(R.string.app_name), "PROFILE DISPLAYING USERNAME: " + this.displayingUsername);
		
		RequestParams params = new RequestParams();
		params.put("username", this.displayingUsername);
		
		// The progress bar started here is stopped by the posts request's callbacks, or by this
		// request's failure handler.
		MainActivity.startProgress();
		// The api field is replaced for every request; each request keeps its own response
		// handler, so earlier requests still complete.
		api = new PeepAPI();
		api.postTo("getprofileinfo", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				// A null activity means the fragment is detached, so the views are not touched and
				// getString, which needs the activity, is not called.
				if(getActivity() == null) {
					MainActivity.stopProgress();
					return;
				}
				
				Log.i(getString(R.string.app_name), "Success - GETPROFILEINFO: " + response.toString()); 
							
				try
				{
					JSONObject profile = response.getJSONObject("data");
					if(profile == null) {
						return;
					}

					if(profile.has("aws_url_profile")) {
						ImageLoader imageLoader = ImageLoader.getInstance();
						imageLoader.displayImage(profile.getString("aws_url_profile"), headerAvatar);
					}
					
					if(profile.has("name")) {
						headerName.setText(profile.getString("name"));
					}
					
					if(profile.has("total")) {
						// total arrives as a string and is parsed to Long before formatting; a
						// non-numeric value throws NumberFormatException, which the JSONException
						// catch does not handle.
						headerPrice.setText(priceFormat.format(Long.valueOf(profile.getString("total"))));
					}
					
					// A missing or empty city both show "Private Location".
					if(profile.has("city") && profile.getString("city").length() > 0) {
						headerLocation.setText("Lives in " + profile.getString("city"));
					} else {
						headerLocation.setText("Private Location");
					}
					
					// The server's user_id replaces the one from the arguments and is then used by
					// the following, is-following and posts requests.
					if(profile.has("user_id")) {
						displayingUserID = profile.getString("user_id");
					}
					
					if(profile.has("user_uid")) {
						displayingUserUID = profile.getString("user_uid");
					}
					
					// Only on the signed-in user's own profile does the right action bar button
					// become the "profile" edit button.
					if(displayingUserID.equals(User.userid)) {
						Log.i(getString(R.string.app_name), "Showing Edit Button");
						((MainActivity)getActivity()).showRightButton("profile");			
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					Log.i(getString(R.string.app_name), "GETPROFILEINFO JSON ERROR: " + e.getMessage());
				}
				
				Log.i(getString(R.string.app_name), "Checking getDisplayingUserID" + displayingUserID);
				
				Log.i(getString(R.string.app_name), "getting people im following");
				// Get People Im Following
				getPeopleImFollowing();
				
				Log.i(getString(R.string.app_name), "getting is following");
				// Check if following
				getIsFollowing();
				
				Log.i(getString(R.string.app_name), "getting posts by userid");
				// Get Items
				getPostsByUserid();
			}
			
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		        super.onFailure(statusCode, headers, responseBody, e);
				if(getActivity() == null) {
					MainActivity.stopProgress();
					return;
				}
				
		        Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
		        pullToRefresh.setRefreshComplete();
		       	MainActivity.stopProgress();
		    }
	  });
	}
	
	// Get People Im Following
	private void getPeopleImFollowing() {
		// Sends the signed-in user's id, the shown profile's id and page 1, and uses the results
		// only for the four header avatars.
		RequestParams params = new RequestParams();
		params.put("user_id", User.userid);
		params.put("profile_id", this.displayingUserID);
		params.put("page", "1");
		
		api = new PeepAPI();
		api.postTo("getpeopleimfollowing", params, new JsonHttpResponseHandler() {			
			@Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				if(getActivity() == null) {
					return;
				}
				
		        Log.i(getString(R.string.app_name), "Success - GETPEOPLEIMFOLLOWING: " + response.toString());
			
			    try {
					JSONArray arr = response.getJSONArray("data");
					
					ArrayList<PeepUser> resultArray = new ArrayList<PeepUser>(); 
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						PeepUser item = new PeepUser();
						
						// Each field is copied only when its key is present; absent keys leave the
						// PeepUser default in place.
						if(obj.has("following_user_id")) { item.user_id = obj.getString("following_user_id"); };
						if(obj.has("following_user_uid")) { item.user_uid = obj.getString("following_user_uid"); };
						if(obj.has("username")) { item.username = obj.getString("username"); };
						if(obj.has("name")) { item.name = obj.getString("name"); };
						if(obj.has("city")) { item.city = obj.getString("city"); };
						if(obj.has("state")) { item.state = obj.getString("state"); };
						if(obj.has("country")) { item.country = obj.getString("country"); };
						if(obj.has("aws_url_profile_48")) { item.avatar_url = obj.getString("aws_url_profile_48"); };
										
						resultArray.add(item);
					}
					
					// GET DISPLAY IMAGES
					ImageLoader imageLoader = ImageLoader.getInstance();
					// Example: with 2 results only avatars 1 and 2 are set, and avatars 3 and 4
					// keep whatever they showed before.
					if(resultArray.size() >= 1) { imageLoader.displayImage(resultArray.get(0).avatar_url, peepingAvatar1); }
					if(resultArray.size() >= 2) { imageLoader.displayImage(resultArray.get(1).avatar_url, peepingAvatar2); }
					if(resultArray.size() >= 3) { imageLoader.displayImage(resultArray.get(2).avatar_url, peepingAvatar3); }
					if(resultArray.size() >= 4) { imageLoader.displayImage(resultArray.get(3).avatar_url, peepingAvatar4); }				
			    } catch (JSONException e) {
					e.printStackTrace();
				}
		    }
			  
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		        super.onFailure(statusCode, headers, responseBody, e);
		        pullToRefresh.setRefreshComplete();
		        MainActivity.stopProgress();
		    } 			
		});
	}
	
	// Get Is Following
	private void getIsFollowing() {
		// The button label set here also acts as the follow state, because peepPeepingClick reads
		// it back to decide whether to follow or unfollow.
		RequestParams params = new RequestParams();
		params.put("user_id", User.userid);
		params.put("following_user_id", this.displayingUserID);
		
		api = new PeepAPI();
		api.postTo("isfollowing", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				if(getActivity() == null) {
					return;
				}
				
				Log.i(getString(R.string.app_name), "Success - ISFOLLOWING: " + response.toString()); 
								
				try {
					// org.json's getBoolean accepts a boolean or the strings "true" and "false";
					// any other value throws and the button keeps its current label.
					boolean isFollowing = response.getBoolean("data");
					if(isFollowing) {
						peepPeeping.setText("Peeping");
						peepPeeping.setBackgroundResource(R.drawable.button_peeping_selector);
				    	peepPeeping.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
					} else {
						peepPeeping.setText("Peep");
						peepPeeping.setBackgroundResource(R.drawable.button_peep_selector);
				    	peepPeeping.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_blue));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		        super.onFailure(statusCode, headers, responseBody, e);
		        pullToRefresh.setRefreshComplete();
		        MainActivity.stopProgress();
		    }
	  });
	}
	
	// Get User Posts
	private void getPostsByUserid() {	
		// Sets isLoading itself so a call from getProfileInfo also blocks scroll-triggered
		// requests while it runs.
		isLoading = true;
		// Progress is started only when not already shown, since getProfileInfo usually started it
		// already.
		if(!MainActivity.progressBar.isShown()) {
			MainActivity.startProgress();
		}
		
		RequestParams params = new RequestParams();
		params.put("user_id", this.displayingUserID);
		params.put("page", String.valueOf(page));
		
		// Update Footer
		if(listArray.size() > 0) {
			listViewFooterLabel.setText(listArray.size() + " Results loaded, fetching more...");
		}

		api = new PeepAPI();
		api.postTo("getpostsbyuserid", params, new JsonHttpResponseHandler() {
			@Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				// When detached, the indicators are ended and the list is not updated.
				if(getActivity() == null) {
					pullToRefresh.setRefreshComplete();
					MainActivity.stopProgress();
					return;
				}
				
		        Log.i(getString(R.string.app_name), "Success - GETPOSTSBYUSERID: " + response.toString());
			
		    	try {
					// The server's page value decides below whether the results replace or extend
					// the list.
					page = Integer.valueOf(response.getString("page"));
					JSONArray arr = response.getJSONArray("data");
					
					ArrayList<PostModel> resultArray = new ArrayList<PostModel>(); 
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						PostModel item = new PostModel();
						
						// getString throws if any key is missing in any post, so the whole page is
						// dropped, isLoading is cleared and listArray stays as it was.
						item.post_id = obj.getString("post_id");
						item.post_uid = obj.getString("post_uid");
						item.user_id = obj.getString("user_id");
						item.price = obj.getString("price");
						item.post_comment = obj.getString("post_comment");
						item.views = obj.getString("views");
						item.username = obj.getString("username");
						item.name = obj.getString("name");
						item.price_eur = obj.getString("price_eur");
						item.price_gbp = obj.getString("price_gbp");
						item.price_jpy = obj.getString("price_jpy");
						item.price_try = obj.getString("price_try");
						item.price_chf = obj.getString("price_chf");
						item.price_brl = obj.getString("price_brl");
						item.price_rub = obj.getString("price_rub");
						item.price_cad = obj.getString("price_cad");
						item.comment_count = obj.getString("comment_count");
						item.image_url = obj.getString("aws_url");
						item.profile_url = obj.getString("aws_url_profile");
						item.time_elapsed = obj.getString("time_elapsed");
						item.photo_width = obj.getString("photo_width");
						item.photo_height = obj.getString("photo_height");
											
						resultArray.add(item);
					}
					
					Log.i(getString(R.string.app_name), "New Items: " + resultArray.size());
					
					// Example: 20 posts are shown and page 2 returns 20 more, so listArray holds
					// 40 and the footer reads "40 Results loaded."; a page 1 response instead
					// replaces the list, so a refresh never duplicates rows.
					if(page == 1) {
						listArray = resultArray;
					} else {
						listArray.addAll(resultArray);
					}
					
					Log.i(getString(R.string.app_name), "New Total: " + listArray.size());
					
			        // Update Footer
					listViewFooterLabel.setText(listArray.size() + " Results loaded.");
					
					// Makes the ListView call getCount and getView again, which read the current
					// listArray.
					listAdapter.notifyDataSetChanged();
					// Cleared only after the list is updated, so the scroll listener cannot
					// request the next page before these rows exist.
					isLoading = false;
					
					Log.i(getString(R.string.app_name), "Get Data Downloaded.");
			    } catch (JSONException e) {
					e.printStackTrace();
					isLoading = false;
				}

		    	// Runs after both the success path and the JSON error path.
		    	pullToRefresh.setRefreshComplete();
		       	MainActivity.stopProgress();
		    }
			  
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		        super.onFailure(statusCode, headers, responseBody, e);
		        if(getActivity() != null) {
		        	Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
		        	Log.i(getString(R.string.app_name), "Get Data Failed.");
		        }
		        pullToRefresh.setRefreshComplete();
		        MainActivity.stopProgress();
		        
				// Update Footer
		        listViewFooterLabel.setText(listArray.size() + " Results loaded.");
		        isLoading = false;
		        // The failed page is asked for again by the next scroll.
		        if(page > 1) {
		        	page -= 1;
		        }
		    }
		});
	}
	
	/**
	 * Opens HomeComments for the tapped post; the view's tag is the adapter position set in
	 * getView, used as an index into listArray.
	 */
	View.OnClickListener showCommentsClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
			((MainActivity)getActivity()).showRightButton("");
			
	        // The tag is a boxed Integer set by getView, so the cast holds for every view this
	        // listener is attached to.
	        PostModel post = listArray.get((Integer)v.getTag());

	        Bundle bundle = new Bundle();
	        bundle.putParcelable("post", post);
			
			Fragment existingFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			Fragment newFragment = new HomeComments();
			newFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			fragmentTransaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
			fragmentTransaction.addToBackStack(existingFragment.getClass().getSimpleName());
			fragmentTransaction.commit();
		}
	};
	
	/**
	 * Attached to row avatars, names and times; it only logs the tagged position.
	 */
	View.OnClickListener showProfileClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
		}
	};
	
	View.OnClickListener showMoreClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			
		}
	};

	
	/**
	 * Follows or unfollows based on the current label, changing the button at once without waiting
	 * for the server; the request callbacks only log and stop progress.
	 */
	View.OnClickListener peepPeepingClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {		
			String currentPeepPeepingButtonLabel = peepPeeping.getText().toString();
			// Labels are compared ignoring case; a label that is neither "peep" nor "peeping" does
			// nothing.
			if(currentPeepPeepingButtonLabel.equalsIgnoreCase("peep")) {
				setFollowUser();
				peepPeeping.setText("Peeping");
				peepPeeping.setBackgroundResource(R.drawable.button_peeping_selector);
		    	peepPeeping.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
			} else if(currentPeepPeepingButtonLabel.equalsIgnoreCase("peeping")) {
				setUnFollowUser();
				peepPeeping.setText("Peep");
				peepPeeping.setBackgroundResource(R.drawable.button_peep_selector);
		    	peepPeeping.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_blue));
			}
		}
	};
	
	/**
	 * Opens ProfilePeepingFragment for the shown user, passing displayingUserID under "userid",
	 * after clearing the right action bar button.
	 */
	View.OnClickListener peepingButtonBarClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).showRightButton("");
	        Bundle bundle = new Bundle();
	        bundle.putString("userid", displayingUserID);
			
			Fragment existingFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			Fragment newFragment = new ProfilePeepingFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			fragmentTransaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
			fragmentTransaction.addToBackStack(existingFragment.getClass().getSimpleName());
			fragmentTransaction.commit();
		}
	};
	
	/**
	 * Opens ProfilePeepersFragment the same way, with the same "userid" argument.
	 */
	View.OnClickListener peepersButtonBarClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			((MainActivity)getActivity()).showRightButton("");
	        Bundle bundle = new Bundle();
	        bundle.putString("userid", displayingUserID);
			
			Fragment existingFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			Fragment newFragment = new ProfilePeepersFragment();
			newFragment.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			fragmentTransaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
			fragmentTransaction.addToBackStack(existingFragment.getClass().getSimpleName());
			fragmentTransaction.commit();
		}
	};
	
	// Set Follow User
	private void setFollowUser() {		
		// Sends the signed-in user's uid and the shown user's uid; the button's appearance was
		// already changed by the click listener.
		RequestParams params = new RequestParams();
		params.put("user_uid", User.useruid);
		// The shown user's user_uid, which getProfileInfo supplies.
		params.put("following_user_uid", displayingUserUID);
		
		// Uses its own PeepAPI instance instead of the shared api field.
		PeepAPI followUserApi = new PeepAPI();
		followUserApi.postTo("followuser", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				if(getActivity() == null) {
					return;
				}
				
				Log.i(getString(R.string.app_name), "Success"); 
				MainActivity.stopProgress();
			}
			
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		        super.onFailure(statusCode, headers, responseBody, e);
		        if(getActivity() != null) {
		        	Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
		        }
		       	MainActivity.stopProgress();
		    }
	  });
	}
	
	// Set UnFollow User
	private void setUnFollowUser() {		
		// Mirror of setFollowUser against "unfollowuser", with the same parameters and callbacks.
		RequestParams params = new RequestParams();
		params.put("user_uid", User.useruid);
		// The shown user's user_uid, which getProfileInfo supplies.
		params.put("following_user_uid", displayingUserUID);
		
		PeepAPI followUserApi = new PeepAPI();
		followUserApi.postTo("unfollowuser", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				if(getActivity() == null) {
					return;
				}
				
				Log.i(getString(R.string.app_name), "Success"); 
				MainActivity.stopProgress();
			}
			
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
		        super.onFailure(statusCode, headers, responseBody, e);
		        if(getActivity() != null) {
		        	Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
		        }
		        MainActivity.stopProgress();
		    }
	  });
	}
		
	/**
	 * Wraps the fragment's root view in a PullToRefreshLayout, so a pull on any child starts a
	 * reload; the request callbacks end the indicator through setRefreshComplete.
	 */
	private void initPullToRefresh(View view) {
	    ViewGroup viewGroup = (ViewGroup) view;

	    this.pullToRefresh = new PullToRefreshLayout(viewGroup.getContext());
	  
	    ActionBarPullToRefresh.from(getActivity())
	    		// Insert the PullToRefreshLayout into the view group
	    		.insertLayoutInto(viewGroup)
	    		// Mark All Children as pullable
	    		.allChildrenArePullable()
	    		// Set a OnRefreshListener
	    		.listener(new OnRefreshListener() {
	    			@Override
	    			public void onRefreshStarted(View view) {
	    				Log.i(getString(R.string.app_name), "Refresh Started");
	    				// Page 1 makes the reload replace the list rather than append to it.
	    				page = 1;
	    				getProfileInfo();
	    			}
	    		})
	    		// Finally commit the setup to our PullToRefreshLayout
	    		.setup(pullToRefresh);
	}
	
	/**
	 * Serves post rows from listArray; the ListView handles the header and footer, so positions
	 * here start at the first post.
	 */
	public class ListViewAdapter extends BaseAdapter {
		public int getCount() {
			return listArray.size();
		}
		public PostModel getItem(int position) {
			return listArray.get(position);
		}
		public long getItemId(int position) {
			// The id is the position itself, so ids shift when the list is replaced.
			return position;
		}
		public View getView(int position, View row, ViewGroup parent) {		
			ViewHolder viewHolder;
			// A new row is inflated only when there is no recycled one; listeners are attached
			// once, because they read the position from the clicked view's tag.
			if(row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.fragment_home_list_row, null);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView)row.findViewById(R.id.home_row_avatar); viewHolder.avatar.setOnClickListener(showProfileClick);
				viewHolder.name = (TextView)row.findViewById(R.id.home_row_name); viewHolder.name.setOnClickListener(showProfileClick);
				viewHolder.time = (TextView)row.findViewById(R.id.home_row_time); viewHolder.time.setOnClickListener(showProfileClick);
				viewHolder.price = (TextView)row.findViewById(R.id.home_row_price);
				viewHolder.img = (ImageView)row.findViewById(R.id.home_row_image); viewHolder.img.setOnClickListener(showCommentsClick);
				viewHolder.views = (TextView)row.findViewById(R.id.home_row_views);
				viewHolder.comment = (TextView)row.findViewById(R.id.home_row_comment);
				viewHolder.commentButton = (Button)row.findViewById(R.id.home_row_comment_button); viewHolder.commentButton.setOnClickListener(showCommentsClick);
				viewHolder.moreButton = (Button)row.findViewById(R.id.home_row_more_button); viewHolder.moreButton.setOnClickListener(showMoreClick);
				
				row.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)row.getTag();
			}
			
            PostModel item = listArray.get(position);
            if(item != null) {
            	ImageLoader imageLoader = ImageLoader.getInstance();
            	imageLoader.displayImage(item.profile_url, viewHolder.avatar);
            	// Tags are set on every bind so a recycled row's views point at the post they now
            	// show.
            	viewHolder.avatar.setTag(position);
            	viewHolder.name.setText(item.name);
            	viewHolder.name.setTag(position);
            	viewHolder.time.setText(item.time_elapsed);
            	viewHolder.time.setTag(position);
            	// price is parsed as Long before formatting; a non-numeric value throws
            	// NumberFormatException.
            	viewHolder.price.setText(priceFormat.format(Long.valueOf(item.price)));
            	
            	// Scale image height to the available width
            	int newHeight = (imgWidth * (Integer.valueOf(item.photo_height)) / (Integer.valueOf(item.photo_width)));
            	// The height is set before the image loads, so the row reserves its space in
            	// advance.
            	viewHolder.img.getLayoutParams().height = newHeight;
            	
            	imageLoader.displayImage(item.image_url, viewHolder.img);
            	viewHolder.img.setTag(position);
            	viewHolder.views.setText(item.views);
            	viewHolder.comment.setText(item.post_comment);
            	viewHolder.commentButton.setText(item.comment_count + " Comments");
            	viewHolder.commentButton.setTag(position);
            	viewHolder.moreButton.setTag(position);
            }
             
	        return row;			
		}
	}

	/**
	 * Caches one row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView time;
		public TextView price;
		public ImageView img;
		public TextView views;
		public TextView comment;
		public Button commentButton;
		public Button moreButton;
	}
}
