/*
 * Runs the brick shop screen, where a player picks a coin package and pays for it through Google
 * Play in-app billing. onCreate fills BrickShopView with the application's coin packages and gives
 * their Android price strings to PuchaseManager as product ids. PuchaseManager then reports
 * through getPuchaseresult whether buying is possible. A button click stores the chosen package in
 * selectCoinPackage and starts the purchase. onActivityResult reads the returned purchase data,
 * adds the package's coins to the user and sends the token to BuyItemTask on the shared executor.
 */
package com.dratavio.questopia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.billing.IabHelper;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.CoinPackage;
import com.dratavio.questopia.task.BuyItemTask;
import com.dratavio.questopia.utils.GameSoundPlay;
import com.dratavio.questopia.utils.PuchaseManager;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.BrickShopView;
import com.dratavio.widgets.OnViewClick;
import com.dratavio.widgets.QuestopiaDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BrickShopActivity extends BaseLoginActivity implements OnViewClick, PuchaseManager.PuchaseResult {

	private static final String TAG = "BrickShopActivity";
	private BrickShopView brickShopView;

	private PuchaseManager puchaseManager;

	/**
	 * Product ids, one per coin package in list order; kept so billing can be set up again after a
	 * successful purchase.
	 */
	private ArrayList<String> additionalSkuList;

	/**
	 * Package chosen by the last click; onActivityResult and BuyItemTask read it, and it is set
	 * back to null once a result or server reply arrives.
	 */
	private CoinPackage selectCoinPackage;
	private ArrayList<CoinPackage> coinPackages;

	private Typeface typeface;

	/**
	 * These stay false and null until PuchaseManager reports, so an early click neither buys nor
	 * shows a message.
	 */
	private boolean isCanMakePuchase;
	private String puchaseErrorMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brick_shop_activity);
		application = (QuestopiaApplication) getApplication();
		user = application.getCurrentUser();
		coinPackages = application.getCoinPackages();
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Constantia_Bold.ttf");

		brickShopView = (BrickShopView) findViewById(R.id.brickShopView);
		brickShopView.setCoinPackage(coinPackages);
		brickShopView.setOnViewClick(this);
		brickShopView.setTypeface(typeface);
		// With no current user the shop shows 0 coins.
		brickShopView.setCoins(user != null ? user.getCoin() : 0);
		puchaseManager = new PuchaseManager(this);
		puchaseManager.setPuchaseResult(this);
		// With no package list there are no product ids and no buttons are enabled.
		if (coinPackages != null) {
			additionalSkuList = new ArrayList<String>();
			for (CoinPackage coinPackage : coinPackages) {
				additionalSkuList.add(coinPackage.getPriceAndroid());
			}
			puchaseManager.initPurchase(additionalSkuList);
			int size = coinPackages.size();
			// Button i stands for coinPackages.get(i), which puchaseBricks relies on when it maps
			// a click index to a package.
			for (int i = 0; i < size; i++) {
				brickShopView.setButtonEnabled(i, true);
			}
		}
	}

	@Override
	public void onViewClick(int flag) {
		// 11 is the exit button, 0-4 are the coin package buttons
		if (flag == 11) {
			GameSoundPlay.playSound(this, 4);
			finish();
		} else if (flag == 0) {
			GameSoundPlay.playSound(this, 4);
			puchaseBricks(0);
		} else if (flag == 1) {
			GameSoundPlay.playSound(this, 4);
			puchaseBricks(1);
		} else if (flag == 2) {
			GameSoundPlay.playSound(this, 4);
			puchaseBricks(2);
		} else if (flag == 3) {
			GameSoundPlay.playSound(this, 4);
			puchaseBricks(3);
		} else if (flag == 4) {
			GameSoundPlay.playSound(this, 4);
			puchaseBricks(4);
		}
	}

	private void puchaseBricks(int index) {
		// A loginType of 0 goes on to the purchase; any other value starts login instead.
		if (loginType == 0) {
			if (coinPackages != null) {
				// The index is the click flag 0 to 4, so a list with fewer packages than that
				// index needs throws here.
				selectCoinPackage = coinPackages.get(index);
				if (isCanMakePuchase) {
					try {
						puchaseManager.buyItem(selectCoinPackage.getPriceAndroid());
					} catch (Exception e) {

					}
				} else {
					if (puchaseErrorMessage != null) {
						Toast.makeText(BrickShopActivity.this, puchaseErrorMessage, Toast.LENGTH_LONG).show();
					}

				}

			}
		} else {
			loginToQuestopia(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the purchase request code is handled here; every other
		// result clears the choice and goes to IabHelper.
		if (requestCode == PuchaseManager.PUCHASE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			try {
				if (additionalSkuList != null) {
					puchaseManager.initPurchase(additionalSkuList);
				}
			} catch (Exception e) {

			}
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (purchaseData != null) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String purchaseToken = jo.optString("purchaseToken");
					String productId = jo.optString("productId");
					// Only productId and purchaseToken are forwarded, as a JSON string that
					// becomes the payment message.
					JSONObject object = new JSONObject();
					object.put("productId", productId);
					object.put("purchaseToken", purchaseToken);

					if (selectCoinPackage == null) {
						return;
					}
					int id = selectCoinPackage.getId();
					double price = selectCoinPackage.getPrice();

					// Coins are added locally before the server call; for example, 120 coins plus
					// a 500-coin package shows 620 at once.
					user.setCoin(user.getCoin() + selectCoinPackage.getCoins());
					brickShopView.setCoins(user.getCoin());
					buyWithMoneyTask(id, price, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// This runs after buyWithMoneyTask has built its task, because that
					// constructor reads selectCoinPackage; clearing it earlier would make that
					// read fail.
					selectCoinPackage = null;
				}
			}
		} else {
			selectCoinPackage = null;
			IabHelper mHelper = puchaseManager.getIabHelper();
			if (mHelper != null) {
				// handleActivityResult returns false for results it does not own, and those go to
				// the superclass.
				if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					GBLogUtil.d(TAG, "onActivityResult handled by IABUtil.");
				}
			}
		}

	}

	private void buyWithMoneyTask(int id, double price, String payment_messages) {
		try {

			// Locale, currency and payment channel are fixed, and the package id and price come
			// from selectCoinPackage.
			BuyItemTask buyItemTask = new BuyItemTask(this, user.getToken(), "en_US", 1, 5, selectCoinPackage.getId(),
					"USD", selectCoinPackage.getPrice(), "google_play", payment_messages, new BuyItemTask.AfterBuyItem() {

						@Override
						public void afterBuyItem(int errorCode, Award award) {
							selectCoinPackage = null;
							if (award != null) {
								if (award.getCoin() > 0
										|| (award.getDecorations() != null && !award.getDecorations().isEmpty())) {
									new QuestopiaDialog(BrickShopActivity.this, new QuestopiaDialog.OnDialogInterface() {

										@Override
										public void dialogDissmiss() {
										}

										@Override
										public void clickButton1() {

										}

										@Override
										public void clickButton2() {
										}
									}).showAwardDialog(award);
								}
							}

						}

						@Override
						public void hadBuyItem() {
						}
					});
			GBExecutionPool.getExecutor().execute(buyItemTask);
		} catch (Exception e) {
			// A NullPointerException, such as one from a missing user, restarts the application;
			// other exceptions are dropped.
			if (e instanceof NullPointerException) {
				Util.restartApplication(BrickShopActivity.this);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		puchaseManager.stopPucahse();
	}

	@Override
	public void getPuchaseresult(boolean isCanMakePuchase, String errorMessage) {
		// Callback from PuchaseManager that decides whether puchaseBricks buys or shows the error
		// text.
		this.isCanMakePuchase = isCanMakePuchase;
		puchaseErrorMessage = errorMessage;
	}

	@Override
	protected void initFacebookFriends() {

	}

	@Override
	protected void afterGetAllData() {
		// After login data loads, the shown coin count is refreshed from the user.
		brickShopView.setCoins(user.getCoin());
	}

}
