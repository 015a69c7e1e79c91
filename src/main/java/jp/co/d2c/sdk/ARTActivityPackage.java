/*
 * Holds one request as a kind plus a parameter map and turns it into the two URL parts that
 * ARTRequestHandler appends to the base URL. getPath comes from the kind and getDeeplinks from the
 * map, in the map's iteration order.
 */
package jp.co.d2c.sdk;

import android.net.Uri;

import java.util.Map;

/**
 * One request to the server: the kind gives the path, the parameters go in the query.
 */
public class ARTActivityPackage {

	private ARTActivityKind kind;
	private Map<String, String> parameters;

	public ARTActivityPackage(ARTActivityKind kind, Map<String, String> parameters) {
		this.kind = kind;
		this.parameters = parameters;
	}

	public ARTActivityKind getKind() {
		return kind;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * "/" and the kind's wire name, appended to the server URL.
	 */
	public String getPath() {
		return "/" + kind;
	}

	/**
	 * The parameters as the query part of the URL: "?" and key=value pairs, URL-encoded and
	 * joined by "&".
	 */
	public String getDeeplinks() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			// An empty map gives an empty string with no "?". Example: {_app=12, _ua=a b} gives
			// "?_app=12&_ua=a%20b".
			query.append(query.length() == 0 ? "?" : "&");
			query.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
		}
		return query.toString();
	}
}
