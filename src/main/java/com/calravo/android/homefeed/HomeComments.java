/*
 * Shows one post as a list header with its comments underneath, and lets the user add a comment.
 * onCreate prepares the price formatter. onCreateView builds the list, its header and the adapter
 * over listArray. onViewCreated reads the "post" argument, fills the header and calls
 * getHomeComments, which posts to "getcomments" and swaps in a freshly parsed list. Sending a
 * comment posts to "addcomment" and, on success, reloads the whole list the same way.
 * Pull-to-refresh reloads it as well, and tapping the header photo hands its bitmap to
 * HomeImageZoom through a static field.
 */
package com.calravo.android.homefeed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.models.PostModel;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;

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

public class HomeComments extends GFragment {

	private Boolean				isLoading = false;

	private View                listViewHeader;
	private ImageView			avatar;
	private TextView			name;
	private TextView			time;
	private TextView			price;
	private ImageView			img;
	private TextView			views;
	private TextView			comment;
	
	private EditText			commentTextInput;
	private Button 				sendButton;

	private PullToRefreshLayout	pullToRefresh;
	private ListView 			listView;
	/**
	 * The adapter reads this field on every call instead of keeping its own copy, so assigning a
	 * new list here and calling notifyDataSetChanged is enough to redraw the rows.
	 */
	private ArrayList<HomeCommentModel>	listArray;
	private ListViewAdapter		listAdapter;
	
	private Currency			currency;
	/**
	 * The post passed in the arguments; postComment and the refresh listener both read its
	 * post_id, so they depend on onViewCreated having set it.
	 */
	private PostModel			item;
	private NumberFormat		priceFormat;
	public static Bitmap			imageBitmap;
    private PeepAPI 			api;

	/**
	 * One comment row, filled from the keys comment, username, aws_url_profile and time_elapsed of
	 * each element in the response's "data" array.
	 */
	private class HomeCommentModel {
		String	comment;
		String	username;
		String	profile_url;
		String	time_elapsed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// currency format for the user's locale, no fraction digits
		priceFormat = NumberFormat.getCurrencyInstance(User.locale);
		// With no fraction digits and a whole-number value, a price of 1500 under a US locale
		// prints as "$1,500".
		priceFormat.setMaximumFractionDigits(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_home_comments, container, false);

		((MainActivity) getActivity()).showLeftButton("backButton");
		
