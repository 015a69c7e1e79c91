/*
 * Checks push registration and message handling. A launch must register, pass the id to the engine
 * and store it for the current app version. A RECEIVE broadcast must start MTFPGCMIntentService
 * under a wake lock that is released once the intent has been handled. Posted notifications are
 * read back from the shadow notification manager.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
	private Application app;

	@Before
	public void setUp() {
		Engine.clear();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void launchRegistersStoresAndHandsTheIdToTheEngine() throws Exception {
		BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
		// Waits up to 5000 ms for the engine to receive onDeviceToken, whose first argument is the
		// id.
		Engine.Call token = Engine.await("onDeviceToken", 5000);
		assertNotNull(token);
		String id = (String) token.args[0];
		assertFalse(id.isEmpty());
		assertEquals(id, activity.mGCMUtils.getRegistrationId());

		// An id stored by another app version is not given back.
		app.getSharedPreferences("BootActivity", Context.MODE_PRIVATE).edit().putInt("appVersion", 2).commit();
		// An empty string, not null, marks an id that cannot be used.
		assertEquals("", activity.mGCMUtils.getRegistrationId());
	}

	/** Sends a GCM broadcast, runs the service it starts, and answers the notifications posted. */
	private Notification[] receive(String messageType) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hunt starts");
		// A null type leaves the message_type extra out of the intent.
		if (messageType != null) {
			intent.putExtra("message_type", messageType);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast must have started the service and taken a wake lock that is still held at
		// this point.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MTFPGCMIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// onHandleIntent runs directly on the test thread, so the work is done and the wake lock
		// released by the time it returns.
		Robolectric.buildService(MTFPGCMIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
	}

	@Test
	public void aMessagePostsOneNotificationThatOpensTheGame() {
		// A gcm message must post one notification titled MHXR, with the message as its text, big
		// text and ticker, that opens BootActivity when tapped.
		Notification[] posted = receive("gcm");
		assertEquals(1, posted.length);
		Notification notification = posted[0];
		assertEquals("MHXR", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hunt starts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Hunt starts", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Hunt starts", notification.tickerText.toString());
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		assertEquals(BootActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sendErrorsAndDeletedMessagesPostNothing() {
		// Both types still start the service and release the wake lock, as receive asserts, but
		// post no notification.
		assertEquals(0, receive("send_error").length);
		assertEquals(0, receive("deleted_messages").length);
	}
}
