/*
 * Shows which of the signed-in user's Facebook friends are also registered with the app, and lets
 * the user follow or unfollow them. The work runs as a chain of callbacks started in onCreate:
 * Facebook login, then a profile fetch, then a server post linking that Facebook ID to
 * User.userid, then the Facebook friends list, then a server lookup of which friends are
 * registered. The profile's ID and email are kept in static User fields that the later requests
 * read. The lookup fills listArray, which ListViewAdapter renders. Each row carries its list
 * position as a tag, so the two click listeners can find the matching FacebookFriendModel.
 */
package com.calravo.android.facebook;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;
import com.calravo.android.profile.ProfileFragment;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFragment extends GFragment {

    private ListViewAdapter listAdapter;
    /**
     * Backing list for the adapter, created empty in onCreateView. When a friends lookup returns a
     * data array, the list is replaced as a whole rather than edited in place, and the click
     * handlers index it by row position.
     */
    private ArrayList<FacebookFriendModel> listArray;
    private TextView message;
    private ListView listView;
    /**
     * Holds the client of the latest friends lookup; the other requests create their own local
     * PeepAPI instances.
     */
    private PeepAPI api;
    private SimpleFacebook mSimpleFacebook;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Here we are creating an instance of SimpleFacebook
        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());
        // Login starts as soon as the fragment is created, before its view exists, and everything
        // the screen shows follows from the login callback.
        setLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_facebook, container, false);
        ((MainActivity) getActivity()).setActionBarTitle("Facebook Friends");
        // Must be set before setAdapter, because getCount reads listArray.size() as soon as the
        // list view queries the adapter.
        listArray = new ArrayList<>();
        listAdapter = new ListViewAdapter();
        listView = (ListView) view.findViewById(R.id.facebook_friends_listview);
        listView.setAdapter(listAdapter);
        message = (TextView) view.findViewById(R.id.facebook_friends_message);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.i("Peep", "Current Activity: " + getActivity().getClass().getSimpleName());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Asks SimpleFacebook to log in with a listener declared here. On success it goes on to the
     * profile request, while failures and exceptions are only logged.
     */
    private void setLogin(){
        // Create listener
        OnLoginListener onLoginListener = new OnLoginListener() {
            @Override
            public void onFail(String reason) {
                Log.i("Peep", "Failed to login: " + reason);
            }

            @Override
            public void onException(Throwable throwable) {
                Log.e("Peep", "Bad thing happened", throwable);
            }

            @Override
            public void onThinking() {
            }

            @Override
            public void onLogin() {
                getFacebookProfile();
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
            }
        };
        mSimpleFacebook.login(onLoginListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Here after authentication we are passing result to simple facebook
        mSimpleFacebook.onActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Peep", "ACTIVITY RESULT");
    }

    /**
     * Requests only the listed profile fields; the result arrives in profileListener, which
     * continues the chain.
     */
    private void getFacebookProfile(){
        Log.i("Peep", "Requesting Facebook Profile");
        Profile.Properties properties = new Profile.Properties.Builder()
                .add("id")
                .add("first_name")
                .add("middle_name")
                .add("last_name")
                .add("name")
                .add("email")
                .build();

        mSimpleFacebook.getProfile(properties, profileListener);
    }

OnLoginListener onLoginListener = new OnLoginListener()
{
    @Override
    public void onLogin() {
        Log.i("Peep", "Logged in");
        Log.i("Peep", "Facebook Getting Profile.");
        getFacebookProfile();
    }

    @Override
    public void onNotAcceptingPermissions(Permission.Type type) {
        Log.w("Peep", String.format("You didn't accept %s permissions", type.name()));
        Session session = Session.getActiveSession();
        session.closeAndClearTokenInformation();
    }

    @Override
    public void onThinking() {

    }

    @Override
    public void onException(Throwable throwable) {

    }

    @Override
    public void onFail(String reason) {
        Session session = Session.getActiveSession();
        session.closeAndClearTokenInformation();
    }
};

/**
 * Receives the requested profile and logs its fields. It stores the ID and email in the static
 * User fields that later requests read, then posts the ID to the server.
 */
OnProfileListener profileListener = new OnProfileListener() {
        @Override
        public void onComplete(Profile profile) {
            super.onComplete(profile);
            Log.i("Peep", "Facebook ID: " + profile.getId());
            Log.i("Peep", "Facebook First: " + profile.getFirstName());
            Log.i("Peep", "Facebook Middle: " + profile.getMiddleName());
            Log.i("Peep", "Facebook Last: " + profile.getLastName());
            Log.i("Peep", "Facebook Name: " + profile.getName());
            Log.i("Peep", "Facebook Email: " + profile.getEmail());
            Log.i("Peep", "Facebook Pic: " + profile.getPicture());

            // updateFacebookID and getFacebookFriends both read User.facebookID, so it must be set
            // before either of them runs.
            User.facebookID = profile.getId();
            User.facebookEmail = profile.getEmail();

            Log.i("Peep", "Facebook Updating Server ID.");
            updateFacebookID();
        }

        @Override
        public void onFail(String reason) {
            super.onFail(reason);
        }
    };

    /**
     * Links the Facebook ID to the app account by posting user_id and facebook_id. The friends
     * list loads only when that post succeeds and the fragment is still attached.
     */
    private void updateFacebookID(){
        RequestParams params = new RequestParams();
        params.put("user_id", User.userid);
        params.put("facebook_id", User.facebookID);
        Log.i("Peep", "Updating Facebook ID.");
        PeepAPI api = new PeepAPI();
        api.postTo("updatefacebookid", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The spinner started here is stopped in onSuccess and again in onFinish, which
                // also covers the failure path.
                MainActivity.startProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                super.onFailure(statusCode, headers, responseBody, e);
                // getString needs an attached fragment, so each callback that reaches for
                // resources first checks getActivity().
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                MainActivity.stopProgress();
                if(getActivity() != null){
                    getFriendsList();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                MainActivity.stopProgress();
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Get Data Finished.");
                }
            }
        }); // post to API
    }

    /**
     * Fetches the friends list through SimpleFacebook, and onFriendsListener receives it.
     */
    public void getFriendsList(){
        mSimpleFacebook.getFriends(onFriendsListener);
    }

    /**
     * Turns the friends list into a bracketed, comma-separated ID string and passes it to the
     * server lookup. Nothing happens if the fragment is detached by then.
     */
    OnFriendsListener onFriendsListener = new OnFriendsListener() {
        @Override
        public void onComplete(List<Profile> friends) {
            if(getActivity() == null){
                return;
            }
            Log.i("Peep", "Number of friends = " + friends.size());
            Log.i(getString(R.string.app_name) ,"");

            StringBuilder friendsArrayString = new StringBuilder();
            friendsArrayString.append("[");
            // A comma is added only between entries: IDs 10, 20 and 30 give "[10,20,30]", and an
            // empty list gives "[]".
            for(int i = 0; i < friends.size(); i++){
                Profile friend = friends.get(i);
                friendsArrayString.append(friend.getId());
                if(i < friends.size() - 1){
                    friendsArrayString.append(",");
                }
            }
            friendsArrayString.append("]");
            getFacebookFriends(friendsArrayString.toString());
        }
    };

    /**
     * Opens ProfileFragment for the tapped row, passing the model under "facebookFriends". The row
     * layout's tag is its position in listArray, set in getView.
     */
    View.OnClickListener showProfileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(getString(R.string.app_name), "Clicked Row: " + v.getTag());
            FacebookFriendModel peepUser = listArray.get((int) v.getTag());

            Bundle bundle = new Bundle();
            bundle.putParcelable("facebookFriends", peepUser);

            // The fragment currently in fragment_content is looked up only to name the back stack
            // entry after its class.
            Fragment f = getActivity().getFragmentManager().findFragmentById(R.id.fragment_content);
            Fragment profileFragment = new ProfileFragment();
            profileFragment.setArguments(bundle);

            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            // The four animators are, in order, the enter and exit animations, then the enter and
            // exit animations used when the back stack is popped.
            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left,
                    R.animator.slide_in_left, R.animator.slide_out_right);
            ft.replace(R.id.fragment_content, profileFragment, profileFragment.getClass().getSimpleName());
            ft.addToBackStack(f.getClass().getSimpleName());
            ft.commit();
        }
    };

    /**
     * Sends a follow or unfollow request based on the row's current state. It then flips
     * is_following locally at once, without waiting for the reply, and redraws the list so the
     * button shows the new state.
     */
    View.OnClickListener peepButtonClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            FacebookFriendModel pu = listArray.get((int) v.getTag());

            Log.i(getString(R.string.app_name), "IS FOLLOWING: " + pu.is_following);
            if(pu.is_following){
                setUnFollowUser(pu.user_uid);
            } else {
                setFollowUser(pu.user_uid);
            }
            // The flip must come after the request is chosen, because the branch above reads the
            // old value to pick followuser or unfollowuser.
            pu.is_following = !pu.is_following;
            Log.i(getString(R.string.app_name), "IS FOLLOWING: " + pu.is_following);

            listAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Posts the user's Facebook ID and the friends ID string. The reply's data array lists the
     * friends who are registered, each with the fields parsed below.
     */
    private void getFacebookFriends(String friendsArrayString){
        RequestParams params = new RequestParams();
        params.put("facebook_id", User.facebookID);
        params.put("facebook_friends", friendsArrayString);
        api = new PeepAPI();
        api.postTo("getregisteredfacebookfriends", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                Log.i(getString(R.string.app_name), "Get Data Started.");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                super.onFailure(statusCode, headers, responseBody, e);
                MainActivity.stopProgress();
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Success");
                    try {
                        if(response.has("data")){
                            JSONArray arr = response.getJSONArray("data");
                            // Entries are built into a new list and assigned to listArray only
                            // after the whole array parses, so a JSONException part way through
                            // leaves the previous list in place.
                            ArrayList<FacebookFriendModel> resultArray = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                FacebookFriendModel item = new FacebookFriendModel();

                                // Each key is optional; a missing key leaves its field null, or
                                // false for is_following.
                                if(obj.has("user_uid")){
                                    item.user_uid = obj.getString("user_uid");
                                }
                                if(obj.has("user_id")){
                                    item.user_id = obj.getString("user_id");
                                }
                                if(obj.has("username")){
                                    item.username = obj.getString("username");
                                }
                                if(obj.has("facebook_id")){
                                    item.facebook_id = obj.getString("facebook_id");
                                }
                                if(obj.has("aws_url_profile")){
                                    item.aws_url_profile = obj.getString("aws_url_profile");
                                }
                                if(obj.has("is_following")){
                                    // org.json's getBoolean also accepts the strings "true" and
                                    // "false"; any other value throws JSONException.
                                    item.is_following = obj.getBoolean("is_following");
                                }
                                resultArray.add(item);
                            }
                            listArray = resultArray;
                        }

                        // Runs whether or not data was present. Without data, the previous list,
                        // which starts empty, decides the message.
                        if(listArray.size() < 1){
                            message.setText("No Results");
                        } else {
                            message.setText("");
                        }
                        listAdapter.notifyDataSetChanged();
                        Log.i(getString(R.string.app_name), "Get Data Downloaded.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sits outside the try, so the spinner is stopped after a JSONException too.
                    MainActivity.stopProgress();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Get Data Finished.");
                }
            }
        }); // post to API
    }

    /**
     * Posts the current user's UID and the target UID to followuser; the reply is only logged.
     */
    private void setFollowUser(String followingUserUID){
        RequestParams params = new RequestParams();
        params.put("user_uid", User.useruid);
        params.put("following_user_uid", followingUserUID);
        PeepAPI followUserApi = new PeepAPI();
        followUserApi.postTo("followuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                super.onFailure(statusCode, headers, responseBody, e);
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                }
                MainActivity.stopProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Success");
                    MainActivity.stopProgress();
                }
            }
        }); // post to API
    }

    /**
     * Works like setFollowUser but posts to unfollowuser.
     */
    private void setUnFollowUser(String followingUserUID){
        RequestParams params = new RequestParams();
        params.put("user_uid", User.useruid);
        params.put("following_user_uid", followingUserUID);
        PeepAPI followUserApi = new PeepAPI();
        followUserApi.postTo("unfollowuser", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
                super.onFailure(statusCode, headers, responseBody, e);
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                }
                MainActivity.stopProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(getActivity() != null){
                    Log.i(getString(R.string.app_name), "Success");
                    MainActivity.stopProgress();
                }
            }
        }); // post to API
    }

    /**
     * Renders listArray with recycled rows. getItemId returns the position because items carry no
     * numeric ID for the adapter.
     */
    public class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listArray.size();
        }

        @Override
        public FacebookFriendModel getItem(int position) {
            return listArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            ViewHolder viewHolder = null;

            // A new row is inflated only when none is offered for reuse. Its click listeners are
            // attached once here, and the ViewHolder is stored as the row's tag.
            if (row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.fragment_profile_peeping_list_row, null);
                viewHolder = new ViewHolder();
                viewHolder.layout = (RelativeLayout) row.findViewById(R.id.profile_peeping_row_layout);
                viewHolder.layout.setOnClickListener(showProfileClick);
                viewHolder.avatar = (ImageView) row.findViewById(R.id.profile_peeping_row_avatar);
                viewHolder.name = (TextView) row.findViewById(R.id.profile_peeping_row_name);
                viewHolder.location = (TextView) row.findViewById(R.id.profile_peeping_row_location);
                viewHolder.peepButton = (Button) row.findViewById(R.id.profile_peeping_row_button);
                viewHolder.peepButton.setOnClickListener(peepButtonClick);
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }

            FacebookFriendModel item = listArray.get(position);

            if (item != null) {
                // Positions are rewritten on every bind because a recycled row may now show a
                // different item, and the click listeners read these tags.
                viewHolder.layout.setTag(position);
                ImageLoader.getInstance().displayImage(item.aws_url_profile, viewHolder.avatar);
                viewHolder.avatar.setTag(position);
                viewHolder.name.setText(item.username);
                viewHolder.name.setTag(position);
                // Both branches set the text, background and text color, so a recycled row never
                // keeps the other state's styling.
                if(item.is_following){
                    viewHolder.peepButton.setText("Peeping");
                    viewHolder.peepButton.setBackgroundResource(R.drawable.button_peeping_selector);
                    viewHolder.peepButton.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
                } else {
                    viewHolder.peepButton.setText("Peep");
                    viewHolder.peepButton.setBackgroundResource(R.drawable.button_peep_selector);
                    viewHolder.peepButton.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_blue));
                }
                viewHolder.peepButton.setTag(position);
            }

            return row;
        }
    }

    /**
     * Caches a row's child views so getView does not repeat findViewById calls.
     */
    static class ViewHolder {
        public RelativeLayout layout;
        public ImageView avatar;
        public TextView name;
        public TextView location;
        public Button peepButton;
    }

}
