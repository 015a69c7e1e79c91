package jp.co.melvinor.android.mhxr;

public final class Manifest {
	public static final class permission {
		/**
		 * Fully qualified permission name, prefixed with the app package.
		 */
		public static final String C2D_MESSAGE = "jp.co.melvinor.android.mhxr.permission.C2D_MESSAGE";
	}
}
