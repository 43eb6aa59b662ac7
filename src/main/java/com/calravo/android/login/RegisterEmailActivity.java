/*
 * Registers a new account from name, email, username and password, with an optional avatar, by
 * posting to "registeruser". It is reached either plainly from the login screen or from the
 * Facebook profile step, whose extras prefill the form and mark the registration as
 * Facebook-based. The avatar passes through a chain of screens: the source dialog calls
 * onProfileAvatarDialogSelected, the camera (code 71) or picker (code 100) returns an image path,
 * ProfileCropperActivity (code 111) returns the cropped bitmap, and that bitmap is saved to the
 * cache with its path kept in selectedImagePath. After a successful registration the user data is
 * saved, the avatar is uploaded when there is a path, and the home feed opens in every outcome of
 * the upload.
 */
package com.calravo.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.Settings;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;
import com.calravo.android.profile.ProfileAvatarDialog;
import com.calravo.android.profile.ProfileCropperActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterEmailActivity extends Activity implements ProfileAvatarDialog.ProfileAvatarDialogListener {
	
	private EditText fullname;
	private EditText email;
	private EditText username;
	private EditText password;
	private Button signup;
	private RelativeLayout layout;
	
	private ImageButton takeAvatar;
	private ImageView avatar;
	
	/**
	 * True only when the activity was started with extras, which only the Facebook profile step
	 * supplies; it decides whether the avatar view's image is written to a file for upload.
	 */
	private boolean isFacebookRegistration;
	private PeepAPI api;
	
	/**
	 * Stays null until a cropped image is saved or the Facebook branch sets it, and its nullness
	 * decides between uploading an avatar and going straight home.
	 */
	private String selectedImagePath;
	private Bitmap avatarBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_email);
		
		avatar = (ImageView)findViewById(R.id.register_email_avatar);
		
		layout = (RelativeLayout)findViewById(R.id.register_email_view);
		layout.setOnClickListener(layoutClickListener);
		
		takeAvatar = (ImageButton)findViewById(R.id.register_email_take_avatar_button);
		takeAvatar.setOnClickListener(takeAvatarClickListener);
		
		fullname = (EditText)findViewById(R.id.register_email_fullname);
		email = (EditText)findViewById(R.id.register_email_email);
		username = (EditText)findViewById(R.id.register_email_username);
		password = (EditText)findViewById(R.id.register_email_password);
		
		password.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
			        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			            // Next on the password field moves focus to the sign-up button; returning
			            // false also lets the default editor action run.
			            if (actionId == EditorInfo.IME_ACTION_NEXT) {
			            	signup.requestFocus();
			            }
			            return false;
			        }
			    }
		);
		
		// The editor listener above refers to signup, which is assigned here; the listener only
		// runs on user input, after onCreate has finished, so the field is set by then.
		signup = (Button)findViewById(R.id.register_email_save_button);
		signup.setOnClickListener(signupClickListener);
		
		// check if we might be registering from facebook (extras will get passed from login screen if we are)
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Any extras at all count as a Facebook registration, even if none of the three keys below
		// is present.
		if(extras != null) {
			isFacebookRegistration = true;
			
			// set data based on what we are passed
			if (extras.containsKey("name")) {
	    		fullname.setText(extras.getString("name"));
			}
			if (extras.containsKey("email")) {
	    		email.setText(extras.getString("email"));
			}
			if (extras.containsKey("avatar")) {
	    		// ImageLoader fills the view in the background from the Facebook picture URL; the
	    		// drawable it leaves is what registerUser later writes out as the uploaded avatar.
	    		ImageLoader.getInstance().displayImage(extras.getString("avatar"), avatar);
			}
			
			// focus on username
			username.requestFocus();
		}
	}

	View.OnClickListener signupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			registerUser();
		}
	};
	
	View.OnClickListener layoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The listener sits on the root layout, so a tap on empty space closes the keyboard.
			hideKeyboardFromView(v);
		}
	};
	
	View.OnClickListener takeAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentManager fm = getFragmentManager();
	        ProfileAvatarDialog avatarDialog = new ProfileAvatarDialog();
			avatarDialog.setCancelable(true);
	        avatarDialog.setDialogTitle("Avatar Image Source");
	        // The dialog reports its choice through onProfileAvatarDialogSelected, which this
	        // activity implements.
	        avatarDialog.show(fm, "avatarDialog");
		}
	};
	
	// This is fired from the avatar source dialog
	@Override
	public void onProfileAvatarDialogSelected(String s) {
		Log.i(getString(R.string.app_name), "Dialog: " + s);
		// Matching ignores case, and any choice other than "camera" or "library" does nothing.
		if (s.equalsIgnoreCase("camera")) {
			loadCamera();
		} else if (s.equalsIgnoreCase("library")) {
			loadLibrary();
		}
	}
	
	private void loadCamera() {
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// Request code 71 routes the result to the camera branch of onActivityResult.
    	startActivityForResult(takePictureIntent, 71);
	}
	
	private void loadLibrary() {
	    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    photoPickerIntent.setType("image/*");
	    // setAction replaces the ACTION_PICK given to the constructor, so the chooser offers
	    // content providers for any image type.
	    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
	    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 100);
	}
	
	// Pick image from library or camera
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(getString(R.string.app_name), "PROFILE EDIT FRAGMENT ACTIVITY RESULT");
		// Cancelled results are ignored, so the avatar and selectedImagePath keep their previous
		// values.
		if (resultCode == Activity.RESULT_OK) {
			// The picked photo only goes to the cropper; sign-up uploads the cropped one.
			if (requestCode == 100) {
				Uri selectedImageUri = data.getData();
				// If no file path can be resolved, the selection is dropped without any message.
				String imagePath = getPath(selectedImageUri);
				if (imagePath != null) {
					System.out.println("local image");
					loadImageCropper(imagePath);  
				} 
			} else if (requestCode == 71) {
				Uri selectedImageUri = data.getData();
				// A camera given no output location answers with a small Bitmap in "data" and no URI.
				String imagePath = selectedImageUri != null ? getPath(selectedImageUri) : saveImage((Bitmap) data.getParcelableExtra("data"), "camera.png");
				if (imagePath != null) {
					System.out.println("local image");
					loadImageCropper(imagePath);
				}
			} else if (requestCode == 111) {
				// The cropper returns the bitmap under "CroppedAvatarBitmap"; it is shown at once
				// and also saved to a file, because the upload needs a path rather than a bitmap.
				avatarBitmap = data.getParcelableExtra("CroppedAvatarBitmap");
				avatar.setImageBitmap(avatarBitmap);
				selectedImagePath = saveImage(avatarBitmap, "avatar.png");
			}
		}
	}
	
	/**
	 * Resolves a content URI to a file path through MediaStore's DATA column; when the query gives
	 * no cursor, the URI's own path is used, so a file URI yields its path directly.
	 */
	public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            // No row or no DATA column (e.g. a document provider) gives no path.
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
            } finally {
                cursor.close();
            }
        } else return uri.getPath();
    }

	/** Writes the image as PNG to the cache; answers its path, or null when there is none to write. */
	private String saveImage(Bitmap bitmap, String filename) {
		// The name is fixed, so each new image overwrites the previous file of the same name in
		// the cache directory.
		File file = new File(getCacheDir(), filename);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 90 has no effect; a null bitmap throws inside
			// the try and ends in the null return.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private void loadImageCropper(String imagePath) {
        Bundle b = new Bundle();
        b.putString("imagePath", imagePath);

        Intent i = new Intent();
        // The cropper reads the path from the "imagePath" extra, and its result comes back under
        // request code 111.
        i.putExtra("imagePath", imagePath);
        i.setClass(this, ProfileCropperActivity.class);
        startActivityForResult(i, 111);
	}
	
	private void registerUser() {
		
		// Disabled so a second tap cannot send another registration while this one is in flight;
		// both response callbacks enable it again.
		signup.setEnabled(false);
		
		RequestParams params = new RequestParams();
		params.put("name", fullname.getText().toString());
		params.put("email", email.getText().toString());
		params.put("username", username.getText().toString());
		params.put("password", password.getText().toString());
		// The Facebook id is whatever the static User holds, normally set by the Facebook profile
		// step; a null or empty id is sent as an empty string.
		params.put("facebook_id", (User.facebookID != null) && (User.facebookID.length() > 0) ? User.facebookID : "");
		
		api = new PeepAPI();
		api.postTo("registeruser", params, new JsonHttpResponseHandler(){
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
			     super.onFailure(statusCode, headers, responseBody, e);
			     
			     signup.setEnabled(true);
	             Log.i(getString(R.string.app_name), "Failure Status Code: " + statusCode + "    :    " + responseBody);
	             Log.i(getString(R.string.app_name), "");
			}
	        
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            super.onSuccess(statusCode, headers, response);
	            
	            signup.setEnabled(true);
	            
	            Log.i(getString(R.string.app_name), "Success - GETPROFILEINFO: " + response.toString());
	            Log.i(getString(R.string.app_name), "");
	            
	            // Starts false, so a reply without a readable boolean "result" goes to the error
	            // branch below.
	            boolean isLoggedIn = false;
	            try {
	            	if (response.has("result")) {
	            		isLoggedIn = response.getBoolean("result");
	            	}
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	            
            	if (isLoggedIn) {
            		try {
            			if (response.has("username")) {
            				User.username = response.getString("username");
            			}
            			if (response.has("user_id")) {
            				User.userid = response.getString("user_id");
            			}
            			if (response.has("user_uid")) {
            				User.useruid = response.getString("user_uid");
            			}
            			if (response.has("facebook_id")) {
            				User.facebookID = response.getString("facebook_id");
            			}
            			// The currency is always set to USD, and the name comes from the form
            			// rather than from the reply.
            			User.setCurrency("USD");
            			
            			User.name = fullname.getText().toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLoginError("Registration error, please try again.");
                    }
            		
            		// save user's data
            		SharedPreferences savedData = getSharedPreferences("UserData", MODE_PRIVATE);
            		SharedPreferences.Editor prefEditor = savedData.edit();
            		prefEditor.putString("name", User.name);
            		prefEditor.putString("username", User.username);
            		prefEditor.putString("userid", User.userid);
            		prefEditor.putString("useruid", User.useruid);
            		prefEditor.putString("facebookID", User.facebookID);
            		prefEditor.putString("setCurrency", User.currency);
            		prefEditor.commit();
            		
            		// upload avatar if we are registering from facebook
            		if (isFacebookRegistration) {
            			String filename = "facebookavatar.jpg";
                        File sd = Environment.getExternalStorageDirectory();
                        File dest = new File(sd, filename);
    		    		selectedImagePath = dest.getPath();
    		    		// store the avatar image from facebook as a local file
    		    		Bitmap bitmap = ((BitmapDrawable)avatar.getDrawable()).getBitmap();
    		    		try {
    		    			FileOutputStream out = new FileOutputStream(dest);
    		    			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    		    			out.flush();
    		    			out.close();
    	            	} catch (Exception e) {
    	            		e.printStackTrace();
    	            	}
            		}
            		
            		// With no path, no upload is attempted and the home feed opens at once.
            		if (selectedImagePath != null) {
                		uploadAvatar(User.userid);
            		} else {
            			loadHomeFeed();
            		}
            	} else {
            		// The default text is used unless the server's reply carries a "message"
            		// string.
            		String message = "Registration error, please try again.";
            		try {
            			if (response.has("message")) {
            				message = response.getString("message");
            			}
            		} catch (JSONException e) {
                        e.printStackTrace();
                    }
            		
            		showLoginError(message);
            	}
	        }
	    });
	}
	
	/**
	 * Sends the file at selectedImagePath as "filefield" together with the user id, and opens the
	 * home feed whatever the upload's outcome.
	 */
	private void uploadAvatar(String userid) {
		RequestParams params = new RequestParams();
		params.put("user_id", userid);
		
        File avatarImageFile = new File(selectedImagePath);
        try {
			// Attaching a file that does not exist throws FileNotFoundException, which is what the
			// catch below handles.
			params.put("filefield", avatarImageFile);
		} catch (FileNotFoundException e1) {
			// No avatar to send: the user is registered all the same.
			loadHomeFeed();
			return;
		}
        
		PeepAPI uploadAvatarAPI = new PeepAPI();
		// Unlike the postTo calls, this builds the full URL from Settings.applicationDomain.
		uploadAvatarAPI.post(Settings.applicationDomain + "uploadprofilephoto/", params, new FileAsyncHttpResponseHandler(this) {
			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
		        super.onFailure(statusCode, headers, e, response);
		        Log.i(getString(R.string.app_name), "AVATAR UPLOAD FAILED!!!!");
		        // The user is registered all the same, so the failed avatar does not hold them here.
		        loadHomeFeed();
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, File file) {
		        super.onSuccess(statusCode, headers, file);
		        Log.i(getString(R.string.app_name), "AVATAR UPLOADED SUCCESSFULLY!!!!");
		        loadHomeFeed();
		    }
		});
	}
	
	/**
	 * Opens MainActivity with a slide transition and leaves this activity on the back stack.
	 */
	private void loadHomeFeed() {
		Intent homeIntent = new Intent(RegisterEmailActivity.this, MainActivity.class);
	    this.startActivity(homeIntent);
	    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
	}
	
	/**
	 * Same modal dialog as on the login screen, but with the message given by the caller.
	 */
	private void showLoginError(String s) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Alert");
		 
		// set dialog message
		alertDialogBuilder
			.setMessage(s)
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			  });
		 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			 
			// show it
			alertDialog.show();
	}
	
	public void hideKeyboardFromView(View v) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with SHOW_FORCED.
		inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	}
}
