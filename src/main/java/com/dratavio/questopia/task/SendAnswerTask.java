/*
 * Submits a game's answered questions to the server and routes the result. The constructor starts
 * the inherited timer, with no spinner. run serializes each Question with its chosen answer ids
 * and options, posts them, then parses a ServerResponse on the UI thread. The success code passes
 * the award to afterSendAnswer.afterSend. Other codes show ErrorCodeDialog, after which one code
 * restarts MainActivity for a full reload and the rest go to sendError. A missing or unparsable
 * reply leads to showRetryDialog, which queues a new SendAnswerTask with the same list.
 */
package com.dratavio.questopia.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBExecutionPool;
import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.MainActivity;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.Option;
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAnswerTask extends BaseThread{
	private final static String TAG = "SendAnswerTask";
	private Context context;
	private String token;
	private String language;
	private long gameId;
	/**
	 * The retry task receives this same list reference, so changes made to it before a retry are
	 * sent in that retry.
	 */
	private List<Question> questions;
	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;
	private AfterSendData afterSendAnswer;


	public SendAnswerTask(Context context, String token, String language,
			long gameId, List<Question> questions, AfterSendData afterSendAnswer) {
		super();
		this.context = context;
		this.token = token;
		this.language = language;
		this.gameId = gameId;
		this.questions = questions;
		this.afterSendAnswer = afterSendAnswer;
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}

	@Override
	protected void showRetryDialog() {
		// Set before the activity checks, so even when no dialog can be shown, a pending UI
		// callback from run still returns early.
		isShowRetryDialog = true;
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

		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			@Override
			public void dialogDissmiss() {
			}

			@Override
			public void clickButton2() {
			}

			@Override
			public void clickButton1() {
				// Retry queues a new task built from this task's arguments. Dismissing the dialog
				// leaves the timer as it is.
				GBExecutionPool.getExecutor().execute(
						new SendAnswerTask(context, token, language,
								gameId, questions, afterSendAnswer));
			}
		}).showMessageDialog(true,
						context.getString(R.string.check_your_connection),
						false, context.getString(R.string.check_and_try_again),
						false, 0, context.getString(R.string.retry), null);
	}


	@Override
	public void run() {
		String data = getPostData();
		QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
		String urlMessage = application.getUrlMessage();
		if (urlMessage == null || urlMessage.trim().equals("")) {
			urlMessage = context.getString(R.string.server_url);
		}
		String urlSendAnswer = urlMessage + context.getString(R.string.url_send_answer);
		GBLogUtil.i(TAG, "sendAnswerUrl:" + urlSendAnswer);
		sparseArray = httpServerConection.connect(urlSendAnswer, data, "POST",
				"json");
		
		// The flag is checked on the worker thread here and again on the UI thread below, because
		// showRetryDialog may set it between the two checks.
		if (!isShowRetryDialog) {
			final Activity activity = (Activity) context;
			if (activity == null) {
				stopTimer();
				return;
			}
			if (activity.isFinishing()) {
				stopTimer();
				return;
			}
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					stopTimer();
					if (isShowRetryDialog) {
						return;
					}
					// A null result or a first key of 0 skips parsing and shows the retry dialog
					// instead.
					if (sparseArray != null && sparseArray.keyAt(0) != 0) {
						isShowRetryDialog = true;
						String response = sparseArray.valueAt(0);
						GBLogUtil.i(TAG, "response:" + response);
						ObjectMapper mapper = new ObjectMapper();
						try {
							ServerResponse serverResponse = mapper.readValue(
									response, ServerResponse.class);
							String errorCode = serverResponse.getErrorCode();
							// Only this code is treated as success. Any other code shows
							// ErrorCodeDialog; once it is tapped, codes other than GB3105117 go
							// to afterSendAnswer.sendError.
							if (errorCode.equals("GB3100000")) {
								afterSendAnswer.afterSend(serverResponse.getAward());
							} else {
								new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {

									@Override
									public void handle(String errorCode) {
										// Reload all data in the main screen for this error code
										if(errorCode.equalsIgnoreCase("GB3105117")) {
											// The reload flag goes into the extras and the current
											// activity is finished. context is already known to be
											// an Activity from the cast in run.
											Intent intent = new Intent(context, MainActivity.class);
											Bundle data = new Bundle();
							            	data.putInt("isNeedGetAllData", MainActivity.NEED_GET_ALL_DATA);
							            	intent.putExtras(data);		
											context.startActivity(intent);
											((Activity)context).finish();
										} else {
											// Every error code other than the reload one is passed
											// to the caller after the dialog is tapped.
											afterSendAnswer.sendError(errorCode);
										}
									}
								}).showErrorDialog(context,
												errorCode);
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
						if(!isShowRetryDialog) {
							showRetryDialog();
						}
						
					}
				}
			});
		}
	}
	
	/**
	 * Payload shape: token, language, gameId and an "answers" array. For example, a question with
	 * answer ids {2, 5} and two options becomes
	 * {"id":..,"answerId":[2,5],"content":..,"score":..,"options":[{..},{..}]}.
	 */
	private String getPostData() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("token", token);
			jObject.put("language", language);

			jObject.put("gameId", gameId);
			
			JSONObject answerObject = new JSONObject();
			JSONArray jArray = new JSONArray();
			// Needs a non-null list and, for each question, non-null answer ids and options. An
			// empty list sends "answers": [].
			int questionSize = questions.size();
			for(int i = 0; i < questionSize; i++) {
				Question question = questions.get(i);
				JSONObject questionJObject = new JSONObject();
				questionJObject.put("id", question.getId());
				JSONArray answerIds = new JSONArray();
				int[] ids = question.getAnswerId();
				int answerLength = ids.length;
				for(int j = 0; j < answerLength; j++) {
					answerIds.put(j, ids[j]);
				}
				questionJObject.put("answerId", answerIds);
				questionJObject.put("content", question.getContent());
				String questionImgUrl = question.getImgUrl();
				// The imgUrl key is written only when a value exists, for both questions and
				// options.
				if(questionImgUrl != null) {
					questionJObject.put("imgUrl", question.getImgUrl());
				}
				questionJObject.put("score", question.getScore());
				
				Option[] options = question.getOptions();
				int optionsLength = options.length;
				JSONArray optJsonArray = new JSONArray();
				for(int j = 0; j < optionsLength; j++) {
					JSONObject optObject = new JSONObject();
					Option option = options[j];
					optObject.put("id", option.getId());
					optObject.put("content", option.getContent());
					String imgUrl = option.getImgUrl();
					if(imgUrl != null) {
						optObject.put("imgUrl", option.getImgUrl());
					}
					optJsonArray.put(j,optObject);
				}
				questionJObject.put("options", optJsonArray);
				jArray.put(i, questionJObject);
			}
			
			jObject.put("answers", jArray);
			
		} catch (JSONException e) {
			// A JSONException stops building partway and the partial object is still sent. If it
			// is thrown inside the loop, "answers" is missing because it is added last.
			e.printStackTrace();
		}

		return jObject.toString();
	}
}
