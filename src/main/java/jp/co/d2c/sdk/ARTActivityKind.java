/*
 * Maps activity kinds to and from their string form. For the four named kinds, fromString and
 * toString are inverses, with "event" pairing with LTV; any other input, including null, gives
 * UNKNOWN.
 */
package jp.co.d2c.sdk;

public enum ARTActivityKind {
	UNKNOWN,
	CV1,
	CV2,
	LTV,
	REATTRIBUTION;

	public static ARTActivityKind fromString(String value) {
		if ("cv1".equals(value)) {
			return CV1;
		}
		if ("cv2".equals(value)) {
			return CV2;
		}
		if ("event".equals(value)) {
			return LTV;
		}
		if ("reattribution".equals(value)) {
			return REATTRIBUTION;
		}
		return UNKNOWN;
	}

	@Override
	public String toString() {
		String kind = "unknown";
		switch (this) {
			case CV1: kind = "cv1"; break;
			case CV2: kind = "cv2"; break;
			case LTV: kind = "event"; break;
			case REATTRIBUTION: kind = "reattribution"; break;
		}
		return kind;
	}
}
