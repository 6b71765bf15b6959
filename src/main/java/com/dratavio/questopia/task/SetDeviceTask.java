/*
 * Registers this device with the server. run builds a JSON body from the constructor fields and
 * resolves the base URL from the application, falling back to a string resource. It then POSTs the
 * body through GBHttpServerConection and parses the reply into a ServerResponse with Jackson. The
 * code GB3100000 leads to setSuccessful, and any other parsed code shows an ErrorCodeDialog. A
 * failed connection or an unreadable body leads to setFailed. run never switches threads, so all
 * of this happens on the thread that executes it.
 */
package com.dratavio.questopia.task;

import android.content.Context;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minetia.gblibrary.GBHttpServerConection;
import com.minetia.gblibrary.GBLogUtil;
import com.dratavio.questopia.R;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.widgets.ErrorCodeDialog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDeviceTask implements Runnable{
	private static final String TAG = "SetDeviceTask";
	
	/**
	 * Holds the result of connect. Only its first entry is read: its key decides whether the
	 * request failed, and its value is the response body.
	 */
	private SparseArray<String> sparseArray;
	private Context context;
	private String token;
	private String language;
	private String deviceId;
	private String pushToken;
	private String deviceType;
	private AfterSetDevice afterSetDevice;
	
	private GBHttpServerConection httpServerConection;
	
	public SetDeviceTask(Context context, String token, String language, String deviceId, String pushToken, String deviceType, AfterSetDevice afterSetDevice) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.deviceId = deviceId;
		this.pushToken = pushToken;
		this.deviceType = deviceType;
		this.afterSetDevice = afterSetDevice;
		
		httpServerConection = new GBHttpServerConection();
	}
	
	@Override
	public void run() {
		String data = getPostData();
		
		// The cast assumes the application object is a QuestopiaApplication; any other application
		// class throws ClassCastException here.
		QuestopiaApplication app = (QuestopiaApplication) context.getApplicationContext();
		String serverUrl = app.getUrlMessage();
		// A null, empty or all-whitespace override counts as unset, so the server_url resource is
		// used instead.
		if (serverUrl == null || serverUrl.trim().equals("")) {
			serverUrl = context.getString(R.string.server_url);
		}
		
		// The path resource is appended as is, with no separator added between the base URL and
		// the path.
		String setDeviceUrl = serverUrl + context.getString(R.string.url_set_device);
		GBLogUtil.i(TAG, "setDeviceUrl:" + setDeviceUrl);
		
		sparseArray = httpServerConection.connect(setDeviceUrl, data, "POST", "json");
		
		// A null result or a first key of 0 counts as a failed request; only the callback is told,
		// and no dialog is shown.
		if (sparseArray == null || sparseArray.keyAt(0) == 0) {
			if (afterSetDevice != null) {
				afterSetDevice.setFailed(context, pushToken);
			}
		} else {
			String response = sparseArray.valueAt(0);
			GBLogUtil.i(TAG, "response:" + response);
			
			ObjectMapper mapper = new ObjectMapper();
			ServerResponse serverResponse;
			try {
				serverResponse = mapper.readValue(response, ServerResponse.class);
				
				String errorCode = serverResponse.getErrorCode();
				// Only this code counts as success. Any other code shows the error dialog, and
				// neither setSuccessful nor setFailed is called.
				if (errorCode.equals("GB3100000")) {
					if (afterSetDevice != null) {
						afterSetDevice.setSuccessful();
					}
				} else {
					new ErrorCodeDialog(new ErrorCodeDialog.HandleAfterTapButton() {
						@Override
						public void handle(String errorCode) {
						}
					}).showErrorDialog(context, errorCode);
				}
			} catch (JsonParseException e) {
				// A body that cannot be parsed is logged and reported through setFailed.
				e.printStackTrace();
				if (afterSetDevice != null) {
					afterSetDevice.setFailed(context, pushToken);
				}
			} catch (JsonMappingException e) {
				e.printStackTrace();
				if (afterSetDevice != null) {
					afterSetDevice.setFailed(context, pushToken);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (afterSetDevice != null) {
					afterSetDevice.setFailed(context, pushToken);
				}
			}
		}
	}

	/**
	 * If a put throws JSONException, the trace is printed and whatever keys were already added are
	 * still sent.
	 */
	private String getPostData() {
		JSONObject json = new JSONObject();
		try {
			json.put("token", token);
			json.put("language", language);
			json.put("deviceId", deviceId);
			json.put("pushToken", pushToken);
			json.put("deviceType", deviceType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * setFailed receives the context and the push token that was sent with the request.
	 */
	public interface AfterSetDevice{
		public void setSuccessful();
		public void setFailed(Context context, String pushToken);
	}
}
