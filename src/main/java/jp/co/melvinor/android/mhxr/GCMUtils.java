/*
 * Obtains a registration id through mGCM on a background thread, saves it in SharedPreferences
 * with the app's versionCode and passes it to native code through onDeviceToken. registId checks
 * i.a first and starts the task only while mRegistraionId is empty. getRegistrationId reads the
 * saved id back and rejects it after a version change. The task writes mRegistraionId and mGCM
 * from the worker thread and clears mRegistTask on the main thread.
 */
package jp.co.melvinor.android.mhxr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.i;
import com.google.android.gms.f.a_2;

import java.io.IOException;

public class GCMUtils {
    final static String TAG = "GCMUtils";

    final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    final static String KEY_REGISTRATION_ID = "registration_id";
    final static String KEY_APP_VERSION = "appVersion";

    protected Context context = null;

    public a_2 mGCM;
    /**
     * Empty until a background registration succeeds; registId uses that emptiness to decide
     * whether to start one.
     */
    public String mRegistraionId = "";
    /**
     * Non-null from task creation until onPostExecute clears it.
     */
    public AsyncTask mRegistTask = null;

    public GCMUtils(Context context)
    {
        Log.d(TAG, "GCMUtils create!");
        this.context = context;
    }

    private SharedPreferences getPreferences()
    {
        // Storing and reading both use the private preferences file named "BootActivity".
        return this.context.getSharedPreferences(BootActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    final void storeRegistration(String registrationId)
    {
        final SharedPreferences prefs = getPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REGISTRATION_ID, registrationId);
        editor.putInt(KEY_APP_VERSION, appVersion);
        editor.commit();
    }

    private int getAppVersion()
    {
        // A failed package lookup yields 1 here instead of throwing.
        int appVersion = 1;
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = 1;
        }
        return appVersion;
    }

    public static boolean checkPlayServices(Context context){
        int resultCode = i.a(context);
        // Only a result of 0 counts as available; any other value stops registration.
        if (resultCode != 0) {
            Log.d(TAG, "GooglePlayService is not available");
            return false;
        }
        return true;
    }

    final native void onDeviceToken(String deviceToken);

    public String getRegistrationId()
    {
        final SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString(KEY_REGISTRATION_ID, "");

        if(registrationId.equals( "" )) {
            return "";
        }

        // A stored id is only valid for the app version that registered it
        int registeredVersion = prefs.getInt( KEY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // Example: an id saved under versionCode 12 is rejected after an update to 13. With no
        // saved version, the default Integer.MIN_VALUE is compared instead.
        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }

    public void registId()
    {
        Log.d(TAG, "registId()");
        if( !checkPlayServices( this.context ) )
        {
            return;
        }

        getRegistrationId();

        if(mRegistraionId.equals( "" )) {
            final Context context = this.context;
            mRegistTask = new AsyncTask<Void,Void,String>() {
                @Override
                protected String doInBackground( Void... params )
                {
                    Log.d(TAG, "GCM Registration Start");
                    // Created once on the worker thread from the captured context and reused by
                    // later tasks of this object.
                    if( mGCM == null ){
                        mGCM = a_2.a( context );
                    }

                    try {
                        mRegistraionId = mGCM.a(SENDER_ID);
                    } catch (IOException ex) {
                        Log.d( TAG, "GCM Registration Failed..." );
                        return null;
                    }
                    Log.d( TAG, "GCM Registration Success ID=" + mRegistraionId);
                    // Saved before the native callback, so the id is already in preferences by the
                    // time native code sees it.
                    storeRegistration(mRegistraionId);
                    onDeviceToken(mRegistraionId);
                    return null;
                }

                @Override
                protected void onPostExecute( String msg )
                {
                    // doInBackground always returns null, so msg is null here; the only effect is
                    // clearing mRegistTask.
                    onRegistrationComplete( msg );
                }

                protected void onRegistrationComplete( String msg )
                {
                    mRegistTask = null;
                }
            };

            mRegistTask.execute(
                    new Void[] { null, null, null } );
        }
    }

}
