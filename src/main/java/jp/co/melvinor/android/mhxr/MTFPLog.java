/*
 * Wraps android.util.Log with one method per level. Each forwards only when the constant
 * DEBUG_ENABLED is true; with it false, every call does nothing.
 */
package jp.co.melvinor.android.mhxr;

import android.util.Log;

class MTFPLog{
	
	private static final boolean DEBUG_ENABLED = false;
	
	public static void v(String tag, String msg){
		if(DEBUG_ENABLED)
			Log.v(tag, msg);
	}
	
	public static void i(String tag, String msg){
		if(DEBUG_ENABLED)
			Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg){
		if(DEBUG_ENABLED)
			Log.e(tag, msg);
	}
	
	public static void d(String tag, String msg){
		if(DEBUG_ENABLED)
			Log.d(tag, msg);
	}

	public static void w(String tag, String msg){
		if(DEBUG_ENABLED)
			Log.w(tag, msg);
	}
}
