/*
 * Stand-in for GCMBaseIntentService of the GCM client library (gcm.jar): the IntentService the
 * app's GCMIntentService extends. Like the library it turns a REGISTRATION intent into
 * onRegistered (or onError) and a RECEIVE intent (a push message) into onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_ERROR = "error";

	/**
	 * The sender ids are only needed to talk to the Google service, which the stand-in does not.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else {
				onError(context, intent.getStringExtra(EXTRA_ERROR));
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