		sendButton = (Button) view.findViewById(R.id.home_comments_save_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	postComment();
			}
		});

        commentTextInput = (EditText) view.findViewById(R.id.home_comments_edit_text);
        
        // The list and adapter exist before setAdapter, because the ListView may call getCount,
        // which reads listArray, as soon as the adapter is set.
        listArray = new ArrayList<HomeCommentModel>();
        listAdapter = new ListViewAdapter();
		listView = (ListView) view.findViewById(R.id.home_comments_listview);

        // The header's child views are kept in fields so that onViewCreated can fill them once the
        // arguments are read.
        listViewHeader = inflater.inflate(R.layout.fragment_home_list_header, null);
		avatar = (ImageView) listViewHeader.findViewById(R.id.home_comment_header_avatar);
		name = (TextView) listViewHeader.findViewById(R.id.home_comment_header_name);
		time = (TextView) listViewHeader.findViewById(R.id.home_comment_header_time);
		price = (TextView) listViewHeader.findViewById(R.id.home_comment_header_price);
		img = (ImageView) listViewHeader.findViewById(R.id.home_comment_header_image);
		views = (TextView) listViewHeader.findViewById(R.id.home_comment_header_views);
		comment = (TextView) listViewHeader.findViewById(R.id.home_comment_header_comment);

        // The header is added before setAdapter; older Android versions reject addHeaderView once
        // an adapter is set. The ListView shifts positions itself, so the adapter still sees
        // comment 0 as position 0.
        listView.addHeaderView(listViewHeader);                
        listView.setAdapter(listAdapter);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Pull-to-refresh is set up first because every request's onFinish calls
		// pullToRefresh.setRefreshComplete and needs the layout to exist.
		initPullToRefresh(view);

		// Load Home Items
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The header is filled and comments are loaded only when the arguments hold a non-null
			// "post". Otherwise the header stays blank and no request is made.
			boolean bundleFound = false;
			item = null;

			// Find item
			if (bundle.containsKey("post")) {
				item = bundle.getParcelable("post");
				bundleFound = true;
			}
			if (bundleFound) {
				if (item != null) {

					// Setup Header
					Log.i(getString(R.string.app_name),"LOADING COMMENT AVATAR: " + item.profile_url);
					Log.i(getString(R.string.app_name),"LOADING COMMENT IMAGE: " + item.image_url);
					ImageLoader.getInstance().displayImage(item.profile_url, avatar);
					avatar.setOnClickListener(showProfileClick);
					name.setText(item.name);
					name.setOnClickListener(showProfileClick);
					time.setText(item.time_elapsed);
					time.setOnClickListener(showProfileClick);
					// Long.valueOf turns the post's price into a whole number for the
					// zero-fraction currency format built in onCreate.
					price.setText(priceFormat.format(Long.valueOf(item.price)));
					ImageLoader.getInstance().displayImage(item.image_url, img);
					img.setOnClickListener(showImageZoomClick);
					views.setText(item.views);
					comment.setText(item.post_comment);

					// Load Data
					getHomeComments(item.post_id);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each call creates a new PeepAPI. The progress indicator starts in onStart and stops in
	 * onFinish, which runs after either success or failure.
	 */
	private void getHomeComments(String post_id) {
		final RequestParams params = new RequestParams();
        params.put("post_id", post_id);
        
		api = new PeepAPI();
		api.postTo("getcomments", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				MainActivity.startProgress();
				Log.i(getString(R.string.app_name), "Get Data Started.");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				// The response can arrive after the fragment has left its activity, and getString
				// needs an attached context, so this callback does nothing then.
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name),
							"Failure Status Code: " + statusCode + "    :    " + responseBody);
					Log.i(getString(R.string.app_name), "Get Data Failed.");
					isLoading = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name), "Success");
				    try {
				    	JSONArray arr = response.getJSONArray("data");
				    	// Rows are parsed into a separate list and assigned only after the loop. A
				    	// missing key in any element throws JSONException and leaves the currently
				    	// shown comments untouched.
				    	ArrayList<HomeCommentModel> resultArray = new ArrayList<HomeCommentModel>();
				        for (int i = 0; i < arr.length(); i++) {
				        	JSONObject obj = arr.getJSONObject(i);
				        	HomeCommentModel item = new HomeCommentModel();
				        	// Gather Data
				            item.comment = obj.getString("comment");
				            item.username = obj.getString("username");
				            item.profile_url = obj.getString("aws_url_profile");
				            item.time_elapsed = obj.getString("time_elapsed");
				            resultArray.add(item);
				        }
			            // The server's list replaces the old one whole rather than being appended.
			            // A response of three comments gives getCount 3 and three rows below the
			            // header.
			            listArray = resultArray;
			            Log.i(getString(R.string.app_name), "New Total: " + listArray.size());
				        listAdapter.notifyDataSetChanged();
				        isLoading = false;
						Log.i(getString(R.string.app_name), "Get Data Downloaded.");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// This also ends the pull-to-refresh indicator when the load came from the initial
				// load or a sent comment, where it had not been shown.
				pullToRefresh.setRefreshComplete();
				MainActivity.stopProgress();
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name), "Get Data Finished.");
				}
			}
		});
	}

	/**
	 * Sends the input text, the post's id and User.userid. It reads item.post_id, so it needs the
	 * post from the arguments.
	 */
	private void postComment() {
		final RequestParams params = new RequestParams();
        params.put("post_id", item.post_id);
        // The text is sent as typed, including when it is empty.
        params.put("comment", commentTextInput.getText().toString());
        params.put("user_id", User.userid);
        
		api = new PeepAPI();
		api.postTo("addcomment", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				MainActivity.startProgress();
				Log.i(getString(R.string.app_name), "Get Data Started.");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name),
							"Failure Status Code: " + statusCode + "    :    " + responseBody);
					Log.i(getString(R.string.app_name), "Get Data Failed.");
					isLoading = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name), "Success");
					// After the server accepts the comment, the input is cleared and the full list
					// is fetched again, so the new comment shows with the server's username and
					// time fields.
					commentTextInput.setText("");
					getHomeComments(item.post_id);
					hideKeyboardFromView();					
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				pullToRefresh.setRefreshComplete();
				MainActivity.stopProgress();
				if (getActivity() != null) {
					Log.i(getString(R.string.app_name), "Get Data Finished.");
				}
			}
		});
	}

    /**
     * The root view is cast to ViewGroup so the refresh layout can be inserted into it. A pull
     * reloads the comments only when a post was loaded.
     */
    private void initPullToRefresh(View view) {
        ViewGroup viewGroup = (ViewGroup) view;

          pullToRefresh = new PullToRefreshLayout(viewGroup.getContext());

          // We can now setup the PullToRefreshLayout
          ActionBarPullToRefresh.from(getActivity())

                  // We need to insert the PullToRefreshLayout into the Fragment's ViewGroup
                  .insertLayoutInto(viewGroup)

                  // Mark all children as pullable
                  .allChildrenArePullable()
                  
                  // We can now complete the setup as desired
                  .listener(new OnRefreshListener() {
                	  @Override
						public void onRefreshStarted(View view) {
                		  Log.i(getString(R.string.app_name), "Refresh Started");
                		  if (item != null) {
                			  getHomeComments(item.post_id);
                		  }
                	  }
                  }).setup(pullToRefresh);
      }	

	/* List */
	public class ListViewAdapter extends BaseAdapter  { 

		@Override
		public int getCount() {
			return listArray.size();
		} 

		@Override 
		public HomeCommentModel getItem(int position) {
			return listArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, so an id names a slot in the current listArray, not a
			// particular comment.
			return position;
		}    

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			final ViewHolder viewHolder;

			// Recycled rows keep their ViewHolder in the tag, so the lookups and click listeners
			// are set up once per inflated row, not on every bind.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.fragment_home_comments_list_row, null);

				viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) row.findViewById(R.id.home_comments_row_avatar);
				viewHolder.avatar.setOnClickListener(showProfileClick);
				viewHolder.name = (TextView) row.findViewById(R.id.home_comments_row_name);
				viewHolder.name.setOnClickListener(showProfileClick);
				viewHolder.time = (TextView) row.findViewById(R.id.home_comments_row_time);
				viewHolder.time.setOnClickListener(showProfileClick);
				viewHolder.comment = (TextView) row.findViewById(R.id.home_comments_row_comment);

				row.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) row.getTag();
			}

			// Get Data
			final HomeCommentModel item = listArray.get(position);

			if (item != null) {
				// LOADING IMAGE
				ImageLoader.getInstance().displayImage(item.profile_url, viewHolder.avatar);
				// Each tag is rewritten to the current position on every bind, so showProfileClick
				// logs the row the view now shows. Header views get no tag and log null.
				viewHolder.avatar.setTag(position);
				viewHolder.name.setText(item.username);
				viewHolder.name.setTag(position);
				viewHolder.time.setText(item.time_elapsed);
				viewHolder.time.setTag(position);
				viewHolder.comment.setText(item.comment);
			}
			return row;
		}
	}

	/**
	 * Holds one row's child views so that getView can rebind a recycled row without calling
	 * findViewById again.
	 */
	static class ViewHolder {
		public ImageView	avatar;
		public TextView 	name;
		public TextView		time;
		public TextView		comment;
	}
	/* End of List */
	
	public void hideKeyboardFromView() {
	    // Hides the soft keyboard using the window token of whichever view currently has focus in
	    // the activity.
	    InputMethodManager inputMethodManager =  (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}

	/* Click Actions */
    //Zoom In
	View.OnClickListener showImageZoomClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());

			// The bitmap currently shown in the header is stored in the static field before the
			// fragment is replaced, so it stays reachable after this view goes away. Before the
			// photo has loaded there is none, and the zoom screen stays empty.
			imageBitmap = img.getDrawable() == null ? null : ((BitmapDrawable) img.getDrawable()).getBitmap();

			// The fragment being replaced gives its class name to the back-stack entry, so
			// pressing Back pops the zoom screen and returns here with the reverse slide
			// animations.
			Fragment prevFragment = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
			Fragment fragment = new HomeImageZoom();
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			// Apply Animations
			transaction.setCustomAnimations(
					R.animator.slide_in_right, R.animator.slide_out_left,
					R.animator.slide_in_left, R.animator.slide_out_right);
			transaction.replace(R.id.fragment_content, fragment, fragment.getClass().getSimpleName());
			transaction.addToBackStack(prevFragment.getClass().getSimpleName());
			transaction.commit();
		}
	};
    //Profile tap (only logs)
    View.OnClickListener showProfileClick = new View.OnClickListener() {
        // Used on the header's avatar, name and time and on each row's matching views. It only
        // logs the clicked view's tag.
        @Override
        public void onClick(View v) {
			Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
        }
    };
    //More actions tap (only logs)
    View.OnClickListener showMoreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
		}
	};

}
