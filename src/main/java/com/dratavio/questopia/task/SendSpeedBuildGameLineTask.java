/*
 * Posts the token, language, game id and coins for a speed game to the server on an executor
 * thread, then reports the reply on the UI thread. The constructor shows a progress dialog and
 * starts the inherited timer. run sends the request, stops the timer and parses the reply unless
 * the inherited isShowRetryDialog flag is already set. A failed call or an unreadable reply opens
 * a retry dialog, which queues a new task with the same arguments.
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

public class SendSpeedBuildGameLineTask extends BaseThread {
	
	private static final String TAG = "SendSpeedBuildGameLineTask";
	
	/**
	 * Expected to be an Activity; run casts it to reach the UI thread, and showRetryDialog returns
	 * if the cast fails.
	 */
	private Context context;
	
	private String token;
	private String language;
	private int gameId;
	private int coins;
	private AfterSendData afterSend;
	
	private ProgressDialog dialog;
	
	/**
	 * A retry task creates its own connection in its constructor rather than reusing this one.
	 */
	private GBHttpServerConection httpServerConection;
	
	private SparseArray<String> sparseArray;
	
	public SendSpeedBuildGameLineTask(Context context, String token, String language, int gameId, 
			                      int coins, AfterSendData afterSend) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.gameId = gameId;
		this.coins = coins;
		this.afterSend = afterSend;
		
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		
		httpServerConection = new GBHttpServerConection();
		
		startTimer();
	}

	/**
	 * Replaces the progress dialog with a connection-error dialog whose first button queues a
	 * fresh task. Setting the flag first makes a late reply from this task do nothing.
	 */
	@Override
	protected void showRetryDialog() {
		
		try {
			Activity activity = (Activity)context;
			if (activity == null) {
				return;
			}
			
			if (activity.isFinishing()) {
				return;
			}
			
		} catch (Exception e) {
			return;
		}
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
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
				GBExecutionPool.getExecutor().execute(new SendSpeedBuildGameLineTask(context, token, language, gameId, coins, afterSend));
			}
		}).showMessageDialog(true,
				             context.getString(R.string.check_your_connection), 
				             false,
				             context.getString(R.string.check_and_try_again),
				             false, 0,
				             context.getString(R.string.retry), null);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		
		// Built on the worker thread. The URL is the stored server address, or the string-resource
		// default when that is null or blank, followed by the line endpoint path.
		String data = getPostData();
		
		QuestopiaApplication application = (QuestopiaApplication)context.getApplicationContext();
		String serverUrl = application.getUrlMessage();
		if (serverUrl == null || serverUrl.trim().equals("")) {
			serverUrl = context.getString(R.string.server_url);
		}
		String sendSpeedBuildGameLineUrl = serverUrl + context.getString(R.string.url_send_speed_build_game_line);
		GBLogUtil.i(TAG, "sendSpeedBuildGameLine:" + sendSpeedBuildGameLineUrl);
		
		// Blocks until the POST returns. The result is handled only in the Runnable posted below.
		sparseArray= httpServerConection.connect(sendSpeedBuildGameLineUrl, data, "POST", "json");
		
		// Checked here and again inside the Runnable, because the retry dialog may appear between
		// posting and running.
		if (!isShowRetryDialog) {
			Activity activity = (Activity)context;
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						stopTimer();
						if (isShowRetryDialog) {
							return;
						}
						
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						
						// If the result is null or its first key is 0, the retry dialog opens.
						// Otherwise the flag is set first, so this reply is processed only once.
						if (sparseArray != null && sparseArray.keyAt(0) != 0) {
							isShowRetryDialog = true;
							String response = sparseArray.valueAt(0);
							GBLogUtil.i(TAG, "response:" + response);
							
							ObjectMapper objectMapper = new ObjectMapper();
							try {
								ServerResponse serverResponse = objectMapper.readValue(response, ServerResponse.class);
								String errorCode = serverResponse.getErrorCode();
								// Only this code reaches afterSend; other codes reach sendError once
								// their dialog closes.
								if (errorCode.equals("GB3100000")) {
									if (afterSend != null) {
										afterSend.afterSend(serverResponse.getAward());
									}
								} else {
									new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
										
										@Override
										public void handle(String errorCode) {
											if (afterSend != null) {
												afterSend.sendError(errorCode);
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
							
						} else {
							if (!isShowRetryDialog) {
								showRetryDialog();
							}
						}
					}
				});
			} else {
				stopTimer();
			}
		}
	}
	
	/**
	 * The same leading fields as the speed-answer body but without an answers array, for example
	 * {"token":…,"language":…,"gameId":7,"coins":0}. A null token or language drops that key. A
	 * JSONException is only logged.
	 */
	private String getPostData() {
		
		JSONObject paraJSONObject = new JSONObject();
		try {
			paraJSONObject.put("token", token);
			paraJSONObject.put("language", language);
			paraJSONObject.put("gameId", gameId);
			paraJSONObject.put("coins", coins);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return paraJSONObject.toString();
	}

}
