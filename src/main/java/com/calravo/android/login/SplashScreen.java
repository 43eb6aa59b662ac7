/*
 * Restores a saved session at start-up: it copies the "UserData" preferences into the static User
 * and opens MainActivity only when all five saved values are present, and AppLoginActivity
 * otherwise.
 */
package com.calravo.android.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.User;

public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		SharedPreferences savedData = getSharedPreferences("UserData", MODE_PRIVATE);
		// A missing key reads as "", and each field is copied only when non-empty, so User keeps
		// its existing value otherwise.
		String name = savedData.getString("name", "");
		if (name.length() > 0) {
			User.name = name;
		}
		String username = savedData.getString("username", "");
		if (username.length() > 0) {
			User.username = username;
		}
		String userid = savedData.getString("userid", "");
		if (userid.length() > 0) {
			User.userid = userid;
		}
		String useruid = savedData.getString("useruid", "");
		if (useruid.length() > 0) {
			User.useruid = useruid;
		}
		String currency = savedData.getString("setCurrency", "");
		if (currency.length() > 0) {
			User.setCurrency(currency);
		}
		
        // All five values are required; for example, a missing currency sends the user to the
        // login screen even though the other four are saved.
        if ((name.length() > 0) && (username.length() > 0) && (userid.length() > 0) && (useruid.length() > 0) && (currency.length() > 0)) {
        	Log.i(getString(R.string.app_name), "Logged In As: " + name + " : " + username + " : " + userid);
        	Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
            SplashScreen.this.startActivity(mainIntent);
        } else {
        	Intent loginIntent = new Intent(SplashScreen.this, AppLoginActivity.class);
            SplashScreen.this.startActivity(loginIntent);
        }
	}
}
