/*
 * Signs a user in either with a username and password posted to "loginuser" or through Facebook.
 * On a password login, loginUser's handler reads the JSON "result" flag, copies the returned
 * fields into the static User model, saves them under the "UserData" preferences that SplashScreen
 * reads at the next start, and then opens MainActivity. The Facebook button starts a
 * SimpleFacebook login whose onLogin callback requests the profile. profileListener then stores
 * the Facebook id and email in User and opens RegisterEmailActivity prefilled with name, email and
 * picture URL, so a Facebook sign-in always continues to registration rather than straight to the
 * home feed. Failures of either path end in the same modal error dialog.
 */
package com.calravo.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLoginActivity extends Activity {
	
	private EditText username;
	private EditText password;
	private Button signinButton;
	private Button registerEmailButton;
	private Button registerFacebookButton;
	
	private PeepAPI api;
	private SimpleFacebook mSimpleFacebook;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The SimpleFacebook instance is bound to this activity; onResume fetches it again with
		// the same activity.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		
		setContentView(R.layout.activity_login);
		
		username = (EditText)findViewById(R.id.login_username);
		password = (EditText)findViewById(R.id.login_password);
		signinButton = (Button)findViewById(R.id.login_signin);
		
		signinButton.setOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
	          loginUser();
	       }
	    });
		
		registerEmailButton = (Button)findViewById(R.id.login_register_email);
		registerEmailButton.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View v) {
		    	   Intent intent = new Intent(AppLoginActivity.this, RegisterEmailActivity.class);
		    	   startActivity(intent);
		    	   overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		       }
		    });
		
		// setLogin attaches this button's listener, so it must run after this lookup; called
		// earlier it would dereference a null field.
		registerFacebookButton = (Button)findViewById(R.id.login_register_facebook);
		setLogin();
	}
	
    /**
     * Builds the Facebook login callbacks and attaches them to the Facebook button, so nothing
     * contacts Facebook until that button is tapped.
     */
    private void setLogin() {
        /**
         * Login listener
         */
        final OnLoginListener onLoginListener = new OnLoginListener()
        {
        	
            @Override
            public void onFail(String reason)
            {
            	Log.i("Peep", "Failed to login");
            	// Only a plain failure shows the dialog; onException just logs, and onThinking and
            	// onNotAcceptingPermissions do nothing, so those outcomes leave the screen
            	// unchanged.
            	showLoginError();
            }
            
            @Override
            public void onException(Throwable throwable)
            {
            	Log.e("Peep", "Bad thing happened", throwable);
            }

            @Override
            public void onThinking()
            {
            }

            @Override
            public void onLogin()
            {
            	Log.i("Peep", "Logged in");
            	// A successful login is followed at once by the profile request, whose answer
            	// arrives in profileListener.
            	getFacebookProfile();
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type)
            {
            	
            }
        };
        
        registerFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new login with the same listener object.
                mSimpleFacebook.login(onLoginListener);
            }
        });
    }
    
	@Override  
	public void onResume() {  
	    super.onResume();  
	    // Fetches the instance again with this activity, so later login and result calls use the
	    // activity that is currently resumed.
	    mSimpleFacebook = SimpleFacebook.getInstance(this);
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The result of the Facebook login screen comes back through this activity, and it is
	    // passed to SimpleFacebook so the login it started can reach onLogin or onFail.
	    mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
	    Log.i("Peep", "ACTIVITY RESULT");

	}

	/**
	 * Receives the requested Facebook profile and turns it into a prefilled registration screen.
	 */
	OnProfileListener profileListener = new OnProfileListener()
    {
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
        	
        	// These static values outlive this screen; RegisterEmailActivity.registerUser later
        	// sends User.facebookID as the "facebook_id" parameter.
        	User.facebookID = profile.getId();
        	User.facebookEmail = profile.getEmail();
        	
        	// The keys "name", "email" and "avatar" are the ones RegisterEmailActivity.onCreate
        	// looks for, and the presence of any extras at all makes it treat the sign-up as a
        	// Facebook registration.
        	Bundle bundle = new Bundle();
            bundle.putString("name", profile.getName());
            bundle.putString("email", profile.getEmail());
            bundle.putString("avatar", profile.getPicture());
        	
        	Intent intent = new Intent();
    		intent.setClass(AppLoginActivity.this, RegisterEmailActivity.class);
    		intent.putExtras(bundle);
    		startActivity(intent);
    		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        }
        
        @Override
        public void onFail(String reason) {
        	super.onFail(reason);
        }
    };
    
    private void getFacebookProfile() {
    	Log.i("Peep", "Requesting Facebook Profile");
    	// Set the desired custom attributes:
		PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
		// Asks for a 200 by 200 square picture; profile.getPicture then gives its URL, which
		// RegisterEmailActivity loads into the avatar view.
		pictureAttributes.setHeight(200);
		pictureAttributes.setWidth(200);
		pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);
		
		// Properties
		Profile.Properties properties = new Profile.Properties.Builder()
		        .add("id")
		        .add("first_name")
		        .add("middle_name")
		        .add("last_name")
		        .add("name")
		        .add("email")
		        .add("picture", pictureAttributes)
		        .build();
		
		// The request is asynchronous, and its answer arrives in profileListener.
		mSimpleFacebook.getProfile(properties, profileListener);
    }
	
	/**
	 * Posts the typed credentials and, on an affirmative answer, stores the session and opens the
	 * home feed.
	 */
	private void loginUser() {
		RequestParams params = new RequestParams();
		params.put("username", username.getText().toString());
		params.put("password", password.getText().toString());
		
		// A new PeepAPI is created on every attempt and kept in the api field.
		api = new PeepAPI();
		api.postTo("loginuser", params, new JsonHttpResponseHandler(){
	        @Override
	        public void onStart() {
	            super.onStart();
	            Log.i(getString(R.string.app_name), "Get Data Started.");
	        }
	        
	        @Override
	        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
	             super.onFailure(statusCode, headers, responseBody, e);
	             Log.i(getString(R.string.app_name), "Failure Status Code: "+statusCode+"    :    "+responseBody);
	             showLoginError();
	        }
	        
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            super.onSuccess(statusCode, headers, response);
	            Log.i("Peep", "Login Success: " + response.toString());
	            // Starts false, so a reply without a "result" key or with a value that cannot be
	            // read as a boolean counts as a failed login: {"result":false} and {"name":"x"}
	            // both end in showLoginError.
	            boolean isLoggedIn = false;
	            try {
	            	if (response.has("result")) {
	            		isLoggedIn = response.getBoolean("result");
	            	}
	            	
	            	Log.i(getString(R.string.app_name), "Get Data Downloaded.");
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	            
            	if (isLoggedIn) {
            		try {
            			// Each field is overwritten only when the reply contains it; a missing key
            			// leaves whatever User already held, such as values restored by
            			// SplashScreen or set by an earlier login.
            			if (response.has("name")) {
            				User.name = response.getString("name");
            			}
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
            			if (response.has("currency")) {
            				// The currency goes through setCurrency, and the value saved below is
            				// read back from User.currency.
            				User.setCurrency(response.getString("currency"));
            			}
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showLoginError();
                    }
            		
            		// These key names match the ones SplashScreen reads; it skips the login screen
            		// only when name, username, userid, useruid and "setCurrency" are all
            		// non-empty. The "facebookID" entry is written but SplashScreen does not read
            		// it.
            		SharedPreferences savedData = getSharedPreferences("UserData", MODE_PRIVATE);
            		SharedPreferences.Editor prefEditor = savedData.edit();
            		prefEditor.putString("name", User.name);
            		prefEditor.putString("username", User.username);
            		prefEditor.putString("userid", User.userid);
            		prefEditor.putString("useruid", User.useruid);
            		prefEditor.putString("facebookID", User.facebookID);
            		prefEditor.putString("setCurrency", User.currency);
            		// commit writes synchronously, so the saved session is on disk before
            		// MainActivity is started.
            		prefEditor.commit();
            		
            		loadHomeFeed();
            	} else {
            		showLoginError();
            	}
	        }
	        
	        @Override
	        public void onFinish() {
	            // Completed the request (either success or failure)
	            super.onFinish();
	            Log.i(getString(R.string.app_name), "Get Data Finished.");
	        }
	    });
	}
	
	/**
	 * This activity is not finished, so it stays on the back stack under MainActivity.
	 */
	private void loadHomeFeed() {
		Intent homeIntent = new Intent(AppLoginActivity.this, MainActivity.class);
	    this.startActivity(homeIntent);
	}
	
	/**
	 * The dialog cannot be dismissed by back or an outside tap; only its OK button closes it.
	 */
	private void showLoginError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Alert");
		 
		// set dialog message
		alertDialogBuilder
			.setMessage("Login failed. Please try again.")
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				// The empty handler is enough because a positive button dismisses the dialog after
				// its listener runs.
				public void onClick(DialogInterface dialog,int id) {
				}
			  });
		 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			 
			// show it
			alertDialog.show();
	}
}
