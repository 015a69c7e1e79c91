/*
 * Static helpers for native code: directory creation, gamepad discovery, memory and storage
 * checks, text measurement and view visibility. Gamepad discovery sends one event per matching
 * device to native code instead of returning a list.
 */
package jp.co.melvinor.android.mhxr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.InputDevice;
import android.view.View;

import java.io.File;

class MTFPUtils {
	/**
	 * Returns false if the path already exists; otherwise mkdir creates only the last level and
	 * fails when the parent is missing.
	 */
	public static boolean createDir(String name) {
		File dir = new File(name);
		if (dir.exists()) {
			return false;
		}
		return dir.mkdir();
	}

	/**
	 * mkdirs also creates any missing parent directories.
	 */
	public static boolean createDirRecursive(String name) {
		File dir = new File(name);
		if (dir.exists()) {
			return false;
		}
		return dir.mkdirs();
	}

	public static void enumGamePadDevice() {
		int[] devices = InputDevice.getDeviceIds();
		for (int deviceId : devices) {
			InputDevice dev = InputDevice.getDevice(deviceId);
			if (dev != null) {
				int sources = dev.getSources();
				// A device counts as a gamepad only if both the button and joystick source classes
				// are set.
				if (((sources & InputDevice.SOURCE_CLASS_BUTTON) != 0)
						&& ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)) {
					MTFPEvent event = new MTFPEvent("UtilEnumInputDevice", 2);
					event.setParameter(0, event.new IntegerParameter(deviceId));
					event.setParameter(1,
							event.new StringParameter(dev.getName()));
					MTFPJNI.notifyEvent(event);
				}
			}
		}
	}

	public static long getAvailMemory(Activity activity) {
		ActivityManager am = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	public static String getInputDeviceName(int deviceId) {
		InputDevice dev = InputDevice.getDevice(deviceId);
		if (dev != null) {
			return dev.getName();
		}
		return null;
	}

	/**
	 * Fills the caller's Rect using the same typeface and size setup as MTFPMovieView.update, so
	 * the bounds match the drawn subtitles.
	 */
	public static void getTextBounds(Rect bounds, String string,
			String fontName, int textSize) {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		paint.setTextSize(textSize);
		paint.getTextBounds(string, 0, string.length(), bounds);
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInputDeviceAvailable(int deviceId) {
		InputDevice dev = InputDevice.getDevice(deviceId);
		return (dev != null);
	}

	public static void setViewVisibility(Activity activity, final View view,
			final boolean visible) {
		// The change is posted to the UI thread, so it can be requested from any thread; INVISIBLE
		// keeps the view's layout space.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
}
