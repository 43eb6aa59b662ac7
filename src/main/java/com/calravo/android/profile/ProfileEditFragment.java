/*
 * Lets a user edit a profile on one screen: when the arguments carry a "user_uid", the profile is
 * fetched from "getuser" and its fields, sex toggle and currency spinner are filled in. Saving
 * posts the form to "updateuser" and mirrors name, username and currency into the static User
 * fields and the "UserData" preferences. If an avatar was cropped, saving then uploads that PNG
 * before popping the back stack. The avatar comes from the camera or gallery through
 * onActivityResult, goes by file path to ProfileCropperActivity, and comes back as a Bitmap that
 * setPic writes to the cache. The progress indicator starts before each request, and the request's
 * callbacks stop it; userID, sex, selectedCurrency and avatarCroppedFile carry state between the
 * load, the picker and the save.
 */
package com.calravo.android.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.Settings;
import com.calravo.android.components.fragments.GFragment;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MainActivity, since onCreateView and the avatar button cast
 * getActivity() to it.
 */
public class ProfileEditFragment extends GFragment{

	private RelativeLayout layout;
	
	private EditText fullname, email, username, phone, city, country, bio;
	
	private Button 	male, 
					female, 
					save, 
					resetPassword;
	
	private ImageView 	avatar;
	private ImageButton takeAvatar;
	/**
	 * Filesystem path of the last picked or captured image, handed to the cropper; it is null when
	 * the media lookup finds no path.
	 */
	private String selectedImagePath;
	
	private Spinner currency;
	
	/**
	 * A new instance is made for every request; the avatar upload uses its own local instance
	 * instead.
	 */
	private PeepAPI 		api;
	/**
	 * Holds NULL, MALE or FEMALE and starts at NULL (0), so a toggle the user never touches saves
	 * an empty "sex".
	 */
	private int sex;
	
	/**
	 * Filled from the "getuser" reply and sent back as "user_id" on save; it stays null until a
	 * profile load sets it.
	 */
	private String userID;
	/**
	 * Currency code sent on save, set by the spinner listener or by the loaded profile.
	 */
	private String selectedCurrency;
	
	/**
	 * Taken from the "user_uid" argument; a profile is loaded only when it is present.
	 */
	private String editUserUID;
	
	/**
	 * Codes for the sex field; NULL equals the int default and maps to an empty string on save.
	 */
	private static final int NULL = 0;
	private static final int MALE = 1;
	private static final int FEMALE = 2;
	
	/**
	 * Cropped avatar returned by the cropper. setPic writes it to avatarCroppedFile, and a
	 * non-null avatarCroppedFile is what makes a save upload an avatar.
	 */
	private Bitmap avatarBitmap;
	private File avatarCroppedFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
		
		// MainActivity owns the action bar title and the left button shown here.
		MainActivity activity = (MainActivity)getActivity();
		activity.setActionBarTitle("Profile Edit");
		activity.showLeftButton("backButton");
		
		avatar = (ImageView)view.findViewById(R.id.edit_profile_avatar);
		
		layout = (RelativeLayout)view.findViewById(R.id.edit_profile_view);
		// Tapping the background outside the fields closes the soft keyboard.
		layout.setOnClickListener(layoutClickListener);
		
		takeAvatar = (ImageButton)view.findViewById(R.id.edit_profile_take_avatar_button);
		// MainActivity shows the camera-or-library choice and reports it back through
		// avatarDialogClicked.
		takeAvatar.setOnClickListener(takeAvatarClickListener);
		
		male = (Button)view.findViewById(R.id.edit_profile_male);
		male.setOnClickListener(maleClickListener);
		female = (Button)view.findViewById(R.id.edit_profile_female);
		female.setOnClickListener(femaleClickListener);
		
		save = (Button)view.findViewById(R.id.edit_profile_save_button);
		save.setOnClickListener(saveClickListener);
		resetPassword = (Button)view.findViewById(R.id.edit_profile_reset_password_button);
		resetPassword.setOnClickListener(forgotPasswordClickListener);
		
