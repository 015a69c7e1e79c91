/*
 * Plays a temporary movie through MTFPMoviePlayer on Robolectric's ShadowMediaPlayer, moving time
 * with the main looper, and compares the events that reach Engine with an expected list; bad paths
 * must only log errors. A test must construct the player before it reads media, which the create
 * listener fills, and tearDown resets the static build-mode flag that the second case turns off.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;

import engine.Engine;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MTFPMoviePlayerTest {
	Context context = RuntimeEnvironment.getApplication();
	MediaPlayer media;
	String movie;

	@Before
	public void setUp() throws Exception {
		Engine.clear();
		// media stays null until the next MediaPlayer is constructed, which here happens inside
		// new MTFPMoviePlayer().
		ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
		movie = File.createTempFile("movie", ".mp4", context.getCacheDir()).getPath();
		// Duration 1000 ms and no preparation delay, so preparation completes on the first idle of
		// the main looper.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		MtBuildMode.setBuildMaster(true);
	}

	static String events() {
		// Drops the notifyEvent prefix so the expected strings list only event names and their
		// arguments.
		return Engine.calls().toString().replace("notifyEvent ", "");
	}

	@Test
	public void aFileMoviePlaysAndItsCallbacksReachTheEngine() {
		MTFPMoviePlayer player = new MTFPMoviePlayer();
		ShadowMediaPlayer shadow = shadowOf(media);
		player.setExternalStoragePath(movie);
		player.prepare();
		shadowOf(Looper.getMainLooper()).idle();
		player.setVolume(0.25f);
		assertEquals(0.25f, shadow.getLeftVolume(), 0f);
		assertEquals(0.25f, shadow.getRightVolume(), 0f);
		player.play();
		player.seek(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(400, media.getCurrentPosition());
		player.pause();
		assertEquals(PAUSED, shadow.getState());
		player.play();
		// Playback resumes at 400 ms; 400 + 700 passes the 1000 ms duration, so the completion
		// event fires before stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		player.stop();
		assertEquals(STOPPED, shadow.getState());
		// The size listener is read from the player's private field and called by hand with 640 by
		// 360.
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(media, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(media, 640, 360);
		shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// pause, play, stop and setVolume add no events; MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO
		// show as 1 and -1004.
		assertEquals("[MediaPlayerOnPrepared[null], MediaPlayerOnSeekCompleted[null], MediaPlayerOnCompletion[null], "
				+ "MTFPMoviePlayerVideoSizeChanged[0], MediaPlayerOnError[1, -1004]]", events());
		player.cleanUp();
		assertEquals(END, shadow.getState());
	}

	@Test
	public void aMissingMovieIsLoggedAndThePlayerStaysUsable() {
		MtBuildMode.setBuildMaster(false);
		MTFPMoviePlayer player = new MTFPMoviePlayer();
		player.setExternalStoragePath(context.getCacheDir() + "/none.mp4");
		player.setAssetPath(context, "none.mp4");
		new MTFPMovieView(context, player, 2).setSubtitle(2, "x", 0, 0, "serif", 9, 0, 0, 0, false, 0);
		// Both failed paths together must leave exactly two error logs under this tag.
		assertEquals(2, ShadowLog.getLogsForTag("MTFPMoviePlayer").stream().filter(item -> item.type == Log.ERROR).count());
		assertEquals("Invalid subtitle's index.", ShadowLog.getLogsForTag("MTFPMovieView").get(0).msg);
		// The same player still prepares once it is given a real file.
		player.setExternalStoragePath(movie);
		player.prepare();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[MediaPlayerOnPrepared[null]]", events());
	}
}
