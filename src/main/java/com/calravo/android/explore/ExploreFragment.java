package com.calravo.android.explore;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.calravo.android.homefeed.HomeComments;
import com.calravo.android.profile.ProfileFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * EXPLORE FRAGMENT
 * Searching - search results
 * 
 */
/**
 * ExploreFragment class, holds the list of all search items.
 * 
 */
public class ExploreFragment extends GFragment {
	// Sets up API to do calls
	private PeepAPI api;
	// Each post is held in a static list
	public static ArrayList<PostModel> listArray;
	// Adapter for the list view, adds items easily
	private ListViewAdapter listAdapter;
	// Main display for all posts
	private ListView listView;
	private View listViewHeader;
	private View listViewFooter;
	private ImageView listViewHeaderAvatar;
	private TextView listViewHeaderName;
	private TextView listViewHeaderLocation;
	private TextView listViewFooterLabel;
	/**
	 * True exactly while the header shows a user. It picks the footer wording.
	 */
	private boolean hasUserResult;
	private EditText searchText;
	private boolean searchPerformed;
	
	// Pull to Refresh View
	private PullToRefreshLayout pullToRefresh;
	
	// Image Width
	private int imgWidth;
	
	// HOLDS POST PAGE INFO
	private boolean isLoading;
	/**
	 * Saved by onScroll so that onScrollStateChanged, which gets no positions, can decide whether
	 * the end has been reached.
	 */
	private int currentFirstVisibleItem;
	private int currentVisibleItemCount;
	private int currentTotalItemCount;
	private int currentScrollState;
	private int page;
	private Button button;
	
	// USER MODEL IF ITS RETURNED
	private PeepUser userResult;
	
	// HANDLES CURRENCY FORMAT
	private NumberFormat priceFormat;
	private Currency currency;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate runs once, so priceFormat survives rotation.
		// onCreateView still runs again and rebuilds the list and the views; onResume reloads
		// from page 1.
		setRetainInstance(true);
		page = 1;

		// Sets the Currency format for the price text fields
		priceFormat = NumberFormat.getCurrencyInstance(User.locale);
		// Prices are shown as whole units, for example "1500" as "$1,500" in a US locale. getView
		// parses the price with Long.valueOf, so it must be an integer string.
		priceFormat.setMaximumFractionDigits(0);
		
		// Search isn't performed at default
		searchPerformed = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Not attached here because the fragment manager adds the returned view to the container.
		View view = inflater.inflate(R.layout.fragment_explore, container,
				false);
		
		// This updates the action bar settings on the top
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showLeftButton("optionsButton");
        mainActivity.setActionBarTitle("peep");
        
        searchText = (EditText) view.findViewById(R.id.explore_edit_text);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;	//return false to stop further processing or true to confirm 
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.i(getString(R.string.app_name), "Search it");
                    hideKeyboard(v);
                    
