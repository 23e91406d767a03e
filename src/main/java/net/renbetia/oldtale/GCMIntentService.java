/*
 * Receives GCM callbacks for the app. On registration, the registration ID is sent to an app
 * server by a background GET through HttpGetTask. On each incoming message, every extra is logged,
 * and the URL-decoded "message" extra becomes a status-bar notification that reopens OldTale.
 * Errors are only logged.
 */
package net.renbetia.oldtale;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * The Intent Service responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public static final String kGCM_SenderID = "YOUR_GCM_SENDER_ID";
	private static String TAG = "gcm_service";
	
	private void showNotification(Context context, String id, String msg) {
		
	}
    public GCMIntentService() {
        // The sender ID given to the base service selects whose GCM messages this service
        // registers for.
        super(kGCM_SenderID);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.v(TAG, "GCM error : " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Bundle extras = intent.getExtras();
    	
        // Values are read with getString, so any extra that is not a String is logged as null.
        for(String key: extras.keySet()) {
        	Log.v(TAG, key + " = " + extras.getString(key));
        }
        
        try {
			// The extra is decoded as UTF-8, so "Hello%20world" or "Hello+world" becomes "Hello
			// world". If decoding throws, no notification is shown.
			Log.v(TAG, "message : "+ URLDecoder.decode(extras.getString("message"), "UTF-8"));
			generateNotification(context, URLDecoder.decode(extras.getString("message"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}     
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Log.v(TAG, "GCMIntentService.onRegistered");
    	sendRegistrationIdToAppServer(registrationId);
    }
    
    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }
    
    /**
     * The ID is appended as is to the query string. The request runs on HttpGetTask, off the
     * calling thread.
     */
    static void sendRegistrationIdToAppServer(String id){
		URL url = null;
		try {
			url = new URL("http://push-server.example/oldtale/server/registRegistrationID.cgi?id=" + id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// When the URL is malformed, nothing is sent and nothing is retried.
			return;
		}
		HttpGetTask task = new HttpGetTask();
		task.execute(url);
    }
    
    private static void generateNotification(Context context, String message) {
        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, OldTale.class);
        
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, intent);
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed ID 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);

    }
}
