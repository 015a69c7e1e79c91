/*
 * Tests MTFPConsoleView, a text entry console inflated from a layout chosen by a resource prefix,
 * with OK and Cancel buttons whose actions reach the engine as notifyEvent calls. Setters called
 * off the UI thread take effect only once the main looper runs, so the tests either idle it or
 * call the setters on the main thread. Button events are polled or awaited because they arrive
 * from other threads.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTFPConsoleViewTest {
	Activity activity;

	@Before
	public void setUp() {
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	MTFPConsoleView show(String prefix) {
		MTFPConsoleView console = new MTFPConsoleView(activity, prefix);
		activity.setContentView(console);
		return console;
	}

	View button(MTFPConsoleView console, String name) {
		// The id is looked up by prefix plus suffix, e.g. "defaultlayout" + "_buttonOK", so each
		// layout must define both buttons under its own prefix.
		return console.findViewById(console.findResourceIdByKeyWord(console.resourcePrefix + name));
	}

	static void awaitEvents(String name, int count) throws InterruptedException {
		// Polls every 10 ms for up to 5 s, then checks the exact count, so an extra event fails as
		// well as a missing one.
		for (int i = 0; i < 500 && Engine.calls("notifyEvent " + name).size() < count; i++) {
			Thread.sleep(10);
		}
		assertEquals(count, Engine.calls("notifyEvent " + name).size());
	}

	@Test
	public void eachLayoutIsInflatedWithItsViews() throws Exception {
		final MTFPConsoleView[] consoles = new MTFPConsoleView[5];
		String[] prefixes = {"defaultconsoleandroid", "defaultconsoleandroidphone",
				"defaultconsoleandroidphonetextview", "defaultconsoleandroidtextview", "defaultlayout"};
		// All five are built off the main thread; their views are complete only after the looper
		// is idled below.
		Thread thread = new Thread(() -> {
			for (int i = 0; i < 5; i++) {
				consoles[i] = new MTFPConsoleView(activity, prefixes[i]);
			}
		});
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		for (MTFPConsoleView console : consoles) {
			assertNotNull(console.editText);
			assertTrue(button(console, "_buttonOK").hasOnClickListeners());
			assertTrue(button(console, "_buttonCancel").hasOnClickListeners());
			// Both views must hold the very same LayoutParams object, not just equal values.
			assertSame(console.containerLayout.getLayoutParams(), console.rootView.getLayoutParams());
		}
	}

	@Test
	public void settersChangeTheViewsOnTheUiThread() throws Exception {
		final MTFPConsoleView console = show("defaultconsoleandroid");
		Thread thread = new Thread(() -> console.setString("abc"));
		thread.start();
		thread.join();
		// setString from another thread is posted to the UI thread, so the text is unchanged until
		// the looper runs.
		assertEquals("", console.getEditText());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("abc", console.getEditText());
		// On the main thread the setters apply at once, with no idling.
		console.setTextSize(20);
		assertEquals(20f, console.editText.getTextSize(), 0.01f);
		console.setConsoleHeight(77);
		assertEquals(77, console.editText.getLayoutParams().height);
		console.setBackgroundColor(Color.RED);
		assertEquals(Color.RED, ((ColorDrawable) console.rootView.getBackground()).getColor());
		console.setFullScreen();
		// -1 is MATCH_PARENT.
		assertEquals(-1, console.containerLayout.getLayoutParams().width);
		assertEquals(-1, console.rootView.getLayoutParams().height);
		// Indexed by type + 1, so type -1 expects 0 and type 5 expects 129; counting down means
		// each type replaces a different earlier one.
		int[] inputTypes = {0, 131217, 131217, 2, 3, 8194, 129};
		for (int type = 5; type >= -1; type--) {
			console.setKeyboardType(type);
			assertEquals(inputTypes[type + 1], console.editText.getInputType());
		}
		console.setReturnKeyType(0);
		// Return key type 0 gives Next and 1 gives Done.
		assertEquals(EditorInfo.IME_ACTION_NEXT, console.editText.getImeOptions());
		console.setReturnKeyType(1);
		assertEquals(EditorInfo.IME_ACTION_DONE, console.editText.getImeOptions());
	}

	@Test
	public void okHidesTheKeyboardThenSendsConsoleViewOK() throws Exception {
		MTFPConsoleView console = show("defaultlayout");
		InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
		console.setAutoOpenKeyboard();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		long start = System.nanoTime();
		button(console, "_buttonOK").performClick();
		Engine.Call ok = Engine.await("notifyEvent ConsoleViewOK", 5000);
		// At least 100 ms pass between the click and the OK event.
		assertTrue(System.nanoTime() - start >= 100000000L);
		// OK carries one null argument.
		assertArrayEquals(new Object[] {null}, ok.args);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertFalse(console.isOverLen());
	}

	@Test
	public void doneChecksTheTextLimitAndCancelIsSent() throws Exception {
		MTFPConsoleView console = show("defaultconsoleandroidphone");
		console.setTextLimit(3);
		console.setString("abc");
		// Next sends nothing; only the two Done actions make the two OK events awaited below.
		console.editText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		console.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(console.isOverLen());
		console.setString("abcd");
		console.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Text over the limit of 3 sets isOverLen, yet OK is still sent.
		assertTrue(console.isOverLen());
		awaitEvents("ConsoleViewOK", 2);
		button(console, "_buttonCancel").performClick();
		awaitEvents("ConsoleViewCancel", 1);
		// Cancel adds no OK event.
		assertEquals(2, Engine.calls("notifyEvent ConsoleViewOK").size());
	}
}
