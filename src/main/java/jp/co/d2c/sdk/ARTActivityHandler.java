/*
 * Runs the SDK's tracking work on its own background thread. The constructor reads app settings,
 * starts the thread and queues an init message, so initInternal collects device, locale and
 * advertising-ID fields on that thread before any message queued later. Public calls build an
 * ARTPackageBuilder or queue a message for SessionHandler, which dispatches on arg1 to the
 * *Internal methods. Those methods copy the shared fields into the builder through
 * injectGeneralAttributes, then either send the built package through the request handler or open
 * the reattribution URL as an activity. Conversion progress flags are read and written through
 * ARTUtil.
 */
package jp.co.d2c.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ARTActivityHandler extends HandlerThread{

	/**
	 * Holds the application context, assigned in initActivityHandler; settings are read from the
	 * caller's context before this assignment.
	 */
	Context context;

	SessionHandler sessionHandler;

	private String appId;
	private String clientSdk;
	private String appVer;
	private String appVerName;
	private String country;
	private String language;
	/**
	 * Set by sendConversionWithStartPage: "default" when it gets null, otherwise the caller's URL.
	 */
	private String rurl;
	private String appOptions;
	private String userAgent;
	private String xuniq;
	private String xuniqAdd1;
	private String xuniqAdd2;
	private String serverUrl;
	/**
	 * Starts true and is cleared in initInternal when Play Services or ad tracking is unavailable;
	 * it is never set back to true.
	 */
	private boolean trackable;
	private boolean cocos;
	private boolean unity;

	private IRequestHandler requestHandler;

	private Logger logger;

	public ARTActivityHandler(Context context) {
		super("Art", 1);
		logger = ARTAdFactory.getLogger();
		if(ARTUtil.isDebug(context))logger.setLogLevel(Logger.LogLevel.DEBUG);
		initActivityHandler(context);
		// Queued rather than run directly, so initInternal runs on the looper thread and ahead of
		// every message posted after construction.
		Message m = Message.obtain();
		m.arg1 = SessionHandler.INIT_BUNDLE;
		sessionHandler.sendMessage(m);
	}

	/**
	 * All three checks must pass. The context check reads the field, which initActivityHandler has
	 * already set.
	 */
	private boolean canInit(String appId) {
		return checkAppId(appId) && checkContext(context) && checkPermissions(context);
	}

	private boolean checkAppId(String appId) {
		if (!ARTUtil.isNotEmpty(appId)) return false;
		return ARTUtil.isNumber(appId);
	}

	private boolean checkContext(Context context) {
		if (context == null) {
			logger.error("Missing context");
			return false;
		}
		return true;
	}

	private static boolean checkPermission(Context context,String permission) {
		int result = context.checkCallingOrSelfPermission(permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only a missing INTERNET permission blocks init; a missing ACCESS_WIFI_STATE permission is
	 * only logged as a warning.
	 */
	private boolean checkPermissions(Context context) {
		boolean isPermissionOk = true;

		if (!checkPermission(context,android.Manifest.permission.INTERNET)) {
			isPermissionOk = false;
			logger.error("Missing permission: " +
					"INTERNET");
		}
		if (!checkPermission(context,android.Manifest.permission.ACCESS_WIFI_STATE)) {
			logger.warn("Missing permission: " +
					"ACCESS_WIFI_STATE");
		}

		return isPermissionOk;
	}

	private IRequestHandler getRequestHandler() {
		if (requestHandler == null) {
			requestHandler = ARTAdFactory.getRequestHandler(this);
		}
		return requestHandler;
	}

	private void initActivityHandler(Context context) {
		appId = ARTUtil.getAppId(context);
		serverUrl = ARTUtil.getServerURL(context);
		appOptions = ARTUtil.getAppOptions(context);
		ARTAdFactory.setBaseURL(serverUrl);

		// The thread must be started before getLooper, because HandlerThread returns no looper
		// until the thread is running. Marking it as a daemon keeps it from holding the process
		// open.
		this.setDaemon(true);
		this.start();

		sessionHandler = new SessionHandler(getLooper(), this);
		this.context = context.getApplicationContext();

		clientSdk = "v3.0.1";
		trackable = true;

		requestHandler = ARTAdFactory.getRequestHandler(this);
	}

	/**
	 * Runs from the INIT_BUNDLE message. If canInit fails, it returns early and the device and
	 * locale fields stay unset, but later packages still read them.
	 */
	final void initInternal() {

		appId = ARTUtil.getAppId(context);

		if (!canInit(appId)) return;

		userAgent = ARTUtil.getUserAgent();
		appVer =  String.valueOf(ARTUtil.getVersionCode(context));
		appVerName = String.valueOf(ARTUtil.getVersionName(context));
		xuniq = ARTUtil.getUUID(context);
		xuniqAdd2 = xuniq;
		country = Locale.getDefault().getCountry();
		language = Locale.getDefault().getLanguage();

		String playAdId = null;

		if ( ARTUtil.isGooglePlayServicesAvailable(context) && ARTUtil.isPlayTrackingEnabled(context)) {
			playAdId = ARTUtil.getPlayAdId(context);
		}

		// Both checks run again one by one, so either failure clears trackable. For example, if
		// Play Services is present but tracking is disabled, playAdId stays null, xuniqAdd1 stays
		// unset and trackable becomes false.
		if (playAdId != null) {
			xuniqAdd1 = playAdId;
		} else {
			if (!ARTUtil.isGooglePlayServicesAvailable(context)) {
				logger.info("Unable to get Google Play Services");
				trackable = false;

			}
			if (!ARTUtil.isPlayTrackingEnabled(context)) {
				logger.info("Unable to get IDFA trackout");
				trackable = false;
			}
			logger.info("Unable to get Google Play Services Advertising ID at start time");
		}

		// These flags are only ever set to true and are never reset.
		if(ARTUtil.isCocos(context)){
			cocos = true;
		}
		if(ARTUtil.isUnity(context)){
			unity = true;
		}
	}

	/**
	 * Copies the state shared by every package into the builder. xuniqAdd1 feeds both setXuniqAdd1
	 * and setMesureIdfa. Of the referrer values, only the _xuid and _xroute keys are copied, and
	 * only when they are present.
	 */
	private void injectGeneralAttributes(ARTPackageBuilder packageBuilder) {
		packageBuilder.setApp(appId);
		packageBuilder.setAppOptions(appOptions);
		packageBuilder.setUserAgent(userAgent);
		packageBuilder.setClientSdk(clientSdk);
		packageBuilder.setCocos(cocos);
		packageBuilder.setUnity(unity);
		packageBuilder.setUserAgent(userAgent);
		packageBuilder.setXuniq(xuniq);
		packageBuilder.setXuniqAdd1(xuniqAdd1);
		packageBuilder.setXuniqAdd2(xuniqAdd2);
		packageBuilder.setMesureIdfa(xuniqAdd1);
		packageBuilder.setAppVer(appVer);
		packageBuilder.setAppVerName(appVerName);
		packageBuilder.setCountry(country);
		packageBuilder.setLanguage(language);
		packageBuilder.setRurl(rurl);
		if (ARTUtil.getReferrerValues(context) != null) {
			Map<String, String> referrerValues = ARTUtil.getReferrerValues(context);
			if(referrerValues.containsKey("_xuid"))packageBuilder.setXuid(referrerValues.get("_xuid"));
			if(referrerValues.containsKey("_xroute"))packageBuilder.setXroute(referrerValues.get("_xroute"));
		}
		packageBuilder.setTrackable(trackable);
	}

	/**
	 * Reads the stored install referrer from the default SharedPreferences, which gives null when
	 * it is absent. Failures are logged and not rethrown, so the package is still built.
	 */
	private void injectReferrer(ARTPackageBuilder packageBuilder) {

		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String referrer = sharedPreferences.getString("ArtInstallReferrer",null);
			packageBuilder.setReferrer(referrer);
		} catch (Exception e) {
			logger.error("Failed to inject referrer (%s)", e);
		}

	}

	/**
	 * Does nothing when there is no connection; otherwise the reattribution work runs on the
	 * looper thread.
	 */
	private void readOpenUrl(){
		if(!ARTUtil.isConnection(context)) return;
		Message m = Message.obtain();
		m.arg1 = SessionHandler.DEEP_LINK;
		sessionHandler.sendMessage(m);	
	}

	/**
	 * The URL is the plain concatenation of serverUrl, the package path and its deeplinks: for
	 * example "S", "P" and "D" give "SPD". Nothing is sent over the request handler here.
	 */
	final void readOpenUrlInternal() {

		ARTPackageBuilder builder = new ARTPackageBuilder(context); 
		injectGeneralAttributes(builder);
		ARTActivityPackage activityPackage = builder.buildReattributionPackage();

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(serverUrl);
		urlBuilder.append(activityPackage.getPath());
		urlBuilder.append(activityPackage.getDeeplinks());

		String url = urlBuilder.toString();

		launchDeepLinkMain(url);

		logger.debug("Reattribution %s",url);
	}

	/**
	 * Receives the builder that trackEvent filled on the caller's thread; the shared attributes
	 * are added only now, after init has run.
	 */
	final void trackEventInternal(ARTPackageBuilder builder) {

		injectGeneralAttributes(builder);
		ARTActivityPackage activityPackage = builder.buildLTVPackage();
		getRequestHandler().sendPackage(activityPackage);

	}

	final void transferSendReferrer(ARTPackageBuilder builder) {
		injectGeneralAttributes(builder);
		injectReferrer(builder);
		ARTActivityPackage activityPackage = builder.buildCV2Package();
		getRequestHandler().sendPackage(activityPackage);
	}

	public void completeWebConversion() {

		ARTUtil.setWebConversionCompleted(context);

	}

	public Context getContext() {
		return this.context;
	}


	public void sendConversion() {
		sendConversionWithStartPage(null);
	}

	/**
	 * Reached from a BROWSER message on the looper thread. It queues a DEEP_LINK message, so the
	 * URL opens on a second pass through the queue.
	 */
	protected void sendConversionWithBrowser() {

		readOpenUrl();

	}
	/**
	 * The checks run in order. An empty URL only marks the conversion page as opened and returns
	 * without setting rurl. A finished web conversion, an opened page or a finished referrer each
	 * just log. Being offline stops the call. Null (that is, "default") takes the referrer path;
	 * any other URL takes the browser path.
	 */
	public void sendConversionWithStartPage(String url) {

		if (url == null) {
			url = "default";
		} else if (url.length() == 0) {
			ARTUtil.setConversionPageOpened(context);
			return;
		} 
			
		rurl = url;

		if (ARTUtil.isWebConversionCompleted(context)) {
			logger.debug("Web Conversion Completed at start time");
		} else if (ARTUtil.isConversionPageOpened(context)) {
			logger.debug("Conversion Paged Opened at start time");
		} else if (ARTUtil.isRefererCompleted(context)) {
			logger.debug("Referrer Completed at start time");
		} else if(!ARTUtil.isConnection(context)) {
			return;
		}else if (url.equals("default")) {
			
			logger.debug("Referrer CV session.");
			ARTUtil.setPermitSendReferrerResult(context);
			// The referrer message is delayed by 8000 ms. Calling shutdown right away still lets
			// the delayed task run, because a ScheduledThreadPoolExecutor by default carries out
			// delayed tasks that were queued before shutdown.
			ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					// The builder is created on the scheduler thread, but its attributes are
					// injected later on the looper thread in transferSendReferrer.
					ARTPackageBuilder builder = new ARTPackageBuilder(context);
					Message m = Message.obtain();
					m.arg1 = SessionHandler.REFERRER;
					m.obj = builder;
					sessionHandler.sendMessage(m);
				}
			}, 8000, TimeUnit.MILLISECONDS);
			scheduler.shutdown();

		} else {			
			logger.debug("Browser CV session.");
			Message m = Message.obtain();
			m.arg1 = SessionHandler.BROWSER;
			sessionHandler.sendMessage(m);
		}
	}


	/**
	 * Goes ahead only after the referrer path has set the permit flag, and only while the referrer
	 * is not yet marked completed.
	 */
	public void sendReferrerConversion(String referrer) {

		if (!ARTUtil.isPermitSendReferrerResult(context)) {
			return;
		}else if (ARTUtil.isRefererCompleted(context)) {
			return;
		}
		ARTPackageBuilder packageBuilder = new ARTPackageBuilder(context);
		packageBuilder.setReferrer(referrer);
		injectReferrer(packageBuilder);
		ARTUtil.setReferrer(context,referrer);

	}

	public void setSdkPrefix(String clientSdkPrefix) {

		clientSdk = String.format("%s@%s", clientSdkPrefix, clientSdk);
	}


	/**
	 * The builder is filled on the caller's thread. When offline, the event is dropped and nothing
	 * is queued.
	 */
	public void trackEvent(String cvPointId, String buId, Map <String, String> extendValues) {

		ARTPackageBuilder builder = new ARTPackageBuilder(context);
		builder.setBuId(buId);
		builder.setCvPointId(cvPointId);
		builder.setParameters(extendValues);
		if(!ARTUtil.isConnection(context)) return;
		Message m = Message.obtain();
		m.arg1 = SessionHandler.EVENT;
		m.obj = builder;
		sessionHandler.sendMessage(m);
	}

	/**
	 * The intent needs FLAG_ACTIVITY_NEW_TASK because it is started from the application context.
	 * Web conversion is marked completed only after some activity resolves the URL and is
	 * launched; a null URL does nothing.
	 */
	private void launchDeepLinkMain(String url) {

		if (url != null) {
			Uri deepLink = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, deepLink);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			boolean isIntentSafe = activities.size() > 0;

			if (!isIntentSafe) {
				logger.error("Unable to open deep link (%s)", url);
				return;
			}
			logger.info("Open deep link (%s)", url);
			context.startActivity(intent);

			completeWebConversion();

		}
	}

	/**
	 * Holds its owner through a WeakReference so queued messages do not keep it alive. Messages
	 * that arrive after the owner is collected are ignored.
	 */
	static final class SessionHandler extends Handler {

		/**
		 * These codes are compared against arg1, not what. Any other value falls through to the
		 * default branch and does nothing.
		 */
		private static final int REFERRER = 72700;
		private static final int BROWSER = 72690;
		private static final int DEEP_LINK = 72680;
		private static final int EVENT = 72660;
		private static final int INIT_BUNDLE = 72630;
		private final WeakReference<ARTActivityHandler> activityHandlerReference;

		protected SessionHandler(Looper looper, ARTActivityHandler activityHandler) {
			super(looper);

			this.activityHandlerReference = new WeakReference<ARTActivityHandler>(activityHandler);

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			ARTActivityHandler activityHandler = activityHandlerReference.get();
			if (activityHandler == null) return;

			switch (msg.arg1) {
			case INIT_BUNDLE:
				activityHandler.initInternal();
				break;
			case DEEP_LINK:
				activityHandler.readOpenUrlInternal();
				break;
			case EVENT:
				// EVENT and REFERRER messages must carry an ARTPackageBuilder in obj, or the cast
				// fails.
				activityHandler.trackEventInternal((ARTPackageBuilder) msg.obj);
				break;
			case BROWSER:
				activityHandler.sendConversionWithBrowser();
				break;
			case REFERRER:
				activityHandler.transferSendReferrer((ARTPackageBuilder) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
