/*
 * Exercises MTFPAchievement against a stubbed games catalogue that is set before each launch.
 * After each call the test runs the main looper's pending callbacks and checks the last
 * MTFPAchievementEvent the engine received. Per the test names, the first value is the event kind:
 * 1 error, 2 reveal, 3 update and 4 a single lookup. The achievements list that the object keeps
 * is read directly to check states.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Achievements;

import engine.Engine;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MTFPAchievementTest {
	private ActivityController<BootActivity> controller;
	private MTFPAchievement achievement;

	@Before
	public void setUp() {
		Engine.clear();
		// The catalogue order fixes the indices, with hunter at 0 and slayer at 1.
		Achievements.setCatalogue("hunter", "slayer");
		controller = Robolectric.buildActivity(BootActivity.class).setup();
		achievement = controller.get().mAchievement;
	}

	/** Runs the pending callbacks and answers the last achievement event's values. */
	private Object[] lastEvent() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Engine.Call> events = Engine.calls("notifyEvent MTFPAchievementEvent");
		// Only the newest event is checked, so earlier events from the launch do not matter.
		return events.get(events.size() - 1).args;
	}

	private int state(int index) {
		return achievement.achievements.get(index).state;
	}

	@Test
	public void unlockSendsTheRevealEvent() {
		achievement.unlockAchievement("hunter");
		assertArrayEquals(new Object[] { 2, 0 }, lastEvent());
	}

	@Test
	public void loadAllSendsTheUpdateEventAndKeepsEachState() {
		// Before any unlock each kept state reads 1. Unlocking hunter and loading again turns its
		// state to 0 while slayer stays 1.
		achievement.loadAchievements();
		assertArrayEquals(new Object[] { 3 }, lastEvent());
		assertEquals("hunter", achievement.achievements.get(0).achievementId);
		assertEquals(1, state(0));

		// A later load updates the states kept.
		achievement.unlockAchievement("hunter");
		achievement.loadAchievements();
		assertArrayEquals(new Object[] { 3 }, lastEvent());
		assertEquals(0, state(0));
		assertEquals(1, state(1));
	}

	@Test
	public void loadOneTellsWhetherItIsUnlocked() {
		achievement.unlockAchievement("hunter");
		achievement.loadAchievement("hunter");
		assertArrayEquals(new Object[] { 4, true }, lastEvent());
		achievement.loadAchievement("slayer");
		assertArrayEquals(new Object[] { 4, false }, lastEvent());
		// An id missing from the catalogue answers false rather than an error event.
		achievement.loadAchievement("unknown");
		assertArrayEquals(new Object[] { 4, false }, lastEvent());
		// A later load with more entries than the first.
		Achievements.setCatalogue("hunter", "slayer", "master");
		achievement.loadAchievement("master");
		assertArrayEquals(new Object[] { 4, false }, lastEvent());
	}

	@Test
	public void showStartsTheAchievementsScreenForItsResult() {
		achievement.showAchievement();
		ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		// The screen must be started for a result with REQUEST_ACHIEVEMENTS and the games
		// VIEW_ACHIEVEMENTS action.
		assertEquals(MTFPJNI.REQUEST_ACHIEVEMENTS, started.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", started.intent.getAction());
	}

	@Test
	public void unlockAndLoadWhileStoppedSendTheErrorWithItsStatus() {
		// After pause and stop, both calls must answer event 1 with STATUS_SIGN_IN_REQUIRED
		// instead of their normal events.
		controller.pause().stop();
		achievement.unlockAchievement("hunter");
		assertArrayEquals(new Object[] { 1, Achievements.STATUS_SIGN_IN_REQUIRED }, lastEvent());
		achievement.loadAchievements();
		assertArrayEquals(new Object[] { 1, Achievements.STATUS_SIGN_IN_REQUIRED }, lastEvent());
	}
}
