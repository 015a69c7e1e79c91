/*
 * Converts measurement status to and from the strings "1" and "2". Any other input, including
 * null, reads as UNKNOWN, which writes back as "unknown".
 */
package jp.co.d2c.sdk;

public enum ARTMesureStat {
	UNKNOWN,
	COOKIE,
	DEVICE_ID;

	public static ARTMesureStat fromString(String value) {
		if ("1".equals(value)) {
			return COOKIE;
		}
		if ("2".equals(value)) {
			return DEVICE_ID;
		}
		// Default
		return UNKNOWN;
	}

	@Override
	public String toString() {
		String variant = "unknown";
		switch (this) {
			case COOKIE: variant = "1"; break;
			case DEVICE_ID: variant = "2"; break;
		}
		return variant;
	}
}
