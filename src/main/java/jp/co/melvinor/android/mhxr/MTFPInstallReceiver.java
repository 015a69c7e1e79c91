/*
 * Receives an install broadcast, first passes it to an InstallReceiver, then saves the intent's
 * "referrer" extra in preferences.
 */
package jp.co.melvinor.android.mhxr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.SYROVIO.android.InstallReceiver;

public class MTFPInstallReceiver extends BroadcastReceiver {

	private final static String TAG = "MTFPInstallReceiver";
	
	private InstallReceiver receiver = new InstallReceiver();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		MtDebug.info(TAG, "onReceive()");
		this.receiver.onReceive(context, intent);

		// save referrer
		String referrer = intent.getStringExtra("referrer");
		MtDebug.info(TAG, "referrer = " + referrer);
		{
			// The value is stored under key "ref" in the "ref" preferences file, so each broadcast
			// overwrites the previous referrer.
			SharedPreferences pref = context.getSharedPreferences("ref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("ref", referrer);
			editor.commit();
		}
	}    		
}
