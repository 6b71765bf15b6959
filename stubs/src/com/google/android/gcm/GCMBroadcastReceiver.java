/*
 * Stand-in for GCMBroadcastReceiver of the GCM client library (gcm.jar): the receiver that the
 * app's manifest declares for Google's RECEIVE and REGISTRATION broadcasts. Like the library's it
 * hands each one on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, GCMRegistrar.getServiceClassName(context));
		context.startService(intent);
	}
}