		fullname = (EditText)view.findViewById(R.id.edit_profile_fullname);
		email = (EditText)view.findViewById(R.id.edit_profile_email);
		username = (EditText)view.findViewById(R.id.edit_profile_username);
		phone = (EditText)view.findViewById(R.id.edit_profile_phone);
		city = (EditText)view.findViewById(R.id.edit_profile_city);
		country = (EditText)view.findViewById(R.id.edit_profile_country);
		
		currency = (Spinner)view.findViewById(R.id.edit_profile_currency);
		// The entries come from a string array resource, and the listener maps positions 0 to 8 to
		// fixed currency codes. The array order must match that table and the reverse table in
		// getUserInfo.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.country_array));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currency.setAdapter(adapter);
		currency.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// Example: position 4 sets "TRY". Positions above 8 leave selectedCurrency
				// unchanged.
				if (position == 0)
				{
					selectedCurrency = "USD";
				}
				else if(position == 1)
				{
					selectedCurrency = "EUR";
				}
				else if(position == 2)
				{
					selectedCurrency = "GBP";
				}
				else if(position == 3)
				{
					selectedCurrency = "JPY";
				}
				else if(position == 4)
				{
					selectedCurrency = "TRY";
				}
				else if(position == 5)
				{
					selectedCurrency = "CHF";
				}
				else if(position == 6)
				{
					selectedCurrency = "BRL";
				}
				else if(position == 7)
				{
					selectedCurrency = "RUB";
				}
				else if(position == 8)
				{
					selectedCurrency = "CAD";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		bio = (EditText)view.findViewById(R.id.edit_profile_bio);
		
		// The arguments are read here so that editUserUID is set before onViewCreated checks it.
		Bundle bundle = this.getArguments();
		if (bundle != null)
		{
			if (bundle.containsKey("user_uid"))
			{
				editUserUID = bundle.getString("user_uid");
			}
		}
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The load starts only after the views exist, because its success handler writes into
		// them.
		if (editUserUID != null)
		{
			getUserInfo();
		}
	}
	
