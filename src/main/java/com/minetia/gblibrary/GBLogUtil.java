package com.minetia.gblibrary;

import android.util.Log;

/**
 * Log util
 * 
 */
public class GBLogUtil {

	/** Set this flag to true to show logs **/
	private static boolean isLogShow = true;

	/**
	 * Display info log
	 * 
	 * @param TAG log tag
	 * @param logMessage log message
	 */
	public static void i(String TAG, String logMessage) {
		if (TAG == null || logMessage == null) {
			return;
		}

		if (isLogShow) {
			Log.i(TAG, logMessage);
		}
	}

	/**
	 * Display error log
	 * 
	 * @param TAG log tag
	 * @param logMessage log message
	 */
	public static void e(String TAG, String logMessage) {
		if (TAG == null || logMessage == null) {
			return;
		}

		if (isLogShow) {
			Log.e(TAG, logMessage);
		}
	}

	/**
	 * Display debug log
	 * 
	 * @param TAG log tag
	 * @param logMessage log message
	 */
	public static void d(String TAG, String logMessage) {
		if (TAG == null || logMessage == null) {
			return;
		}

		if (isLogShow) {
			Log.d(TAG, logMessage);
		}
	}
}
