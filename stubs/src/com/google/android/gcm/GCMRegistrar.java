/*
 * Stand-in for GCMRegistrar of the GCM client library (gcm.jar): only the static methods this app
 * calls. No Google service is reached: register() makes the registration id itself, keeps it in
 * the library's preferences and hands it to the app's GCMIntentService the way the library does,
 * with a REGISTRATION intent carrying "registration_id".
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * The service that registrations and messages are delivered to must be in the manifest.
	 */
	public static void checkManifest(Context context) {
		ComponentName service = new ComponentName(context, getServiceClassName(context));
		try {
			context.getPackageManager().getServiceInfo(service, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + service.getClassName() + " in the manifest");
		}
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
		setRegistrationId(context, registrationId);
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context, getServiceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.startService(intent);
	}

	/**
	 * The library unregisters its retry receiver here; the stand-in registers none, so there is
	 * nothing to release.
	 */
	public static void onDestroy(Context context) {
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	/**
	 * As in the library: the app's package name + ".GCMIntentService".
	 */
	static String getServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
