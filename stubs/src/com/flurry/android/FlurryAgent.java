/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry analytics): only the static calls this app
 * makes. Nothing is sent anywhere; each call writes a log line.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started in " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended in " + context.getClass().getSimpleName());
	}
}
