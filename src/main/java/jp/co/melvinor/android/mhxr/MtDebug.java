/*
 * Routes logs to android.util.Log by level: error and info print only when MT_MASTER is false,
 * while trace and warning print only when MT_DEVELOP is true.
 */
package jp.co.melvinor.android.mhxr;

class MtDebug {
	public static void error(String tag, String msg) {
		if (!MtBuildMode.MT_MASTER) {
			android.util.Log.e(tag, msg);
		}
	}
	
	public static void info(String tag, String msg) {
		if (!MtBuildMode.MT_MASTER) {
			android.util.Log.i(tag, msg);
		}
	}
	
	public static void trace(String tag, String msg) {
		if (MtBuildMode.MT_DEVELOP) {
			android.util.Log.v(tag, msg);
		}
	}
	
	public static void warning(String tag, String msg) {
		if (MtBuildMode.MT_DEVELOP) {
			android.util.Log.w(tag, msg);
		}
	}
}
