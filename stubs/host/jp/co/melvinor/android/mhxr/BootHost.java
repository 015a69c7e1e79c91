/*
 * Stand-in for the Android host that starts the app: Robolectric creates, starts and resumes
 * BootActivity, the back key ends it, and the engine stand-in prints each call that reached the
 * engine. Run through surefire as the README's start command.
 */
package jp.co.melvinor.android.mhxr;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootHost {

	@Test
	public void start() {
		// Like Android, the host keeps the app's native libraries in one folder.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
		ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).create().start().resume().visible();
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Robolectric does not end a finishing activity by itself, unlike Android; the controller
		// has to drive pause, stop and destroy.
		if (controller.get().isFinishing()) {
			controller.pause().stop().destroy();
		}
	}
}
