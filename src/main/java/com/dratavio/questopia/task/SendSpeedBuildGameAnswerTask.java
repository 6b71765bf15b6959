/*
 * Posts a player's answers for a speed game as a JSON body on an executor thread and reports the
 * outcome on the UI thread. The constructor shows a progress dialog and starts the inherited
 * timer. run builds the body, sends it, stops the timer and, unless the inherited
 * isShowRetryDialog flag is set, parses the reply. Reply code GB3100000 passes the award to
 * AfterSendData.afterSend; any other code shows ErrorCodeDialog and then passes the code to
 * sendError. A failed call or an unreadable reply opens a retry dialog that queues a new task with
 * the same arguments.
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
import com.dratavio.questopia.model.SpeedQuestion;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSpeedBuildGameAnswerTask extends BaseThread {
	
	private static final String TAG = "SendSpeedBuildGameAnswerTask";
	
	/**
	 * Expected to be an Activity; run casts it to post back to the UI thread, and showRetryDialog
	 * returns if the cast fails.
	 */
	private Context context;
	
	private String token;
	private String language;
	private int gameId;
	private int coins;
	/**
	 * Read only when run builds the body, so edits made to the list before then are sent. The
	 * retry task receives the same list reference.
	 */
	private ArrayList<SpeedQuestion> questions;
	
	private AfterSendData afterSubmitSpeedAnswer;
	
	private ProgressDialog dialog;
	
	/**
	 * Each task creates its own connection object, so a retry uses a new one from the new task's
	 * constructor.
	 */
	private GBHttpServerConection httpServerConection;
	
	private SparseArray<String> sparseArray;
	
	public SendSpeedBuildGameAnswerTask(Context context, String token, String language, int gameId, 
			                      int coins, ArrayList<SpeedQuestion> questions, AfterSendData afterSubmitSpeedAnswer) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.gameId = gameId;
		this.coins = coins;
		this.questions = questions;
		this.afterSubmitSpeedAnswer = afterSubmitSpeedAnswer;
		
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		
		httpServerConection = new GBHttpServerConection();
		
		startTimer();
	}
	
	/**
	 * Dismisses the progress dialog and sets the flag before showing the connection-error dialog,
	 * so a late reply is ignored. The first button queues a fresh task, which brings its own
	 * progress dialog and timer.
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
				GBExecutionPool.getExecutor().execute(new SendSpeedBuildGameAnswerTask(context, token, language, 
						                                  gameId, coins, questions, afterSubmitSpeedAnswer));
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
		
		// The body is built on the worker thread before the URL is resolved. The stored server
		// address is used, or the string-resource default when it is null or blank.
		String data = getPostData();
		
		QuestopiaApplication application = (QuestopiaApplication)context.getApplicationContext();
		String serverUrl = application.getUrlMessage();
		if (serverUrl == null || serverUrl.trim().equals("")) {
			serverUrl = context.getString(R.string.server_url);
		}
		String sendSpeedBuildGameAnswerUrl = serverUrl + context.getString(R.string.url_send_build_game_answer);
		GBLogUtil.i(TAG, "sendSpeedBuildGameAnswer:" + sendSpeedBuildGameAnswerUrl);
		
		// Blocks until the POST returns. The result is read only inside the Runnable posted below.
		sparseArray= httpServerConection.connect(sendSpeedBuildGameAnswerUrl, data, "POST", "json");
		
		// Checked here and again on the UI thread, because the retry dialog can take over between
		// the two checks.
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
						
						// If the result is null or its first key is 0, the call counts as failed.
						// Otherwise the flag is set before parsing, so this reply is handled only
						// once.
						if (sparseArray != null && sparseArray.keyAt(0) != 0) {
							isShowRetryDialog = true;
							String response = sparseArray.valueAt(0);
							GBLogUtil.i(TAG, "response:" + response);
							
							ObjectMapper objectMapper = new ObjectMapper();
							try {
								ServerResponse serverResponse = objectMapper.readValue(response, ServerResponse.class);
								String errorCode = serverResponse.getErrorCode();
								if (errorCode.equals("GB3100000")) {
									if (afterSubmitSpeedAnswer != null) {
										afterSubmitSpeedAnswer.afterSend(serverResponse.getAward());
									}
								} else {
									new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
										
										@Override
										public void handle(String errorCode) {
											// Every code other than GB3100000 reaches sendError
											// after the user taps the dialog's button, so the
											// caller decides what happens next.
											if (afterSubmitSpeedAnswer != null) {
												afterSubmitSpeedAnswer.sendError(errorCode);
											}
										}
									}).showErrorDialog(context, errorCode);
								}
								
							} catch (JsonParseException e) {
								// After a parse failure the progress dialog is closed and neither
								// callback runs; the retry dialog opens.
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
	 * Builds the body from token, language, gameId, coins and an answers array holding one object
	 * per question in list order. For example, two questions produce answers[0] and answers[1],
	 * each with id, answer and content. An empty list sends an empty array. A JSONException is
	 * only logged, and whatever was added before it is still returned.
	 */
	private String getPostData() {
		
		JSONObject paraJSONObject = new JSONObject();
		try {
			paraJSONObject.put("token", token);
			paraJSONObject.put("language", language);
			paraJSONObject.put("gameId", gameId);
			paraJSONObject.put("coins", coins);
			
			JSONArray answers = new JSONArray();
			int size = questions.size();
			for (int i = 0; i < size; i++) {
				SpeedQuestion speedQuestion = questions.get(i);
				JSONObject answer = new JSONObject();
				answer.put("id", speedQuestion.getId());
				answer.put("answer", speedQuestion.getAnswer());
				answer.put("content", speedQuestion.getContent());
				// Writes each answer by index, so the array positions match the list positions.
				answers.put(i, answer);
			}
			paraJSONObject.put("answers", answers);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return paraJSONObject.toString();
	}

}
