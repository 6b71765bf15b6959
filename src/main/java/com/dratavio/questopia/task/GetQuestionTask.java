/*
 * Requests a batch of questions from the server behind a progress dialog and passes them to an
 * AfterGetQuestion callback on the UI thread. The constructor shows the dialog and starts the
 * inherited timer, so the task is created on the UI thread. run then does the blocking POST and is
 * meant for an executor, as the retry path shows. The inherited isShowRetryDialog flag is shared
 * with BaseThread. The reply path sets it before parsing, showRetryDialog sets it before opening
 * its dialog, and a set flag makes run drop the reply. A parse failure or a missing reply opens a
 * retry dialog whose button queues a fresh task with the same arguments.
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
import com.dratavio.questopia.model.Question;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetQuestionTask extends BaseThread {

	private static final String TAG = "GetQuestionTask";
	
	private Context context;
	private String token;
	private String language;
	private int count;
	private long gameId;
	
	private ProgressDialog dialog;
	private SparseArray<String> sparseArray;
	private AfterGetQuestion afterGetQuestion;
	
	private GBHttpServerConection httpServerConection;
	
	public GetQuestionTask(Context context, String token, String language, int count, long gameId, AfterGetQuestion afterGetQuestion) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.count = count;
		this.gameId = gameId;
		this.afterGetQuestion = afterGetQuestion;
		
		dialog = ProgressDialog.show(context, null, null);
		// A cancelable spinner lets the user dismiss it, but the request in run keeps going and
		// its result is still handled.
		dialog.setCancelable(true);
		ProgressBar progressBar = new ProgressBar(context);
		dialog.setContentView(progressBar);
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}
	
	public void run() {
		String data = getPostData();
		
		QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
		String getQuestionUrl = application.getUrlMessage();
		if (getQuestionUrl == null || getQuestionUrl.trim().equals("")) {
			getQuestionUrl = context.getString(R.string.server_url);
		}
		getQuestionUrl = getQuestionUrl + context.getString(R.string.url_get_question);
		GBLogUtil.i(TAG, "getQuestionUrl:" + getQuestionUrl);
		sparseArray = httpServerConection.connect(getQuestionUrl, data, "POST", "json");
		// The flag is checked here and again inside the posted Runnable, so a flag set while the
		// post waited in the UI queue still stops the handling.
		if (!isShowRetryDialog) {
			Activity activity = (Activity) context;
			// If the activity is gone, nothing is shown and only the timer is stopped.
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {
					
					public void run() {
						stopTimer();
						if (isShowRetryDialog) {
							return;
						}
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						
						// A parsed matching reply with a null or empty question list calls
						// nothing. The spinner is already dismissed and no other dialog opens.
						if (sparseArray != null && sparseArray.keyAt(0) != 0) {
							isShowRetryDialog = true;
							String response = sparseArray.valueAt(0);
							GBLogUtil.i(TAG, "response:" + response);
							
							ObjectMapper mapper = new ObjectMapper();
							ServerResponse serverResponse;
							try {
								serverResponse = mapper.readValue(response, ServerResponse.class);
								String errorCode = serverResponse.getErrorCode();
								if (errorCode.equals("GB3100000")) {
									ArrayList<Question> question = serverResponse.getQuestion();
									if (question != null && !question.isEmpty() && afterGetQuestion != null) {
										afterGetQuestion.afterGetQuestion(question, serverResponse.getAward());
									}
								} else {
									//有errorCode
									
									ErrorCodeDialog dialog = new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
										
										@Override
										public void handle(String errorCode) {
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
							//服务器忙碌
							showRetryDialog();
						}
					}
				});
			} else {
				stopTimer();
			}
		}
	}
	
	/**
	 * Returns without setting the flag when the context is not a live Activity. The catch covers a
	 * failed cast.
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
			
			@Override
			public void dialogDissmiss() {
			}
			
			@Override
			public void clickButton2() {
			}
			
			@Override
			public void clickButton1() {
				// Runs from the dialog button on the UI thread, so the new task can show its own
				// progress dialog before its run is queued.
				GBExecutionPool.getExecutor().execute(new GetQuestionTask(context, token, language, count, gameId, afterGetQuestion));
			}
		});
		baseDialog.showMessageDialog(true, context.getString(R.string.check_your_connection), false, context.getString(R.string.check_and_try_again), false, 0,
				context.getString(R.string.retry), null);
	}
	
	/**
	 * Optional fields: token is omitted when null and gameId when -1. Example: a null token,
	 * language "en", count 10 and gameId -1 give {"language":"en","count":10}.
	 */
	private String getPostData() {
		JSONObject jsonObject = new JSONObject();
		try {
			if (token != null) {
				jsonObject.put("token", token);
			}
			jsonObject.put("language", language);
			jsonObject.put("count", count);
			if (gameId != -1) {
				jsonObject.put("gameId", gameId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	public interface AfterGetQuestion {
		/**
		 * Receives the non-empty question list and the reply's award.
		 */
		public void afterGetQuestion(ArrayList<Question> question, Award award);
	}

}
