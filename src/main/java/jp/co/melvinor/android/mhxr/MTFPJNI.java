/*
 * Static bridge to native code: its native methods forward Activity lifecycle steps, surface and
 * GL context changes, frame rendering and MTFPEvent objects, and notifyEvent returns a boolean.
 * MTFPMoviePlayer uses notifyEvent to pass its media player callbacks. The public static int
 * fields give the numeric codes for orientation, device actions, gestures, gamepad events and
 * activity request codes.
 */
package jp.co.melvinor.android.mhxr;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * ネイティブとのインターフェイスクラス
 *
 */
public class MTFPJNI
{
    /**
     * OnCreate
     * @param activity	Activity
     * @param filePath	ファイルパス
     * @param assetManager	アセットマネージャ
     */
	public static native void notifyOnCreate(Activity activity, String filePath, AssetManager assetManager);
    /**
     * OnRestart
     */
	public static native void notifyOnRestart();
    /**
     * OnStart
     */
	public static native void notifyOnStart();
    /**
     * OnResume
     */
	public static native void notifyOnResume();
    /**
     * OnPause
     */
	public static native void notifyOnPause();
    /**
     * OnStop
     */
	public static native void notifyOnStop();
    /**
     * OnDestroy
     */
	public static native void notifyOnDestroy();
    /**
     * OnSurfaceChanged
     * @param width	横幅
     * @param height 縦幅
     */
	public static native void notifyOnSurfaceChanged(int width, int height);
    /**
     * OnSurfaceDestoryStart
     */
	public static native void notifyOnSurfaceDestroyStart();
    /**
     * OnSurfaceDestroyed
     */
	public static native void notifyOnSurfaceDestroyed();
    /**
     * OnGLContextLost
     */
	public static native void notifyOnGLContextLost();
    /**
     * RenderFrame
     */
	public static native void renderFrame();
    /**
     * NotifyEvent
     * @param event	イベント
     */
	public static native boolean notifyEvent(MTFPEvent event);

	/**
	 * DeviceOrientationUnknown向き不明
	 */
	public static int DeviceOrientationUnknown = -1;
	/**
	 * DevicePortrait携帯を縦にして真っ直ぐ持った状態
	 */
	public static int DevicePortrait = 0;
	/**
	 * DevicePortraitUpsideDown携帯を縦にして逆さまにして持った状態
	 */
	public static int DevicePortraitUpsideDown = 1;
	/**
	 * DeviceLandscapeLeft携帯を横にして持った状態
	 */
	public static int DeviceLandscapeLeft = 2;
	/**
	 * DeviceLandscapeRight携帯を横持ち+180度回転した状態
	 */
	public static int DeviceLandscapeRight = 3;

	/**
	 * DeviceActionUnknown
	 */
	public static int DeviceActionUnknown = 0;
	/**
	 * DeviceActionShakeシェイクアクション
	 */
	public static int DeviceActionShake  = 1;
	/**
	 * DeviceActionRotate携帯を回転させるアクション
	 */
	public static int DeviceActionRotate = 2;

	/**
	 * Gesture GestureOnDown
	 */
	public static int GestureOnDown = 0;
	/**
	 * Gesture GestureOnShowPress
	 */
	public static int GestureOnShowPress = 1;
	/**
	 * Gesture GestureOnLongPress
	 */
	public static int GestureOnLongPress = 2;
	/**
	 * Gesture GestureOnFling
	 */
	public static int GestureOnFling = 3;
	/**
	 * Gesture GestureOnScroll
	 */
	public static int GestureOnScroll = 4;
	/**
	 * Gesture GestureOnSingleTapUp
	 */
	public static int GestureOnSingleTapUp = 5;
	/**
	 * Gesture GestureOnSingleTapConfirmed
	 */
	public static int GestureOnSingleTapConfirmed = 6;
	/**
	 * Gesture GestureOnDoubleTap
	 */
	public static int GestureOnDoubleTap = 7;
	/**
	 * Gesture GestureOnDoubleTapEvent
	 */
	public static int GestureOnDoubleTapEvent = 8;
	/**
	 * Gesture GestureOnScaleBegin
	 */
	public static int GestureOnScaleBegin = 9;
	/**
	 * Gesture GestureOnScaleEnd
	 */
	public static int GestureOnScaleEnd = 10;
	/**
	 * Gesture GestureOnScale
	 */
	public static int GestureOnScale = 11;
	/**
	 * Gesture GestureOnTouchRelease
	 */
	public static int GestureOnTouchRelease = 12;

	/**
	 * Device id and event type take 0 and 1, and the button and axis groups below both start at 2,
	 * right after them.
	 */
	public static int GamePadEventDeviceId = 0;
	public static int GamePadEventType = 1;

	/**
	 * Key down, key up and analog stick have distinct values 0, 1 and 2, but these overlap the
	 * index values above, so they are a separate set of codes.
	 */
	public static int GamePadDigitalKeyDown= 0;
	public static int GamePadDigitalKeyUp= 1;
	public static int GamePadAnalogStick = 2;

	/**
	 * GamePadButtonParameterNum is 3, one past GamePadButtonCode.
	 */
	public static int GamePadButtonCode = 2;
	public static int GamePadButtonParameterNum = 3;

	/**
	 * Axis values run from 2 to 13 in order, and GamePadAxisParameterNum below is 14, one past
	 * GamePadAxisBrake.
	 */
	public static int GamePadAxisX = 2;
	public static int GamePadAxisY = 3;
	public static int GamePadAxisZ = 4;
	public static int GamePadAxisRX = 5;
	public static int GamePadAxisRY = 6;
	public static int GamePadAxisRZ = 7;
	public static int GamePadAxisHatX = 8;
	public static int GamePadAxisHatY = 9;
	public static int GamePadAxisLT = 10;
	public static int GamePadAxisRT = 11;
	public static int GamePadAxisGas = 12;
	public static int GamePadAxisBrake = 13;
	/*! param num */
	public static int GamePadAxisParameterNum = 14;

	/**
	 * These request codes differ from REQUEST_ACHIEVEMENTS and from the 10001 used by
	 * MTFPInAppBilling.startPurchase, so no two of them share a value.
	 */
	public static int REQUEST_ENABLE_BT = 1000;
	public static int REQUEST_ENABLE_DISCOVERABLE = 1001;
	
	public static int REQUEST_ACHIEVEMENTS = 2000;
}
