/*
 * Asks a fixed endpoint for the base server URL that the other tasks read from the application
 * object. The constructor shows a non-cancelable progress dialog. run posts the app id, version
 * and device type, then on the UI thread dismisses the dialog, stores the URL and calls
 * AfterGetServerUrl. The callback runs whether or not a URL was obtained, so when none was,
 * callers continue with the fallback URL.
 */
package com.dratavio.questopia.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GetServerUrlTask implements Runnable {

	private static final String TAG = "GetServerUrlTask";
	
	private Context context;
	private String appId;
	private String appVersion;
	private String deviceType;
	
	private ProgressDialog dialog;
	private SparseArray<String> sparseArray;
	private AfterGetServerUrl afterGetServerUrl;
	
	private GBHttpServerConection httpServerConection;
	
	public GetServerUrlTask(Context context, String appId, String appVersion, String deviceType, AfterGetServerUrl afterGetServerUrl) {
		this.context = context;
		this.appId = appId;
		this.appVersion = appVersion;
		this.deviceType = deviceType;
		this.afterGetServerUrl = afterGetServerUrl;
		
		dialog = ProgressDialog.show(context, null, null);
		// Non-cancelable, so the spinner stays until the posted Runnable dismisses it.
		dialog.setCancelable(false);
		ProgressBar progressBar = new ProgressBar(context);
		dialog.setContentView(progressBar);
		httpServerConection = new GBHttpServerConection();
	}
	
	public void run() {
		String data = getPostData();
		GBLogUtil.i(TAG, data);
		
		// This URL comes only from a resource, not from the application object that this task
		// fills in.
		String serverUrl = context.getString(R.string.get_server_url);
		GBLogUtil.i(TAG, "getServerUrl:" + serverUrl);
		sparseArray = httpServerConection.connect(serverUrl, data, "POST", "json");
		Activity activity = (Activity) context;
		// When the activity is finishing, nothing is posted, so the dialog is not dismissed and
		// the callback is not called.
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					
					if (sparseArray != null && sparseArray.keyAt(0) != 0) {
						String response = sparseArray.valueAt(0);
						GBLogUtil.i(TAG, "response:" + response);
						
						QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
						// Cleared first, so a reply that fails to parse or lacks the "success"
						// code leaves the URL empty and the other tasks fall back to
						// R.string.server_url.
						application.setUrlMessage("");
						try {
							JSONObject responseJSONObject = new JSONObject(response);
							JSONObject dataJSONObject = responseJSONObject.getJSONObject("data");
							String errorCode = dataJSONObject.getString("errorCode");
							if (errorCode.equals("success")) {
								//在这里更新到全局变量
								String urlMessage = dataJSONObject.getString("urlMessage");
								// The trailing slash lets the other tasks append path resources
								// directly. For example, a urlMessage "x" is stored as "x/".
								application.setUrlMessage(urlMessage + "/");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (afterGetServerUrl != null) {
							afterGetServerUrl.afterGetUrl();
						}
					} else {
						//服务器忙碌
						
						Toast.makeText(context, context.getString(R.string.server_unable), Toast.LENGTH_SHORT).show();
						if (afterGetServerUrl != null) {
							afterGetServerUrl.afterGetUrl();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Nests the fields under info: {"info":{"appId":…,"appVersion":…,"deviceType":…}}.
	 */
	private String getPostData() {
		JSONObject jsonObject = new JSONObject();
		JSONObject infoJSONObject = new JSONObject();
		
		try {
			infoJSONObject.put("appId", appId);
			infoJSONObject.put("appVersion", appVersion);
			infoJSONObject.put("deviceType", deviceType);
			jsonObject.put("info", infoJSONObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	public interface AfterGetServerUrl {
		public void afterGetUrl();
	}

}
