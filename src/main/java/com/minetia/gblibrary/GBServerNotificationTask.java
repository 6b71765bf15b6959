/*
 * Asks a server for the newest notification message and hands the parsed result to a callback on
 * the UI thread. The constructor stores the app and device details and at once shows a
 * non-cancelable progress dialog, so it must be built where a dialog can be shown. run then builds
 * a JSON body and posts it through GBHttpServerConection. It then switches to the UI thread of the
 * context, which must be an Activity, to close the dialog, parse the reply and call
 * AfterGetResult.
 */
package com.minetia.gblibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GBServerNotificationTask implements Runnable {

	private static final String TAG = "GetServerInfoTask";
	private Context context;
	private String serverUrl;

	private String appId;
	private String appVersion;
	private String deviceType;
	private String deviceId;
	private String deviceLang;
	private String note;
	/**
	 * Sent to the server with each request. parseServerInfo returns the id of the received message
	 * under the same key, so a caller can pass it in next time.
	 */
	private int lastNofitificationId = 0;
	private ProgressDialog dialog;

	private AfterGetResult afterGetResult;

	/**
	 * Receives null when the server gave no usable reply. Otherwise it gets a map with code and
	 * message, plus lastNofitificationId when a real message arrived.
	 */
	public interface AfterGetResult {
		public void handleResult(Map<String, Object> resultMap);
	}

	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;

	public GBServerNotificationTask(Context context, String appId, String appVersion, String deviceType,
			String deviceId, String deviceLang, String note, String serverUrl, int lastNofitificationId, AfterGetResult afterGetResult) {
		this.context = context;
		this.appId = appId;
		this.appVersion = appVersion;
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.deviceLang = deviceLang;
		this.note = note;
		this.serverUrl = serverUrl;
		this.lastNofitificationId = lastNofitificationId;

		this.afterGetResult = afterGetResult;

		dialog = ProgressDialog.show(context, null, null);
		dialog.setCancelable(false);
		dialog.setContentView(new ProgressBar(context));

		httpServerConection = new GBHttpServerConection();
	}

	@Override
	public void run() {
		String data = getUpdateData(appId, appVersion, deviceType,
				deviceId, deviceLang,note,
				lastNofitificationId);
		GBLogUtil.i(TAG, data);
		sparseArray = httpServerConection.connect(serverUrl, data,
				"POST",
				"json");
		Activity activity = (Activity) context;
		// If the activity is gone or finishing, nothing is posted, so neither the dialog dismissal
		// nor the callback happens.
		if(activity!=null&&!activity.isFinishing())
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				Map<String, Object> resultMap = null;
				// A non-zero first key is taken as a reply, and its first value as the body.
				// Otherwise a toast shows and the callback still runs with a null map.
				if (sparseArray != null && sparseArray.keyAt(0)!=0) {
					String response = sparseArray.valueAt(0);
					GBLogUtil.i(TAG, "response:" + response);
					resultMap = parseServerInfo(response);
				} else {
					Toast.makeText(context, 
							context.getString(R.string.server_unable),
							Toast.LENGTH_SHORT).show();
				}

				// if there is no communication with server, should also show
				// alert message.
				if (afterGetResult != null) {
					afterGetResult.handleResult(resultMap);
				}
			}
		});
	}

	/**
	 * Wraps the fields in an "info" object, e.g. {"info":{"appId":...,"lastNofitificationId":0}}.
	 * A JSONException leaves whatever had been put so far.
	 */
	private String getUpdateData(String appId, String appVersion,
			String deviceType, String deviceId, String deviceLang,String note,
			int lastNofitificationId) {
		JSONObject jsonObject = new JSONObject();
		JSONObject object = new JSONObject();
		try {
			object.put("appId", appId);
			object.put("appVersion", appVersion);
			object.put("deviceType", deviceType);
			object.put("deviceId", deviceId);
			object.put("deviceLang", deviceLang);
			object.put("note", note);
			object.put("lastNofitificationId", lastNofitificationId);
			jsonObject.put("info", object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	private Map<String, Object> parseServerInfo(String json) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject responseContent = jsonObject.getJSONObject("data");
			GBLogUtil.i(TAG, responseContent.toString());
			// A missing messages array yields code "3" with message "NO_MESSAG", the same pair
			// used when the JSON cannot be parsed, so callers see one fallback for both cases.
			if (responseContent.opt("messages") == null) {
				result.put("code", "3");
				result.put("message", "NO_MESSAG");
			} else {
				// Only the first message in the array is read, and its integer type becomes the
				// string code.
				JSONObject json2 = responseContent.getJSONArray("messages").getJSONObject(0);
				result.put("code", String.valueOf(json2.getInt("type")));
				result.put("message", json2.getString("message"));
				result.put("lastNofitificationId", json2.getInt("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result.put("code", "3");
			result.put("message", "NO_MESSAG");
		}
		return result;
	}

}
