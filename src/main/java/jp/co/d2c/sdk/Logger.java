/*
 * One shared instance comes from ARTAdFactory. Each call checks the level, formats with Locale.US
 * only when arguments are given, and writes under one tag.
 */
package jp.co.d2c.sdk;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log, written to Android's log under the tag "Art". Messages below the level are dropped.
 */
public class Logger {

	public enum LogLevel {
		DEBUG,
		INFO,
		WARN,
		ERROR
	}

	private static final String TAG = "Art";

	/**
	 * Levels compare by declaration order, so the default INFO drops only debug messages until
	 * setLogLevel changes it.
	 */
	private LogLevel logLevel = LogLevel.INFO;

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public void debug(String message, Object... parameters) {
		if (logLevel.compareTo(LogLevel.DEBUG) <= 0) Log.d(TAG, format(message, parameters));
	}

	public void info(String message, Object... parameters) {
		// With the level at WARN, WARN.compareTo(INFO) is 1, above 0, so info messages are
		// dropped.
		if (logLevel.compareTo(LogLevel.INFO) <= 0) Log.i(TAG, format(message, parameters));
	}

	public void warn(String message, Object... parameters) {
		if (logLevel.compareTo(LogLevel.WARN) <= 0) Log.w(TAG, format(message, parameters));
	}

	public void error(String message, Object... parameters) {
		// Errors ignore the level and are always written.
		Log.e(TAG, format(message, parameters));
	}

	private static String format(String message, Object... parameters) {
		// A message without parameters is written as it is, so a '%' in it (an URL-encoded
		// referrer) is not read as a format.
		if (parameters.length == 0) return message;
		// Locale.US keeps digits and decimal points the same whatever the device language.
		return String.format(Locale.US, message, parameters);
	}
}
