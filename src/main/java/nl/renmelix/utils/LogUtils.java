/*
 * Thin wrapper around android.util.Log. Tags come from makeLogTag, messages may be null.
 */
package nl.renmelix.utils;

import android.util.Log;

/**
 * Static helpers only; each log call uses a tag from makeLogTag.
 */
public class LogUtils {
	/**
	 * Longer class names are cut to this length, e.g. a 30-character simple name keeps its first
	 * 23 characters.
	 */
	private static final int MAX_LOG_TAG_LENGTH = 23;

	public static String makeLogTag(Class<?> cls) {
		String name = cls.getSimpleName();
		return name.length() > MAX_LOG_TAG_LENGTH ? name.substring(0, MAX_LOG_TAG_LENGTH) : name;
	}

	/**
	 * String.valueOf turns a null message into the text "null" before it reaches Log.
	 */
	public static void LOGD(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void LOGI(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	/**
	 * The Throwable overloads pass the message unchanged and let Log add the stack trace.
	 */
	public static void LOGI(String tag, String message, Throwable cause) {
		Log.i(tag, message, cause);
	}

	public static void LOGW(String tag, String message, Throwable cause) {
		Log.w(tag, message, cause);
	}

	public static void LOGE(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void LOGE(String tag, String message, Throwable cause) {
		Log.e(tag, message, cause);
	}
}
