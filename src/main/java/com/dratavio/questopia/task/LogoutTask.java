/*
 * Posts a logout request carrying the session token and device details. The work is done
 * synchronously in run on whatever thread runs it. It resolves the base URL the same way the other
 * tasks do and only logs the reply. It shows no UI, retries nothing and reports no outcome to the
 * caller.
 */
package com.dratavio.questopia.task;

import android.content.Context;
import android.util.SparseArray;

import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.R;
import com.dratavio.questopia.utils.QuestopiaApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutTask implements Runnable {
	private final static String TAG = "LogoutTask";
	private Context context;
	private String token;
	private String language;
	private String deviceId;
	private String deviceType;
	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;

	public LogoutTask(Context context, String token, String language, 
			String deviceId,
			String deviceType) {
		super();
		this.context = context;
		this.token = token;
		this.language = language;			
		this.deviceId = deviceId;
		this.deviceType = deviceType;	
		httpServerConection = new GBHttpServerConection();
	}

	@Override
	public void run() {
		String data = getPostData();
		QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
		String urlMessage =  application.getUrlMessage();
		// A null or blank application URL falls back to the server_url resource.
		if(urlMessage == null || urlMessage.trim().equals("")) {
			urlMessage = context.getString(R.string.server_url);
		}
		String urlLogout = urlMessage + context.getString(R.string.url_logout);
		GBLogUtil.i(TAG, "logoutUrl:" + urlLogout);
		sparseArray = httpServerConection.connect(urlLogout, data, "POST", "json");
		// Only the first value is logged; a null result is ignored, with no retry.
		if(sparseArray != null) {
			GBLogUtil.i(TAG, "response:" + sparseArray.valueAt(0));
		}
	}
	/**
	 * A null token, language, deviceId or deviceType is left out, since org.json removes keys put
	 * with null.
	 */
	private String getPostData() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("token", token);
			jObject.put("language", language);			
			jObject.put("deviceId", deviceId);
			jObject.put("deviceType", deviceType);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jObject.toString();
	}
	
	public interface AfterSetDevice {
		public void setSuccessful();
		public void setFailed(Context context, String errorCode);
	}
}
