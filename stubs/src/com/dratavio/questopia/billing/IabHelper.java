/*
 * Billing stand-in for the IabHelper of Google's In-app Billing v3 helper: only the members
 * PuchaseManager and the activities use. There is no billing service on this machine, so it always
 * answers unpaid: setup fails with "Billing service unavailable on device." and no purchase flow
 * is started. Paid behaviour can only come from test code that replaces startSetup and
 * launchPurchaseFlow (for example a Robolectric shadow).
 */
package com.dratavio.questopia.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final String BILLING_UNAVAILABLE_MESSAGE = "Billing service unavailable on device.";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result);
	}

	/**
	 * The real helper keeps both to bind to the billing service and to verify purchases; the
	 * stand-in binds to nothing.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				BILLING_UNAVAILABLE_MESSAGE));
	}

	/**
	 * Starts no purchase activity and tells the listener billing is unavailable.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				BILLING_UNAVAILABLE_MESSAGE));
	}

	/**
	 * No purchase flow was started, so no activity result belongs to the helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Nothing is bound, so there is nothing to release.
	 */
	public void dispose() {
	}
}
