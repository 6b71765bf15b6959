/*
 * Sends an item update to the server with a retry path. The constructor starts the BaseThread
 * timer. run does the network call on its own thread, then moves to the Activity's UI thread to
 * stop the timer and handle the reply. The inherited isShowRetryDialog flag makes sure only one
 * outcome is handled: once it is set, a late response is dropped. On success afterUpdate gets the
 * timestamp and award. Other codes show an error dialog that forwards to updateError. A failed
 * connection or bad body shows a retry dialog, which queues a fresh task on GBExecutionPool.
 */
package com.dratavio.questopia.task;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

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

/**
 * context is cast to Activity. In showRetryDialog a failed cast just returns, but in run the cast
 * is not caught.
 */
public class UpdateItemTask extends BaseThread{
	private static final String TAG = "UpdateItemTask";
	
	private SparseArray<String> sparseArray;
	private Context context;
	private String token;
	private String language;
	private int itemId;
	private int itemType;
	private int areaId;
	private int index;
	private int growStatus;
	private int quantity;
	private AfterUpdate afterUpdate;
	
	private GBHttpServerConection httpServerConection;

	public UpdateItemTask(Context context, String token, String language, int itemId, int itemType, int areaId, int index, int growStatus, int quantity, AfterUpdate afterUpdate) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.itemId = itemId;
		this.itemType = itemType;
		this.areaId = areaId;
		this.index = index;
		this.growStatus = growStatus;
		this.quantity = quantity;
		this.afterUpdate = afterUpdate;
		
		httpServerConection = new GBHttpServerConection();
		
		// The timer starts when the task is built, not when the executor begins run.
		startTimer();
	}

	@Override
	protected void showRetryDialog() {
		// The flag is set before the Activity checks. So even when no dialog can be shown, a later
		// response is still dropped by run.
		isShowRetryDialog = true;
		
		try {
			Activity activity = (Activity)context;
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

		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			@Override
			public void dialogDissmiss() {

			}

			@Override
			public void clickButton2() {

			}

			@Override
			public void clickButton1() {
				// Retry builds a new task rather than rerunning this one, because this instance's
				// flag is already true and would drop its response. The new constructor also
				// starts a new timer.
				GBExecutionPool.getExecutor().execute(new UpdateItemTask(context, token, language, itemId, itemType, areaId, index, growStatus, quantity, afterUpdate));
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
		
		String updateItemUrl = serverUrl + context.getString(R.string.url_update_item);
		GBLogUtil.i(TAG, "updateItemUrl:" + updateItemUrl);
		
		sparseArray = httpServerConection.connect(updateItemUrl, data, "POST", "json");
		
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
							// Checked again on the UI thread because the flag may have been set
							// between posting this Runnable and running it.
							if (isShowRetryDialog) {
								return;
							}

							if (sparseArray == null || sparseArray.keyAt(0) == 0) {
								if (!isShowRetryDialog) {
									showRetryDialog();
								}
							} else {
								// Marks the reply as handled before parsing, so any later check of
								// the flag treats this task as finished.
								isShowRetryDialog = true;
								
								String response = sparseArray.valueAt(0);
								GBLogUtil.i(TAG, "response:" + response);

								ObjectMapper mapper = new ObjectMapper();
								ServerResponse serverResponse;
								try {
									serverResponse = mapper.readValue(response, ServerResponse.class);

									String errorCode = serverResponse.getErrorCode();
									if (errorCode.equals("GB3100000")) {
										if (afterUpdate != null) {
											afterUpdate.afterUpdate(serverResponse.getTimestamp(), serverResponse.getAward());
										}
									} else {
										new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
											@Override
											public void handle(String errorCode) {
												// updateError runs only when the user taps the error
												// dialog's button, not when the dialog appears.
												if (afterUpdate != null) {
													afterUpdate.updateError(errorCode);
												}
											}
										}).showErrorDialog(context, errorCode);
									}
								} catch (JsonParseException e) {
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
					// A finishing Activity gets no UI work. The timer is stopped, and no callback
					// or dialog follows.
					stopTimer();
				}
			} else {
				stopTimer();
			}
		}
	}

	private String getPostData() {
		JSONObject json = new JSONObject();
		try {
			json.put("token", token);
			json.put("language", language);
			json.put("itemId", itemId);
			json.put("itemType", itemType);
			json.put("areaId", areaId);
			json.put("index", index);
			// A growStatus of 0 is left out of the body. For example, 2 adds "growStatus":2, while
			// 0 adds no key.
			if (growStatus != 0) {
				json.put("growStatus", growStatus);
			}
			// quantity is sent only for itemType 3. For example, itemType 1 with quantity 5 sends
			// no quantity key.
			if (itemType == 3) {
				json.put("quantity", quantity);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	public interface AfterUpdate{
		public void afterUpdate(long timestamp, Award award);
		public void updateError(String errorCode);
	}
	
}
