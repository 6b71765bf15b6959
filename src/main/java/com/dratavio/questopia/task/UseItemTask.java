/*
 * Sends an item-use request to the server. It follows the same timer, flag and retry flow as the
 * item update, but adds a progress spinner. The constructor shows a cancelable spinner and starts
 * the BaseThread timer. run POSTs the JSON body and then, on the Activity's UI thread, dismisses
 * the spinner and handles the reply. The code GB3100000 passes the award to afterSend. Other codes
 * show an error dialog with no callback. A failed connection or bad body dismisses the spinner and
 * offers a retry that queues a new task on GBExecutionPool.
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
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UseItemTask extends BaseThread{
	private static final String TAG = "UseItemTask";
	
	private SparseArray<String> sparseArray;
	private Context context;
	private String token;
	private String language;
	private int itemId;
	private int itemType;
	private int areaId;
	private int index;
	private int quantity;
	/**
	 * Only afterSend is called on this callback, and it is given the award from the reply.
	 */
	private AfterSendData afterUserItem;
	
	private ProgressDialog dialog;
	private GBHttpServerConection httpServerConection;

	public UseItemTask(Context context, String token, String language, int itemId, int itemType, int areaId, int index, int quantity, AfterSendData afterUserItem) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.itemId = itemId;
		this.itemType = itemType;
		this.areaId = areaId;
		this.index = index;
		this.quantity = quantity;
		this.afterUserItem = afterUserItem;
		
		// The constructor shows a dialog, so it has to run on a thread that can show dialogs, not
		// on the executor.
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		// The default dialog content is replaced by a bare ProgressBar, since both the title and
		// the message are null.
		dialog.setContentView(new ProgressBar(context));
		
		httpServerConection = new GBHttpServerConection();
		
		startTimer();
	}

	@Override
	protected void showRetryDialog() {
		// Unlike the item update task, the flag is set only after these checks pass. If the
		// Activity is gone or finishing, the flag stays false.
		try {
			Activity activity = (Activity) context;
			if (activity == null) {
				return;
			} else {
				if (activity.isFinishing()) {
					return;
				}
			}
		} catch (Exception e) {
			return;
		}
		
		// The spinner is dismissed first so it does not stay on screen beneath the retry dialog.
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		isShowRetryDialog = true;
		
		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			@Override
			public void dialogDissmiss() {

			}

			@Override
			public void clickButton2() {

			}

			@Override
			public void clickButton1() {
				// The new task shows its own spinner and starts its own timer from its
				// constructor.
				GBExecutionPool.getExecutor().execute(new UseItemTask(context, token, language, itemId, itemType, areaId, index, quantity, afterUserItem));
			}
		}).showMessageDialog(true, context.getString(R.string.check_your_connection), 
				false, context.getString(R.string.check_and_try_again), 
				false, 0, context.getString(R.string.retry), null);
	}
	
	@Override
	public void run() {
		String data = getPostData();
		
		QuestopiaApplication app = (QuestopiaApplication) context.getApplicationContext();
		String serverUrl = app.getUrlMessage();
		if (serverUrl == null || serverUrl.trim().equals("")) {
			serverUrl = context.getString(R.string.server_url);
		}
		
		String useItemUrl = serverUrl + context.getString(R.string.url_use_item);
		GBLogUtil.i(TAG, "useItemUrl:" + useItemUrl);
		
		sparseArray = httpServerConection.connect(useItemUrl, data, "POST", "json");
		
		// When the flag is already set, the response is dropped and this method does not call
		// stopTimer.
		if (!isShowRetryDialog) {
			Activity activity = (Activity)context;
			if (activity != null) {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopTimer();
							// Checked again on the UI thread because the flag may have changed
							// after this Runnable was posted.
							if (isShowRetryDialog) {
								return;
							}
							// The spinner is dismissed before branching, so it is gone on every
							// outcome handled on the UI thread.
							if (dialog != null) {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							}
							
							if (sparseArray == null || sparseArray.keyAt(0) == 0) {
								if (!isShowRetryDialog) {
									showRetryDialog();
								}
							} else {
								// Marks the reply as handled before parsing, so this task will not
								// act on it again.
								isShowRetryDialog = true;
								
								String response = sparseArray.valueAt(0);
								GBLogUtil.i(TAG, "response:" + response);
								
								ObjectMapper mapper = new ObjectMapper();
								ServerResponse serverResponse;
								try {
									serverResponse = mapper.readValue(response, ServerResponse.class);
									
									String errorCode = serverResponse.getErrorCode();
									if (errorCode.equals("GB3100000")) {
										if (afterUserItem != null) {
											afterUserItem.afterSend(serverResponse.getAward());
										}
									} else {
										// The error dialog's handler is empty, so afterSend is
										// never called for a non-success code.
										new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
											@Override
											public void handle(String errorCode) {
											}
										}).showErrorDialog(context, errorCode);
									}
								} catch (JsonParseException e) {
									// An unparsable body is logged and the retry dialog is
									// offered; afterSend is not called.
									e.printStackTrace();
									showRetryDialog();
								} catch (JsonMappingException e) {
									e.printStackTrace();
									showRetryDialog();
								} catch (IOException e) {
									e.printStackTrace();
									showRetryDialog();
								}
							}
						}
					});
				} else {
					// For a finishing Activity only the timer is stopped, and no dialog or
					// callback follows.
					stopTimer();
				}
			} else {
				stopTimer();
			}
		}
	}
	
	/**
	 * Same body as the item update but with no growStatus key. quantity is added only for itemType
	 * 3, so itemType 2 with quantity 4 sends no quantity.
	 */
	private String getPostData(){
		JSONObject json = new JSONObject();
		try {
			json.put("token", token);
			json.put("language", language);
			json.put("itemId", itemId);
			json.put("itemType", itemType);
			json.put("areaId", areaId);
			json.put("index", index);
			if (itemType == 3) {
				json.put("quantity", quantity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
}
