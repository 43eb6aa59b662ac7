/*
 * Shows a three-button dialog for choosing where an avatar image comes from, and hands the choice
 * back to the hosting activity. Each button casts the activity to ProfileAvatarDialogListener,
 * reports one fixed string ("camera", "library" or "cancel") and then dismisses the dialog, so the
 * host activity must implement that interface.
 */
package com.calravo.android.profile;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.calravo.android.R;

public class ProfileAvatarDialog extends DialogFragment {
	
	private Button camera;
	private Button library;
	private Button cancel;
	
    public ProfileAvatarDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Inflates the layout into the container and wires the three buttons. Each button click
     * reports its choice once and then closes the dialog.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.dialog_camera_photolibrary, container);
	    camera = (Button)view.findViewById(R.id.dialog_camera);
	    camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The cast throws ClassCastException if the host activity does not implement the
            	// listener interface.
            	ProfileAvatarDialogListener activity = (ProfileAvatarDialogListener) getActivity();
				activity.onProfileAvatarDialogSelected("camera");
	            dismiss();
            }
        });
   
	    library = (Button)view.findViewById(R.id.dialog_library);
	    library.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ProfileAvatarDialogListener activity = (ProfileAvatarDialogListener) getActivity();
				activity.onProfileAvatarDialogSelected("library");
	            dismiss();
            }
        });
	    cancel = (Button)view.findViewById(R.id.dialog_cancel);
	    cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ProfileAvatarDialogListener activity = (ProfileAvatarDialogListener) getActivity();
				activity.onProfileAvatarDialogSelected("cancel");
	            dismiss();
            }
        });
      	getDialog().setTitle("Avatar Image Source");
      	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      	return view;
    }

	public void setDialogTitle(String title) {
	}
	
	//====================================================================================================
	// Interface to communicate with calling activity
	public interface ProfileAvatarDialogListener {
		/**
		 * Receives "camera", "library" or "cancel", depending on which button was pressed.
		 */
		public void onProfileAvatarDialogSelected(String result);
	}
}
