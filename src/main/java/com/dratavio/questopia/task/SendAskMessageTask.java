/*
 * Sends an ask message about an item, naming either one sending user or a list of users, and
 * reports the outcome to an optional callback. The constructor shows a cancelable spinner and
 * starts the inherited timer. run posts the JSON, then on the UI thread dismisses the spinner and
 * parses a ServerResponse. The success code passes the award to afterSend. Other codes show
 * ErrorCodeDialog, and only one of them is forwarded to sendError. No reply or a parse failure
 * shows the retry dialog, whose Retry button queues a new task with the same arguments.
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
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAskMessageTask extends BaseThread{
	private final static String TAG = "SendAskMessageTask";
	private Context context;
	private String token;
	private String language;
	private int askItemType;
	private int askItemId;
	private int sendType;
	private String facebookRequstId;
	/**
	 * Serialized only when fromUser is null.
	 */
	private ArrayList<User> fromUsers;

	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;
	/**
	 * May be null; every call on it below is guarded.
	 */
	private AfterSendData afterSendMessage;
	private ProgressDialog dialog;
	private User fromUser;
	

	public SendAskMessageTask(Context context, String token, String language,
			int askItemType, int askItemId, User fromUser, int sendType, 
			String facebookRequstId,
			ArrayList<User> fromUsers, AfterSendData afterSendMessage) {
		super();
		this.context = context;
		this.token = token;
		this.language = language;
		this.askItemType = askItemType;
		this.askItemId = askItemId;
		this.fromUser = fromUser;
		this.sendType = sendType;
		this.facebookRequstId = facebookRequstId;
		this.fromUsers = fromUsers;
		this.afterSendMessage = afterSendMessage;
		// Built with ProgressDialog.show, so the task has to be constructed on the UI thread.
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}

	@Override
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
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Set only after the activity checks pass. When no dialog can be shown, the flag stays
		// unset and the spinner stays up.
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
				// Retry queues a new task with the same arguments; its constructor shows a new
				// spinner.
				GBExecutionPool.getExecutor().execute(
						new SendAskMessageTask(context, token, language,
								askItemType, askItemId, fromUser, sendType, facebookRequstId,
								fromUsers, afterSendMessage));
			}
		})
				.showMessageDialog(true,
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
		String urlSendAskMessage = urlMessage + context.getString(R.string.url_send_ask_message);
		GBLogUtil.i(TAG, "sendAskMessageUrl:" + urlSendAskMessage);
		sparseArray = httpServerConection.connect(urlSendAskMessage, data, "POST",
				"json");
		
		// A flag already set means the retry dialog took over, so the reply is dropped without
		// stopping the timer.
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
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// A null result or a first key of 0 goes to the retry dialog; anything else is
					// parsed.
					if (sparseArray != null && sparseArray.keyAt(0) != 0) {
						isShowRetryDialog = true;
						String response = sparseArray.valueAt(0);
						GBLogUtil.i(TAG, "response:" + response);
						ObjectMapper mapper = new ObjectMapper();
						try {
							ServerResponse serverResponse = mapper.readValue(
									response, ServerResponse.class);
							String errorCode = serverResponse.getErrorCode();
							if (errorCode.equals("GB3100000")) {
								// On success with no callback, nothing further happens apart from
								// the spinner already being dismissed.
								if(afterSendMessage != null) {
									afterSendMessage.afterSend(serverResponse.getAward());	
								}
								
							} else {
								new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {

									@Override
									public void handle(String errorCode) {
										// Other codes only close the dialog. This code reaches
										// sendError only when a callback was given.
										if (errorCode
												.equals("GB3105139") && afterSendMessage != null) {
											afterSendMessage.sendError(errorCode);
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
	 * fromUser takes precedence: if both are given, only "fromUser" with just the id is sent. For
	 * example, a null fromUser and two users give
	 * "fromUsers":[{"id","displayname","imgUrl"},{...}]. If both are null, neither key appears.
	 */
	private String getPostData() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("token", token);
			jObject.put("language", language);
			jObject.put("askItemType", askItemType);
			jObject.put("askItemId", askItemId);
			jObject.put("sendType", sendType);
			// The key is sent with this exact spelling. A null value is omitted, since org.json
			// removes keys put with null.
			jObject.put("facebookRequstId", facebookRequstId);
			if(fromUser != null) {
				JSONObject jObject2 = new JSONObject();
				jObject2.put("id", fromUser.getId());
				jObject.put("fromUser", jObject2);
			} else if(fromUsers != null) {
				int size = fromUsers.size();
				JSONArray jArray = new JSONArray();
				for(int i = 0; i < size; i++) {
					JSONObject jObject2 = new JSONObject();
					User user = fromUsers.get(i);
					jObject2.put("id", user.getId());
					jObject2.put("displayname", user.getDisplayname());
					jObject2.put("imgUrl", user.getImgUrl());
					jArray.put(i, jObject2);
				}			
				jObject.put("fromUsers", jArray);
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObject.toString();
	}
	
}