                    // Tells onSuccess to reset the adapter once the results for this search
                    // arrive.
                    searchPerformed = true;
                    page = 1;
                    getExploreFeed();
                    
                    
                    // Returning true consumes the search action so the keyboard doesn't also run
                    // its default handling.
                    handled = true;
                }
                return handled;
            }
        });
        
        
        // Touching the right-hand drawable clears the search text
        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand slot (left, top, right,
                    // bottom), so the layout must give the field a right drawable.
                    if(event.getRawX() >= (searchText.getRight() - searchText.getCompoundDrawables()[2].getBounds().width())) {
                        Log.i(getString(R.string.app_name), "DELETE THE TEXT!!!!!!!!");
                        
                        searchText.setText("");
                        page = 1;
                        getExploreFeed();
                        
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for placing the
                // cursor and taking focus.
                return false;
            }
        });
        
        
        
        
		// intitalize the data
		listArray = new ArrayList<PostModel>();

		// initialize the custom adapter
		listAdapter = new ListViewAdapter();

		// GET LISTVIEW
		listView = (ListView) view.findViewById(R.id.explore_listview);

		// GET HEADER
		listViewHeader = inflater.inflate(R.layout.fragment_explore_list_header, null);
		listViewHeaderAvatar = (ImageView) listViewHeader.findViewById(R.id.explore_header_avatar);
		listViewHeaderAvatar.setOnClickListener(showProfileHeaderClick);
		listViewHeaderName = (TextView) listViewHeader.findViewById(R.id.explore_header_name);
		listViewHeaderName.setOnClickListener(showProfileHeaderClick);
		listViewHeaderLocation = (TextView) listViewHeader.findViewById(R.id.explore_header_location);
		listViewHeaderLocation.setOnClickListener(showProfileHeaderClick);
		
		// GET FOOTER
		listViewFooter = inflater.inflate(R.layout.fragment_home_list_footer, null);
		listViewFooterLabel = (TextView) listViewFooter.findViewById(R.id.home_footer_lbl);
		listViewFooterLabel.setText("Loading...");
		// The footer is added before setAdapter because older platforms reject addFooterView on a
		// list that already has an adapter.
		listView.addFooterView(listViewFooter);
		
		// Apply Adapter
		listView.setAdapter(listAdapter);
		// If user scrolls, it will determine whether to load more or not
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Both counts include the header and footer views, so the load is triggered once
				// the footer scrolls into view. For example, first 5 + visible 4 >= total 9.
				boolean loadMore = ((currentFirstVisibleItem + currentVisibleItemCount) >= currentTotalItemCount);

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& loadMore && !isLoading) {
					// Set before the request so further idle events can't ask for the same page
					// again. onSuccess and onFailure clear it.
					isLoading = true;
					
					// The page is incremented before the call because getExploreFeed sends
					// whatever page holds. The server's reply then overwrites it.
					page += 1;
					getExploreFeed();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Set Items
				currentFirstVisibleItem = firstVisibleItem;
				currentVisibleItemCount = visibleItemCount;
				currentTotalItemCount = totalItemCount;
			}
		});

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Sets up Pull To Refresh - implmentation
		initPullToRefresh(view);
		
		// Gets screen width, so it knows what size image to show
		Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		float pix = Peep.convertDpToPixel(60, getActivity());
		// Rows are this much narrower than the screen. For example, a 1080 px wide display with
		// convertDpToPixel(60) returning 180.0 gives 1080 - 180 = 900.
		imgWidth = size.x - Math.round(pix); //Subtract by 60dp
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Get User feed, from page 1 so that it replaces the list
		page = 1;
		getExploreFeed();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.i(getString(R.string.app_name), "onSaveInstanceState");
		
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		
		Log.i(getString(R.string.app_name), "onViewStateRestored");
		
	}
	
	// Get Data Function
		private void getExploreFeed() {
			
			// Post 
			RequestParams params = new RequestParams();
			params.put("keyword", searchText.getText().toString());
			params.put("sort", "date_desc");
			params.put("page", String.valueOf(page));
			
			Log.i(getString(R.string.app_name), "GETTING EXPLORE FOR: " + searchText.getText().toString());
			
			
			// Start API Call
			api = new PeepAPI();
			api.postTo("searchpostsv1",
				params,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						
						// Start Progress
						MainActivity.startProgress();
						
						Log.i(getString(R.string.app_name),
								"Get Data Started.");
						
						// Sets the text of the footer on loading
						if (listArray.size() > 0) {
							listViewFooterLabel.setText(listArray.size() + " Results loaded, fetching more...");	
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						
						if (getActivity() != null) {
							Log.i(getString(R.string.app_name),
									"Failure Status Code: " + statusCode
											+ "    :    " + responseBody);

							Log.i(getString(R.string.app_name),
									"Get Data Failed.");
							
							
							// Sets the text of the footer after the failure
							listViewFooterLabel.setText(listArray.size() + " Results loaded.");
						}
						
						
						// Stop it from loading
						isLoading = false;
						// The next scroll asks for the failed page again
						if (page > 1) {
							page -= 1;
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject data) {
						super.onSuccess(statusCode, headers, data);
						
						
						// The response can arrive after the fragment has been detached. getString
						// and the views may only be used while an activity is attached.
						if (getActivity() != null) {
						
							Log.i(getString(R.string.app_name),
									"Success - SearchPostsV1: " + data.toString());
	
							try {
								// The page echoed by the server, not the one requested, decides
								// below whether the results replace the list or are appended to
								// it.
								page = Integer.valueOf(data.getString("page"));
	
								// With no "user" key, the header and userResult stay as the
								// previous response left them. A "user" object without a username
								// removes the header.
								if (data.has("user")) {
									
									JSONObject user = data.getJSONObject("user");
									
									if (user.has("username")) {
										
										hasUserResult = true;
										
										userResult = new PeepUser();
										
										if (user.has("username")) {
											userResult.username = user.getString("username");
											listViewHeaderName.setText(userResult.username);
										}
										
										if (user.has("user_id")) {
											userResult.user_id = user.getString("user_id");
										}
										
										if (user.has("city")) {
											userResult.city = user.getString("city");
											listViewHeaderLocation.setText("Lives in " + userResult.city);
										} else {
											listViewHeaderLocation.setText("Private Location");
										}
										
										if (user.has("state")) {
											userResult.state = user.getString("state");
										}
										
										if (user.has("country")) {
											userResult.country = user.getString("country");
										}
										
										if (user.has("aws_url")) {
											userResult.avatar_url = user.getString("aws_url");
											
											Log.i(getString(R.string.app_name), "LISTVIEW HEADER AVATAR: " + user.getString("aws_url"));
											Log.i(getString(R.string.app_name), "LISTVIEW HEADER AVATAR: " + userResult.avatar_url);
											
											ImageLoader.getInstance().displayImage(userResult.avatar_url, listViewHeaderAvatar);
										}
										
										
										// The header is only ever added once
										listView.removeHeaderView(listViewHeader);
										listView.addHeaderView(listViewHeader);
										
										
										
									} else {
										hasUserResult = false;
										
										userResult = null;
										
										listView.removeHeaderView(listViewHeader);
									}
								}
								
	
								// JSON Array
								JSONArray arr = data.getJSONArray("data");
	
								ArrayList<PostModel> resultArray = new ArrayList<PostModel>();
								
								// Loop through JSON OBJECTS
								for (int i = 0; i < arr.length(); i++) {
									// Get Photo Object From Array
									JSONObject obj = arr.getJSONObject(i);
	
									// Create New Photo Object
									PostModel postObj = new PostModel();
									
									// Sets All Data
									postObj.post_id = obj.getString("post_id");
									postObj.post_uid = obj.getString("post_uid");
									postObj.user_id = obj.getString("user_id");
									postObj.price = obj.getString("price");
									postObj.post_comment = obj.getString("post_comment");
									postObj.views = obj.getString("views");
									postObj.username = obj.getString("username");
									postObj.name = obj.getString("name");
									postObj.price_eur = obj.getString("price_eur");
									postObj.price_gbp = obj.getString("price_gbp");
									postObj.price_jpy = obj.getString("price_jpy");
									postObj.price_try = obj.getString("price_try");
									postObj.price_chf = obj.getString("price_chf");
									postObj.price_brl = obj.getString("price_brl");
									postObj.price_rub = obj.getString("price_rub");
									postObj.price_cad = obj.getString("price_cad");
									postObj.comment_count = obj.getString("comment_count");
									postObj.image_url = obj.getString("aws_url");
									postObj.profile_url = obj.getString("aws_url_profile");
									postObj.time_elapsed = obj.getString("time_elapsed");
									postObj.photo_width = obj.getString("photo_width");
									postObj.photo_height = obj.getString("photo_height");
	
									// Adds To Array
									resultArray.add(postObj);
								}
	
	
								// NEW ITEMS ADDED
								Log.i(getString(R.string.app_name),
										"New Items: " + resultArray.size());
	
								
								
								
								// Page 1 replaces the list for a new search, a refresh or a
								// cleared search. Later pages append. Replacing swaps in a new
								// list, so the adapter always reads the field rather than keeping
								// its own reference.
								if (page == 1) {
									listArray = resultArray;
								} else {
									listArray.addAll(resultArray);
								}
	
								
								// NEW TOTAL
								Log.i(getString(R.string.app_name),
										"New Total: " + listArray.size());
	
								
								
								
								
								// Sets the text of the footer after loading
								if (hasUserResult) {
									listViewFooterLabel.setText("1 User result & " + listArray.size() + " Posts loaded.");	
								} else {
									listViewFooterLabel.setText(listArray.size() + " Results loaded.");	
								}
								
								
								
								
								
								
								// Sets up search results
								if (searchPerformed) {
									searchPerformed = false;
									
									// Setting the adapter again rewraps it with the header added
									// above and scrolls the list back to the top for the new
									// results. On older platforms a header added after setAdapter
									// only shows once the adapter is set again.
									listView.setAdapter(listAdapter);
								}
								
								
								// Updates the ListView, with new items
								listAdapter.notifyDataSetChanged();
								
								// Stop it from loading
								isLoading = false;
								
								
								Log.i(getString(R.string.app_name),
										"Get Data Downloaded.");
	
							} catch (JSONException e) {
								e.printStackTrace();
								isLoading = false;
							}
							
						}
						
					}

					@Override
					public void onFinish() {
						super.onFinish();
						
						// onFinish follows both success and failure, so the pull box and the
						// spinner are stopped here, even when detached.
						pullToRefresh.setRefreshComplete();
						MainActivity.stopProgress();
						
						// The same attachment check as in onSuccess.
						if (getActivity() != null) {
							Log.i(getString(R.string.app_name),
									"Get Data Finished.");	
							
						}
						
						
						
					}
					
				});
		}
	
	
	//// Pull To Refresh ////
	
	/**
	 * Sets up Pull To Refresh
	 * 
	 * @param v Root view of the fragment
	 */
	private void initPullToRefresh(View v) {
		// This is the View which is created in onCreateView
	    ViewGroup viewGroup = (ViewGroup) v;
	 
	    // We need to create a PullToRefreshLayout manually
	    pullToRefresh = new PullToRefreshLayout(viewGroup.getContext());
	 
	    // We can now setup the PullToRefreshLayout
	    ActionBarPullToRefresh.from(getActivity())
	        // We need to insert the PullToRefreshLayout into the Fragment's ViewGroup
	        .insertLayoutInto(viewGroup)
	        // Marks all children as pullable
	        .allChildrenArePullable()
	        // We can now complete the setup as desired
	        .listener(new OnRefreshListener() {
				@Override
				public void onRefreshStarted(View view) {
					Log.i(getString(R.string.app_name),
							"Refresh Started");
					
					// Sets page & refreshes the list feed
					page = 1;
					getExploreFeed();
				}
			})
	        .setup(pullToRefresh);
	}
	
	//// ClickListeners ////
	
	View.OnClickListener showCommentsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name),
					"Clicked Row: " + v.getTag());
			
			// Hide keyboard
			hideKeyboard(v);
			
			
			// GETS ID FROM PRESSED BUTTON
			int id = Integer.valueOf(v.getTag().toString());
			// GET THE POST OBJECT AT POSITION
			PostModel post = listArray.get(id);
			
			
			Bundle args = new Bundle();
			args.putParcelable("post", post);
			
			
			// The current fragment names the back stack entry
			Fragment currentFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			
			Fragment commentsFragment = new HomeComments();
			commentsFragment.setArguments(args);
			final FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			transaction.replace(R.id.fragment_content, commentsFragment, commentsFragment.getClass().getSimpleName());
			// The back stack entry is named after the fragment being replaced, so a fragment must
			// already be in fragment_content.
			transaction.addToBackStack(currentFragment.getClass().getSimpleName());
			transaction.commit();
			
			
		}
	};
	
	
	View.OnClickListener showProfileClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name),
					"Clicked Row: " + v.getTag());
			
			// Hide keyboard
			hideKeyboard(v);
			
			
			
			// GETS ID FROM PRESSED BUTTON
			int id = Integer.valueOf(v.getTag().toString());
			// GET THE POST OBJECT AT POSITION
			PostModel post = listArray.get(id);
			
			PeepUser peepUser = new PeepUser();
			peepUser.user_id = post.user_id;
			peepUser.username = post.username;
			
			Bundle args = new Bundle();
			args.putParcelable("peepUser", peepUser);
			
			
			// The current fragment names the back stack entry
			Fragment currentFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			
			Fragment userFragment = new ProfileFragment();
			userFragment.setArguments(args);
			final FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			transaction.replace(R.id.fragment_content, userFragment, userFragment.getClass().getSimpleName());
			transaction.addToBackStack(currentFragment.getClass().getSimpleName());
			transaction.commit();
			
			
		}
	};
	
	
	View.OnClickListener showProfileHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name),
					"Clicked Row: " + v.getTag());
			
			// Hide keyboard
			hideKeyboard(v);
			
			
			Bundle args = new Bundle();
			// The header is attached only after userResult has been filled in, and it is removed
			// whenever userResult is set to null.
			args.putParcelable("peepUser", userResult);
			
			
			// The current fragment names the back stack entry
			Fragment currentFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			
			Fragment userFragment = new ProfileFragment();
			userFragment.setArguments(args);
			final FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
			transaction.replace(R.id.fragment_content, userFragment, userFragment.getClass().getSimpleName());
			transaction.addToBackStack(currentFragment.getClass().getSimpleName());
			transaction.commit();
			
			
		}
	};
	
	
	View.OnClickListener showMoreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name),
					"Clicked Row: " + v.getTag());
			
			
			
		}
	};
	
	
	View.OnClickListener hideKeyboardClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name),
					"Clicked Row: " + v.getTag());
			
			// Hide keyboard
			hideKeyboard(v);
			
		}
	};
	
	
	
	
	
	
	/**
	 * Custom ListView Adapter
	 * 
	 */
	public class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the static field each time, so a list swapped in by onSuccess is seen at the
			// next notifyDataSetChanged.
			return listArray.size();
		}

		@Override
		public PostModel getItem(int position) {
			return listArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position, which changes when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// Views holder
			ViewHolder holder = null;

			// Check for previous use of View
			if (row == null) {
				// Inflate the View
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.fragment_home_list_row, null);

				// Populate The Viewholder
				holder = new ViewHolder();
				
				holder.root = (RelativeLayout) row.findViewById(R.id.home_row_root);
				// Click listeners are attached only when a row is inflated. Recycled rows keep
				// them and only get new tags below.
				holder.root.setOnClickListener(hideKeyboardClick);
				
				// Sets the ViewHolders
				// Avatar
				holder.avatar = (ImageView) row.findViewById(R.id.home_row_avatar);
				holder.avatar.setOnClickListener(showProfileClick);
				
				// Name
				holder.name = (TextView) row.findViewById(R.id.home_row_name);
				holder.name.setOnClickListener(showProfileClick);
				
				// Time
				holder.time = (TextView) row.findViewById(R.id.home_row_time);
				holder.time.setOnClickListener(showProfileClick);
				
				// Price
				holder.price = (TextView) row.findViewById(R.id.home_row_price);

				// Image
				holder.img = (ImageView) row.findViewById(R.id.home_row_image);
				holder.img.setOnClickListener(showCommentsClick);
				
				// Views
				holder.views = (TextView) row.findViewById(R.id.home_row_views);
				
				// Comment
				holder.comment = (TextView) row.findViewById(R.id.home_row_comment);
				
				// Comment Button
				holder.commentButton = (Button) row.findViewById(R.id.home_row_comment_button);
				holder.commentButton.setOnClickListener(showCommentsClick);
				// More Button
				holder.moreButton = (Button) row.findViewById(R.id.home_row_more_button);
				holder.moreButton.setOnClickListener(showMoreClick);
				
				
				row.setTag(holder);
			} else {

				holder = (ViewHolder) row.getTag();

			}

			// Gets item information and populate views
			PostModel row_item = listArray.get(position);

			if (row_item != null) {

				// SETS AVATAR
				ImageLoader.getInstance().displayImage(
						row_item.profile_url, holder.avatar);
				// Tags are reset on every bind because a recycled row may now show a different
				// position.
				holder.avatar.setTag(position);
				
				
				// SETS NAME
				holder.name.setText(row_item.name);
				holder.name.setTag(position);
				
				
				// SETS TIME
				holder.time.setText(row_item.time_elapsed);
				holder.time.setTag(position);
				
				
				// SETS PRICE
				holder.price.setText(priceFormat.format(Long.valueOf(row_item.price)));
				
				
				// SETS IMAGE
				String imageUrl = row_item.image_url;

				// Calculates the new height
				int newWidth = imgWidth;
				Integer photoHeight = Integer.valueOf(row_item.photo_height);
				Integer photoWidth = Integer.valueOf(row_item.photo_width);
				// Scales the photo to the display width while keeping its aspect ratio, truncating
				// with integer division. For example, imgWidth 900 and a 1200x800 photo give 900 *
				// 800 / 1200 = 600. photo_width and photo_height must be integer strings, and
				// photo_width must be non-zero.
				int newHeight = (newWidth * photoHeight) / photoWidth;

				// Applies the new height
				holder.img.getLayoutParams().height = newHeight;

				// Set the image from aws & updates
				ImageLoader.getInstance().displayImage(imageUrl, holder.img);
				holder.img.setTag(position);
				
				// SETS VIEWS
				holder.views.setText(row_item.views);
				
				
				// SETS COMMENT
				holder.comment.setText(row_item.post_comment);
				
				
				// SETS COMMENT BUTTON
				holder.commentButton.setText(row_item.comment_count + " Comments");
				holder.commentButton.setTag(position);
				
				
				// SETS MORE BUTTON
				holder.moreButton.setTag(position);
				
			}

			return row;
		}
	}


	/**
	 * View holder for each row Avatar, Img
	 * 
	 */
	static class ViewHolder {
		public RelativeLayout root;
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
	
	
	/**
	 * HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED. Does nothing
	 * while detached or when v is null.
	 */
	public void hideKeyboard(View v) {
		if (getActivity() != null && v != null) {
			Log.i("DWR", "Get Activity is NOT null");
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {				
			Log.i("DWR", "Get Activity IS null");
		}
	}

}
