/*
 * Shows the current user's feed of posts from followed users as a paged, scrollable list loaded
 * from the "getpostsoffollowers" endpoint. onCreateView builds the list, its footer and adapter.
 * onViewCreated adds pull-to-refresh, works out the image width and asks for page 1. Scrolling to
 * the end while idle asks for the next page, and pulling down asks for page 1 again. Every answer
 * goes through getHomeFeed's handler, which replaces or extends the static listArray that the
 * adapter and the click listeners read. Row clicks find their post by the row index stored in each
 * view's tag and swap in a profile or comments screen on the back stack.
 */
package com.calravo.android.homefeed;

import android.app.Fragment;
import android.app.FragmentManager;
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
import com.calravo.android.explore.ExploreFragment;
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
 * Lifecycle order matters here: onCreateView must build the list, footer and adapter before
 * onViewCreated starts the first request, and imgWidth must be set before any row is bound.
 */
public class HomeFragment extends GFragment {

    private int currentScrollState;
    /**
     * Last values reported by onScroll, kept so that onScrollStateChanged can test whether the
     * final item is on screen once scrolling stops.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;

    private PullToRefreshLayout pullToRefresh;

    private ListView listView;
    private View listViewFooter;
    private TextView listViewFooterLabel;
    private Button button;
    /**
     * Static, so it is shared by every instance of this class and read directly by the adapter and
     * the click listeners; it is reassigned, not just changed, when page 1 arrives.
     */
    public static ArrayList<PostModel> listArray;
    private ListViewAdapter listAdapter;

    /**
     * Built once per fragment instance and used by getView to render each post's price string.
     */
    private NumberFormat priceFormat;
    private Currency currency;

    /**
     * Page number sent with the next request; the scroll trigger raises it, pull-to-refresh resets
     * it, failures lower it, and a successful answer overwrites it with the server's "page" value.
     */
    private int page;
    /**
     * Pixel width that post images are drawn at; getView scales each image's height from it.
     */
    private int imgWidth;

    /**
     * A new PeepAPI is created for every request, so this only ever holds the most recent one.
     */
    private PeepAPI api;

    private Button browsePeepsButton;
    /**
     * Set only by the scroll trigger, and cleared once the answer is handled.
     * Pull-to-refresh does not check it.
     */
    private Boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView sets page back to 1 too, because a fragment coming back from the back stack
        // gets a new view without a new onCreate.
        page = 1;

        // Whole units only; in a US locale the price string "1250" is shown as "$1,250".
        priceFormat = NumberFormat.getCurrencyInstance(User.locale);
        priceFormat.setMaximumFractionDigits(0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLeftButton("optionsButton");
        activity.setActionBarTitle("peep");

        // A fresh list on each view creation, so a rebuilt view never shows rows from before until
        // the reload answers.
        listArray = new ArrayList<PostModel>();
        page = 1;
        listAdapter = new ListViewAdapter();

        browsePeepsButton = (Button)view.findViewById(R.id.home_browse_peeps);
        browsePeepsButton.setOnClickListener(browsePeepsClick);
        // Stays hidden until a successful answer holds no posts at all.
        browsePeepsButton.setVisibility(View.INVISIBLE);

        listView = (ListView)view.findViewById(R.id.home_listview);

        // The footer counts as one item in the ListView's totalItemCount, which the end-of-list
        // check below depends on.
        listViewFooter = inflater.inflate(R.layout.fragment_home_list_footer, null);

        listViewFooterLabel = (TextView)listViewFooter.findViewById(R.id.home_footer_lbl);
        listViewFooterLabel.setText("Loading...");

        // On older platform versions, footer views must be added before setAdapter is called.
        listView.addFooterView(listViewFooter);

        listView.setAdapter(listAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
              // The end check runs only when scrolling settles. With 10 posts plus the footer,
              // total is 11, so first visible 5 with 6 visible gives 11 >= 11 and loads the next
              // page.
              if (scrollState == SCROLL_STATE_IDLE) {
                  // Reached the end of the list: load the next page
                  if (currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount && isLoading != true) {

                      // Set before the request so further idle events during the wait don't ask
                      // for the same page again.
                      isLoading = true;
                      // Raised before calling getHomeFeed, which reads the field; onFailure lowers
                      // it again if the request fails.
                      page += 1;

                      getHomeFeed();
                  }
              }

          }

          @Override
          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

              // Only recorded here, since onScroll fires many times during a fling and loading is
              // decided in onScrollStateChanged.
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
        initPullToRefresh(view);

        // getSize fills the Point with the display's width and height in pixels.
        Point screenSize =  new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);

