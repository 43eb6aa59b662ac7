/*
 * Hosts the main screen, where a side drawer, a five-tab bar and a custom action bar all lead into
 * displayView. displayView swaps fragments in fragment_content and stacks the one being replaced.
 * Tabs use positions 1 to 5. A drawer row takes effect only after the drawer closes, at its row
 * index plus 10. The camera tab starts an external capture into a file. That file's path is kept
 * in imagePath across recreation and later handed to a CameraFragment. A layout listener hides the
 * tab bar while the visible window shrinks by more than a third.
 */
package com.calravo.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calravo.android.about.AboutFragment;
import com.calravo.android.camera.CameraFragment;
import com.calravo.android.components.models.User;
import com.calravo.android.components.navigation.NavDrawerItem;
import com.calravo.android.components.navigation.NavDrawerListAdapter;
import com.calravo.android.contact.ContactFragment;
import com.calravo.android.explore.ExploreFragment;
import com.calravo.android.facebook.FacebookFragment;
import com.calravo.android.homefeed.HomeFragment;
import com.calravo.android.login.AppLoginActivity;
import com.calravo.android.notifications.NotificationFragment;
import com.calravo.android.profile.ProfileAvatarDialog;
import com.calravo.android.profile.ProfileEditFragment;
import com.calravo.android.profile.ProfileFragment;
import com.calravo.android.terms.TermsFragment;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements
		ProfileAvatarDialog.ProfileAvatarDialogListener {

	/**
	 * Serves as the drawer listener too; its onDrawerClosed carries out the drawer selection that
	 * was put off.
	 */
	private ActionBarDrawerToggle drawerActionBar;
	private SimpleFacebook mSimpleFacebook;
	private DrawerLayout drawerLayout;
	private NavDrawerListAdapter drawerListViewAdapter;
	private ArrayList<NavDrawerItem> drawerItems;
	private TypedArray drawerMenuIcons;
	private ListView drawerListView;
	private String[] drawerMenuTitles;
	private Fragment fragment;
	private TextView actionBarTitle;
	private ImageButton drawerButton;
	private Button backButton, rightButton;
	private LinearLayout tabBar;
	private ImageView tab1Icon, tab2Icon, tab3Icon, tab4Icon, tab5Icon,
			actionBarPeep;

	/**
	 * Absolute path of the file the camera was told to write into; null when no capture is
	 * pending, when file creation threw, or after handleBigCameraPhoto has used it.
	 */
	private String imagePath;
	private RelativeLayout rootView;
	private RelativeLayout tab1, tab2, tab3, tab4, tab5;
	/**
	 * Static so other classes can call startProgress and stopProgress without a reference to this
	 * activity; it holds the view from the most recent onCreate.
	 */
	public static SmoothProgressBar progressBar;
	/**
	 * Set together with indexSelected by DrawerMenuClickListener and used once in onDrawerClosed,
	 * so a row tap applies only after the drawer has closed.
	 */
	private boolean isSelected;
	private int indexSelected;
	/**
	 * Last height gap seen by checkHeightDifference; starts at 0 and stops repeated layout passes
	 * from setting the same visibility again.
	 */
	private int lastHeight;

	/**
	 * Set by showProfileEditAvatarDialog so the dialog's choice can be passed on; a plain field,
	 * so it is null again after the activity is recreated.
	 */
	ProfileEditFragment profileEditFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mSimpleFacebook = SimpleFacebook.getInstance(this);

		// Both must run before displayView(1) below, because displayView uses rightButton, which
		// initSideNavigationDrawer finds in the custom action bar.
		initSideNavigationDrawer();
		initTabBar();

		rootView = (RelativeLayout) findViewById(R.id.main_activity_root_view);
		// Fires on every layout pass, including when the soft keyboard resizes the window;
		// checkHeightDifference ignores passes where the gap is unchanged.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						checkHeightDifference();
					}
				});

		tabBar = (LinearLayout) findViewById(R.id.tab_bar);

		progressBar = (SmoothProgressBar) findViewById(R.id.ptr_progress);
		// Begins stopped; callers switch it on and off through startProgress and stopProgress.
		progressBar.progressiveStop();

		drawerButton = (ImageButton) findViewById(R.id.actionbar_drawer_button);
		drawerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// refresh Items
				drawerListViewAdapter.notifyDataSetChanged();

				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawers();
				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});

		// Only a fresh start shows the home feed; after recreation the fragment manager restores
		// the shown fragment itself, and only the pending camera path needs reading back.
		if (savedInstanceState == null) {
			displayView(1);
		} else {
			imagePath = savedInstanceState.getString("imagePath");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may outlive this activity; its photo's path must come back with it.
		outState.putString("imagePath", imagePath);
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSimpleFacebook = SimpleFacebook.getInstance(this);

		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// If Play Services is missing or outdated and the user can fix it, the library's dialog is
		// shown with request code 9000; otherwise only a log line is written. In both cases
		// registration is skipped.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Log.i(getString(R.string.app_name),
						"This device is not supported.");
			}
		} else {
			// The cast needs the application class declared for the app to be Peep, or it throws
			// ClassCastException.
			Peep peep = (Peep) getApplication();
			peep.refreshRegistrationID();
		}
	}

	/**
	 * Uses the static view from the last onCreate, so calling it before any MainActivity has been
	 * created throws NullPointerException.
	 */
	public static void startProgress() {
		progressBar.progressiveStart();
		progressBar.setVisibility(View.VISIBLE);
	}

	public static void stopProgress() {
		progressBar.progressiveStop();
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds the nine drawer rows from parallel title and icon arrays. It then replaces the action
	 * bar contents with a custom view and wires its back button, right button and drawer toggle.
	 */
	private void initSideNavigationDrawer() {
		drawerMenuTitles = getResources().getStringArray(
				R.array.nav_drawer_items);
		drawerMenuIcons = getResources().obtainTypedArray(
				R.array.nav_drawer_icons);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerListView = (ListView) findViewById(R.id.list_slidermenu);
		drawerItems = new ArrayList<NavDrawerItem>();

		// Title i pairs with icon i. The titles array needs at least nine entries, and an icon
		// entry that is not a resource yields -1.
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[0], drawerMenuIcons
				.getResourceId(0, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[1], drawerMenuIcons
				.getResourceId(1, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[2], drawerMenuIcons
				.getResourceId(2, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[3], drawerMenuIcons
				.getResourceId(3, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[4], drawerMenuIcons
				.getResourceId(4, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[5], drawerMenuIcons
				.getResourceId(5, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[6], drawerMenuIcons
				.getResourceId(6, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[7], drawerMenuIcons
				.getResourceId(7, -1)));
		drawerItems.add(new NavDrawerItem(drawerMenuTitles[8], drawerMenuIcons
				.getResourceId(8, -1)));

		// The TypedArray must be recycled once read; the ids already copied into the items stay
		// valid.
		drawerMenuIcons.recycle();

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		drawerListView.setOnItemClickListener(new DrawerMenuClickListener());
		drawerListViewAdapter = new NavDrawerListAdapter(
				getApplicationContext(), MainActivity.this, drawerItems);
		drawerListView.setAdapter(drawerListViewAdapter);

		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.empty);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.actionbar_background));
		// With DISPLAY_SHOW_CUSTOM as the only option, the standard title and icon are hidden, so
		// the user sees the custom layout's own title, logo and buttons.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);

		actionBarTitle = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionbar_title);
		actionBarPeep = (ImageView) actionBar.getCustomView().findViewById(
				R.id.actionbar_peep);

		backButton = (Button) actionBar.getCustomView().findViewById(
				R.id.actionbar_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undoes one stacked transaction, bringing back the fragment that displayView or
				// handleBigCameraPhoto replaced.
				getFragmentManager().popBackStack();
			}

		});

		rightButton = (Button) actionBar.getCustomView().findViewById(
				R.id.actionbar_right_button);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screen shown, which is not always the one displayView created last.
				Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_content);
				Log.i(getString(R.string.app_name), "Fragment Class Type: "
						+ fragment.getClass().getSimpleName());
				// Edit works only on the profile screen, where the button is hidden and
				// ProfileFragment opens its edit page; on any other screen the tap only logs.
				if (fragment.getClass().getSimpleName()
						.equalsIgnoreCase("ProfileFragment")) {

					rightButton.setText("");
					rightButton.setVisibility(View.GONE);
					final ProfileFragment pf = (ProfileFragment) fragment;
					pf.showProfileEditPage();
				}
			}

		});

		// Drawer Actionbar setup
		drawerActionBar = new ActionBarDrawerToggle(MainActivity.this,
				drawerLayout, R.drawable.drawer, R.string.app_name,
				R.string.app_name) {
			@Override
			public void onDrawerClosed(View view) {
				// Row index becomes position plus 10; for example, row 3 maps to 13, the contact
				// screen. The flag is cleared first, so closing the drawer without a pick does
				// nothing.
				if (isSelected) {
					isSelected = false;
					Log.i(getString(R.string.app_name), "Side Nav: "
							+ (indexSelected + 10));
					displayView(indexSelected + 10);
				}
				Log.i("E-ACCESS", "Closed");

				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(actionBarTitle.getText());
				invalidateOptionsMenu();

			}
		};
		// Gives the toggle the open and close events; onDrawerClosed is what triggers the
		// navigation that was put off.
		drawerLayout.setDrawerListener(drawerActionBar);
	}

	private void initTabBar() {
		tab1 = (RelativeLayout) findViewById(R.id.tab1);
		tab1.setOnClickListener(tabClickListener);

		tab1Icon = (ImageView) findViewById(R.id.tab1_icon);

		tab2 = (RelativeLayout) findViewById(R.id.tab2);
		tab2.setOnClickListener(tabClickListener);

		tab2Icon = (ImageView) findViewById(R.id.tab2_icon);

		tab3 = (RelativeLayout) findViewById(R.id.tab3);
		tab3.setOnClickListener(tabClickListener);

		tab3Icon = (ImageView) findViewById(R.id.tab3_icon);

		tab4 = (RelativeLayout) findViewById(R.id.tab4);
		tab4.setOnClickListener(tabClickListener);

		tab4Icon = (ImageView) findViewById(R.id.tab4_icon);

		tab5 = (RelativeLayout) findViewById(R.id.tab5);
		tab5.setOnClickListener(tabClickListener);

		tab5Icon = (ImageView) findViewById(R.id.tab5_icon);

		// Only the icon is set here; the home fragment for tab 1 comes from displayView(1) in
		// onCreate on a fresh start.
		tab1Icon.setImageResource(R.drawable.tab1_selected);
	}

	/**
	 * A field initializer, so it exists by the time onCreate calls initTabBar and attaches it.
	 */
	View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == tab1) {
				selectTab(1);
			} else if (v == tab2) {
				selectTab(2);
			} else if (v == tab3) {
				selectTab(3);
				// Tab 3 is highlighted but opens the external camera instead of a fragment.
				// selectTab skips displayView for 3, and a CameraFragment appears only after a
				// successful capture, through onActivityResult.
				dispatchTakePictureIntent(1);
			} else if (v == tab4) {
				selectTab(4);
			} else if (v == tab5) {
				selectTab(5);
			}
		}
	};

	/**
	 * Exactly the matching icon gets its selected drawable. For example, selectTab(4) highlights
	 * tab 4, resets the other four and shows NotificationFragment; a number outside 1 to 5 resets
	 * all five and is passed to displayView.
	 */
	public void selectTab(int i) {
		tab1Icon.setImageResource(i == 1 ? R.drawable.tab1_selected
				: R.drawable.tab1);
		tab2Icon.setImageResource(i == 2 ? R.drawable.tab2_selected
				: R.drawable.tab2);
		tab3Icon.setImageResource(i == 3 ? R.drawable.tab3_selected
				: R.drawable.tab3);
		tab4Icon.setImageResource(i == 4 ? R.drawable.tab4_selected
				: R.drawable.tab4);
		tab5Icon.setImageResource(i == 5 ? R.drawable.tab5_selected
				: R.drawable.tab5);

		if (i != 3) {
			displayView(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the drawer toggle handle the home press before the default handling.
		if (drawerActionBar.onOptionsItemSelected(item)) {
			return true;
		}
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Display Fragment
	 * */
	public void displayView(int position) {
		// Every navigation hides the right button; a fragment that needs it must call
		// showRightButton after this.
		rightButton.setText("");
		rightButton.setVisibility(View.GONE);
		// Positions 1 to 5 come from tabs, 10 and up from drawer rows. Cases 10 and 16 and
		// unmatched positions create no fragment, so the block below commits nothing.
		fragment = null;
		switch (position) {
		case 1:
			fragment = new HomeFragment();
			// Sets the activity title, not the custom actionbar_title view.
			setTitle("Peep");

			break;

		case 2:
			fragment = new ExploreFragment();

			break;

		case 3:
			fragment = new CameraFragment();

			break;

		case 4:
			fragment = new NotificationFragment();

			break;

		case 5:
			fragment = new ProfileFragment();

			break;

		case 6:
			fragment = new HomeFragment();

			break;

		case 7:
			fragment = new HomeFragment();

			break;

		case 8:
			fragment = new HomeFragment();

			break;

		case 9:
			fragment = new HomeFragment();

			return;

		// Sign-out blanks the static User fields and writes them to the UserData preferences. It
		// then clears the back stack, finishes the activities of this task and starts the login
		// screen in a new task.
		case 10:
			// clear stored user data
			User.name = "";
			User.username = "";
			User.userid = "";
			User.useruid = "";
			User.currency = "";

			SharedPreferences savedData = getSharedPreferences("UserData", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = savedData.edit();

			prefEditor.putString("name", User.name);
			prefEditor.putString("username", User.username);
			prefEditor.putString("userid", User.userid);
			prefEditor.putString("useruid", User.useruid);

			// Set Up Facebook
			prefEditor.putString("facebookID", User.facebookID);

			// Set Up currency
			prefEditor.putString("setCurrency", User.currency);
			// commit writes at once, so the blanked values are stored before the activities
			// finish.
			prefEditor.commit();

			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
			getFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);

			// Ends this activity and those below it with the same affinity; the flags then start
			// the login activity in a new task.
			ActivityCompat.finishAffinity(MainActivity.this);
			Intent i = new Intent(MainActivity.this, AppLoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

			break;

		case 11:
			fragment = new AboutFragment();

			break;

		case 12:
			fragment = new TermsFragment();

			break;

		case 13:
			fragment = new ContactFragment();

			break;

		case 14:
			fragment = new FacebookFragment();

			break;

		case 16:
			// Logs out through the SimpleFacebook helper and, if there is an active session,
			// closes it and clears its token. No fragment follows, so the current screen stays.
			mSimpleFacebook.logout(onLogoutListener);
			mSimpleFacebook.clean();
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
			break;

		default:
			break;

		}

		if (fragment != null) {
			// The fragment being replaced; its tag is the simple class name given when it was
			// committed, so popping brings it back.
			Fragment existingFragment = getFragmentManager()
					.findFragmentById(R.id.fragment_content);

			if (existingFragment == null) {
				Log.i("DWR", "existing fragment is null");
			}

			FragmentManager onClickfragmentManager = getFragmentManager();

			FragmentTransaction fragmentTransaction = onClickfragmentManager
					.beginTransaction();

			fragmentTransaction.replace(R.id.fragment_content, fragment,
					fragment.getClass().getSimpleName());
			// The first fragment goes in without a back-stack entry, so back from it leaves the
			// activity instead of showing an empty container.
			if (existingFragment != null)
				fragmentTransaction
						.addToBackStack(existingFragment.getTag());
			// The transaction is only scheduled; findFragmentById keeps returning the old fragment
			// until it runs.
			fragmentTransaction.commit();

		} else {
			// error in creating fragment
			Log.e("MainActivity", "Error in creating fragment");
		}

	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerActionBar.syncState();
	}

	/**
	 * Records the row and closes the drawer; the navigation itself runs in onDrawerClosed.
	 */
	private class DrawerMenuClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			isSelected = true;
			indexSelected = position;
			drawerLayout.closeDrawer(drawerListView);
		}
	}

	/**
	 * The gap is the root view height minus the visible frame height. For example, with a 1920
	 * screen, a visible 1000 gives 920, which is over 640, so the bar hides; a visible 1800 gives
	 * 120, so the bar shows. Checking against lastHeight stops each extra layout pass from setting
	 * visibility again.
	 */
	private void checkHeightDifference() {
		if (rootView != null) {
			Rect r = new Rect();

			rootView.getWindowVisibleDisplayFrame(r);

			int screenHeight = rootView.getRootView().getHeight();
			int heightDifference = screenHeight - (r.bottom - r.top);

			if (heightDifference > screenHeight / 3
					&& heightDifference != lastHeight) { // if more than 1/3 of
															// screen, its
															// probably a
															// keyboard
				Log.i(getString(R.string.app_name), "Keyboard Opened.");
				lastHeight = heightDifference;
				tabBar.setVisibility(View.GONE);
			} else if (heightDifference != lastHeight) {
				Log.i(getString(R.string.app_name), "Keyboard Closed.");
				lastHeight = heightDifference;
				tabBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/* ACTION BAR METHODS */
	public void showLeftButton(String s) {
		// Accepts "backButton" or "optionsButton", ignoring case; any other string hides both, and
		// null throws.
		backButton
				.setVisibility(s.equalsIgnoreCase("backButton") ? View.VISIBLE
						: View.GONE);

		drawerButton
				.setVisibility(s.equalsIgnoreCase("optionsButton") ? View.VISIBLE
						: View.GONE);

	}

	/**
	 * "peep" in any case swaps the text title for the logo image and blanks the text; any other
	 * string is shown as text.
	 */
	public void setActionBarTitle(String t) {

		actionBarPeep.setVisibility(t.equalsIgnoreCase("peep") ? View.VISIBLE
				: View.GONE);
		actionBarTitle.setVisibility(t.equalsIgnoreCase("peep") ? View.GONE
				: View.VISIBLE);
		actionBarTitle.setText(t.equalsIgnoreCase("peep") ? "" : t);
	}

	/**
	 * Only "profile" and the empty string change anything; other values leave the button as it is,
	 * and null throws.
	 */
	public void showRightButton(String t) {

		if (t.equalsIgnoreCase("profile")) {
			rightButton.setText("Edit");
			rightButton.setVisibility(View.VISIBLE);
		} else if (t.equalsIgnoreCase("")) {
			rightButton.setText("");
			rightButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only onLogout writes anything; the other callbacks do nothing.
	 */
	OnLogoutListener onLogoutListener = new OnLogoutListener() {
		@Override
		public void onLogout() {
			Log.i("Peep", "You are logged out");
		}

		@Override
		public void onThinking() {
		}

		@Override
		public void onException(Throwable throwable) {
		}

		@Override
		public void onFail(String reason) {
		}
	};

	/***** Camera & Image *******/
	private void dispatchTakePictureIntent(int actionCode) {

		// For any actionCode other than 1, the intent is sent with no output file and imagePath is
		// left unchanged.
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		switch (actionCode) {
		case 1:
			File f = null;

			try {
				// If creating the file throws, imagePath becomes null, so a later successful
				// result shows nothing, and the camera still launches without EXTRA_OUTPUT.
				f = setUpPhotoFile();
				imagePath = f.getAbsolutePath();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(f));
			} catch (IOException e) {
				e.printStackTrace();
				imagePath = null;
			}
			break;

		default:
			break;
		} // switch

		// The request code equals actionCode, so code 1 reaches the camera case in
		// onActivityResult.
		startActivityForResult(takePictureIntent, actionCode);
	}

	private File setUpPhotoFile() throws IOException {

		File f = createImageFile();
		imagePath = f.getAbsolutePath();

		return f;
	}

	private File createImageFile() throws IOException {
		// The fixed US locale keeps the digits ASCII whatever the device language. createTempFile
		// adds a unique part, so two captures in the same second still get separate files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
				.format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File albumF = getAlbumDir();
		// When getAlbumDir returns null, createTempFile uses the system temporary directory.
		File imageF = File.createTempFile(imageFileName, ".jpg", albumF);

		return imageF;
	}

	/**
	 * Returns the album folder under external storage, creating it if needed; returns null when
	 * storage is not mounted or the folder cannot be created.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			storageDir = new File(Environment.getExternalStorageDirectory()
					+ "/dcim/Peep Album");

			if (storageDir != null) {
				// mkdirs also returns false when the folder already exists, so exists() tells that
				// case apart from a real failure.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d("CameraSample", "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.v(getString(R.string.app_name),
					"External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * Opens a CameraFragment with the captured file's path in its arguments, animated and stacked
	 * on the current fragment. It then clears imagePath so the same capture is not delivered
	 * twice.
	 */
	private void handleBigCameraPhoto() {

		if (imagePath != null) {
			// pass image path to fragment
			Bundle bundle = new Bundle();
			bundle.putString("imagePath", imagePath);

			Fragment existingFragment = getFragmentManager()
					.findFragmentById(R.id.fragment_content);

			Fragment newFragment = new CameraFragment();
			newFragment.setArguments(bundle);

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_right,
					R.animator.slide_out_left, R.animator.slide_in_left,
					R.animator.slide_out_right);
			fragmentTransaction.replace(R.id.fragment_content, newFragment,
					newFragment.getClass().getSimpleName());
			// The back-stack name is the simple class name of the fragment being replaced, which
			// is the tag displayView gave it.
			fragmentTransaction.addToBackStack(existingFragment.getClass()
					.getSimpleName());
			fragmentTransaction.commit();

			imagePath = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the SimpleFacebook helper before the camera and album codes are
		// checked.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);

		Uri selectedImage;
		Fragment existingFragment = getFragmentManager().findFragmentById(
				R.id.fragment_content);
		Log.i(getString(R.string.app_name), "EXISTING FRAGMENT: "
				+ existingFragment.getClass().getSimpleName() + "  "
				+ requestCode + "  :  " + requestCode);

		switch (requestCode) {
		case 1: {
			// A cancelled capture leaves imagePath set; the next capture overwrites it.
			if (resultCode == RESULT_OK) {
				handleBigCameraPhoto();
			}
			break;
		}

		case 100: {
			if (resultCode == RESULT_OK) {
				// The chosen image's URI is only logged here; nothing is displayed.
				selectedImage = data.getData();
				Log.i(getString(R.string.app_name), "URI: "
						+ selectedImage.toString());
				Log.i(getString(R.string.app_name),
						"Loaded Frag: " + fragment.getClass().getSimpleName());

			}
			break;
		} // IMAGE FROM ALBUM
		} // switch
	}

	/**
	 * Keeps the edit fragment so the dialog's choice, which arrives at this activity, can be
	 * passed back; the dialog is added under the tag avatarDialog.
	 */
	public void showProfileEditAvatarDialog(ProfileEditFragment pef) {
		profileEditFragment = pef;

		FragmentManager fm = getFragmentManager();
		ProfileAvatarDialog avatarDialog = new ProfileAvatarDialog();
		avatarDialog.setCancelable(true);
		avatarDialog.setDialogTitle("Avatar Image Source");
		avatarDialog.show(fm, "avatarDialog");
	}

	@Override
	public void onProfileAvatarDialogSelected(String action) {
		
		// A choice that arrives while no edit fragment is held, such as after recreation, is
		// dropped.
		if (profileEditFragment != null) {
			profileEditFragment.avatarDialogClicked(action);
		}
	}
}
