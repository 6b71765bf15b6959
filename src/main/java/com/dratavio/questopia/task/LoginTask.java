/*
 * Sends a login request built from third-party sign-in and device details on a worker thread, then
 * handles the reply on the UI thread. Because the constructor shows a spinner and starts the
 * inherited timer, the task has to be built on the UI thread and then run by an executor. In run,
 * the JSON is posted to the configured base URL plus the login path. On the success code, the
 * returned User is stored in QuestopiaApplication and afterLogin receives the award. Other codes
 * show ErrorCodeDialog, and a missing or unparsable reply leads to showRetryDialog, which can
 * queue a fresh LoginTask with the same arguments.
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
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;
import com.dratavio.widgets.ErrorCodeDialog;
import com.dratavio.widgets.QuestopiaDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends BaseThread{
	private final static String TAG = "LoginTask";
	private Context context;
	private String thirdPartyToken;
	private String language;
	private String thirdPartyType;
	private String imgUrl; 
	private String deviceId;
	/**
	 * Sent to the server under the key "pushToken", not under its own name.
	 */
	private String imeNumber;
	private String deviceType;
	private String displayName;
	private int timeZoneOffset;
	private GBHttpServerConection httpServerConection;
	/**
	 * Written by connect on the worker thread in run, then read inside the Runnable that run posts
	 * to the UI thread.
	 */
	private SparseArray<String> sparseArray;
	private AfterSendData afterLogin;
	private ProgressDialog dialog;

	public LoginTask(Context context, String thirdPartyToken, String language,
			String thirdPartyType, String imgUrl, String deviceId, String imeNumber,
			String deviceType, String displayName, int timeZoneOffset, AfterSendData afterLogin) {
		super();
		this.context = context;
		this.language = language;
		this.thirdPartyToken = thirdPartyToken;
		this.thirdPartyType = thirdPartyType;
		this.imgUrl = imgUrl;
		this.deviceId = deviceId;
		this.imeNumber = imeNumber;
		this.deviceType = deviceType;
		this.displayName = displayName;
		this.timeZoneOffset = timeZoneOffset;
		this.afterLogin = afterLogin;
		// ProgressDialog.show needs a Looper thread, normally the UI thread. The default layout is
		// replaced by a bare ProgressBar. Being cancelable lets Back dismiss the spinner, but
		// nothing here stops the request when that happens.
		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(true);
		dialog.setContentView(new ProgressBar(context));
		httpServerConection = new GBHttpServerConection();
		startTimer();
	}


	@Override
	protected void showRetryDialog() {
		try {
			// If the context is not an Activity, the cast throws ClassCastException. That case,
			// like a finishing activity, returns without dismissing the spinner or setting the
			// flag.
			Activity activity = (Activity)context;
			if(activity == null) {
				return;
			}
			if(activity.isFinishing()) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Set before the dialog appears so that run's UI callback, if still pending, returns
		// without handling the reply.
		isShowRetryDialog = true;
		new QuestopiaDialog(context, new QuestopiaDialog.OnDialogInterface() {
			@Override
			public void dialogDissmiss() {
				stopTimer();
			}

			@Override
			public void clickButton2() {}

			@Override
			public void clickButton1() {
				// Retry runs a fresh task instead of this one, so its constructor supplies a new
				// spinner and timer; this task's flag stays set.
				GBExecutionPool.getExecutor().execute(new LoginTask(context, thirdPartyToken, language, thirdPartyType, imgUrl, deviceId, imeNumber, deviceType, displayName, timeZoneOffset, afterLogin));
			}
		})
		.showMessageDialog(true,
				context.getString(R.string.check_your_connection), false, context.getString(R.string.check_and_try_again),
				false, 0, context.getString(R.string.retry),
				null);
	}

	@Override
	public void run() {
		String data = getPostData();
		QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
		String urlMessage = application.getUrlMessage();
		// A null or blank URL from the application falls back to the server_url resource before
		// the login path is appended.
		if(urlMessage == null || urlMessage.trim().equals("")) {
			urlMessage = context.getString(R.string.server_url);
		}
		String urlLogin = urlMessage + context.getString(R.string.url_login);
		GBLogUtil.i(TAG, "loginUrl:" + urlLogin);
		sparseArray = httpServerConection.connect(urlLogin, data, "POST", "json");
		// Runs after the request whatever its outcome. A non-blank imgUrl is saved as the
		// portrait; otherwise the stored portrait string is cleared.
		if(imgUrl != null && !imgUrl.trim().equals("")) {
			Util.savePortrait(context, imgUrl);
		} else {
			QuestopiaPref pref = new QuestopiaPref(context);
			pref.putString("portrait_baseb4_str", "");
		}
		// If the flag is already set, the reply is dropped and stopTimer is not called on this
		// path.
		if(!isShowRetryDialog) {
			final Activity activity = (Activity)context;
			if(activity == null) {
				stopTimer();
				return;
			}
			if(activity.isFinishing()) {
				stopTimer();
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopTimer();
					if(isShowRetryDialog) {
						return;
					}
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// Only a non-null result whose first key is not 0 is parsed; a null result or
					// a first key of 0 goes to the retry dialog below.
					if(sparseArray != null && sparseArray.keyAt(0) != 0) {
						isShowRetryDialog = true;
						String response = sparseArray.valueAt(0);
						GBLogUtil.i(TAG, "response:" + response);
						ObjectMapper mapper = new ObjectMapper();
						try {
							ServerResponse serverResponse = mapper.readValue(response, ServerResponse.class);
							String errorCode = serverResponse.getErrorCode();
							// The user is stored in the application before afterLogin runs, so the
							// callback can read it. The error dialog's tap handler is empty, so
							// any other code only informs the user.
							if(errorCode.equals("GB3100000")) {
									User user = serverResponse.getUser();
									QuestopiaApplication app = (QuestopiaApplication)activity.getApplication();
									app.setUser(user);
									afterLogin.afterSend(serverResponse.getAward());
							} else {
								new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
									
									@Override
									public void handle(String errorCode) {
									}
								}).showErrorDialog(context, errorCode);
							}
						} catch (JsonParseException e) {
							// Parse errors are printed and lead to the retry dialog. The spinner is
							// already gone.
							e.printStackTrace();
							showRetryDialog();
						} catch (JsonMappingException e) {
							e.printStackTrace();
							showRetryDialog();
						} catch (IOException e) {
							// JsonParseException and JsonMappingException are subclasses of
							// IOException, which is why they are caught first; all three end in
							// the same retry dialog.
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
	 * Builds a flat JSON object. With org.json, putting a null value removes the key, so null
	 * arguments are left out of the payload.
	 */
	private String getPostData() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("thirdPartyToken", thirdPartyToken);
			jObject.put("language", language);
			jObject.put("thirdPartyType", thirdPartyType);
			jObject.put("imgUrl", imgUrl);
			jObject.put("deviceId", deviceId);
			jObject.put("pushToken", imeNumber);
			jObject.put("deviceType", deviceType);
			jObject.put("displayName", displayName);
			jObject.put("timeZoneOffset", timeZoneOffset);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObject.toString();
	}
}