        // If this returns 180 on a 1080-pixel-wide screen, imgWidth becomes 900.
        float pix = Peep.convertDpToPixel(60, getActivity());

        imgWidth = screenSize.x - Math.round(pix);

        // Issued last so that imgWidth and pullToRefresh are ready before any rows bind or the
        // request finishes.
        getHomeFeed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* Adapter For List View **/

    public class ListViewAdapter extends BaseAdapter {

        /**
         * The footer is not counted here; ListView wraps the adapter and adds it on its own.
         */
        @Override
        public int getCount() {
            return listArray.size();
        }

        @Override
        public PostModel getItem(int position) {
            return listArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row positions serve as ids, so ids are not stable when page 1 replaces the list.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflation, view lookup and listener wiring happen only for new rows; recycled rows
            // reuse the ViewHolder stored in the tag.
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.fragment_home_list_row, null);
                viewHolder = new ViewHolder();

                viewHolder.avatar = (ImageView)row.findViewById(R.id.home_row_avatar);
                // The listeners are shared fields that read the post index from the clicked view's
                // tag. Each bind below sets that tag again, so a recycled row points to its
                // current post.
                viewHolder.avatar.setOnClickListener(showProfileClick);

                viewHolder.name = (TextView)row.findViewById(R.id.home_row_name);
                viewHolder.name.setOnClickListener(showProfileClick);

                viewHolder.time = (TextView)row.findViewById(R.id.home_row_time);
                viewHolder.time.setOnClickListener(showProfileClick);

                viewHolder.price = (TextView)row.findViewById(R.id.home_row_price);

                viewHolder.img = (ImageView)row.findViewById(R.id.home_row_image);
                viewHolder.img.setOnClickListener(showCommentsClick);

                viewHolder.views = (TextView)row.findViewById(R.id.home_row_views);

                viewHolder.comment = (TextView)row.findViewById(R.id.home_row_comment);

                viewHolder.commentButton = (Button)row.findViewById(R.id.home_row_comment_button);
                viewHolder.commentButton.setOnClickListener(showCommentsClick);

