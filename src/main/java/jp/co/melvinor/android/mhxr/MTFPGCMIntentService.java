/*
 * Processes intents on the IntentService worker thread, one at a time. gcm.a(intent) gives a
 * message-type string; the "send_error" and "deleted_messages" types are only logged. The "gcm"
 * type also posts a notification whose text is the intent's "message" extra. After that the wake
 * lock taken by MTFPGCMBroadcastReceiver is released.
 */
package jp.co.melvinor.android.mhxr;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.f.a_2;

public class MTFPGCMIntentService extends IntentService {
    private static final String logTag    = "GCMIntentService";
    
    /**
     * A fixed id, so each new notification replaces the one before it instead of stacking.
     */
    private static final int notificationId = 1;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    
    public MTFPGCMIntentService() {
        super(logTag);
    }

    private void showNotification(String title, String message) {
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification opens BootActivity, using request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BootActivity.class), 0);

        notificationBuilder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setTicker(message)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setContentText(message);

        notificationBuilder.setContentIntent(contentIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
    
	 @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(logTag, "onHandleIntent");

        Bundle bundle = intent.getExtras();
        a_2 gcm = a_2.a(this);
        String messageType = gcm.a(intent);

        // An empty extras bundle skips all classification, but the wake lock is still released
        // below.
        if (!bundle.isEmpty()) { // has something
            if ("send_error".equals(messageType)) {
                Log.d(logTag, "messageType: " + messageType + ", body:" + bundle.toString());
            } else if ("deleted_messages".equals(messageType)) {
                Log.d(logTag, "messageType: " + messageType + ", body:" + bundle.toString());
            } else if ("gcm".equals(messageType)) {
                Log.d(logTag, "messageType: " + messageType + ", body:" + bundle.toString());
                
                    String message = intent.getStringExtra("message");
                    showNotification("MHXR", message);
                
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MTFPGCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
