package com.dratavio.questopia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The device's broadcast delivery (registered in robolectric.properties): Android hands a receiver
 * that an Activity registered that Activity as onReceive's context; Robolectric hands it the
 * sender's context. Host records the registering Activity as the receiver's context, and here it is
 * handed on.
 */
@Implements(BroadcastReceiver.class)
public class ShadowRegisteredReceiver extends ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver receiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper registered : shadowOf(
				RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (registered.broadcastReceiver == receiver
					&& registered.context instanceof Activity) {
				context = registered.context;
			}
		}
		super.onReceive(context, intent, abort);
	}
}
