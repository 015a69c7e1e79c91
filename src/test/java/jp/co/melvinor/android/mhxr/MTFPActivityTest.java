/*
 * Launches BootActivity under Robolectric and checks what the stubbed Engine records. The checks
 * cover lifecycle callbacks in order, the back key and destroy, activity results, touch gestures,
 * gamepad keys and sticks, and accelerometer turns and shakes. Engine.calls answers the recorded
 * calls by name, each with its argument array.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MTFPActivityTest {

	@Before
	public void setUp() {
		Engine.clear();
		// mBackKeyFlg is static, so a value left by one test would otherwise reach the next.
		MTFPGLTextureView.mBackKeyFlg = false;
	}

	/**
	 * Collects, in call order, the names of recorded engine calls that start with notifyOn,
	 * leaving all other calls out.
	 */
	private static List<String> lifecycle() {
		List<String> names = new ArrayList<String>();
		for (Engine.Call call : Engine.calls()) {
			if (call.method.startsWith("notifyOn")) {
				names.add(call.method);
			}
		}
		return names;
	}

	@Test
	public void launchHandsTheLifeCycleToTheEngine() {
		// Set so the library path passed to notifyOnCreate can be checked.
		RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/data/app/mhxr/lib";
		ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
		BootActivity activity = controller.get();
		// Robolectric has no EGL: no surface, so no render thread, and the launch goes on.
		assertNull(activity.mGLView.renderThread);
		// A restart is expected as notifyOnRestart followed by notifyOnStart, and destroy is
		// reported once, at the end.
		controller.pause().stop().restart().resume().pause().stop().destroy();

		assertEquals(List.of("notifyOnCreate", "notifyOnStart", "notifyOnResume", "notifyOnPause", "notifyOnStop",
				"notifyOnRestart", "notifyOnStart", "notifyOnResume", "notifyOnPause", "notifyOnStop", "notifyOnDestroy"),
				lifecycle());
		Object[] create = Engine.calls("notifyOnCreate").get(0).args;
		assertSame(activity, create[0]);
		// The path is the native library directory joined with libMHS.so.
		assertEquals("/data/app/mhxr/lib/libMHS.so", create[1]);
		assertSame(activity.getAssets(), create[2]);
	}

	@Test
	public void backKeySetsTheFlagFinishesAndTheEngineHearsOneDestroy() {
		ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
		// The back key is not forwarded as a gamepad event; it sets the flag and finishes the
		// activity.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(MTFPGLTextureView.mBackKeyFlg);
		assertTrue(controller.get().isFinishing());
		assertTrue(Engine.calls("notifyEvent MTFPGamePadEvent").isEmpty());
		// No render thread ran, so onDestroy itself tells the engine, once, and clears the flag.
		controller.pause().stop().destroy();
		assertEquals(1, Engine.calls("notifyOnDestroy").size());
		assertEquals(false, MTFPGLTextureView.mBackKeyFlg);
	}

	@Test
	public void afterTheBackKeyARunningRenderThreadIsLeftToTellTheEngine() {
		ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
		// A render thread object is set without being started. With it present, onDestroy leaves
		// the destroy notice to that thread, so the engine hears none here.
		controller.get().mGLView.renderThread = new MTFPGLTextureView.RenderThread(null, 1, 1);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		assertTrue(Engine.calls("notifyOnDestroy").isEmpty());
		// Reset by hand, since no destroy path cleared it in this test.
		MTFPGLTextureView.mBackKeyFlg = false;
	}

	@Test
	public void anActivityResultThatBillingLeavesReachesTheEngine() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		// With the billing instance cleared, billing cannot take the result, so the result must
		// reach the engine with its request and result codes.
		MTFPInAppBilling.mInstance = null;
		activity.onActivityResult(MTFPJNI.REQUEST_ACHIEVEMENTS, Activity.RESULT_CANCELED, null);

		assertArrayEquals(new Object[] { MTFPJNI.REQUEST_ACHIEVEMENTS, Activity.RESULT_CANCELED },
				Engine.calls("notifyEvent MTFPActivityResultEvent").get(0).args);
	}

	@Test
	public void aTapReachesTheEngineAsGestures() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		// A down and an up at the same point, 50 ms apart, make a tap. The engine must get down,
		// single tap up and release, each with the point 10, 20.
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10f, 20f, 0));

		List<Engine.Call> gestures = Engine.calls("notifyEvent MTFPGestureEvent");
		assertEquals(3, gestures.size());
		assertArrayEquals(new Object[] { MTFPJNI.GestureOnDown, 10f, 20f }, gestures.get(0).args);
		assertArrayEquals(new Object[] { MTFPJNI.GestureOnSingleTapUp, 10f, 20f }, gestures.get(1).args);
		assertArrayEquals(new Object[] { MTFPJNI.GestureOnTouchRelease, 10f, 20f }, gestures.get(2).args);
	}

	@Test
	public void aGamePadButtonReachesTheEngine() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		// Device id 7 is passed through as the first value of the event.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
				InputDevice.SOURCE_GAMEPAD));
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
				InputDevice.SOURCE_GAMEPAD));

		List<Engine.Call> pad = Engine.calls("notifyEvent MTFPGamePadEvent");
		assertArrayEquals(new Object[] { 7, MTFPJNI.GamePadDigitalKeyDown, KeyEvent.KEYCODE_BUTTON_A }, pad.get(0).args);
		assertArrayEquals(new Object[] { 7, MTFPJNI.GamePadDigitalKeyUp, KeyEvent.KEYCODE_BUTTON_A }, pad.get(1).args);
	}

	@Test
	public void aGamePadStickReachesTheEngine() {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords.setAxisValue(MotionEvent.AXIS_RY, -0.25f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
		coords.setAxisValue(MotionEvent.AXIS_BRAKE, 0.75f);
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));

		// Every axis the event leaves unset is expected as 0, and each set axis lands in its own
		// slot after the device id and the event type.
		Object[] expected = new Object[MTFPJNI.GamePadAxisParameterNum];
		expected[MTFPJNI.GamePadEventDeviceId] = 7;
		expected[MTFPJNI.GamePadEventType] = MTFPJNI.GamePadAnalogStick;
		for (int i = MTFPJNI.GamePadAxisX; i < expected.length; i++) {
			expected[i] = 0f;
		}
		expected[MTFPJNI.GamePadAxisX] = 0.5f;
		expected[MTFPJNI.GamePadAxisRY] = -0.25f;
		expected[MTFPJNI.GamePadAxisHatX] = 1f;
		expected[MTFPJNI.GamePadAxisBrake] = 0.75f;
		assertArrayEquals(expected, Engine.calls("notifyEvent MTFPGamePadEvent").get(0).args);
	}

	@Test
	public void turningAndShakingReachTheEngineOncePerChange() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Robolectric.buildActivity(BootActivity.class).setup();
		// Gravity along y, then x, turns portrait, then landscape left. The flat z reading adds no
		// event and keeps landscape left, which the shake then reports. The 25 on x counts as a
		// shake and is sent once, although it is read twice.
		float[][] readings = { { 0f, 9.8f, 0f }, { 9.8f, 0f, 0f }, { 0f, 0f, 9.8f }, { 25f, 0f, 0f }, { 25f, 0f, 0f } };
		for (float[] values : readings) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
		}

		List<Engine.Call> device = Engine.calls("notifyEvent MTFPDeviceEvent");
		assertEquals(3, device.size());
		assertArrayEquals(new Object[] { MTFPJNI.DeviceActionRotate, MTFPJNI.DevicePortrait }, device.get(0).args);
		assertArrayEquals(new Object[] { MTFPJNI.DeviceActionRotate, MTFPJNI.DeviceLandscapeLeft }, device.get(1).args);
		assertArrayEquals(new Object[] { MTFPJNI.DeviceActionShake, MTFPJNI.DeviceLandscapeLeft }, device.get(2).args);
	}
}
