package jp.co.melvinor.android.mhxr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
