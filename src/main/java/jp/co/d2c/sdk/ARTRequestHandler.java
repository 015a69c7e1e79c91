/*
 * Checks each package on the caller's thread, then sends it from a new thread. That thread builds
 * the URL from the base URL, the kind's path and the query, reads the whole answer and logs it. A
 * 2xx answer to a CV2 package sets the stored referrer-completed flag through ARTUtil. Failures
 * are only logged; nothing is retried or queued.
 */
package jp.co.d2c.sdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each package to the server URL, on a thread of its own, and logs the answer.
 */
public class ARTRequestHandler implements IRequestHandler {

	private ARTActivityHandler activityHandler;

	private Logger logger;

	public ARTRequestHandler(ARTActivityHandler activityHandler) {
		this.activityHandler = activityHandler;
		logger = ARTAdFactory.getLogger();
	}

	@Override
	public void sendPackage(final ARTActivityPackage activityPackage) {
		// When the app id, context or permission checks fail, initInternal leaves every attribute
		// empty, the UUID too: such a package is not sent.
		if (!activityPackage.getParameters().containsKey("_xuniq")) {
			logger.error("Not sending %s: check the app id and the permissions", activityPackage.getKind());
			return;
		}
		// One new thread per package, so two packages sent close together may reach the server in
		// either order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendPackageInternal(activityPackage);
			}
		}, "ArtRequest").start();
	}

	private void sendPackageInternal(ARTActivityPackage activityPackage) {
		// The parts are joined with no separator: the path brings its own leading "/" and the
		// query its own "?", or nothing when there are no parameters.
		String url = ARTAdFactory.getBaseURL() + activityPackage.getPath() + activityPackage.getDeeplinks();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode makes the request, a GET by default, and waits for the status line.
			int responseCode = connection.getResponseCode();
			// For codes of 400 and above the body is on the error stream, which may be null, hence
			// the check below.
			InputStream stream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			StringBuilder answer = new StringBuilder();
			if (stream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, so the logged answer loses its line
					// breaks.
					answer.append(line);
				}
				reader.close();
			}
			logger.info("%s answered %d: %s", activityPackage.getKind(), responseCode, answer);
			// The launch conversion is done once the server has taken its CV2 package.
			if (responseCode / 100 == 2 && activityPackage.getKind() == ARTActivityKind.CV2) {
				// Integer division makes the test true for 200 to 299 only.
				ARTUtil.setRefererCompleted(activityHandler.getContext());
			}
		} catch (Exception e) {
			logger.error("Failed to send %s (%s)", activityPackage.getKind(), e);
		} finally {
			// Runs on success and failure alike; the connection is null only when the URL could
			// not be built or opened.
			if (connection != null) connection.disconnect();
		}
	}
}
