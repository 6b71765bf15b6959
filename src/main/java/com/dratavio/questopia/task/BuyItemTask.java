/*
 * Sends a purchase request for one item and reports the outcome on the UI thread. The constructor
 * shows a progress dialog and starts the inherited timer. run builds the body with getPostData,
 * picks the coin or money endpoint from buyType, posts it, and passes the result to a UI-thread
 * runnable. That runnable shows a retry dialog, calls AfterBuyItem, or shows an error dialog. The
 * inherited isShowRetryDialog flag is shared by the worker thread, the runnable and
 * showRetryDialog so that only one outcome is acted on.
 */
package com.dratavio.questopia.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyItemTask extends BaseThread {

	private static final String TAG = "BuyItemTask";
	private Context context;
	private String token;
	private String language;
	private int coin;
	private int itemType;
	private int itemId;
	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;
	private AfterBuyItem afterBuyItem;
	private ProgressDialog dialog;
	//0: buy by coin, 1, buy by money
	private int buyType;
	//buy by money
	private String currencyType;
	private double currencyValue;
	private String storeType;
	private String storeOrder;

	/**
	 * Coin purchase: coin is sent as the price and the currency fields stay unset. The constructor
	 * shows a cancellable progress dialog, so it must run on a Looper thread, normally the UI
	 * thread.
	 */
	public BuyItemTask(Context context, String token, String language,
			int buyType, int coin, int itemType, int itemId,
			AfterBuyItem afterBuyItem) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.buyType = buyType;
		this.coin = coin;
		this.itemType = itemType;
		this.itemId = itemId;
		this.afterBuyItem = afterBuyItem;
		this.dialog = ProgressDialog.show(context, null, null);
		this.dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}
	
	/**
	 * Money purchase: coin stays 0 and is not sent. Unlike the coin constructor, this dialog
	 * cannot be cancelled, so it stays until run or showRetryDialog dismisses it.
	 */
	public BuyItemTask(Context context, String token, String language,
			int buyType, int itemType, int itemId, String currencyType,
			double currencyValue, String storeType, String storeOrder,
			AfterBuyItem afterBuyItem) {
		this.buyType = buyType;
		this.context = context;
		this.token = token;
		this.language = language;
		this.itemType = itemType;
		this.itemId = itemId;
		this.currencyType = currencyType;
		this.currencyValue = currencyValue;
		this.storeType = storeType;
		this.storeOrder = storeOrder;
		this.afterBuyItem = afterBuyItem;
		this.dialog = ProgressDialog.show(context, null, null);
		this.dialog.setCancelable(false);
		dialog.setContentView(new ProgressBar(context));
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}
	
	@Override
	protected void showRetryDialog() {
		// The cast throws if context is not an Activity. The catch turns that, like a null or
		// finishing activity, into a silent return with no dialog and no change to the flag.
		try {
			/*
			 * Prevent exception, if activity is destroyed
			 */
			Activity activity = (Activity)context;
			if(activity == null) {
				return ;
			} else {
				if(activity.isFinishing()) {
					return ;
				}
			}
		} catch(Exception e) {
			return ;
		}
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Set before the dialog appears, so a response that arrives later on the worker thread
		// returns at its flag check instead of being acted on twice.
		isShowRetryDialog = true;
		 new QuestopiaDialog(context,
				 new QuestopiaDialog.OnDialogInterface() {
					
					@Override
					public void clickButton2() {
					}
					
					@Override
					public void clickButton1() {
						// Rebuilds the task with the constructor that matches buyType, so the same
						// payload is sent again. The new constructor runs here on the UI thread
						// and shows its own progress dialog.
						if(buyType == 0) {
							GBExecutionPool.getExecutor().execute(
									new BuyItemTask(context, token, language,
											buyType, coin, itemType, itemId, afterBuyItem));
						} else {
							GBExecutionPool.getExecutor().execute(
									new BuyItemTask(context, token, language, 
										buyType, itemType, itemId, currencyType, 
										currencyValue, storeType, storeOrder, afterBuyItem));
						}
					}

					@Override
					public void dialogDissmiss() {
						
					}
				}).showMessageDialog(true, context.getString(R.string.check_your_connection), 
						false, context.getString(R.string.check_and_try_again), 
						false, 0, context.getString(R.string.retry), null);
		
	}
	
	@Override
	public void run() {
		String message = getPostData();
		QuestopiaApplication application = (QuestopiaApplication)context.getApplicationContext();
		String buyItemUrl = application.getUrlMessage();
		// Falls back to the bundled server URL when the application gives none or only whitespace;
		// for example "  " trims to "" and is replaced. The endpoint path is then appended to
		// whichever base was chosen.
		if(buyItemUrl == null || buyItemUrl.trim().equals("")) {
			buyItemUrl = context.getString(R.string.server_url);
		}
		if(buyType == 0) {
			buyItemUrl += context.getString(R.string.url_buy_item_by_coin);
		} else {
			buyItemUrl += context.getString(R.string.url_buy_item_by_money);
		}
		GBLogUtil.i(TAG, "buyItemUrl:" + buyItemUrl);
		sparseArray = httpServerConection.connect(buyItemUrl,
				message, "POST", "json");
		// The retry dialog already replaced the progress dialog while the request ran, so this
		// late result is dropped.
		if(isShowRetryDialog) {
			return ;
		}
		Activity activity = (Activity)context;
		if(activity == null) {
			return ;
		} else {
			if(activity.isFinishing()) {
				return ;
			}
		}
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				stopTimer();
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// A missing result, or a first key of 0, counts as a failed connection; any other
				// key means valueAt(0) holds a body to parse.
				if(sparseArray == null ||
						sparseArray.keyAt(0) == 0) {
					if(!isShowRetryDialog) {
						showRetryDialog();
					}
				} else {
					// Marks the task as settled before parsing. Parse failures below are only
					// logged, so the user gets neither a callback nor a retry.
					isShowRetryDialog = true;
					String response = sparseArray.valueAt(0);
					GBLogUtil.i("BuyItemTask", "response:" + response);
					ObjectMapper mapper = new ObjectMapper();
					try {
						ServerResponse serverResponse = mapper
								.readValue(response, ServerResponse.class);
						String errorCode = serverResponse.getErrorCode();
						// success code
						if(errorCode.equals("GB3100000")) {
							if(afterBuyItem != null) {
								afterBuyItem.afterBuyItem(serverResponse.getItemId(), 
										serverResponse.getAward());
							}
						} else {
							// Runs after the user taps the error dialog; only the already-bought
							// code leads to a callback.
							new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
								@Override
								public void handle(String errorCode) {
									// item has already been bought
									if(errorCode.equals("GB3105124")) {
										if(afterBuyItem != null) {
											afterBuyItem.hadBuyItem();
										}
									}
								}
							}).showErrorDialog(context, errorCode);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * For buyType 0 this gives {token, language, itemId, itemType, coin}; otherwise the four
	 * currency and store fields replace coin. A JSONException, for example from a NaN
	 * currencyValue, is only logged, and the fields put so far are still sent.
	 */
	private String getPostData() {
		JSONObject message = new JSONObject();
		try {
			message.put("token", token);
			message.put("language", language);
			message.put("itemId", itemId);
			message.put("itemType", itemType);
			if(buyType == 0) {
				message.put("coin", coin);
			} else {
				//buy by money
				message.put("currencyType", currencyType);
				message.put("currencyValue", currencyValue);
				message.put("storeType", storeType);
				message.put("storeOrder", storeOrder);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message.toString();
	}
	
	/**
	 * Both methods are called on the UI thread. afterBuyItem gets the item id and award from a
	 * success reply; hadBuyItem is called once the error dialog for an already-owned item is
	 * tapped.
	 */
	public static interface AfterBuyItem {
		public void afterBuyItem(int itemId, Award award);
		public void hadBuyItem();
		
	}

}
