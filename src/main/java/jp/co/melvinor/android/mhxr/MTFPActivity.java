/*
 * Builds a frame holding the game's texture view and routes touches through Android's gesture and
 * scale detectors. Each recognised gesture goes to the engine through MTFPJNI.notifyEvent, along
 * with game-pad keys and axes, accelerometer-based rotation and shake, and activity results. Each
 * life-cycle callback calls the base class, then the matching MTFPJNI notify. The Google API
 * client is connected from onStart to onStop and the accelerometer is registered from onResume to
 * onPause. Back finishes the activity, and mExitByRenderThread decides whether onDestroy or the
 * render thread tells the engine.
 */
package jp.co.melvinor.android.mhxr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.google.android.gms.common.api.GoogleApiClient;

import jp.SYROVIO.android.ArtAdManager;

/**
 * The game's activity: shows the game view, hands the life cycle to the engine and sends it
 * input as MTFPEvents. Event names:
 * "MTFPGestureEvent" (Gesture* constant, x, y, then velocity, distance or scale),
 * "MTFPGamePadEvent" (device id, GamePadDigitalKeyDown/Up or GamePadAnalogStick, key code or axes),
 * "MTFPDeviceEvent" (DeviceActionRotate or DeviceActionShake, Device* orientation),
 * "MTFPActivityResultEvent" (request code, result code).
 */
public class MTFPActivity extends Activity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, SensorEventListener {

	/**
	 * File name of the native library, joined with nativeLibraryDir in onCreate to give the full
	 * path that notifyOnCreate receives.
	 */
	private String mLibraryName;
	// Kept for the engine.
	int mClientFlags;

	MTFPGLTextureView mGLView;
	GestureDetector mGestureDetector;
	ScaleGestureDetector mScaleDetector;
	/**
	 * Starts unknown, so the first reading that picks an edge always sends a rotate event.
	 */
	int mOrientation = MTFPJNI.DeviceOrientationUnknown;
	/**
	 * Whether the last reading was above the shake threshold; a shake is reported only when this
	 * goes from false to true.
	 */
	boolean mShaking = false;
	/**
	 * Set by the back key when a render thread runs, so onDestroy leaves notifyOnDestroy to that
	 * thread and the engine hears it once.
	 */
	boolean mExitByRenderThread = false;

	public GCMUtils mGCMUtils;
	public ArtAdManager mArtAdManager;
	public GoogleApiClient mApiClient;
	MTFPAchievement mAchievement;

	/**
	 * Android creates activities through a no-argument constructor, so a subclass's one must call
	 * this with the library's file name.
	 */
	public MTFPActivity(String libraryName) {
		mLibraryName = libraryName;
	}

