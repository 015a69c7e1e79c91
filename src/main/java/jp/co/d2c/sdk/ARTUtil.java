/*
 * Static helpers in three groups: settings read by key from the application's manifest meta-data,
 * facts read from the device and platform, and state kept in the default SharedPreferences. Each
 * flag is written with commit, so it is on disk before the setter returns. The shown setters only
 * ever store true, so once set a flag stays set. The UUID and the install referrer are also kept
 * there and read back on later launches.
 */
package jp.co.d2c.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.i;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's settings (manifest meta-data), device facts and saved state (the default
 * SharedPreferences, the keys starting with "Art").
 */
public class ARTUtil {

	/**
	 * Meta-data names looked up by getSetting.
	 */
	private static final String APP_ID = "art_app_id";
	private static final String SERVER_URL = "art_server_url";
	private static final String APP_OPTIONS = "art_app_options";
	private static final String APP_TOKEN = "adjust_app_token";
	private static final String DEBUG = "art_debug";
	private static final String PRODUCTION = "art_production";

	/**
	 * SharedPreferences keys; renaming one loses what earlier launches saved under the old key.
	 */
	private static final String UUID_KEY = "ArtUUID";
	private static final String REFERRER = "ArtInstallReferrer";
	private static final String PERMIT_SEND_REFERRER = "ArtPermitSendReferrer";
	private static final String REFERRER_COMPLETED = "ArtReferrerCompleted";
	private static final String WEB_CONVERSION_COMPLETED = "ArtWebConversionCompleted";
	private static final String CONVERSION_PAGE_OPENED = "ArtConversionPageOpened";

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isNumber(String value) {
		// One or more ASCII digits only, so null, "", a sign or a space all give false.
		return value != null && value.matches("[0-9]+");
	}

	private static String getSetting(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A numeric or true/false value comes back as a number or a boolean.
			Object value = info.metaData == null ? null : info.metaData.get(name);
			// Example: a meta-data value of 123 is stored as a number and comes back as "123"; a
			// true value comes back as "true", the string isDebug and isProduction compare
			// against.
			return value == null ? null : String.valueOf(value);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives null, just as a missing key does above.
			return null;
		}
	}

	public static String getAppId(Context context) {
		return getSetting(context, APP_ID);
	}

	public static String getServerURL(Context context) {
		return getSetting(context, SERVER_URL);
	}

	public static String getAppOptions(Context context) {
		return getSetting(context, APP_OPTIONS);
	}

	public static String getAppToken(Context context) {
		return getSetting(context, APP_TOKEN);
	}

	public static boolean isDebug(Context context) {
		// Anything other than exactly "true", an absent key included, is false.
		return "true".equals(getSetting(context, DEBUG));
	}

	public static boolean isProduction(Context context) {
		return "true".equals(getSetting(context, PRODUCTION));
	}

	public static String getUserAgent() {
		// The system property is returned as is and may be null.
		return System.getProperty("http.agent");
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 is returned when the package lookup fails.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Made once and kept, so it stays the same across launches.
	 */
	public static synchronized String getUUID(Context context) {
		// synchronized so two first callers cannot each create and save a different UUID.
		SharedPreferences preferences = getPreferences(context);
		String uuid = preferences.getString(UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes before returning, so the same id is read back on the next launch even
			// if the process ends right after.
			preferences.edit().putString(UUID_KEY, uuid).commit();
		}
		return uuid;
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {
		return i.a(context) == 0;
	}

	public static boolean isPlayTrackingEnabled(Context context) {
		try {
			// Any exception from the lookup counts as tracking not enabled.
			return !AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
		} catch (Exception e) {
			return false;
		}
	}

	public static String getPlayAdId(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (Exception e) {
			// null when the id cannot be read, so a caller that passes it to setMesureIdfa gets
			// COOKIE.
			return null;
		}
	}

	public static boolean isCocos(Context context) {
		// The context is unused; the engine is detected only by whether its class can be loaded.
		return hasClass("org.cocos2dx.lib.Cocos2dxActivity");
	}

	public static boolean isUnity(Context context) {
		return hasClass("com.unity3d.player.UnityPlayer");
	}

	private static boolean hasClass(String className) {
		try {
			// Class.forName also initialises the class when it is found.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * The key=value pairs of the stored referrer (such as _xuid and _xroute), or null before one
	 * is stored.
	 */
	public static Map<String, String> getReferrerValues(Context context) {
		// The string is read back exactly as setReferrer stored it, with no decoding.
		String referrer = getPreferences(context).getString(REFERRER, null);
		if (referrer == null) return null;
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : referrer.split("&")) {
			int index = pair.indexOf('=');
			// Only the first '=' splits. Example: "a=1&b=x=y&c&=z" gives {a=1, b=x=y}, because c
			// has no '=' and "=z" has an empty key. Values are not URL-decoded, and a repeated key
			// keeps its last value.
			if (index > 0) values.put(pair.substring(0, index), pair.substring(index + 1));
		}
		return values;
	}

	public static void setReferrer(Context context, String referrer) {
		getPreferences(context).edit().putString(REFERRER, referrer).commit();
	}

	public static boolean isConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		if (info != null && info.isConnected()) return true;
		ARTAdFactory.getLogger().warn("No network connection");
		return false;
	}

	public static void setWebConversionCompleted(Context context) {
		setFlag(context, WEB_CONVERSION_COMPLETED);
	}

	public static boolean isWebConversionCompleted(Context context) {
		return getPreferences(context).getBoolean(WEB_CONVERSION_COMPLETED, false);
	}

	public static void setConversionPageOpened(Context context) {
		setFlag(context, CONVERSION_PAGE_OPENED);
	}

	public static boolean isConversionPageOpened(Context context) {
		return getPreferences(context).getBoolean(CONVERSION_PAGE_OPENED, false);
	}

	public static void setRefererCompleted(Context context) {
		setFlag(context, REFERRER_COMPLETED);
	}

	public static boolean isRefererCompleted(Context context) {
		return getPreferences(context).getBoolean(REFERRER_COMPLETED, false);
	}

	public static void setPermitSendReferrerResult(Context context) {
		setFlag(context, PERMIT_SEND_REFERRER);
	}

	public static boolean isPermitSendReferrerResult(Context context) {
		return getPreferences(context).getBoolean(PERMIT_SEND_REFERRER, false);
	}

	private static void setFlag(Context context, String key) {
		getPreferences(context).edit().putBoolean(key, true).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