	/**
	 * The listener fields are built when the fragment is constructed, so they already exist when
	 * onCreateView attaches them.
	 */
	OnClickListener layoutClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			hideKeyboardFromView(v);
		}
	};
	OnClickListener takeAvatarClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			MainActivity ma = ((MainActivity)getActivity());
			ma.showProfileEditAvatarDialog(ProfileEditFragment.this);
			
		}
	};
	
	OnClickListener maleClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Both buttons get new backgrounds and text colors so that only the chosen one shows
			// the "on" look; getUserInfo repeats this styling for a loaded profile.
			sex = MALE;
			male.setBackgroundResource(R.drawable.button_bar_peeping_on_selector);
			male.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
			female.setBackgroundResource(R.drawable.button_bar_peepers_selector);
			female.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_green_white));
		}
	};
	
	OnClickListener femaleClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Mirror of the male case: female takes the "on" selector and the white-green text
			// colors.
			sex = FEMALE;
			male.setBackgroundResource(R.drawable.button_bar_peeping_selector);
			male.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_green_white));
			female.setBackgroundResource(R.drawable.button_bar_peepers_on_selector);
			female.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
			
		}
	};
	
	OnClickListener saveClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			
			getUpdateUser();
		}
	};
	
	OnClickListener forgotPasswordClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			
			getForgotPassword();
		}
	};
	
	/**
	 * Posts "user_uid" to "getuser" and fills the form from the "data" object of the reply.
	 */
	private void getUserInfo() {
		
		Log.i(getString(R.string.app_name), "PROFILE EDITING USERNAME: "+editUserUID);
		
		RequestParams params = new RequestParams();

		params.put("user_uid", editUserUID);

		// Every path through the callbacks below stops this indicator, including a detached
		// fragment and a JSON error.
		MainActivity.startProgress();
		api = new PeepAPI();
		api.postTo("getuser", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);

				// getString needs an attached fragment, so the log line is skipped once it is
				// detached.
				if(getActivity()!=null)
				{
					Log.i(getString(R.string.app_name),
							"Failure Status Code: " + statusCode + "    :    "
									+ responseBody);
				}
				MainActivity.stopProgress();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				// Everything here but stopping the progress indicator runs only while the fragment
				// is still attached, because views and resources need the activity.
				if(getActivity()!=null)
				{
					Log.i(getString(R.string.app_name), "Success - GETPROFILEINFO: "+response.toString());

					try {
						// A reply without a "data" object throws JSONException, which the catch
						// below handles, and the form keeps its earlier contents.
						JSONObject profile = response.getJSONObject("data");
						
						Log.i(getString(R.string.app_name), "GET USER RESULT: "+profile.toString());
						// Universal Image Loader fetches the "aws_url" image asynchronously and
						// sets it on the avatar view.
						if(profile.has("aws_url"))
						{
							ImageLoader.getInstance().displayImage(profile.getString("aws_url"), avatar);
						}

						// A missing key clears the field to an empty string instead of keeping the
						// earlier text.
						fullname.setText(profile.has("name") ? profile.getString("name") : "");
						email.setText(profile.has("email") ? profile.getString("email") : "");
						username.setText(profile.has("username") ? profile.getString("username") : "");
						phone.setText(profile.has("phone") ? profile.getString("phone") : "");
						city.setText(profile.has("city") ? profile.getString("city") : "");
						country.setText(profile.has("country") ? profile.getString("country") : "");
						bio.setText(profile.has("bio") ? profile.getString("bio") : "");
						// userID is kept for the save request; a missing key stores an empty
						// string.
						userID = profile.has("user_id") ? profile.getString("user_id") : "";
						
						// Matching ignores case. Any other value resets both buttons to the off
						// look and sex to NULL, while a missing key leaves sex and the buttons
						// unchanged.
						if (profile.has("sex"))
						{
							if (profile.getString("sex").equalsIgnoreCase("Male"))
							{
								sex = MALE;
								male.setBackgroundResource(R.drawable.button_bar_peeping_on_selector);
								male.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
								female.setBackgroundResource(R.drawable.button_bar_peepers_selector);
								female.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_green_white));
							}
							else if (profile.getString("sex").equalsIgnoreCase("Female"))
							{
								sex = FEMALE;
								male.setBackgroundResource(R.drawable.button_bar_peeping_selector);
								male.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_green_white));
								female.setBackgroundResource(R.drawable.button_bar_peepers_on_selector);
								female.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_white_green));
							}
							else
							{	
								sex = NULL;
								male.setBackgroundResource(R.drawable.button_bar_peeping_selector);
								male.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_green_white));
								female.setBackgroundResource(R.drawable.button_bar_peepers_selector);
								female.setTextColor(getResources().getColorStateList(R.drawable.button_textcolor_green_white));
							}
						}
						
						// This reverses the spinner listener's table; for example "gbp" selects
						// position 2. An unknown code or a missing key selects position 0.
						if(profile.has("currency"))
						{
							selectedCurrency = profile.getString("currency");
							if (selectedCurrency.equalsIgnoreCase("USD"))
							{
								currency.setSelection(0);
							}
							else if (selectedCurrency.equalsIgnoreCase("EUR"))
							{
								currency.setSelection(1);
							}
							else if (selectedCurrency.equalsIgnoreCase("GBP"))
							{
								currency.setSelection(2);
							}
							else if (selectedCurrency.equalsIgnoreCase("JPY"))
							{
								currency.setSelection(3);
							}
							else if (selectedCurrency.equalsIgnoreCase("TRY"))
							{
								currency.setSelection(4);
							}
							else if (selectedCurrency.equalsIgnoreCase("CHF"))
							{
								currency.setSelection(5);
							}
							else if (selectedCurrency.equalsIgnoreCase("BRL"))
							{
								currency.setSelection(6);
							}
							else if (selectedCurrency.equalsIgnoreCase("RUB"))
							{
								currency.setSelection(7);
							}
							else if (selectedCurrency.equalsIgnoreCase("CAD"))
							{
								currency.setSelection(8);
							}
							else
							{	
								currency.setSelection(0);	
							}
						}
						else
						{	
							currency.setSelection(0);	
						}

					} catch (JSONException e) {
						// Fields set before the parse error keep their new values.
						e.printStackTrace();
						Log.i(getString(R.string.app_name), "GETPROFILEINFO JSON ERROR: "
								+ e.getMessage());
					}
				}
				MainActivity.stopProgress();
			}
		});
	}
	
	/**
	 * Builds the update from the current form contents, sending every field rather than only the
	 * changed ones, and posts it to "updateuser".
	 */
	private void getUpdateUser() {
		
		Log.i(getString(R.string.app_name), "PROFILE EDITING USERNAME: "+editUserUID);
		
		RequestParams params = new RequestParams();
		
		params.put("user_id", userID );
		params.put("username", username.getText().toString() );
		params.put("name", fullname.getText().toString() );
		params.put("email", email.getText().toString() );
		params.put("phone", phone.getText().toString() );
		// "website" is always sent as an empty string.
		params.put("website", "");
		params.put("city", city.getText().toString() );
		params.put("country", country.getText().toString() );
		params.put("currency", selectedCurrency );
		params.put("bio", bio.getText().toString() );
		
		// The strings match the ones getUserInfo compares against: MALE gives "Male", FEMALE gives
		// "Female" and NULL gives an empty string.
		if (sex == MALE)
		{
			params.put("sex", "Male" );
		}
		else if (sex == FEMALE)
		{
			params.put("sex", "Female" );
		}
		else
		{
			params.put("sex", "" );
		}
		
		// When an avatar upload follows, the indicator stays on through it, and the upload
		// callbacks stop it.
		MainActivity.startProgress();
		api = new PeepAPI();
		api.postTo("updateuser", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);

				if(getActivity()!=null)
				{
					Log.i(getString(R.string.app_name),
							"Failure Status Code: " + statusCode + "    :    "
									+ responseBody);
				}
				MainActivity.stopProgress();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				if(getActivity()!=null)
				{
					Log.i(getString(R.string.app_name), "Success - GETPROFILEINFO: "+response.toString());

					// The local copies change only after the server reply arrives through
					// onSuccess.
					saveUserProfile();
					
					// With a cropped avatar, a second request follows and leaving the screen waits
					// for it; that upload sends User.userid, not the userID field. Without one,
					// the screen closes now.
					if (avatarCroppedFile != null)
					{
						uploadAvatar(User.userid);
					}
					else
					{
						MainActivity.stopProgress();
						getActivity().getFragmentManager().popBackStack();
					}
				}
				else
				{
					// When detached, only the indicator is stopped; no local save and no upload
					// happen.
					MainActivity.stopProgress();
				}
			}
		});
	}
	
	/**
	 * Writes avatarBitmap as PNG to "avatar.png" in the cache directory, replacing any earlier
	 * crop. It needs avatarBitmap set and an attached activity.
	 */
	private void setPic() {
		
		String tempFile = "avatar.png";
		
		avatarCroppedFile = new File(getActivity().getCacheDir(), tempFile);
		try {
			avatarCroppedFile.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The whole PNG is encoded in memory first and then written to the file in one call.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        avatarBitmap.compress(CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(avatarCroppedFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        try {
			fos.write(bitmapdata);
	        fos.flush();
	        fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends "user_id" and the cropped file as the multipart field "filefield" to
	 * Settings.photoUploadURL, using post with a full URL rather than postTo with an endpoint
	 * name.
	 */
	private void uploadAvatar(String userid) {
		RequestParams params = new RequestParams();
		
		params.put("user_id", userid);
        // If the file does not exist, the put throws and is swallowed, so the request carries only
        // user_id.
        try {
			params.put("filefield", avatarCroppedFile);
		} catch (FileNotFoundException e1) {
		}
        
        PeepAPI uploadAvatarAPI = new PeepAPI();
        // Either outcome stops the indicator and, while attached, leaves the edit screen; the
        // profile fields were already accepted by "updateuser" at this point.
        uploadAvatarAPI.post(Settings.photoUploadURL, params, new FileAsyncHttpResponseHandler(getActivity()) {
			
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
            	super.onFailure(statusCode, headers, e, response);
            	
            	MainActivity.stopProgress();
            	// The user may have left the screen already.
            	if(getActivity()!=null)
            	{
            		Log.i(getString(R.string.app_name), "AVATAR UPLOAD FAILED!!!!");
            		getActivity().getFragmentManager().popBackStack();
            	}
            }

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				
				super.onSuccess(statusCode, headers, file);
				
				MainActivity.stopProgress();
				if(getActivity()!=null)
				{
					Log.i(getString(R.string.app_name), "AVATAR UPLOADED SUCCESSFULLY!!!!");
					getActivity().getFragmentManager().popBackStack();
				}
			}
        });
	}
	
	/**
	 * Posts the text of the username field as "username_or_email" to "forgotpassword" and reports
	 * the outcome in a dialog.
	 */
	private void getForgotPassword() {
		
		Log.i(getString(R.string.app_name), "PROFILE EDITING USERNAME: "+editUserUID);
		
		RequestParams params = new RequestParams();

		params.put("username_or_email", username.getText().toString());

		MainActivity.startProgress();
		api = new PeepAPI();
		api.postTo("forgotpassword", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);

				if(getActivity()!=null)
				{
					Log.i(getString(R.string.app_name),
							"Failure Status Code: " + statusCode + "    :    "
									+ responseBody);
				}
				MainActivity.stopProgress();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				if(getActivity()!=null)
				{
					Log.i(getString(R.string.app_name), "Success - forgotpassword: "+response.toString());

					try {
						JSONObject profile = response.getJSONObject("data");
						
						Log.i(getString(R.string.app_name), "forgotpassword RESULT: "+profile.toString());
					
						// The dialog appears only when "data" has "result": true shows the sent
						// message and false shows the not-found message.
						if (profile.has("result")){
							
							String message;
							if (profile.getBoolean("result")){
								
								message = "Your password has been sent to the email for your account.";
							}else{
								
								message = "Your username was not found.";
							}
							new AlertDialog.Builder(getActivity())
				               .setTitle("")
				               .setMessage(message)
				               .setNeutralButton("Close", null).show();	
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
						Log.i(getString(R.string.app_name), "GETPROFILEINFO JSON ERROR: "
								+ e.getMessage());
					}
				}
				MainActivity.stopProgress();
			}
		});
	}
	
	/**
	 * Mirrors the edited name, username and currency into the static User fields and the
	 * "UserData" preferences. Its only caller is the "updateuser" success handler.
	 */
	private void saveUserProfile(){
		
		Log.i(getString(R.string.app_name), "User currency: "+User.currency);

		User.username = username.getText().toString();
		User.name = fullname.getText().toString();
		// The preference below stores User.currency as read back after setCurrency, whatever
		// setCurrency kept.
		User.setCurrency(selectedCurrency);			
		
		Log.i(getString(R.string.app_name), "User currency: "+User.currency);

		// Keys "name", "username" and "setCurrency" must match wherever "UserData" is read.
		// commit writes synchronously on this thread.
		SharedPreferences savedData = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		Editor prefEditor = savedData.edit();
		prefEditor.putString("name", User.name);
		prefEditor.putString("username", User.username);
		prefEditor.putString("setCurrency", User.currency);
		prefEditor.commit();
	}
	
	/**
	 * MainActivity calls this with the dialog choice. Matching ignores case, and any other string
	 * does nothing.
	 */
	public void avatarDialogClicked(String option)
	{
		Log.i(getString(R.string.app_name), "Avatar Dialog: "+option);
		
		if (option.equalsIgnoreCase("camera"))
		{
			loadCamera();
		}
		else if (option.equalsIgnoreCase("library"))
		{
			loadLibrary();
		}
	}
	
	private void loadCamera(){
		
	    // No output file is given, so the camera result arrives as a small Bitmap in the "data"
	    // extra, which onActivityResult handles.
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    startActivityForResult(takePictureIntent, 71);        
	}
	
	private void loadLibrary(){
		
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), 100);
	}
	
	/**
	 * Both picture sources end in loadImageCropper. The crop result (request 111) sets
	 * avatarBitmap and writes the crop file. Results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i(getString(R.string.app_name), "PROFILE EDIT FRAGMENT ACTIVITY RESULT");
		// 100: library pick, 71: camera, 111: cropped avatar
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 100) {

				Uri selectedImageUri = data.getData();
				// getPath can return null, and then nothing further happens for this pick.
				selectedImagePath = getPath(selectedImageUri);

				if (selectedImagePath != null) {
					System.out.println("local image");
					loadImageCropper(selectedImagePath);
				}
				
            } else if (requestCode == 71) {
            	
            	// When the camera app returns a content Uri, the path is resolved through the
            	// media store just as for a library pick.
            	Uri selectedImageUri = data.getData();
            	if (selectedImageUri != null) {
            		selectedImagePath = getPath(selectedImageUri);
            	} else {
            		// With no output location given, the camera returns only a small Bitmap in the
            		// "data" extra; it is written to the cache for the cropper.
            		File photo = new File(getActivity().getCacheDir(), "camera.png");
            		try {
            			FileOutputStream fos = new FileOutputStream(photo);
            			((Bitmap) data.getParcelableExtra("data")).compress(CompressFormat.PNG, 0, fos);
            			fos.close();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            		selectedImagePath = photo.getPath();
            	}

				if (selectedImagePath != null) {
					System.out.println("local image");
					loadImageCropper(selectedImagePath);
				}
		            
            } else if (requestCode == 111) {
				// The cropper returns the Bitmap itself as the "CroppedAvatarBitmap" extra.
				avatarBitmap=data.getParcelableExtra("CroppedAvatarBitmap");
				
				Log.i(getString(R.string.app_name), "Avatar Bitmap Width"+avatarBitmap.getWidth());
				Log.i(getString(R.string.app_name), "Avatar Bitmap Heightd"+avatarBitmap.getHeight());
				
				
				avatar.setImageBitmap(avatarBitmap);
				// The preview updates at once, and the file is written now so that a later save
				// can upload it.
				setPic();
			}  
		}
	}
	
	/**
	 * Maps the EXIF orientation tag to degrees; for example ORIENTATION_ROTATE_90 gives 90.
	 * Normal, flipped or unreadable tags give 0.
	 */
	private int getCameraPhotoOrientation(String imagePath){
		
	    int rotate = 0;
	    try {
	        ExifInterface exif = new ExifInterface(imagePath);
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

	        switch (orientation) {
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
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return rotate;
	}
	
	/**
	 * Returns a new filtered Bitmap rotated by angle degrees; for example, 90 applied to a 400x300
	 * image gives a 300x400 result.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle)
	{
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	/**
	 * Resolves a Uri to a filesystem path through the MediaStore DATA column. When the resolver
	 * returns no cursor, the Uri's own path is used instead.
	 */
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
	    String imgPath = "";
	    // Only the first row is read, and the cursor is closed here. With no row or no DATA
	    // column the path is null.
	    if(cursor!=null)
	    {
	    	try
	    	{
	    		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    		imgPath = cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
	    	}
	    	finally
	    	{
	    		cursor.close();
	    	}
	    }
	    else
	    {
	    	imgPath = uri.getPath();
	    }
	    
	    return imgPath;
	}

	/**
	 * The path travels to ProfileCropperActivity as the "imagePath" extra, and request code 111
	 * routes its result back to onActivityResult.
	 */
	private void loadImageCropper(String pathToImage) {

		Bundle bundle = new Bundle();
		bundle.putString("imagePath", pathToImage);

		Intent i = new Intent();
		i.putExtra("imagePath", pathToImage);

		i.setClass(getActivity(), ProfileCropperActivity.class);

		startActivityForResult(i, 111);

	}
	
	/**
	 * Closes the soft keyboard for the window that holds v; with no activity or no view it only
	 * logs.
	 */
	public void hideKeyboardFromView(View v)
	{
		if(getActivity()!=null && v!=null)
		{
			Log.i("DWR","Get Activity is NOT null");
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
	        inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else
		{
			Log.i("DWR","Get Activity IS null");
		}
	}
}