	public void setClientFlags(int flags) {
		mClientFlags = flags;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The engine lays the console and movie views over the game view.
		FrameLayout layout = new FrameLayout(this);
		mGLView = new MTFPGLTextureView(this);
		layout.addView(mGLView);
		setContentView(layout);

		mGestureDetector = new GestureDetector(this, this);
		mScaleDetector = new ScaleGestureDetector(this, this);
		// Every touch goes through both detectors and is consumed by returning true, so the view's
		// own touch handling never runs.
		mGLView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// The scale detector sees each event before the gesture detector, so during a
				// pinch the engine can get scale and scroll events for the same move.
				mScaleDetector.onTouchEvent(e);
				mGestureDetector.onTouchEvent(e);
				// Sent for every final lift, after the detectors, so it follows any tap or fling
				// they reported for that lift.
				if (e.getActionMasked() == MotionEvent.ACTION_UP) {
					sendGesture(MTFPJNI.GestureOnTouchRelease, e);
				}
				return true;
			}
		});

		// The API client and the achievement object are created before notifyOnCreate, but the
		// client is connected only in onStart.
		mApiClient = new GoogleApiClient(this);
		mAchievement = new MTFPAchievement(this, mApiClient);
		MTFPJNI.notifyOnCreate(this, getApplicationInfo().nativeLibraryDir + "/" + mLibraryName, getAssets());

		// Push registration and the conversion send run after the engine has been told of the
		// creation.
		mGCMUtils = new GCMUtils(this);
		mGCMUtils.registId();
		mArtAdManager = new ArtAdManager(this);
		mArtAdManager.sendConversion();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MTFPJNI.notifyOnRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with disconnect in onStop, so the client is connected only while the activity is
		// visible.
		mApiClient.connect();
		MTFPJNI.notifyOnStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Paired with the unregister in onPause, so no readings arrive while the activity is
		// paused.
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		MTFPJNI.notifyOnResume();
		Adjust.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		MTFPJNI.notifyOnPause();
		Adjust.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mApiClient.disconnect();
		MTFPJNI.notifyOnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When the render thread sends notifyOnDestroy itself, this is skipped so the engine is
		// not told twice.
		if (!mExitByRenderThread) {
			MTFPGLTextureView.mBackKeyFlg = false;
			MTFPJNI.notifyOnDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MTFPGLTextureView.mBackKeyFlg = true;
			// A running render thread sends notifyOnDestroy when the surface goes, before or after onDestroy.
			mExitByRenderThread = mGLView.renderThread != null;
			// finish starts the shutdown; returning true keeps the default back handling from also
			// running.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MTFPEvent event = new MTFPEvent("MTFPActivityResultEvent", 2);
		event.setParameter(0, event.new IntegerParameter(requestCode));
		event.setParameter(1, event.new IntegerParameter(resultCode));
		MTFPJNI.notifyEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Keys from other sources, and ACTION_MULTIPLE from any source, take the default path, so
		// the back key reaches onKeyDown unless it comes from a game pad.
		if (!isGamePad(e.getSource()) || e.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return super.dispatchKeyEvent(e);
		}
		MTFPEvent event = new MTFPEvent("MTFPGamePadEvent", MTFPJNI.GamePadButtonParameterNum);
		event.setParameter(MTFPJNI.GamePadEventDeviceId, event.new IntegerParameter(e.getDeviceId()));
		// ACTION_MULTIPLE is filtered out above, so any action other than down is sent as an up.
		event.setParameter(MTFPJNI.GamePadEventType, event.new IntegerParameter(
				e.getAction() == KeyEvent.ACTION_DOWN ? MTFPJNI.GamePadDigitalKeyDown : MTFPJNI.GamePadDigitalKeyUp));
		event.setParameter(MTFPJNI.GamePadButtonCode, event.new IntegerParameter(e.getKeyCode()));
		MTFPJNI.notifyEvent(event);
		return true;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent e) {
		// Only stick movement is forwarded; other generic events from a pad, and all events from
		// other sources, get the default handling.
		if (!isGamePad(e.getSource()) || e.getActionMasked() != MotionEvent.ACTION_MOVE) {
			return super.onGenericMotionEvent(e);
		}
		MTFPEvent event = new MTFPEvent("MTFPGamePadEvent", MTFPJNI.GamePadAxisParameterNum);
		event.setParameter(MTFPJNI.GamePadEventDeviceId, event.new IntegerParameter(e.getDeviceId()));
		event.setParameter(MTFPJNI.GamePadEventType, event.new IntegerParameter(MTFPJNI.GamePadAnalogStick));
		// All twelve axes go out in one event at their MTFPJNI slots; an axis the device lacks
		// reads as 0.
		event.setParameter(MTFPJNI.GamePadAxisX, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_X)));
		event.setParameter(MTFPJNI.GamePadAxisY, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_Y)));
		event.setParameter(MTFPJNI.GamePadAxisZ, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_Z)));
		event.setParameter(MTFPJNI.GamePadAxisRX, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_RX)));
		event.setParameter(MTFPJNI.GamePadAxisRY, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_RY)));
		event.setParameter(MTFPJNI.GamePadAxisRZ, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_RZ)));
		event.setParameter(MTFPJNI.GamePadAxisHatX, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_HAT_X)));
		event.setParameter(MTFPJNI.GamePadAxisHatY, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_HAT_Y)));
		event.setParameter(MTFPJNI.GamePadAxisLT, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_LTRIGGER)));
		event.setParameter(MTFPJNI.GamePadAxisRT, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_RTRIGGER)));
		event.setParameter(MTFPJNI.GamePadAxisGas, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_GAS)));
		event.setParameter(MTFPJNI.GamePadAxisBrake, event.new FloatParameter(e.getAxisValue(MotionEvent.AXIS_BRAKE)));
		MTFPJNI.notifyEvent(event);
		return true;
	}

	private static boolean isGamePad(int source) {
		// Each source is compared against its whole constant, so a device that shares only the
		// class bits is not taken as a pad.
		return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}

	private void sendGesture(int gesture, MotionEvent e, float... values) {
		// The count is 3 plus the extras. Example: onFling sends gesture, x, y, velocityX and
		// velocityY, five in all, while a plain tap sends three.
		MTFPEvent event = new MTFPEvent("MTFPGestureEvent", 3 + values.length);
		event.setParameter(0, event.new IntegerParameter(gesture));
		event.setParameter(1, event.new FloatParameter(e.getX()));
		event.setParameter(2, event.new FloatParameter(e.getY()));
		for (int i = 0; i < values.length; i++) {
			event.setParameter(3 + i, event.new FloatParameter(values[i]));
		}
		MTFPJNI.notifyEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		sendGesture(MTFPJNI.GestureOnDown, e);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		sendGesture(MTFPJNI.GestureOnShowPress, e);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		sendGesture(MTFPJNI.GestureOnLongPress, e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// e2 is the current event, so the position sent is where the finger is now, not where the
		// fling began.
		sendGesture(MTFPJNI.GestureOnFling, e2, velocityX, velocityY);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The distances are since the previous scroll callback, not since the touch went down.
		sendGesture(MTFPJNI.GestureOnScroll, e2, distanceX, distanceY);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		sendGesture(MTFPJNI.GestureOnSingleTapUp, e);
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		sendGesture(MTFPJNI.GestureOnSingleTapConfirmed, e);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		sendGesture(MTFPJNI.GestureOnDoubleTap, e);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		sendGesture(MTFPJNI.GestureOnDoubleTapEvent, e);
		return true;
	}

	private void sendScale(int gesture, ScaleGestureDetector detector) {
		MTFPEvent event = new MTFPEvent("MTFPGestureEvent", 4);
		event.setParameter(0, event.new IntegerParameter(gesture));
		event.setParameter(1, event.new FloatParameter(detector.getFocusX()));
		event.setParameter(2, event.new FloatParameter(detector.getFocusY()));
		// The factor is relative to the previous scale event, so the total zoom of a pinch is the
		// product of the successive values.
		event.setParameter(3, event.new FloatParameter(detector.getScaleFactor()));
		MTFPJNI.notifyEvent(event);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		sendScale(MTFPJNI.GestureOnScaleBegin, detector);
		// Returning true lets the detector go on with onScale and onScaleEnd for this pinch.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		sendScale(MTFPJNI.GestureOnScaleEnd, detector);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		sendScale(MTFPJNI.GestureOnScale, detector);
		return true;
	}

	private void sendDevice(int action) {
		MTFPEvent event = new MTFPEvent("MTFPDeviceEvent", 2);
		event.setParameter(0, event.new IntegerParameter(action));
		// Carries the current orientation; onSensorChanged updates it before checking for a shake,
		// so a shake reports the orientation of the same reading.
		event.setParameter(1, event.new IntegerParameter(mOrientation));
		MTFPJNI.notifyEvent(event);
	}

	@Override
	public void onSensorChanged(SensorEvent e) {
		// Acceleration in m/s² along the device's x, y and z axes, gravity included.
		float x = e.values[0], y = e.values[1], z = e.values[2];
		// Gravity tells which edge is down; lying flat keeps the last orientation.
		int orientation = mOrientation;
		// Example: held upright, y is about 9.8 and x about 0, so y clears half of gravity (about
		// 4.9) and beats x, giving portrait. Lying flat, z carries gravity and x and y stay small,
		// so neither branch runs.
		if (Math.abs(y) > SensorManager.GRAVITY_EARTH / 2 && Math.abs(y) > Math.abs(x)) {
			orientation = y > 0 ? MTFPJNI.DevicePortrait : MTFPJNI.DevicePortraitUpsideDown;
		} else if (Math.abs(x) > SensorManager.GRAVITY_EARTH / 2) {
			orientation = x > 0 ? MTFPJNI.DeviceLandscapeLeft : MTFPJNI.DeviceLandscapeRight;
		}
		if (orientation != mOrientation) {
			mOrientation = orientation;
			sendDevice(MTFPJNI.DeviceActionRotate);
		}
		// A shake is an acceleration above twice gravity; one event each time it goes above.
		boolean shaking = x * x + y * y + z * z > 4 * SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH;
		if (shaking && !mShaking) {
			sendDevice(MTFPJNI.DeviceActionShake);
		}
		mShaking = shaking;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
