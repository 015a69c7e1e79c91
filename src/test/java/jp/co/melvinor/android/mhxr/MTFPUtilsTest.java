/*
 * Checks MTFPUtils' directory, memory, storage, visibility and input-device helpers against
 * Robolectric shadows, MTFPEvent's typed parameter slots, and how MtDebug's levels depend on the
 * static MtBuildMode flags. Each case gets a fresh activity and a cleared Engine record; the
 * logging case restores the flags afterwards, because they outlive the test.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;

import engine.Engine;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** MTFPUtils, MTFPEvent and MtDebug. */
@RunWith(RobolectricTestRunner.class)
public class MTFPUtilsTest {
	Activity activity;

	@Before
	public void setUp() {
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void dirsAreMadeOneLevelOrRecursively() {
		String dir = activity.getFilesDir() + "/a", deep = activity.getFilesDir() + "/b/c";
		assertTrue(MTFPUtils.createDir(dir));
		// createDir makes one level only: a second call on an existing dir, or a path whose parent
		// b is missing, answers false.
		assertFalse(MTFPUtils.createDir(dir));
		assertFalse(MTFPUtils.createDir(deep));
		assertTrue(MTFPUtils.createDirRecursive(deep));
		// A recursive call on a path that already exists also answers false.
		assertFalse(MTFPUtils.createDirRecursive(deep));
		assertTrue(new File(deep).isDirectory());
	}

	@Test
	public void memoryStorageAndVisibilityComeFromAndroid() throws Exception {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 123456789L;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		assertEquals(123456789L, MTFPUtils.getAvailMemory(activity));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(MTFPUtils.isExternalStorageMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(MTFPUtils.isExternalStorageMounted());
		View view = new View(activity);
		// Called off the main thread, the change is posted: the view stays VISIBLE after join
		// until the main looper idles; on the main thread, below, it applies at once.
		Thread thread = new Thread(() -> MTFPUtils.setViewVisibility(activity, view, false));
		thread.start();
		thread.join();
		assertEquals(View.VISIBLE, view.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, view.getVisibility());
		MTFPUtils.setViewVisibility(activity, view, true);
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	static InputDevice device(int id, String name, int sources) {
		return new InputDevice.Builder().setId(id).setName(name).setSources(sources).build();
	}

	@Test
	public void onlyGamePadsAreEnumerated() {
		InputManager input = activity.getSystemService(InputManager.class);
		// Only device 7 has SOURCE_GAMEPAD; the keyboard and the joystick-only device are not
		// enumerated, yet both can still be named and looked up.
		shadowOf(input).addInputDevice(device(7, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));
		shadowOf(input).addInputDevice(device(8, "Keys", InputDevice.SOURCE_KEYBOARD));
		shadowOf(input).addInputDevice(device(9, "Stick", InputDevice.SOURCE_JOYSTICK));
		MTFPUtils.enumGamePadDevice();
		assertEquals("[notifyEvent UtilEnumInputDevice[7, Pad]]", Engine.calls().toString());
		assertEquals("Stick", MTFPUtils.getInputDeviceName(9));
		assertNull(MTFPUtils.getInputDeviceName(99));
		assertTrue(MTFPUtils.isInputDeviceAvailable(8));
		assertFalse(MTFPUtils.isInputDeviceAvailable(99));
	}

	@Test
	public void eventGettersAnswerOnlyTheirOwnType() {
		// Six slots, of which slot 5 is left unset.
		MTFPEvent event = new MTFPEvent("Test", 6);
		Object object = new Object();
		event.setParameter(0, event.new BooleanParameter(true));
		event.setParameter(1, event.new IntegerParameter(7));
		event.setParameter(2, event.new FloatParameter(1.5f));
		event.setParameter(3, event.new StringParameter("s"));
		event.setParameter(4, event.new ObjectParameter(object));
		for (int i = 0; i < 6; i++) {
			// Types run 0 to 4 in the order Boolean, Integer, Float, String, Object; an unset slot
			// gives -1, and every getter gives its type's default (false, 0, 0f, null) for a slot
			// of another type.
			assertEquals(i < 5 ? i : -1, event.getParameterType(i));
			assertEquals(i == 0, event.getBooleanParameter(i));
			assertEquals(i == 1 ? 7 : 0, event.getIntegerParameter(i));
			assertEquals(i == 2 ? 1.5f : 0f, event.getFloatParameter(i), 0f);
			assertEquals(i == 3 ? "s" : null, event.getStringParameter(i));
			assertSame(i == 4 ? object : null, event.getObjectParameter(i));
		}
		// Setting null empties the slot again.
		event.setParameter(1, null);
		assertEquals(-1, event.getParameterType(1));
	}

	static String logs() {
		MtDebug.error("T", "e");
		MtDebug.info("T", "i");
		MtDebug.trace("T", "t");
		MtDebug.warning("T", "w");
		StringBuilder types = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
			types.append(item.type).append(item.msg);
		}
		// Cleared so each call sees only its own four messages.
		ShadowLog.clear();
		return types.toString();
	}

	@Test
	public void mtDebugLogsByBuildMode() {
		try {
			MtBuildMode.setBuildMaster(true);
			MtBuildMode.setBuildDevelop(true);
			// With Log.VERBOSE 2 and Log.WARN 5 this reads "2t5w": trace and warning are logged,
			// error and info are not.
			assertEquals(Log.VERBOSE + "t" + Log.WARN + "w", logs());
			MtBuildMode.setBuildMaster(false);
			MtBuildMode.setBuildDevelop(false);
			// With neither flag the other two pass: "6e4i" for Log.ERROR and Log.INFO.
			assertEquals(Log.ERROR + "e" + Log.INFO + "i", logs());
		} finally {
			MtBuildMode.setBuildMaster(true);
			MtBuildMode.setBuildDevelop(false);
		}
	}
}