                viewHolder.moreButton = (Button)row.findViewById(R.id.home_row_more_button);
                viewHolder.moreButton.setOnClickListener(showMoreClick);

                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)row.getTag();
            }

            // The bound post is looked up by position in the static list, which can change between
            // binds after a refresh.
            PostModel item = listArray.get(position);
            if (item != null) {
                ImageLoader.getInstance().displayImage(item.profile_url, viewHolder.avatar);
                viewHolder.avatar.setTag(position);

                viewHolder.name.setText(item.name);
                viewHolder.name.setTag(position);

                viewHolder.time.setText(item.time_elapsed);
                viewHolder.time.setTag(position);

                // Long.valueOf needs the price string to hold a whole number.
                viewHolder.price.setText(priceFormat.format(Long.valueOf(item.price)));

                // Scale the image height to keep the photo's aspect ratio
                int newHeight = (imgWidth * Integer.valueOf(item.photo_height)) / Integer.valueOf(item.photo_width);
                // For imgWidth 900 and a 1200x800 photo, 900*800/1200 gives 600. Integer division
                // drops any fraction, and the new height takes effect on the next layout pass.
                viewHolder.img.getLayoutParams().height = newHeight;

                // ImageLoader loads asynchronously into the ImageView, so a recycled row can show
                // its old image briefly.
                ImageLoader.getInstance().displayImage(item.image_url, viewHolder.img);
                viewHolder.img.setTag(position);

                viewHolder.views.setText(item.views);

                viewHolder.comment.setText(item.post_comment);

                // comment_count is a string, so the label is joined as text, e.g. "3 Comments".
                viewHolder.commentButton.setText(item.comment_count + " Comments");
                viewHolder.commentButton.setTag(position);

                viewHolder.moreButton.setTag(position);
            }

            return row;
        }
    }

    /**
     * Static nested holder for one row's child views, stored as the row's tag so recycled rows
     * skip findViewById.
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

    /**
     * Posts user_id and the current page, then handles the answer in the callbacks below. The
     * success path decides whether to replace or extend listArray from the page the server
     * returns.
     */
    private void getHomeFeed() {
        RequestParams params = new RequestParams();
        params.put("user_id", User.userid);
        params.put("page", String.valueOf(page));

        // Replaces any earlier PeepAPI instance; earlier requests keep their own handlers.
        api = new PeepAPI();

        api.postTo("getpostsoffollowers", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();

                MainActivity.startProgress();

                Log.i(getString(R.string.app_name), "Get Data Started.");

                // On the first load the footer keeps its initial "Loading..." text; later loads
                // show the count already held.
                if (listArray.size() > 0){
                    listViewFooterLabel.setText(listArray.size() + " Results loaded, fetching more...");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                super.onFailure(statusCode, headers, responseBody, e);

                // The answer can arrive after the fragment has left its activity, and getString
                // and the views need it attached.
                if (getActivity() != null) {
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                    Log.i(getString(R.string.app_name), "Get Data Failed.");

                    listViewFooterLabel.setText(listArray.size() + " Results loaded.");
                }

                // Lowering page lets the next scroll ask again for the page that failed; a failure
                // on page 3 leaves page 2, so the retry asks for 3. It never drops below 1.
                isLoading = false;
                if (page > 1) {
                    page -= 1;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (getActivity() != null) {
                    Log.i(getString(R.string.app_name), "Success");

                    try {
                        // The server's value decides below whether the list is replaced or
                        // extended.
                        page = Integer.valueOf(response.getString("page"));

                        // Each post must carry every key read below; one missing key throws
                        // JSONException, so the whole page is dropped and listArray is left
                        // unchanged.
                        JSONArray arr = response.getJSONArray("data");

                        ArrayList<PostModel> resultArray = new ArrayList<PostModel>();

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            Log.i(getString(R.string.app_name), "POST OBJECT: " + obj.toString());

                            PostModel item = new PostModel();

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
                            // The image and avatar addresses come from the "aws_url" and
                            // "aws_url_profile" keys.
                            item.image_url = obj.getString("aws_url");
                            item.profile_url = obj.getString("aws_url_profile");
                            item.time_elapsed = obj.getString("time_elapsed");
                            item.photo_width = obj.getString("photo_width");
                            item.photo_height = obj.getString("photo_height");

                            resultArray.add(item);
                        }

                        Log.i(getString(R.string.app_name), "New Items: " + resultArray.size());

                        // Page 1 swaps in a new list object. The adapter reads the static field on
                        // every call, so it sees the new list after the notify below.
                        if (page == 1){
                            listArray = resultArray;
                        } else {
                            listArray.addAll(resultArray);
                        }

                        Log.i(getString(R.string.app_name), "New Total: " + listArray.size());

                        listViewFooterLabel.setText(listArray.size() + " Results loaded.");
                        // Makes the ListView query getCount and getView again against the current
                        // listArray.
                        listAdapter.notifyDataSetChanged();

                        isLoading = false;
                        // The browse button appears only when the feed is empty after an answer,
                        // not on failure.
                        if (listArray.size() > 0) {
                            browsePeepsButton.setVisibility(View.INVISIBLE);
                        } else {
                            browsePeepsButton.setVisibility(View.VISIBLE);
                        }

                        Log.i(getString(R.string.app_name), "Get Data Downloaded.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isLoading = false;
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // onFinish runs after both success and failure. It ends the pull-to-refresh
                // indicator and the activity's progress display, even when detached.
                pullToRefresh.setRefreshComplete();
                // Pairs with startProgress in onStart, since onFinish follows both success and
                // failure.
                MainActivity.stopProgress();
                if (getActivity() != null) {
                    Log.i(getString(R.string.app_name), "Get Data Finished.");
                }
            }
        });
    }


    /**
     * Wraps the fragment's root view, which must be a ViewGroup, in a pull-to-refresh layout whose
     * listener reloads from page 1.
     */
    private void initPullToRefresh(View view) {
        ViewGroup viewGroup = (ViewGroup) view;

        // We need to create a PullToRefreshLayout manually
        pullToRefresh = new PullToRefreshLayout(viewGroup.getContext());

        // We can now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())

                // We need to insert the PullToRefreshLayout into the Fragment's ViewGroup
                .insertLayoutInto(viewGroup)

                // Mark all children as pullable
                .allChildrenArePullable()

                // Add a OnRefreshListener that reloads the first page
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        // page is set to 1 before the request so that a successful answer replaces
                        // the list instead of appending to it.
                        Log.i(getString(R.string.app_name), "Refresh Started");
                        page = 1;
                        getHomeFeed();
                    }
                })

                        // Finally commit the setup to our PullToRefreshLayout
                .setup(pullToRefresh);
    }

    /**
     * When the User clicks the Show Profile
     */
    View.OnClickListener showProfileClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());

            // The tag holds the post's list index as an Integer, set by getView on every bind.
            PostModel post = listArray.get((Integer) v.getTag());

            // Only user_id and username are copied into the profile argument.
            PeepUser postUser = new PeepUser();
            postUser.user_id = post.user_id;
            postUser.username = post.username;

            Bundle bundle = new Bundle();
            bundle.putParcelable("peepUser", postUser);

            // Get existing fragment from fragment manager
            FragmentManager fm = getActivity().getFragmentManager();
            // The fragment currently shown is read only to name the back stack entry.
            Fragment existingFragment = fm.findFragmentById(R.id.fragment_content);

            // Create fragment and add transaction to stack
            Fragment newFragment = new ProfileFragment();
            newFragment.setArguments(bundle);

            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            // The four animators are used for enter, exit, pop enter and pop exit in that order.
            transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
            transaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
            // Back returns to this feed with a new view, so onCreateView and onViewCreated run
            // again and reload from page 1.
            transaction.addToBackStack(existingFragment.getClass().getSimpleName());

            // Commit the transaction
            transaction.commit();
        }
    };

    /**
     * When the User clicks the Show Comments
     */
    View.OnClickListener showCommentsClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
            // PostModel goes into the bundle as a Parcelable under the key "post".
            PostModel post = listArray.get((Integer) v.getTag());

            Bundle bundle = new Bundle();
            bundle.putParcelable("post", post);

            // Get existing fragment from fragment manager
            FragmentManager fm = getActivity().getFragmentManager();
            Fragment existingFragment = fm.findFragmentById(R.id.fragment_content);

            // Create fragment and add transaction to stack
            Fragment newFragment = new HomeComments();
            newFragment.setArguments(bundle);

            // Same transaction steps as the profile listener, with the comments screen in place of
            // the profile.
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);
            transaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
            transaction.addToBackStack(existingFragment.getClass().getSimpleName());

            // Commit the transaction
            transaction.commit();

        }
    };

    /**
     * When the User clicks the Show More
     */
    View.OnClickListener showMoreClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only logs the clicked row's index.
            Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
        }
    };

    /**
     * When the User clicks the Browse Peeps Button
     */
    View.OnClickListener browsePeepsClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());

            // Get existing fragment from fragment manager
            FragmentManager fm = getActivity().getFragmentManager();
            Fragment existingFragment = fm.findFragmentById(R.id.fragment_content);

            // Create fragment and add transaction to stack
            Fragment newFragment = new ExploreFragment();

            // Unlike the row listeners, this one passes no arguments and sets no custom
            // animations.
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, newFragment, newFragment.getClass().getSimpleName());
            transaction.addToBackStack(existingFragment.getClass().getSimpleName());

            // Commit the transaction
            transaction.commit();

        }
    };


}
