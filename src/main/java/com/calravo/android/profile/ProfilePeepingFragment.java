/*
 * Shows a paged list of the users that one profile follows, with a follow toggle on each row and
 * the total count in the action bar title. onCreateView builds the list, footer and adapter and
 * reads the "userid" argument, and onViewCreated then installs pull-to-refresh and, when an id was
 * given, requests the first page and the total. The scroll listener, pull-to-refresh and the page
 * callbacks share page, isLoading and listArray. Stopping at the end of the list asks for the next
 * page, a first page replaces the list and later pages append, and an empty later page detaches
 * the scroll listener until a refresh reattaches it. Tapping a row opens a profile fragment, and
 * the button flips the follow state locally while it posts a follow or unfollow.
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

public class ProfilePeepingFragment extends GFragment {
	private ListViewAdapter listAdapter;
	private ListView listView;
	private ArrayList<PeepUser> listArray;
	private View listViewFooter;
	private TextView listViewFooterLabel;
	/**
	 * Profile whose followed users are listed, taken from the "userid" argument; while it is null,
	 * onViewCreated starts no requests.
	 */
	private String peepUserID;
	/**
	 * Set true only by the scroll listener just before it asks for a page, and cleared by the page
	 * callbacks, so idle scroll events during a request do not start another.
	 */
	private boolean isLoading;
	/**
	 * page is the page number sent with each list request, and a successful response overwrites it
	 * with the server's "page" value; the three current fields hold the last values onScroll
	 * reported.
	 */
	private int page, currentFirstVisibleItem, currentVisibleItemCount, currentTotalItemCount;
	private PullToRefreshLayout pullToRefresh;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView sets it again where it rebuilds the list, so a reload starts at page 1.
		page = 1;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_profile_peeping, container, false );
		MainActivity a = (MainActivity)getActivity();
		a.showLeftButton( "backButton" );
		a.setActionBarTitle( "Peeping" );
		
		listArray = new ArrayList<PeepUser>();
		page = 1;
		
		listAdapter = new ListViewAdapter();
		
		// Setup ListView
		listView = (ListView)view.findViewById( R.id.profile_peeping_listview );
		
		// Setup ListView Footer
		listViewFooter = inflater.inflate( R.layout.fragment_home_list_footer, null );
		listViewFooterLabel = (TextView)listViewFooter.findViewById( R.id.home_footer_lbl );
		listViewFooterLabel.setText( "Loading..." );
		listView.addFooterView(listViewFooter) ;
		listView.setAdapter( listAdapter );
		listView.setOnScrollListener(listViewScroll);
		
		// Check Args
		Bundle args = getArguments();
		// Missing arguments or a missing "userid" key leave peepUserID null.
		if ( args != null ) {
			if ( args.containsKey("userid") ) {
				peepUserID = args.getString("userid");
			}
		}

		return view;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		// pullToRefresh must exist before the first request, because the page callbacks call
		// setRefreshComplete on it.
		initPullToRefresh( view );
		
		if ( peepUserID != null ) {
			getPeopleImFollowing();
			getTotalPeeping();
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	/**
	 * Posts the viewer's User.userid, the profile id and the current page; the footer shows a
	 * "fetching more" count only when rows are already loaded.
	 */
	private void getPeopleImFollowing() {
		RequestParams params = new RequestParams();
		params.put("user_id", User.userid);
		params.put("profile_id", peepUserID);
		params.put("page", String.valueOf(page));
		
		if ( listArray.size() > 0 )
			listViewFooterLabel.setText( listArray.size() + " Results loaded, fetching more..." );
		
        PeepAPI pa = new PeepAPI();
		pa.postTo("getpeopleimfollowing", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure( int statusCode, Header[] headers, String responseBody, Throwable error ) {
				super.onFailure( statusCode, headers, responseBody, error );
				if ( getActivity() != null )
					Log.i( getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody );
				// Resets the refresh indicator and the loading flag so that a later idle scroll or
				// a pull can try again.
				pullToRefresh.setRefreshComplete();
				MainActivity.stopProgress();
				
				listViewFooterLabel.setText( listArray.size() + " Results loaded." );
				isLoading = false;
				// The next scroll asks for the failed page again.
				if ( page > 1 )
					page -= 1;
			}
			
			@Override
			public void onSuccess( int statusCode, Header[] headers, JSONObject json ) {
				super.onSuccess( statusCode, headers, json );
				if ( getActivity() != null ) {
					Log.i( getString(R.string.app_name), "Success" );
					
					try {
						page = Integer.valueOf( json.getString("page") );
						JSONArray arr = json.getJSONArray( "data" );
						ArrayList<PeepUser> resultArray = new ArrayList<PeepUser>();
						
						// Each array entry becomes one PeepUser; keys absent from an entry leave
						// that field as a new PeepUser has it.
						for ( int i=0; i<arr.length(); i++ ) {
							JSONObject obj = arr.getJSONObject( i );
							PeepUser item = new PeepUser();
							
							if ( obj.has("following_user_id") )
								item.user_id = obj.getString("following_user_id");
							
							if ( obj.has("following_user_uid") )
								item.user_uid = obj.getString("following_user_uid");
							
							if ( obj.has("username") )
								item.username = obj.getString("username");
							
							if ( obj.has("name") )
								item.name = obj.getString("name");
							
							if ( obj.has("city") )
								item.city = obj.getString("city");
							
							if ( obj.has("state") )
								item.state = obj.getString("state");
							
							if ( obj.has("country") )
								item.country = obj.getString("country");
							
							if ( obj.has("aws_url_profile_48") )
								item.avatar_url = obj.getString("aws_url_profile_48");
							
							if ( obj.has("is_following") )
								item.isFollowing = obj.getBoolean("is_following");
							
							resultArray.add(item);
						}
						
						Log.i( getString(R.string.app_name), "New Items: " + resultArray.size() );
						
						// Check if we do not need to infinite scroll because we got no results back
						if ( resultArray.size() == 0 && page > 1 ) {
							listView.setOnScrollListener(null);
						}
						
						// Page 1 replaces the list, so a refresh drops the old rows; the adapter
						// reads the listArray field on each call, so it picks up the new list
						// after notifyDataSetChanged.
						if ( page == 1 ) {
							listArray = resultArray;
						}
						else {
							listArray.addAll( resultArray );
						}
						
						Log.i( getString(R.string.app_name), "New Total: " + listArray.size() );
						
						listViewFooterLabel.setText( listArray.size() + " Results loaded." );
						listAdapter.notifyDataSetChanged();
						isLoading = false;
						Log.i( getString(R.string.app_name), "Get Data Downloaded." );
					}
					catch ( JSONException e ) {
						e.printStackTrace();
						isLoading = false;
					}
					
					pullToRefresh.setRefreshComplete();
					MainActivity.stopProgress();
				}
			}
		});
	}
	
	/**
	 * Posts the viewer's User.useruid and the target uid to "followuser"; either result only stops
	 * the progress indicator, since the caller has already flipped the row's state.
	 */
	private void setFollowUser( String followingUserUID ) {
		RequestParams params = new RequestParams();
		params.put( "user_uid", User.useruid );
		params.put( "following_user_uid", followingUserUID );
		
        PeepAPI followUserApi = new PeepAPI();
        followUserApi.postTo("followuser", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure( int statusCode, Header[] headers, String responseBody, Throwable error ) {
				super.onFailure( statusCode, headers, responseBody, error );
				if ( getActivity() != null )
					Log.i( getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody );
				MainActivity.stopProgress();
			}
			
			@Override
			public void onSuccess( int statusCode, Header[] headers, JSONObject json ) {
				super.onSuccess( statusCode, headers, json );
				if ( getActivity() != null ) {
					Log.i( getString(R.string.app_name), "Success" );
					
					MainActivity.stopProgress();
				}
			}
		});
	}
	
	/**
	 * Same request shape as setFollowUser, sent to "unfollowuser".
	 */
	private void setUnFollowUser( String followingUserUID ) {
		RequestParams params = new RequestParams();
		params.put( "user_uid", User.useruid );
		params.put( "following_user_uid", followingUserUID );
		
        PeepAPI followUserApi = new PeepAPI();
        followUserApi.postTo("unfollowuser", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure( int statusCode, Header[] headers, String responseBody, Throwable error ) {
				super.onFailure( statusCode, headers, responseBody, error );
				if ( getActivity() != null )
					Log.i( getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody );
				MainActivity.stopProgress();
			}
			
			@Override
			public void onSuccess( int statusCode, Header[] headers, JSONObject json ) {
				super.onSuccess( statusCode, headers, json );
				if ( getActivity() != null ) {
					Log.i( getString(R.string.app_name), "Success" );
					
					MainActivity.stopProgress();
				}
			}
		});
	}
	
	/**
	 * Sends the profile id as "user_id" and sets the title to the returned "data" value followed
	 * by " Peeping"; if "data" cannot be read the title is just " Peeping".
	 */
	private void getTotalPeeping() {
		RequestParams params = new RequestParams();
		params.put("user_id", peepUserID);
		
        PeepAPI api = new PeepAPI();
        api.postTo("getpeopleimfollowingtotal", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure( int statusCode, Header[] headers, String responseBody, Throwable error ) {
				super.onFailure( statusCode, headers, responseBody, error );
				Log.i( "Peep", "Failure Status Code: " + statusCode + "    :    " + responseBody );
				if ( getActivity() != null )
					MainActivity.stopProgress();
			}
			
			@Override
			public void onSuccess( int statusCode, Header[] headers, JSONObject json ) {
				super.onSuccess( statusCode, headers, json );
				if ( getActivity() != null ) {
					Log.i( getString(R.string.app_name), "Success" );
					
					MainActivity.stopProgress();
					
					String totalPeeping = "";
							
					try {
						totalPeeping = json.getString("data");
					}
					catch ( JSONException e ) {
						e.printStackTrace();
					}
					
					MainActivity a = (MainActivity)getActivity();
					a.setActionBarTitle( totalPeeping + " Peeping" );
				}
			}
		});
	}
	
	/**
	 * Wraps the children of the fragment's root view in a pull-to-refresh layout, with every child
	 * pullable.
	 */
	private void initPullToRefresh( View view ) {
	    // This is the View created in onCreateView
	    ViewGroup viewGroup = (ViewGroup) view;
	    
	    // We need to create a PullToRefreshLayout manually
	    pullToRefresh = new PullToRefreshLayout( viewGroup.getContext() );

	    // We can now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from( getActivity() ).insertLayoutInto(viewGroup).allChildrenArePullable().listener( new OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
            	Log.i( getString(R.string.app_name), "Refresh Started" );
            	// The scroll listener may have been removed after an empty page, so it is
            	// reattached before reloading from page 1, whose response replaces the list.
            	listView.setOnScrollListener(listViewScroll);
				page = 1;
				getPeopleImFollowing();
            }
        }).setup(pullToRefresh);
	}
	
	/**
	 * The row layout's tag is its position, set in getView; the matching PeepUser is passed as the
	 * "peepUser" parcelable to a new ProfileFragment. The back-stack entry is named after the
	 * current fragment's class, so Back returns to this list.
	 */
	View.OnClickListener showProfileClick = new View.OnClickListener() {
		public void onClick( View v ) {
			Log.i( getString(R.string.app_name), "Clicked Row: " + v.getTag() );
			PeepUser pu = listArray.get( (Integer)v.getTag() );
			
		    Bundle args = new Bundle();
		    args.putParcelable("peepUser", pu);
		    
		    Fragment currentFrag = getActivity().getFragmentManager().findFragmentById( R.id.fragment_content );
		    Fragment newFrag = new ProfileFragment();
		    newFrag.setArguments(args);
		    
		    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			transaction.setCustomAnimations( R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right );
			transaction.replace( R.id.fragment_content, newFrag, newFrag.getClass().getSimpleName() );
			transaction.addToBackStack( currentFrag.getClass().getSimpleName() );
			transaction.commit();
		}
	};
	
	/**
	 * The flag is flipped and the row redrawn straight away, without waiting for the server. For
	 * example, a row with isFollowing true posts to "unfollowuser" and its button changes from
	 * "Peeping" to "Peep".
	 */
	View.OnClickListener peepButtonClick = new View.OnClickListener() {
		public void onClick( View v ) {
			PeepUser pu = listArray.get( (Integer)v.getTag() );
			Log.i( getString(R.string.app_name), "IS FOLLOWING: " + pu.isFollowing );
			
			if ( pu.isFollowing )
				setUnFollowUser( pu.user_uid );
			else
				setFollowUser( pu.user_uid );
			
			pu.isFollowing = !pu.isFollowing;
			
			Log.i( getString(R.string.app_name), "IS FOLLOWING: " + pu.isFollowing );
			
			listAdapter.notifyDataSetChanged();
		}
	};
	
	AbsListView.OnScrollListener listViewScroll = new AbsListView.OnScrollListener() {
	    @Override
	    public void onScrollStateChanged( AbsListView view, int scrollState ) {
	        if ( scrollState == SCROLL_STATE_IDLE ) {
	            // The test is true once the last visible item reaches the end. For example, first
	            // 8 + visible 5 = 13 and total 13 (12 rows plus the footer) asks for page + 1; it
	            // is checked only when scrolling comes to rest.
	            if ( (currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount) && !isLoading ) {
	                isLoading = true;
	                page++;
	                getPeopleImFollowing();
	            }
	        }
	    }
	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        // Only records positions; whether to load is decided when the scroll state becomes
	        // idle.
	        currentFirstVisibleItem = firstVisibleItem;
	        currentVisibleItemCount = visibleItemCount;
	        currentTotalItemCount = totalItemCount;
	    }
	};
	
	
	/**
	 * Backs the list with listArray; the count excludes the footer, which ListView adds on its
	 * own.
	 */
	public class ListViewAdapter extends BaseAdapter {	
		
		public ListViewAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return listArray.size();
		}

		@Override
		public PeepUser getItem( int position ) {
			return listArray.get( position );
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}
		
		@Override
		public View getView( int position, View row, ViewGroup parent ) {
			ViewHolder holder = null;

			// Listeners are attached once per inflated row, and the position tags are rewritten on
			// every bind, so the shared click listeners find the right item when rows are
			// recycled.
			if ( row == null ) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate( R.layout.fragment_profile_peeping_list_row, null );
				
				holder = new ViewHolder();
				
				holder.layout = (RelativeLayout)row.findViewById( R.id.profile_peeping_row_layout );
				holder.layout.setOnClickListener( showProfileClick );
				
				holder.avatar = (ImageView)row.findViewById( R.id.profile_peeping_row_avatar );
				holder.name = (TextView)row.findViewById( R.id.profile_peeping_row_name );
				
				holder.location = (TextView)row.findViewById( R.id.profile_peeping_row_location );
				holder.peepButton = (Button)row.findViewById( R.id.profile_peeping_row_button );
				holder.peepButton.setOnClickListener( peepButtonClick );
				
				row.setTag( holder );
			}
			else {
				holder = (ViewHolder)row.getTag();
			}
			
			PeepUser pu = listArray.get( position );
			
			if ( pu != null ) {
				holder.layout.setTag( position );
				
				ImageLoader.getInstance().displayImage( pu.avatar_url, holder.avatar );
				
				holder.avatar.setTag( position );
				
				holder.name.setText( pu.name );
				holder.name.setTag( position );
				
				// An empty city shows "Private Location" instead of a place.
				if ( pu.city.length() > 0 )
					holder.location.setText( "Lives in " + pu.city );
				else
					holder.location.setText( "Private Location" );
				
				holder.location.setTag( position );
				
				// The button's text, background and text colours follow isFollowing, so a flip in
				// peepButtonClick shows up on the next redraw.
				if ( pu.isFollowing ) {
					holder.peepButton.setText( "Peeping" );
					holder.peepButton.setBackgroundResource( R.drawable.button_peeping_selector );
					holder.peepButton.setTextColor( getResources().getColorStateList( R.drawable.button_textcolor_white_green ) );
				}
				else {
					holder.peepButton.setText( "Peep" );
					holder.peepButton.setBackgroundResource( R.drawable.button_peep_selector );
					holder.peepButton.setTextColor( getResources().getColorStateList( R.drawable.button_textcolor_white_blue ) );
				}
				
				holder.peepButton.setTag( position );
			}

			return row;
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public RelativeLayout layout;
		public ImageView avatar;
		public TextView name, location;
		public Button peepButton;
	}
	
}
