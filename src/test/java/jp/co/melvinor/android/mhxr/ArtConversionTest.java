/*
 * Drives the conversion-tracking code against a local HTTP server and asserts on the request URIs
 * that reach it. The server is reached through the art_server_url meta-data, which setUp points at
 * the server's ephemeral port. Tests trigger sends through the activity launch, the
 * install-referrer broadcast, ArtAdManager or ArtLtvManager, then poll a shared queue with real
 * timeouts, because the sending happens on other threads. The Adjust test swaps the SDK's handlers
 * for proxies that record packages instead of sending them. The last test checks the log for
 * refused sends.
 */
package jp.co.melvinor.android.mhxr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IAttributionHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ISdkClickHandler;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.SYROVIO.android.ArtAdManager;
import jp.SYROVIO.android.ArtLtvManager;
import jp.co.d2c.sdk.ARTUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ArtConversionTest {

	/**
	 * Filled on the server's thread and polled by the tests; a null from poll means nothing
	 * arrived within the timeout.
	 */
	private final BlockingQueue<Uri> requests = new LinkedBlockingQueue<Uri>();
	private HttpServer server;
	private Application app;
	private Bundle settings;

	@Before
	public void setUp() throws Exception {
		Engine.clear();
		// Port 0 lets the system pick a free port, and the meta-data URL reads it back from the
		// bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Uri uri = Uri.parse(exchange.getRequestURI().toString());
			// Launches in other test classes send late, with the shipped app id: not ours.
			if (!"12345".equals(uri.getQueryParameter("_app"))) requests.add(uri);
			// A length of -1 sends headers with no body, and close ends the exchange.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		app = RuntimeEnvironment.getApplication();
		// Android grants these at install; Robolectric only on request.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
		// The application meta-data is edited in place, so the code under test reads these values,
		// and a test may change them again before it sends.
		settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		settings.putString("art_server_url", "http://127.0.0.1:" + server.getAddress().getPort());
		// The reattribution test expects this id back in _app.
		settings.putString("art_app_id", "4242");
	}

	@After
	public void tearDown() {
		// Each test gets a fresh server on a new port.
		server.stop(0);
	}

	/**
	 * The first launch must send exactly one cv2 request, no sooner than 8 seconds after launch
	 * and carrying the referrer from the broadcast. A second launch must send nothing within 9
	 * seconds.
	 */
	@Test
	public void firstLaunchSendsOneCv2WithTheReferrerAfterItsDelayAndALaterLaunchNone() throws Exception {
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(BootActivity.class).setup();
		// The referrer arrives URL-encoded and is expected decoded in _referrer, so
		// utm_source%3Dad must come back as utm_source=ad.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dad"));
		// Idling the main looper delivers the broadcast before the wait begins.
		shadowOf(Looper.getMainLooper()).idle();
		// A ScheduledExecutorService on a thread of its own waits the 8 seconds: Robolectric's clock can't advance it.
		Uri cv2 = requests.poll(15, TimeUnit.SECONDS);
		assertTrue(System.currentTimeMillis() - start >= 8000);
		assertEquals("/cv2", cv2.getPath());
		assertEquals("utm_source=ad", cv2.getQueryParameter("_referrer"));
		// _xuniq must equal what ARTUtil.getUUID answers for this app, so the request and the
		// utility agree on the id.
		assertEquals(ARTUtil.getUUID(app), cv2.getQueryParameter("_xuniq"));
		assertEquals("v3.0.1", cv2.getQueryParameter("_client_sdk"));
		assertEquals("1.0", cv2.getQueryParameter("_app_ver_name"));
		assertEquals("US", cv2.getQueryParameter("_country"));
		assertEquals("default", cv2.getQueryParameter("_rurl"));
		assertEquals("true", cv2.getQueryParameter("_trackable"));
		assertEquals("2", cv2.getQueryParameter("_mesure"));
		// The completed flag may be set only after the request reaches the server, so it is polled
		// for up to 5 seconds, as 50 checks at 100 ms.
		for (int i = 0; i < 50 && !ARTUtil.isRefererCompleted(app); i++) Thread.sleep(100);
		assertTrue(ARTUtil.isRefererCompleted(app));

		Robolectric.buildActivity(BootActivity.class).setup();
		// 9 seconds is longer than the 8-second delay, so a cv2 from this launch would have
		// arrived by then.
		assertNull(requests.poll(9, TimeUnit.SECONDS));
	}

	@Test
	public void aStartPageOpensTheReattributionUrlAndAnEmptyOneOnlyMarksThePageOpened() throws Exception {
		// A fake browser is registered for http VIEW intents so the reattribution URL has an
		// activity to open.
		ComponentName browser = new ComponentName("browser", "browser.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

		// The opened URL must be built on the configured server's port, with the page name in
		// _rurl and the app id 4242 in _app.
		new ArtAdManager(app).sendConversion("page");
		Intent opened = null;
		// The start happens off the test thread, so it is polled up to 50 times, 100 ms apart.
		for (int i = 0; i < 50 && opened == null; i++, Thread.sleep(100)) opened = shadowOf(app).getNextStartedActivity();
		Uri url = opened.getData();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(server.getAddress().getPort(), url.getPort());
		assertEquals("/reattribution", url.getPath());
		assertEquals("page", url.getQueryParameter("_rurl"));
		assertEquals("4242", url.getQueryParameter("_app"));
		assertTrue(ARTUtil.isWebConversionCompleted(app));

		// Opening the reattribution page leaves the page-opened flag unset; only the call with an
		// empty page name sets it.
		assertFalse(ARTUtil.isConversionPageOpened(app));
		new ArtAdManager(app).sendConversion("");
		assertTrue(ARTUtil.isConversionPageOpened(app));
	}

	@Test
	public void anLtvEventCarriesItsPointBuidAndCustomValuesOnce() throws Exception {
		ArtLtvManager ltv = new ArtLtvManager(new ArtAdManager(app));
		// The custom map is expected as plain query parameters beside _cvpoint and _buid.
		ltv.sendLtvConversion(7, null, "b1", Map.of("item", "sword"));
		Uri event = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("/event", event.getPath());
		assertEquals("7", event.getQueryParameter("_cvpoint"));
		assertEquals("b1", event.getQueryParameter("_buid"));
		assertEquals("sword", event.getQueryParameter("item"));

		// The one-argument overload sends only the point. The null checks show that the buid and
		// custom values of the earlier call are not carried over.
		ltv.sendLtvConversion(8);
		event = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("8", event.getQueryParameter("_cvpoint"));
		assertNull(event.getQueryParameter("_buid"));
		assertNull(event.getQueryParameter("item"));
	}

	@Test
	public void theInstallReferrerIsSavedAndItsUidAndRouteGoInLaterPackages() throws Exception {
		// As the first launch's conversion does, before its delay.
		ARTUtil.setPermitSendReferrerResult(app);
		ArtLtvManager ltv = new ArtLtvManager(new ArtAdManager(app));
		// Decoded once, the referrer reads utm_source=ad&_xuid=u%2F1&_xroute=r9. _xuid must arrive
		// as u%2F1, so the value is taken after that one decode and not decoded again.
		String referrer = "utm_source%3Dad%26_xuid%3Du%252F1%26_xroute%3Dr9";
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();

		// The raw, still-encoded referrer is what is saved under ref in the ref preferences.
		assertEquals(referrer, app.getSharedPreferences("ref", Context.MODE_PRIVATE).getString("ref", null));
		ltv.sendLtvConversion(1);
		Uri event = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("u%2F1", event.getQueryParameter("_xuid"));
		assertEquals("r9", event.getQueryParameter("_xroute"));

		// A bad escape can't be decoded, and the referrer is still saved.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%ZZ"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source%ZZ", app.getSharedPreferences("ref", Context.MODE_PRIVATE).getString("ref", null));
	}

	@Test
	public void withAnAppTokenTheResumedActivityStartsAdjustSendingAndItGetsTheEventWithItsRevenue() throws Exception {
		BlockingQueue<ActivityPackage> adjust = new LinkedBlockingQueue<ActivityPackage>();
		BlockingQueue<String> sending = new LinkedBlockingQueue<String>();
		// The factory handlers are replaced so packages are kept in memory, and a call to
		// resumeSending or sendFirstPackage shows that sending has begun.
		AdjustFactory.setPackageHandler(handler(IPackageHandler.class, (proxy, method, args) -> {
			if (method.getName().equals("addPackage")) adjust.add((ActivityPackage) args[0]);
			if (method.getName().equals("resumeSending") || method.getName().equals("sendFirstPackage")) sending.add(method.getName());
			return null;
		}));
		AdjustFactory.setAttributionHandler(handler(IAttributionHandler.class, (proxy, method, args) -> null));
		AdjustFactory.setSdkClickHandler(handler(ISdkClickHandler.class, (proxy, method, args) -> null));
		// Set before the activity is built, since the launch is what starts the SDK.
		settings.putString("adjust_app_token", "abcdefghijkl");
		try {
			BootActivity activity = Robolectric.buildActivity(BootActivity.class).create().start().resume().get();
			assertTrue(Adjust.isEnabled());
			assertNotNull(sending.poll(5, TimeUnit.SECONDS));
			new ArtLtvManager(activity.mArtAdManager).sendLtvConversion(3, "evt001", null, Map.of("_price", "120"));

			ActivityPackage event = adjust.poll(5, TimeUnit.SECONDS);
			while (event != null && !event.getParameters().containsKey("revenue")) event = adjust.poll(5, TimeUnit.SECONDS);
			assertEquals("evt001", event.getParameters().get("event_token"));
			// A _price of 120 must reach Adjust as revenue 120.00000.
			assertEquals("120.00000", event.getParameters().get("revenue"));
			assertEquals("sandbox", event.getParameters().get("environment"));
			assertEquals("120", requests.poll(5, TimeUnit.SECONDS).getQueryParameter("_price"));
		} finally {
			// The instance is torn down and the handlers nulled so later tests reuse neither this
			// instance nor these proxies.
			Adjust.getDefaultInstance().teardown(true);
			AdjustFactory.setPackageHandler(null);
			AdjustFactory.setAttributionHandler(null);
			AdjustFactory.setSdkClickHandler(null);
		}
	}

	@Test
	public void aNonNumericAppIdOrNoConnectionIsLoggedAndSendsNothing() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The network is removed only around the first send and restored before the second, so the
		// second is refused for its app id alone.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		new ArtLtvManager(new ArtAdManager(app)).sendLtvConversion(1);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		settings.putString("art_app_id", "42a");
		new ArtLtvManager(new ArtAdManager(app)).sendLtvConversion(2);

		assertNull(requests.poll(2, TimeUnit.SECONDS));
		assertNotNull(logged("Not sending event"));
		assertNotNull(logged("No network connection"));
	}

	/**
	 * Answers the first Art-tag log message that begins with start, or null when there is none.
	 */
	private static String logged(String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Art")) {
			if (item.msg.startsWith(start)) return item.msg;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> T handler(Class<T> type, InvocationHandler calls) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, calls);
	}
}
