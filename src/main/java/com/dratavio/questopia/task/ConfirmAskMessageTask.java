/*
 * Confirms one message by id on the server, with a progress dialog, the inherited timer and a
 * retry dialog. The constructor shows the progress dialog and starts the timer. run posts the body
 * from getPostData on a worker thread and passes the result to a UI-thread runnable. That runnable
 * shows a retry dialog, calls AfterSendData with the award, or shows an error dialog. The
 * inherited isShowRetryDialog flag makes the worker thread, the runnable and the retry dialog act
 * on only one outcome.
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

public class ConfirmAskMessageTask extends BaseThread {

	private static final String TAG = "ConfirmAskMessageTask";
	private Context context;
	private String token;
	private String language;
	private long messageId;
	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;
	private ProgressDialog dialog;
	private AfterSendData afterConfirmMessage;

	/**
	 * Shows a cancellable progress dialog, so it needs a Looper thread, normally the UI thread;
	 * the retry button calls it again from there.
	 */
	public ConfirmAskMessageTask(Context context, String token, String language,
			long messageId, AfterSendData afterConfirmMessage) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.messageId = messageId;
		this.afterConfirmMessage = afterConfirmMessage;
		this.dialog = ProgressDialog.show(context, null, null);
		this.dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}

	@Override
	protected void showRetryDialog() {
		// A non-Activity context makes the cast throw. This is caught and treated like a null or
		// finishing activity: no dialog is shown and the flag stays unchanged.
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
		isShowRetryDialog = true;
		 new QuestopiaDialog(context,
				 new QuestopiaDialog.OnDialogInterface() {
					
					@Override
					public void clickButton2() {
					}
					
					@Override
					public void clickButton1() {
						// Submits a fresh task for the same messageId instead of reusing this
						// instance.
						GBExecutionPool.getExecutor().execute(
								new ConfirmAskMessageTask(context, token, language, 
										messageId, afterConfirmMessage));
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
		String confirmAskUrl = application.getUrlMessage();
		if(confirmAskUrl == null || confirmAskUrl.trim().equals("")) {
			confirmAskUrl = context.getString(R.string.server_url);
		}
		confirmAskUrl += context.getString(R.string.url_confirm_ask);
		GBLogUtil.i(TAG, "confirmAskUrl:" + confirmAskUrl);
		sparseArray = httpServerConection.connect(confirmAskUrl, 
				message, "POST", "json");
		if(isShowRetryDialog) {
			return ;
		}
		// Unlike the purchase task, this stops the timer when no live activity remains to receive
		// the result.
		Activity activity = (Activity)context;
		if(activity == null) {
			stopTimer();
			return ;
		} else {
			if(activity.isFinishing()) {
				stopTimer();
				return ;
			}
		}
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				stopTimer();
				// Checked again on the UI thread because the retry dialog can appear between
				// posting this runnable and running it.
				if(isShowRetryDialog) {
					return ;
				}
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if(sparseArray == null ||
						sparseArray.keyAt(0) == 0) {
					if(!isShowRetryDialog) {
						showRetryDialog();
					}
				} else {
					// Set before parsing. showRetryDialog does not read the flag, so the catch
					// blocks below still show a retry dialog for an unreadable reply.
					isShowRetryDialog = true;
					String response = sparseArray.valueAt(0);
					GBLogUtil.i(TAG, "response:" + response);
					ObjectMapper mapper = new ObjectMapper();
					try {
						ServerResponse serverResponse = mapper
								.readValue(response, ServerResponse.class);
						String errorCode = serverResponse.getErrorCode();
						// success code
						if(errorCode.equals("GB3100000")) {
							if(afterConfirmMessage != null) {
								afterConfirmMessage.afterSend(serverResponse.getAward());
							}
						} else {
							// The tap handler is empty: a non-success code only shows its error
							// dialog, with no callback.
							new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
								@Override
								public void handle(String errorCode) {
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
	}
	
	/**
	 * Produces, for example, {token, language, messageId: 42}. A JSONException is only logged, and
	 * the partial object is still returned and sent.
	 */
	private String getPostData() {
		JSONObject message = new JSONObject();
		try {
			message.put("token", token);
			message.put("language", language);
			message.put("messageId", messageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message.toString();
	}

}
