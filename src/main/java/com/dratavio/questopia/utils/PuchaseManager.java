package com.dratavio.questopia.utils;

import java.util.ArrayList;

import android.app.Activity;

import com.dratavio.questopia.billing.IabHelper;
import com.dratavio.questopia.billing.IabResult;
import com.minetia.gblibrary.GBLogUtil;

/**
 * In-app billing for one activity. initPurchase sets up IabHelper and tells the activity through
 * PuchaseResult whether purchases can be made; buyItem starts the purchase. The purchase result
 * comes back to the activity's onActivityResult with PUCHASE_REQUEST_CODE, and the activity reads
 * "INAPP_PURCHASE_DATA" itself.
 */
public class PuchaseManager {
	private static final String TAG = "PuchaseManager";
	/**
	 * Differs from 100 (area map → message box) and from the Facebook session's request codes.
	 */
	public static final int PUCHASE_REQUEST_CODE = 10001;
	private static final String BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
	private Activity activity;
	private PuchaseResult puchaseResult;
	/**
	 * Null until initPurchase, after a failed setup and after stopPucahse.
	 */
	private IabHelper iabHelper;
	private boolean isSetupDone;
	/**
	 * The message of the last failed setup, given again when buyItem cannot buy.
	 */
	private String puchaseErrorMessage;

	public interface PuchaseResult {
		void getPuchaseresult(boolean isCanMakePuchase, String puchaseErrorMessage);
	}

	public PuchaseManager(Activity activity) {
		this.activity = activity;
	}

	public void setPuchaseResult(PuchaseResult puchaseResult) {
		this.puchaseResult = puchaseResult;
	}

	/**
	 * Sets up billing and reports whether purchases can be made. A failed setup is dropped, so the
	 * next call tries again; after a successful one each call reports it again. The skus are the
	 * items the caller is about to offer; their details are not queried, because the activities show
	 * their own prices and read the purchase data themselves.
	 */
	public void initPurchase(ArrayList<String> skus) {
		if (iabHelper != null) {
			// Set up already, or its answer is still to come.
			if (isSetupDone) {
				puchaseResult.getPuchaseresult(true, null);
			}
			return;
		}
		final IabHelper helper = new IabHelper(activity, BASE64_PUBLIC_KEY);
		iabHelper = helper;
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					isSetupDone = true;
					puchaseErrorMessage = null;
					puchaseResult.getPuchaseresult(true, null);
				} else {
					helper.dispose();
					iabHelper = null;
					puchaseErrorMessage = result.getMessage();
					puchaseResult.getPuchaseresult(false, puchaseErrorMessage);
				}
			}
		});
	}

	/**
	 * Starts the purchase only when setup succeeded. Otherwise nothing is started and the activity
	 * is told again that it cannot buy.
	 */
	public void buyItem(String sku) {
		if (isSetupDone) {
			iabHelper.launchPurchaseFlow(activity, sku, PUCHASE_REQUEST_CODE,
					new IabHelper.OnIabPurchaseFinishedListener() {

						@Override
						public void onIabPurchaseFinished(IabResult result) {
							GBLogUtil.d(TAG, "purchase finished: " + result.getMessage());
						}
					});
		} else {
			puchaseResult.getPuchaseresult(false, puchaseErrorMessage);
		}
	}

	public void stopPucahse() {
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
		isSetupDone = false;
	}

	public IabHelper getIabHelper() {
		return iabHelper;
	}
}
