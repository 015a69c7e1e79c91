/*
 * Static holder for the SDK's shared pieces. The logger is made lazily once and shared, while
 * every getRequestHandler call builds a new handler. The base URL is null until setBaseURL runs,
 * and ARTRequestHandler prefixes it to every request.
 */
package jp.co.d2c.sdk;

/**
 * Hands out the SDK's shared logger and request handlers, and keeps the server URL they send to.
 */
public class ARTAdFactory {

	private static Logger logger;
	private static String baseURL;

	public static synchronized Logger getLogger() {
		if (logger == null) {
			logger = new Logger();
		}
		return logger;
	}

	public static IRequestHandler getRequestHandler(ARTActivityHandler activityHandler) {
		return new ARTRequestHandler(activityHandler);
	}

	public static String getBaseURL() {
		return baseURL;
	}

	public static void setBaseURL(String baseURL) {
		ARTAdFactory.baseURL = baseURL;
	}
}
