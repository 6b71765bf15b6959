/*
 * Posts the user's token and language to join a speed build game and reports the outcome to an
 * AfterSendData callback on the UI thread. It follows the same pattern as GetQuestionTask. The
 * constructor shows a cancelable progress dialog and starts the inherited timer, run does the
 * blocking POST, and the inherited isShowRetryDialog flag decides whether a reply is still
 * handled. A matching errorCode delivers the award through afterSend. Any other code opens
 * ErrorCodeDialog, whose handler forwards the code to sendError. A parse failure or a missing
 * reply opens a retry dialog.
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

public class JoinSpeedBuildGameTask extends BaseThread {

	private static final String TAG = "JoinSpeedBuildGameTask";

	private Context context;
	private String token;
	private String language;

	private ProgressDialog dialog;
	private SparseArray<String> sparseArray;
	/**
	 * Receives both outcomes: the award through afterSend, and a server error code through
	 * sendError.
	 */
	private AfterSendData afterJoin;

	private GBHttpServerConection httpServerConection;

	public JoinSpeedBuildGameTask(Context context, String token, String language, AfterSendData afterJoin) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.afterJoin = afterJoin;

		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		ProgressBar progressBar = new ProgressBar(context);
		dialog.setContentView(progressBar);
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}

	/**
	 * connect returns only after the network exchange, so run belongs on a background executor and
	 * hands its results back through runOnUiThread.
	 */
	public void run() {
		String data = getPostData();

		QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
		String sendDataUrl = application.getUrlMessage();
		if (sendDataUrl == null || sendDataUrl.trim().equals("")) {
			sendDataUrl = context.getString(R.string.server_url);
		}
		sendDataUrl = sendDataUrl + context.getString(R.string.url_join_speed_build_game_answer);
		GBLogUtil.i(TAG, "joinSpeedBuildGameUrl:" + sendDataUrl);
		sparseArray = httpServerConection.connect(sendDataUrl, data, "POST", "json");
		// The flag is checked before posting and again on the UI thread, so a flag set while the
		// post waited still stops the handling.
		if (!isShowRetryDialog) {
			Activity activity = (Activity) context;
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {

					public void run() {
						// The timer is stopped before the flag check, so it also stops when the
						// reply is dropped.
						stopTimer();
						if (isShowRetryDialog) {
							return;
						}
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						if (sparseArray != null && sparseArray.keyAt(0) != 0) {
							// The flag is set before parsing, so a response that fails to parse
							// still counts as handled, and the retry dialog opens.
							isShowRetryDialog = true;
							String response = sparseArray.valueAt(0);
							GBLogUtil.i(TAG, "response:" + response);

							ObjectMapper mapper = new ObjectMapper();
							ServerResponse serverResponse;
							try {
								serverResponse = mapper.readValue(response, ServerResponse.class);
								String errorCode = serverResponse.getErrorCode();
								// Only this literal errorCode reaches afterSend.
								if (errorCode.equals("GB3100000")) {
									if (afterJoin != null) {
										afterJoin.afterSend(serverResponse.getAward());
									}
								} else {
									// 有errorCode

									ErrorCodeDialog dialog = new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {

										// sendError is reached only through this handler, so when
										// it fires depends on ErrorCodeDialog, not on the reply's
										// arrival.
										public void handle(String errorCode) {
											if (afterJoin != null) {
												afterJoin.sendError(errorCode);
											}
										}
									});
									dialog.showErrorDialog(context, errorCode);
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
						} else if (!isShowRetryDialog) {
							// 服务器忙碌
							showRetryDialog();
						}
					}
				});
			} else {
				// If the activity is finishing, the timer is stopped and no callback runs.
				stopTimer();
			}
		}

	}

	/**
	 * Same guard as in GetQuestionTask: a non-Activity or finishing context returns without
	 * setting the flag.
	 */
	protected void showRetryDialog() {
		try {
			Activity activity = (Activity) context;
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
		QuestopiaDialog baseDialog = new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {

			public void dialogDissmiss() {
			}

			public void clickButton2() {
			}

			public void clickButton1() {
				// Retry rebuilds the task from the saved token, language and callback. The new
				// task shows its own spinner and its run is queued on the shared executor.
				GBExecutionPool.getExecutor().execute(new JoinSpeedBuildGameTask(context, token, language, afterJoin));
			}
		});
		baseDialog.showMessageDialog(true, context.getString(R.string.check_your_connection), false, context.getString(R.string.check_and_try_again), false, 0,
				context.getString(R.string.retry), null);
	}

	/**
	 * The body is just {token, language}. Unlike GetQuestionTask, token is put without a null
	 * check.
	 */
	private String getPostData() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", token);
			jsonObject.put("language", language);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
