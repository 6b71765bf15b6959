/*
 * Posts one request that deletes some messages and confirms others, then calls AfterSendData with
 * the server's award when the reply carries the success code. Unlike the other tasks it shows no
 * dialog and has no timer or retry. run makes the network call and the callback on whichever
 * thread executes it. A non-success code or a parse failure is dropped after logging.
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

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmAndDeleteMessageTask implements Runnable {

	private static final String TAG = "ConfirmAndDeleteMessageTask";
	private Context context;
	private String token;
	private String language;
	private ArrayList<Long> deleteMessageIds;
	private ArrayList<Long> confirmMessagesIds;
	public AfterSendData afterSendMessage;
	private GBHttpServerConection httpServerConection;
	private SparseArray<String> sparseArray;
	
	public ConfirmAndDeleteMessageTask(Context context, String token,
			String language, ArrayList<Long> deleteMessageIds,
			ArrayList<Long> confirmMessagesIds, AfterSendData afterSendMessage) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.deleteMessageIds = deleteMessageIds;
		this.confirmMessagesIds = confirmMessagesIds;
		this.afterSendMessage = afterSendMessage;
		httpServerConection = new GBHttpServerConection();
	}

	@Override
	public void run() {
		String message = getPostData();
		QuestopiaApplication application = (QuestopiaApplication)context.getApplicationContext();
		String confirmAndDeleteMessageUrl = application.getUrlMessage();
		if(confirmAndDeleteMessageUrl == null || confirmAndDeleteMessageUrl.trim().equals("")) {
			confirmAndDeleteMessageUrl = context.getString(R.string.server_url);
		}
		// Same base-URL rule as the other tasks: the application URL unless it is null or blank,
		// else the bundled server URL, then this endpoint path appended.
		confirmAndDeleteMessageUrl += context.getString(R.string.url_delete_or_confirm_message);
		GBLogUtil.i(TAG, "confirmAndDeleteMessageUrl:" + confirmAndDeleteMessageUrl);
		sparseArray = httpServerConection.connect(confirmAndDeleteMessageUrl, 
				message, "POST", "json");
		String response = sparseArray.valueAt(0);
		GBLogUtil.i(TAG, "response:" + response);
		ObjectMapper mapper = new ObjectMapper();
		try {
			ServerResponse serverResponse = mapper.readValue(response, ServerResponse.class);
			String errorCode = serverResponse.getErrorCode();
			// success code
			if(errorCode.equals("GB3100000")) {
				// The callback runs on the executing thread, not the UI thread, so a listener that
				// touches views must post to the UI thread itself.
				if(afterSendMessage != null) {
					afterSendMessage.afterSend(serverResponse.getAward());
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String getPostData() {
		JSONObject message = new JSONObject();
		try {
			message.put("token", token);
			message.put("language", language);
			// Both lists must be non-null. An empty list leaves its key out; for example, deleting
			// [3, 7] with nothing to confirm sends only token, language and deleteMessages:[3,7].
			if(!deleteMessageIds.isEmpty()) {
				JSONArray array = new JSONArray();
				for(long id : deleteMessageIds) {
					array.put(id);
				}
				message.put("deleteMessages", array);
			}
			if(!confirmMessagesIds.isEmpty()) {
				JSONArray array = new JSONArray();
				for(long id : confirmMessagesIds) {
					array.put(id);
				}
				message.put("confirmMessages", array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message.toString();
	}

}
