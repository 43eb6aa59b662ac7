/*
 * Lets the user share a photo taken earlier: the image path arrives as a fragment argument, and
 * setPic decodes it into an 800-pixel-wide bitmap shown in a list header form with price, caption
 * and a Facebook switch. The share button writes that bitmap to a JPEG file and posts it with the
 * user's id, price and caption to insertpost. After a successful post, the same bitmap is
 * published to Facebook when the switch is on, and the app then moves to tab 1. Turning the switch
 * on starts a chain of its own: Facebook login, then a profile fetch, then the Facebook id is sent
 * to the server. The bitmap field links setPic to savePost and postToFacebook, so a picture must
 * be loaded before sharing.
 */
package com.calravo.android.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class CameraFragment extends GFragment
{
    private ImageView image;
    private String imagePath;
    /**
     * Set only by setPic and read by savePost and postToFacebook, so both depend on setPic having
     * run for the current image.
     */
    private Bitmap bitmap;

    private ListView listView;
    /**
     * Reports no rows, so the ListView shows only its header, which holds the whole form.
     */
    private BaseAdapter listAdapter;

    private View listHeaderView;
    private RelativeLayout listHeaderBackground;
    private EditText price;
    private TextView priceLabel;
    private EditText caption;
    private Switch facebook;
    private Button shareButton;

    /**
     * Fetched again in onResume and before each login so it is bound to the current activity.
     */
    SimpleFacebook mSimpleFacebook;
    PullToRefreshLayout pullToRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bitmap = null;
        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        Log.i(getString(R.string.app_name), "my log message");

        // Read on every view creation; onViewCreated consumes the path and clears it.
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("imagePath"))
        {
            imagePath = bundle.getString("imagePath");
        }

        ((MainActivity)getActivity()).setActionBarTitle("Share");

        listView = (ListView)view.findViewById(R.id.camera_listview);

        // Inflated with no parent because addHeaderView attaches it to the list.
        listHeaderView = inflater.inflate(R.layout.fragment_camera_list_header, null);
        listHeaderBackground = (RelativeLayout)listHeaderView.findViewById(R.id.camera_background);
        // Tapping empty space around the form hides the keyboard.
        listHeaderBackground.setOnClickListener(hideKeyboardClicked);
        image = (ImageView)listHeaderView.findViewById(R.id.camera_image);
        priceLabel = (TextView)listHeaderView.findViewById(R.id.camera_price_label);
        price = (EditText)listHeaderView.findViewById(R.id.camera_price);
        caption = (EditText)listHeaderView.findViewById(R.id.camera_caption);
        facebook = (Switch)listHeaderView.findViewById(R.id.camera_facebook);
        facebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The login failure paths call facebook.setChecked(false), which also comes
                // through here and takes the off branch, which only logs.
                facebookSwitchChange();
            }
        });
        TextView facebookLabel = (TextView)listHeaderView.findViewById(R.id.camera_facebook_label);
        facebookLabel.setVisibility(TextView.VISIBLE);

        shareButton = (Button)listHeaderView.findViewById(R.id.camera_share);
        shareButton.setOnClickListener(shareButtonClicked);


        // The header is added before setAdapter is called.
        listView.addHeaderView(listHeaderView);

        listAdapter = new BaseAdapter()
        {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return null;
            }
        };

        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // setPic must run before galleryAddPic and before the path is cleared, since both read
        // imagePath. Clearing it stops this block from running again until onCreateView reads the
        // argument anew.
        if (imagePath != null)
        {
            int w = image.getWidth();
            Log.i(getString(R.string.app_name), "Load Image Created: " + w);

            setPic();
            galleryAddPic();
            imagePath = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes the result to SimpleFacebook so it can complete the login flow started by
        // setLogin.
        mSimpleFacebook.onActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("Peep", "ACTIVITY RESULT");
    }

    private void facebookSwitchChange()
    {
        if(facebook.isChecked())
        {
            Log.i("Peep", "Facebook On");
            Log.i("Peep", "Facebook Logging in.");

            mSimpleFacebook = SimpleFacebook.getInstance(getActivity());
            // Only switching on triggers a login; switching off keeps whatever Facebook session
            // and stored id already exist.
            setLogin();
        }
        else
        {
            Log.i("Peep", "Facebook Off");
        }
    }

    private void setLogin()
    {
        // login listener
        final OnLoginListener onLoginListener = new OnLoginListener()
        {

        @Override
        public void onFail(String reason)
        {
            Log.i("Peep", "Failed to login: " +  reason);
            facebook.setChecked(false);
        }

        @Override
        public void onException(Throwable throwable)
        {
            Log.e("Peep", "Bad thing happened", throwable);
            facebook.setChecked(false);
        }

        @Override
        public void onThinking()
        {
        }

        @Override
        public void onLogin()
        {
            getFacebookProfile();
        }

        @Override
        public void onNotAcceptingPermissions(Permission.Type type)
        {
            facebook.setChecked(false);
            // Names the permission type the user declined, such as READ or PUBLISH.
            Toast.makeText(getActivity(), String.format("You didn't accept %s permissions", type.name()), Toast.LENGTH_LONG).show();
        }
        };

        mSimpleFacebook.login(onLoginListener);
    }


    private void getFacebookProfile()
    {
        Log.i("Peep", "Requesting Facebook Profile");

        // profile properties list
        Profile.Properties properties = new Profile.Properties.Builder()
                .add(Profile.Properties.ID)
                .add(Profile.Properties.FIRST_NAME)
                .add(Profile.Properties.MIDDLE_NAME)
                .add(Profile.Properties.LAST_NAME)
                .add(Profile.Properties.NAME)
                .add(Profile.Properties.EMAIL)
                .build();

        mSimpleFacebook.getProfile(properties, profileListener);
    }

    /**
     * On completion the profile's id and email are copied into User, and the id is then sent to
     * the server. onFail only calls the base class, so the switch stays on.
     */
    OnProfileListener profileListener = new OnProfileListener()
    {
        @Override
        public void onComplete(Profile profile)
        {
            super.onComplete(profile);
            Log.i("Peep", "Facebook ID: " + profile.getId());
            Log.i("Peep", "Facebook First: " + profile.getFirstName());
            Log.i("Peep", "Facebook Middle: " + profile.getMiddleName());
            Log.i("Peep", "Facebook Last: " + profile.getLastName());
            Log.i("Peep", "Facebook Name: " + profile.getName());
            Log.i("Peep", "Facebook Email: " + profile.getEmail());
            Log.i("Peep", "Facebook Pic: " + profile.getPicture());

            User.facebookID = profile.getId();
            User.facebookEmail = profile.getEmail();

            Log.i("Peep", "Facebook Updating Server ID.");
            updateFacebookID();
        }

        @Override
        public void onFail(String reason)
        {
            super.onFail(reason);
        }
    };

    private void updateFacebookID()
    {
        // Pairs the static User.userid with the Facebook id just stored. The reply body is not
        // read; success only stops the progress indicator.
        RequestParams params = new RequestParams();
        params.put("user_id", User.userid);
        params.put("facebook_id", User.facebookID);

        Log.i("Peep", "Updating Facebook ID.");

        PeepAPI api = new PeepAPI();
        api.postTo("updatefacebookid", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                super.onStart();

                MainActivity.startProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e)
            {
                super.onFailure(statusCode, headers, responseBody, e);

                if(getActivity() != null)
                {
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);

                MainActivity.stopProgress();
            }

            @Override
            public void onFinish()
            {
                super.onFinish();

                MainActivity.stopProgress();
                if(getActivity() != null)
                {
                    Log.i(getString(R.string.app_name), "Get Data Finished.");
                }
            }
        });
    }


    public void loadImageTaken()
    {
        // Only logs the ImageView's current width; nothing is loaded.
        int w = image.getWidth();
        Log.i(getString(R.string.app_name), "IMAGE WIDTH: " + w);
    }

    // Click Events
    View.OnClickListener shareButtonClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Hides the keyboard before the request starts so the fields are not being edited
            // while they are disabled.
            hideKeyboardFromView(v);
            savePost();
        }
    };

    View.OnClickListener hideKeyboardClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            hideKeyboardFromView(v);
        }
    };

    private void savePost()
    {
        // Saving runs in three stages. The bitmap is written as a JPEG at quality 90 to tmp.jpg at
        // the external storage root. That file is attached as filefield next to user_id, price and
        // post_comment. The whole set is then posted to insertpost.
        RequestParams params = new RequestParams();
        params.put("user_id", User.userid);
        params.put("price", price.getText().toString());
        params.put("post_comment", caption.getText().toString());

        String filename="tmp.jpg";
        File sd= Environment.getExternalStorageDirectory();
        File dest = new File(sd, filename);

        // The stream is closed by try-with-resources. Any write error returns before a request is
        // made, and the user sees no message.
        try (FileOutputStream out = new FileOutputStream(dest))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        }
        catch (Exception e)
        {
            return;
        }

        try
        {
            params.put("filefield", dest);
        }
        catch(FileNotFoundException e)
        {

        }

        PeepAPI api = new PeepAPI();
        api.postTo("insertpost", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onStart()
            {
                super.onStart();

                MainActivity.startProgress();
                Log.i(getString(R.string.app_name), "Get Data Started.");

                // Locks the form for the duration of the post. It is unlocked on failure, on
                // success without Facebook, or by either publish callback.
                price.setEnabled(false);
                caption.setEnabled(false);
                facebook.setEnabled(false);
                shareButton.setEnabled(false);
                shareButton.setText("Saving Post...");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e)
            {
                super.onFailure(statusCode, headers, responseBody, e);

                if(getActivity() != null)
                {
                    Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
                    Log.i(getString(R.string.app_name), "Get Data Failed.");
                }

                MainActivity.stopProgress();

                price.setEnabled(true);
                caption.setEnabled(true);
                facebook.setEnabled(true);
                shareButton.setEnabled(true);
                shareButton.setText("Share");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody)
            {
                super.onSuccess(statusCode, headers, responseBody);

                // In the Facebook branch the controls stay disabled until onPublishListener
                // reports back.
                if(facebook.isChecked())
                {
                    shareButton.setText("Sending To Facebook...");
                    postToFacebook();
                }
                else
                {
                    price.setEnabled(true);
                    caption.setEnabled(true);
                    facebook.setEnabled(true);
                    shareButton.setEnabled(true);
                    showHomeFeed();
                }
            }

            @Override
            public void onFinish()
            {
                super.onFinish();

                // Called after both outcomes; with Facebook on, the upload in postToFacebook
                // continues after the indicator has stopped.
                MainActivity.stopProgress();

                if(getActivity() != null)
                {
                    Log.i("Peep", "Get Data Finished.");
                }
            }
        });
    }

    private void postToFacebook()
    {
        // Publishes the same bitmap the server received, using the caption as the photo's name.
        Log.i("Peep", "Facebook Bitmap ByteCount(): " + bitmap.getByteCount());
        Log.i("Peep", "Facebook Bitmap Dimensions: " + bitmap.getWidth() + " : " + bitmap.getHeight());
        Log.i("Peep", "Uploading to Facebook");

        Photo photo = new Photo.Builder()
                .setImage(bitmap)
                .setName(caption.getText().toString())
                .build();

        mSimpleFacebook.publish(photo, onPublishListener);
    }
    /**
     * Both outcomes unlock the form and go to the home feed. The server post has already succeeded
     * by the time publishing starts, so a failed publish does not stop the share.
     */
    OnPublishListener onPublishListener = new OnPublishListener()
    {
        @Override
        public void onComplete(String id)
        {
            Log.i("Peep", "Published successfully. id = " + id);

            price.setEnabled(true);
            caption.setEnabled(true);
            facebook.setEnabled(true);
            shareButton.setEnabled(true);
            shareButton.setText("Share");

            showHomeFeed();
        }

        @Override
        public void onFail(String reason)
        {
            super.onFail(reason);
            if(getActivity() != null)
            {
                Log.i(getString(R.string.app_name), "Facebook Publish Photo Failed: " + reason);
            }

            price.setEnabled(true);
            caption.setEnabled(true);
            facebook.setEnabled(true);
            shareButton.setEnabled(true);
            shareButton.setText("Share");

            showHomeFeed();
        }
    };

    private void showHomeFeed()
    {
        // Skipped when the fragment is detached; otherwise MainActivity switches to tab index 1.
        if(getActivity() != null)
        {
            Log.i(getString(R.string.app_name), "Loading Home Feed.");
            ((MainActivity)getActivity()).selectTab(1);
        }
    }


    // BASE CAMERA SETTINGS
    private void setPic()
    {
        // Target size of the scaled picture
        int targetW = 800;
        int targetH = 800;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass reads only the dimensions: with inJustDecodeBounds set, decodeFile
        // allocates no pixels and returns null, filling only outWidth and outHeight.
        bmOptions.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        Log.i(getString(R.string.app_name), "Options Size: " + photoW + " : " + photoH);

        // Determine how much to scale down the image
        int scaleFactor = 1;
        // The scale factor is taken from the side that becomes the width after rotation, since the
        // result is sized to 800 wide. Example: a 3264x2448 file with no rotation gives 3264 / 800
        // = 4.
        int rotate = getCameraPhotoOrientation(imagePath);
        if(rotate == 90 || rotate == 270)
        {
            scaleFactor = photoH / targetH;
        }
        else
        {
            scaleFactor = photoW / targetW;
        }

        // Decode the image file into a Bitmap sampled down by the scale factor
        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        // Integer division gives 0 for a source under 800 pixels on that side; BitmapFactory
        // treats values below 1 as 1, so the full image is decoded.
        scaleOptions.inSampleSize = scaleFactor;

        bitmap = BitmapFactory.decodeFile(imagePath, scaleOptions);
        bitmap = RotateBitmap(bitmap, rotate);
        // The bitmap is rotated upright first, then scaled to exactly 800 wide with the aspect
        // ratio kept. Continuing the example, the 816x612 sample gives newHeight = 612 * 800 / 816
        // = 600, so the result is 800x600. Smaller sources are scaled up.
        int newHeight = bitmap.getHeight() * targetW / bitmap.getWidth();
        bitmap = Bitmap.createScaledBitmap(bitmap, targetW, newHeight, true);

        image.setImageBitmap(bitmap);

        Log.i(getString(R.string.app_name), "Bitmap Size: " + bitmap.getWidth() + " : " + bitmap.getHeight());
        image.setVisibility(View.VISIBLE);
    }

    private void galleryAddPic()
    {
        // Asks the media scanner to index the photo file so it appears in the device's media
        // collections.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    private int getCameraPhotoOrientation(String imagePath)
    {
        // Returns clockwise degrees for the three pure rotation tags. Any other EXIF orientation,
        // a missing tag or a read error gives 0, so the image is left unrotated.
        int rotate = 0;
        try
        {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rotate;
    }

    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        // Rotation is done about the origin; createBitmap handles the translation, and a 90 or 270
        // degree turn swaps width and height. Filtering is on, for smoother resampling.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public void hideKeyboardFromView(View v)
    {
        InputMethodManager inputManager;
        // Both the activity and the view are needed: the activity gives the input method service
        // and the view gives the window token. HIDE_NOT_ALWAYS leaves a keyboard the user opened
        // explicitly.
        if(getActivity() != null && v != null)
        {
            Log.i("DWR", "Get Activity is NOT null");
            inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        else
        {
            Log.i("DWR", "Get Activity IS null");
        }
    }
}
