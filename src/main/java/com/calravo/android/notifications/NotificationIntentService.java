/*
 * Handles each incoming cloud-messaging intent on the IntentService worker thread and turns
 * ordinary data messages into a system notification. onCreate decodes the shared large-icon
 * bitmap; onHandleIntent unwraps the JSON in the "message" extra and passes its inner "message"
 * text to showNotification, which builds a high-priority big-picture notification that opens
 * MainActivity. Send-error and deleted messages are dropped, and the intent is reported complete
 * once handling ends.
 */
package com.calravo.android.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calravo.android.MainActivity;
import com.calravo.android.R;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************
 * NotificationIntentService
 * This class allows the GCM to listen for cloud messages
 * and to push them to the device based on the settings of
 * the application.
 **************************************************************/
public class NotificationIntentService extends IntentService {
	
	/**********************************************************
	 * Default Constructors
	 **********************************************************/
	public NotificationIntentService() {
		// The no-argument constructor is the one the system uses to create the service; the name
		// labels its worker thread.
		super("NotificationIntentService");
	}
	
	public NotificationIntentService(String name) {
		super(name);
	}
	
	/**********************************************************
	 * Objects
	 **********************************************************/
	private Handler handler;
	/**
	 * Static, so it is shared across instances and decoded again whenever the service is created;
	 * it serves as both the large icon and the expanded picture.
	 */
	private static Bitmap pic;
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		pic = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification);
		
	}

	/**********************************************************
	 * onHandleIntent
	 **********************************************************/
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		//Read the message
		Log.i(getString(R.string.app_name), "NOTIFICATION MESSAGE RECEIVED!!!!!!!!");
		if(!extras.isEmpty()){
			
			// Check how to handle the message; send errors and deleted messages are ignored
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
 
			} else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				
			} else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				try {
					// The "message" extra is itself a JSON string; only its inner "message" field
					// is shown, and a malformed payload is printed and dropped.
					JSONObject dataMsg = new JSONObject(extras.getString("message"));
					String msg = dataMsg.getString("message");
					//Display the notification to the user
					showNotification(msg);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
			}
			
		}				
		else{
			Log.i(getString(R.string.app_name), "extras is empty");
		}
		
		// Reached after every branch above, including empty extras, so completion is signalled for
		// each intent handled.
		NotificationReceiver.completeWakefulIntent(intent);
	}
	
	/**********************************************************
	 * showNotification
	 * @param msg
	 **********************************************************/
	public void showNotification(String msg)   {
	    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
	    try   {
	        Intent i = new Intent(getApplicationContext(),MainActivity.class);
	        
	        // Request code 0 and no flags, so every notification reuses an equal PendingIntent
	        // that simply launches MainActivity.
	        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
	        NotificationCompat.Builder noti = new NotificationCompat.Builder(this);
	        noti.setSmallIcon(R.drawable.notification);
	        noti.setTicker(msg);
	        noti.setContentTitle(msg);
	        noti.setContentText(msg);
	        noti.setLargeIcon(pic);
	        noti.setContentIntent(pi);
	        
	        //Set a sound
	        noti.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	        
	        //Vibrate
	        long[] pattern = {100,100,100};
	        // Android reads the pattern as off, on, off: wait 100 ms, vibrate 100 ms, then pause
	        // 100 ms.
	        noti.setVibrate(pattern);
	        
	        //Priority
	        noti.setPriority(NotificationCompat.PRIORITY_HIGH);
	        
	        //LED
	        noti.setLights(Color.GREEN, 1000, 1000);
	        
	        // The style wraps the builder, so calling build() on the style yields the expanded
	        // notification with the same ticker, sound, vibration and lights.
	        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle(noti); 
	        bigPicStyle.bigPicture(pic);
	        bigPicStyle.setBigContentTitle(msg);
	        bigPicStyle.setSummaryText("Click on the image for message details.");

	        //Get a random notification id
	        int min = 1;
	        int max = 1000;
	        Random r = new Random();
	        // nextInt(1000) gives 0 to 999, so the id runs from 1 to 1000; a repeated id replaces
	        // the earlier notification with that id instead of adding another.
	        int notifyID = r.nextInt(max - min + 1) + min;
	        
	        nm.notify(notifyID , bigPicStyle.build()); 
	     
	    }  catch(Exception ex){ }        
	}

}
