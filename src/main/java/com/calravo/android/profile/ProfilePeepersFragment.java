/*
 * Lists the users who follow a given profile, loaded from the server page by page, and lets the
 * viewer follow or unfollow each of them. onCreateView reads the profile id from the "userid"
 * argument. onViewCreated then sets up pull-to-refresh and starts two requests: the first page of
 * followers, and a separate total count that goes into the action bar title. getPeopleFollowingMe,
 * the scroll listener and the refresh listener share page, isLoading and listArray. Scrolling to
 * the end bumps page and fetches again; each response either replaces the list (page 1) or appends
 * to it, and the adapter renders the result. Row views carry their list position as a tag, so the
 * shared click listeners can find the PeepUser behind a tap.
 */
package com.calravo.android.profile;

import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.models.PeepUser;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ProfilePeepersFragment extends GFragment {
	
	/**
	 * Profile whose followers are listed. It stays null when no "userid" argument is given, and
	 * then no request is made.
	 */
	private String peepUserID;
	private ListView listView;
	/**
	 * Footer row under the list; its label shows loading progress and how many results are loaded.
	 */
	private View listViewFooter;
	private TextView listViewFooterLabel;
	/**
	 * Rows shown by the adapter. Page 1 replaces this list and later pages append to it.
	 */
	private ArrayList<PeepUser> listArray;
    private ListViewAdapter listAdapter;
    /**
     * Page number sent with the next request. A successful reply overwrites it with the page the
     * server returned.
     */
    private int page;
    /**
     * These three hold the last values reported by onScroll. They are read when scrolling stops,
     * to decide whether the end of the list is visible.
     */
    private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentTotalItemCount;
	/**
	 * Set while a scroll-triggered page request is in flight, so further idle scroll events don't
	 * start a second request.
	 */
	private boolean isLoading;
    private PullToRefreshLayout pullToRefresh;
    
    public ProfilePeepersFragment() {
        // Empty constructor required for GFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView sets it again where it rebuilds the list, so a reload starts at page 1.
        page = 1;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	View view = inflater.inflate(R.layout.fragment_profile_peepers, container, false);

        MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.showLeftButton("backButton");
		mainActivity.setActionBarTitle("Peepers");

        listArray = new ArrayList<PeepUser>();
        page = 1;
        listAdapter = new ListViewAdapter();
		
		// Init List View
        listView = (ListView)view.findViewById(R.id.profile_peepers_listview);
        // The footer is inflated without a parent, and it counts toward totalItemCount in
        // onScroll.
        listViewFooter = inflater.inflate(R.layout.fragment_home_list_footer, null);
        listViewFooterLabel = (TextView)listViewFooter.findViewById(R.id.home_footer_lbl);
        listViewFooterLabel.setText("Loading...");
        // Added before setAdapter, which older ListView versions require for footer views.
        listView.addFooterView(listViewFooter);
		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(listViewScroll);
        
		// Get Profile Arguments
		Bundle args = getArguments();
		// Without arguments, or without a "userid" key, peepUserID stays null and onViewCreated
		// skips loading.
		if (args != null) {
            if (args.containsKey("userid")) {
            	peepUserID = args.getString("userid");
            }
        }
        
        return view;
    }
    
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    // Setup Pull To Refresh
	 	initPullToRefresh(view);
	    // Get People Following Me
	    if (peepUserID != null) {
	    	// pullToRefresh must already exist, because the handlers in getPeopleFollowingMe call
	    	// setRefreshComplete on it.
	    	getPeopleFollowingMe();
	    	getTotalPeepers();
	    }
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Posts a request for one page of peepUserID's followers. The caller sets page first: 1 on
     * create and refresh, page+1 on scroll.
     */
    private void getPeopleFollowingMe() {
    	RequestParams params = new RequestParams();
        params.put("user_id", User.userid);
        params.put("profile_id", peepUserID);
        params.put("page", String.valueOf(page));
		// Only later requests change the label; the first request keeps the "Loading..." text set
		// in onCreateView.
		if(listArray.size() > 0) { // other requests after initial
			listViewFooterLabel.setText(String.valueOf(listArray.size())+" Results loaded, fetching more...");
		}
        
        PeepAPI pa = new PeepAPI();
		pa.postTo("getpeoplefollowingme", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // getString needs an attached activity, so logging is skipped once the fragment is
                // detached.
                if (getActivity() != null) {
                	Log.i(getString(R.string.app_name), "Failure Status Code: "+statusCode+"    :    "+responseBody);
                }
                pullToRefresh.setRefreshComplete();
                MainActivity.stopProgress();
                listViewFooterLabel.setText(String.valueOf(listArray.size())+" Results loaded.");
				// Clearing isLoading lets the next scroll to the end start another request, and
				// stepping back makes it ask for the failed page again.
				isLoading = false;
				// Page never drops below 1, so a failed first request leaves page at 1. Example: a
				// scroll asked for page 3 and it failed, so page becomes 2, and the next scroll
				// increments it back to 3.
				if (page > 1) {
					page -= 1;
				}
            }
           
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The whole success path is skipped when the fragment is detached, so a late reply
                // touches no views.
                if (getActivity() != null) { 
                	Log.i(getString(R.string.app_name), "Success");
                    // page is taken from the response, so later requests continue from the
                    // server's page. A missing "page" or "data" field jumps to the catch and
                    // leaves the list as it was.
                    try {
                    	// Get Updated Page Number
						page = Integer.valueOf(response.getString("page"));
                        // Process JSON Data
                        JSONArray arr = response.getJSONArray("data");
                        
                        // Each JSON entry becomes a PeepUser. Fields absent from the JSON keep
                        // whatever values a new PeepUser has.
                        ArrayList<PeepUser> resultArray = new ArrayList<PeepUser>();
                		// Process Data
                        for (int i = 0; i < arr.length(); i++) {
                        	JSONObject obj = arr.getJSONObject(i);
                            PeepUser item = new PeepUser();
                            if (obj.has("following_user_id")) item.user_id = obj.getString("following_user_id");
                            if (obj.has("following_user_uid")) item.user_uid = obj.getString("following_user_uid");
                            if (obj.has("username")) item.username = obj.getString("username");
                            if (obj.has("name")) item.name = obj.getString("name");
                            if (obj.has("city")) item.city = obj.getString("city");
                            if (obj.has("state")) item.state = obj.getString("state");
                            if (obj.has("country")) item.country = obj.getString("country");
                            if (obj.has("aws_url_profile_48")) item.avatar_url = obj.getString("aws_url_profile_48");
                            if (obj.has("is_following")) item.isFollowing = obj.getBoolean("is_following");
							resultArray.add(item);
                        }
                        
                        Log.i(getString(R.string.app_name), "New Items: "+resultArray.size());
                        // Check for last page
						if(resultArray.size() == 0 && page > 1) {
							// An empty later page means the end was reached. Detaching the scroll
							// listener stops further paging until pull-to-refresh attaches it
							// again.
							listView.setOnScrollListener(null);
						}
						// Set Data
						if(page == 1) {
							// Page 1 replaces the list, which is how a refresh drops old rows;
							// later pages append. Example: 20 rows are shown and page 2 returns 20
							// more, so the list grows to 40.
							listArray = resultArray;
						} else {
							listArray.addAll(resultArray);
						}
						Log.i(getString(R.string.app_name), "New Total: "+listArray.size());
						// Set List Data
						listViewFooterLabel.setText(String.valueOf(listArray.size())+" Results loaded.");
                        // The adapter reads the listArray field on every call, so a list replaced
                        // above is picked up here.
                        listAdapter.notifyDataSetChanged();

                        isLoading = false;
						Log.i(getString(R.string.app_name), "Get Data Downloaded.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isLoading = false;
                    }
                    // Finish Refreshing
                    pullToRefresh.setRefreshComplete();
                    MainActivity.stopProgress();
                }
            }
        });
    }
    
    /**
     * Opens ProfileFragment for the tapped row, passing its PeepUser as the "peepUser" parcelable
     * argument.
     */
    View.OnClickListener showProfileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The tag is the row position set in getView, and it is used as the index into
			// listArray.
			Log.i(getString(R.string.app_name), "Clicked Row: "+v.getTag());
			
			// Get Row Data
			PeepUser row = listArray.get((Integer)v.getTag());
			
			Bundle args = new Bundle();
			args.putParcelable("peepUser", row);
	        
			// Expects a fragment already in fragment_content, because its class name is used to
			// name the back-stack entry.
			Fragment currentFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			Fragment newFragment = new ProfileFragment();
	    	newFragment.setArguments(args);
			
	        // Create the transaction
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			// Animate transaction
	        transaction.setCustomAnimations(
	        	R.animator.slide_in_right, R.animator.slide_out_left,
	        	R.animator.slide_in_left, R.animator.slide_out_right);
	        
	        // Replace the fragment in the container
	        transaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
	        // Putting the transaction on the back stack lets Back return to this list, using the
	        // slide-in-left and slide-out-right pop animations given above.
	        transaction.addToBackStack(currentFragment.getClass().getSimpleName());

	        // Commit the transaction
	        transaction.commit();
		}
	};
    
    /**
     * Toggles the follow state of the tapped row's user. It sends unfollow if the user is already
     * followed and follow otherwise, then flips the local flag and redraws without waiting for the
     * server's reply.
     */
    View.OnClickListener peepButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Get User
			PeepUser pu = listArray.get((Integer)v.getTag());
			Log.i(getString(R.string.app_name), "IS FOLLOWING: "+pu.isFollowing);
			// Peep or Unpeep the user
			if(pu.isFollowing) {
				// Hit Unfollow API
				setUnFollowUser(pu.user_uid);
			} else {
				// Hit Follow API
	    		setFollowUser(pu.user_uid);
			}
			pu.isFollowing = (!pu.isFollowing);
			Log.i(getString(R.string.app_name), "IS FOLLOWING: "+pu.isFollowing);
			listAdapter.notifyDataSetChanged();
		}
	};
	
    /**
     * Drives endless scrolling. onScroll records positions as the list moves, and
     * onScrollStateChanged fetches the next page once scrolling stops at the end.
     */
    AbsListView.OnScrollListener listViewScroll = new AbsListView.OnScrollListener() {
    	@Override
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    		if(scrollState == SCROLL_STATE_IDLE) {
    			// Example: 10 rows plus the footer give a total of 11. With the first visible item
    			// at 5 and 6 items visible, 5+6 >= 11, so page goes from 1 to 2 and a request
    			// starts.
    			if ((currentFirstVisibleItem + currentVisibleItemCount) >= currentTotalItemCount && !isLoading) {
    				isLoading = true;
    				// Get next page of data
                   	page++;
                   	getPeopleFollowingMe();
    			}
    		}
    	}
    	
    	@Override
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    		currentFirstVisibleItem = firstVisibleItem;
    		currentVisibleItemCount = visibleItemCount;
			currentTotalItemCount = totalItemCount;
    	}
    };
    
    /**
     * Posts a follow of followingUserUID by the signed-in user. The outcome is only logged, and
     * the progress indicator is stopped.
     */
    private void setFollowUser(String followingUserUID) {
    	RequestParams params = new RequestParams();
    	params.put("user_uid", User.useruid);
        params.put("following_user_uid", followingUserUID);
        
        PeepAPI followUserApi = new PeepAPI();
    	followUserApi.postTo("followuser", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (getActivity() != null) {
                	Log.i(getString(R.string.app_name), "Failure Status Code: "+statusCode+"    :    "+responseBody);
                }
                MainActivity.stopProgress();
            }
           
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() != null) { 
                	Log.i(getString(R.string.app_name), "Follow User Success: "+response.toString());
                	MainActivity.stopProgress();
                }
            }
		});
    }
    
    /**
     * Same as setFollowUser, but posts to the unfollow endpoint.
     */
    private void setUnFollowUser(String followingUserUID) {
    	RequestParams params = new RequestParams();
    	params.put("user_uid", User.useruid);
        params.put("following_user_uid", followingUserUID);
        
        PeepAPI followUserApi = new PeepAPI();
    	followUserApi.postTo("unfollowuser", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (getActivity() != null) {
                	Log.i(getString(R.string.app_name), "Failure Status Code: "+statusCode+"    :    "+responseBody);
                }
                MainActivity.stopProgress();
            }
           
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() != null) { 
                	Log.i(getString(R.string.app_name), "UnFollow User Success: "+response.toString());
                	MainActivity.stopProgress();
                }
            }
		});
    }
    
	/**
	 * Requests the follower count and puts it in the action bar title. It sends peepUserID as
	 * user_id, while getPeopleFollowingMe sends it as profile_id.
	 */
	private void getTotalPeepers() {
    	RequestParams params = new RequestParams();
        params.put("user_id", peepUserID);
        
        PeepAPI api = new PeepAPI();
		api.postTo("getpeoplefollowingmetotal", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (getActivity() != null) {
                	Log.i(getString(R.string.app_name), "Failure Status Code: "+statusCode+"    :    "+responseBody);
                }
                MainActivity.stopProgress();
            }
           
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() != null) { 
                	Log.i(getString(R.string.app_name), "Success");
                	MainActivity.stopProgress();
                	// If "data" is missing, the count part stays empty and the title still ends
                	// with "Peepers".
                	String totalPeepers = "";
                	try {
						totalPeepers = response.getString("data");
					} catch (JSONException e) {
						e.printStackTrace();
					} 
                	MainActivity mainActivity = (MainActivity)getActivity();
					mainActivity.setActionBarTitle(totalPeepers+" Peepers");
                }
            }
		});
    }
	
	/**
	 * Adapter over listArray. It reads the field on every call, so a list replaced in onSuccess
	 * shows after the next notifyDataSetChanged.
	 */
	public class ListViewAdapter extends BaseAdapter { 

        @Override
        public int getCount() {
            return listArray.size();
        }

        @Override
        public PeepUser getItem(int position) {
            return listArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            
        	ViewHolder holder;

			// New rows are inflated and wired once. Recycled rows reuse the holder stored in their
			// tag, so the listeners are shared and the position tags below must be set again on
			// every bind.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_peeping_list_row, null);
				holder = new ViewHolder();
				
				holder.layout = (RelativeLayout)row.findViewById(R.id.profile_peeping_row_layout);
				holder.layout.setOnClickListener(showProfileClick);
				holder.avatar = (ImageView)row.findViewById(R.id.profile_peeping_row_avatar);
				holder.name = (TextView)row.findViewById(R.id.profile_peeping_row_name);
				holder.location = (TextView)row.findViewById(R.id.profile_peeping_row_location);
				holder.peepButton = (Button)row.findViewById(R.id.profile_peeping_row_button);
				holder.peepButton.setOnClickListener(peepButtonClick);
				
				row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}

			PeepUser item = listArray.get(position);

			if(item != null) {
				// showProfileClick reads this position tag to look up the row's PeepUser.
				holder.layout.setTag(position);
				
				// Set Avatar Image
				ImageLoader.getInstance().displayImage(item.avatar_url, holder.avatar);
				holder.avatar.setTag(position);
				
				// Set Name
				holder.name.setText(item.name);
				holder.name.setTag(position);
				
				// Set Location
				if(item.city.length() > 0) {
					// Rows with an empty city fall to the else branch and show "Private Location"
					// instead.
					holder.location.setText("Lives in " + item.city);
				} else {
					holder.location.setText("Private Location");
				}
				holder.location.setTag(position);
				
				// Button text, background and text color all follow isFollowing. Flipping that
				// flag and notifying the adapter is therefore enough to restyle the button.
				if(item.isFollowing) {
					holder.peepButton.setText("Peeping");
					holder.peepButton.setBackgroundResource(R.drawable.button_peeping_selector);
					holder.peepButton.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
				} else {
					holder.peepButton.setText("Peep");
					holder.peepButton.setBackgroundResource(R.drawable.button_peep_selector);
					holder.peepButton.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_blue));
				}
				
				// peepButtonClick reads this position tag to find the user to follow or unfollow.
				holder.peepButton.setTag(position);
				
			}
			
			return row;
		}
    }
	
	/**
	 * Keeps a row's child views, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public RelativeLayout layout;
		public ImageView avatar;
		public TextView name;
		public TextView location;
		public Button peepButton;
	}
	
    /**
     * Wraps the fragment's root view in a PullToRefreshLayout and keeps it in pullToRefresh, where
     * the request handlers use it to end the refresh spinner.
     */
    private void initPullToRefresh(View view) {

        // Here we create a PullToRefreshLayout and set it up using ActionBarPullToRefresh.
        ViewGroup viewGroup = (ViewGroup) view;
        pullToRefresh = new PullToRefreshLayout(viewGroup.getContext());
				
        // We can now setup the PullToRefreshLayout. We use the ActionBarPullToRefresh helper
        // which allows us to setup PTR with minimal effort.
        ActionBarPullToRefresh
                .from(getActivity())
                		// We need to insert the PullToRefreshLayout into the Fragment's ViewGroup
                .insertLayoutInto(viewGroup)
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {

                    @Override
                    public void onRefreshStarted(View view) {
                        Log.i(getString(R.string.app_name), "Refresh Started");
                        // Reattaches the scroll listener, which an empty last page may have
                        // removed, so paging works again after a refresh.
                        listView.setOnScrollListener(listViewScroll);
                        // Set Page Number to 1
                       	page = 1;
                       	// Get Data
                       	getPeopleFollowingMe();
                    }
                })
                .setup(pullToRefresh);
    }
}
