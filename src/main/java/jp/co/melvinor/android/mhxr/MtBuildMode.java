/*
 * Holds the logging switches read by MtDebug; MT_MASTER starts true, which silences error and info
 * logs until setBuildMaster changes it.
 */
package jp.co.melvinor.android.mhxr;

public final class MtBuildMode {
	public static final boolean	_DEBUG = false;

	public static boolean		MT_DEVELOP = false;
	public static boolean		MT_MASTER = true;
	
	public static void setBuildDevelop(final boolean buildDevelop) {
		MT_DEVELOP = buildDevelop;
	}
	
	public static void setBuildMaster(final boolean buildMaster) {
		MT_MASTER = buildMaster;
	}
}
