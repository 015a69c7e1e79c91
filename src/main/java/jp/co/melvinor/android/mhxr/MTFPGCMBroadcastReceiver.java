/*
 * Passes each received intent on to MTFPGCMIntentService by setting its component explicitly.
 */
package jp.co.melvinor.android.mhxr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class MTFPGCMBroadcastReceiver extends WakefulBroadcastReceiver {
	
    private static final String logTag = "GCMBroadcastReceiver";
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(logTag, "onReceive()");
		
		ComponentName comp = new ComponentName(context.getPackageName(), MTFPGCMIntentService.class.getName());
        // startWakefulService keeps a wake lock held until the service calls completeWakefulIntent
        // with this same intent.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);

	}
}
