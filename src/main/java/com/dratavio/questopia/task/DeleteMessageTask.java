/*
 * Asks the server to delete one message and reports the result on the UI thread. The constructor
 * shows a cancelable progress dialog and starts the inherited timer. run then posts the token,
 * language and message id as JSON on a worker thread and passes the reply to a runnable on the UI
 * thread. A reply with the success code goes to the AfterSendData callback with its award, and
 * other codes open an error dialog. A missing or unparsable reply leads to a retry dialog, which
 * submits a fresh copy of the task.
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

public class DeleteMessageTask extends BaseThread {

	private static final String TAG = "DeleteMessageTask";
	
	private Context context;
	private ProgressDialog dialog;
	private String token;
	private String language;
	private long messageId;
	private GBHttpServerConection httpServerConection;

	public AfterSendData afterDeleteMessage;
	private SparseArray<String> sparseArray;
	public DeleteMessageTask(Context context, String token, String language,
			long messageId, AfterSendData afterDeleteMessage){
		this.context = context;
		this.token = token;
		this.language = language;
		this.messageId = messageId;
		this.afterDeleteMessage = afterDeleteMessage;
		
		// ProgressDialog.show creates a dialog, so the task must be built on a thread with a
		// Looper, normally the UI thread; the retry button builds its copy from a click callback.
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}
	
	@Override
	protected void showRetryDialog() {
		// A context that is not an Activity makes the cast throw, which is caught, so in that case
		// no dialog is shown, just as with a finishing activity.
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
		// Setting the inherited flag makes a pending result runnable return at its first check,
		// instead of dismissing the dialog or handling a reply.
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
				// A retry builds a new task with the same arguments, which shows its own progress
				// dialog, and runs it on the shared executor; this instance is not run again.
				GBExecutionPool.getExecutor().execute(
						new DeleteMessageTask(context, token, language, messageId, afterDeleteMessage));
			}
		}).showMessageDialog(true, context.getString(R.string.check_your_connection),
						false, context.getString(R.string.check_and_try_again), false, 0, 
						context.getString(R.string.retry), null);
	}
	
	@Override
	public void run() {
		String postData = getPostData();
		GBLogUtil.i(TAG, postData);
		
		QuestopiaApplication app = (QuestopiaApplication)context.getApplicationContext();
		
		String url = app.getUrlMessage();
		
		if (url == null || url.trim().equals("")) {
			url = context.getString(R.string.server_url);
		}
		
		String deleteMessageUrl = url + context.getString(R.string.url_delete_message);
		GBLogUtil.i(TAG, "deleteMessageUrl:" + deleteMessageUrl);
		
		sparseArray = httpServerConection.connect(deleteMessageUrl, postData, "POST", "json");
		
		// The flag is checked here and again inside the runnable, because it can be set between
		// the network call returning and the runnable running.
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
						
						// Index 0 of the returned array holds the reply. A non-null array with a
						// non-zero first key is parsed, and anything else is treated as a failed
						// connection.
						if (sparseArray != null && sparseArray.keyAt(0) != 0){
							isShowRetryDialog = true;
							String response = sparseArray.valueAt(0);
							GBLogUtil.i(TAG, "response:" + response);
							
							ObjectMapper mapper = new ObjectMapper();
							try {
								ServerResponse severResponse = mapper.readValue(
										response, ServerResponse.class);
								String errorCode = severResponse.getErrorCode();
								// Only this code counts as success; with a null callback the
								// success passes silently.
								if (errorCode.equals("GB3100000")){
									if (afterDeleteMessage != null) {
										afterDeleteMessage.afterSend(severResponse.getAward());
									}
								}else {
									ErrorCodeDialog errorCodeDialog = new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
										
										@Override
										public void handle(String errorCode) {

										}
									});
									
									errorCodeDialog.showErrorDialog(context, errorCode);
								}
								
							} catch (JsonParseException e) {
								// A body that cannot be parsed is logged and the retry dialog
								// is shown.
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
				// With no live activity to report to, the timer is still stopped and the reply is
				// dropped.
				stopTimer();
			}
		}
	}

	/**
	 * A JSONException is only logged, so the string then holds just the fields put before it.
	 */
	private String getPostData(){
		JSONObject jObject = new JSONObject();
		
		try {
			jObject.put("token", token);
			jObject.put("language", language);
			jObject.put("messageId", messageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jObject.toString();
	}
}
