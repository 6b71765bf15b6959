/*
 * Sends the user's friend list, read from a JSON array string, to the server and publishes the
 * server's friend list on the application object. run first builds the request body through
 * getPostData, which also reloads the last cached reply from QuestopiaPref and sets its friends on
 * the application. It then posts to the base URL plus the friends path. A reply whose errorCode
 * matches the expected literal is saved back under the same preference key, replaces the
 * application's friends and is passed to the AfterGetFacebookFriends callback. Nothing here
 * touches the UI, and failures are only printed, so the callback fires only on that one matching
 * reply.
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
import com.dratavio.questopia.model.Award;
import com.dratavio.questopia.model.ServerResponse;
import com.dratavio.questopia.model.User;
import com.dratavio.questopia.utils.QuestopiaApplication;
import com.dratavio.questopia.utils.QuestopiaPref;
import com.dratavio.questopia.utils.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFacebookFriendsTask implements Runnable {

	private static final String TAG = "GetFacebookFriendsTask";
	
	private Context context;
	private String token;
	private String language;
	private String friendStr;
	
	/**
	 * Result of connect: the code treats a key at index 0 other than 0 as a reply and reads the
	 * response body from the value at index 0.
	 */
	private SparseArray<String> sparseArray;
	private AfterGetFacebookFriends afterGetFacebookFriends;
	
	private GBHttpServerConection httpServerConection;
	private QuestopiaPref questopiaPref;
	
	public GetFacebookFriendsTask(Context context, String token, String language, String friendStr, AfterGetFacebookFriends afterGetFacebookFriends) {
		this.context = context;
		this.token = token;
		this.language = language;
		this.friendStr = friendStr;
		this.afterGetFacebookFriends = afterGetFacebookFriends;
		
		questopiaPref = new QuestopiaPref(context);
		httpServerConection = new GBHttpServerConection();
	}
	
	/**
	 * Runs the whole exchange on the calling thread, so the callback also runs on that thread
	 * rather than on the UI thread.
	 */
	public void run() {
		String data = getPostData();
		
		QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
		String facebookFriendsUrl = application.getUrlMessage();
		// A missing or blank URL from the application object, for example one cleared by
		// GetServerUrlTask, falls back to the built-in server URL resource.
		if (facebookFriendsUrl == null || facebookFriendsUrl.trim().equals("")) {
			facebookFriendsUrl = context.getString(R.string.server_url);
		}
		facebookFriendsUrl = facebookFriendsUrl + context.getString(R.string.url_facebook_friends);
		GBLogUtil.i(TAG, "getFacebookFriendsUrl:" + facebookFriendsUrl);
		sparseArray = httpServerConection.connect(facebookFriendsUrl, data, "POST", "json");
		// With a null result or a zero key, nothing is cached and the callback is not called.
		if (sparseArray != null) {
			if (sparseArray.keyAt(0) != 0) {
				String response = sparseArray.valueAt(0);
				GBLogUtil.i(TAG, "response:" + response);
				
				ObjectMapper mapper = new ObjectMapper();
				ServerResponse serverResponse;
				try {
					serverResponse = mapper.readValue(response, ServerResponse.class);
					String errorCode = serverResponse.getErrorCode();
					if (errorCode.equals("GB3100000")) {
						// Caching the raw reply lets the next getPostData restore the friend list
						// before its own request returns.
						questopiaPref.putString("facebookFriends", response);
						ArrayList<User> friends = serverResponse.getFriends();
						application.setFriends(friends);
						if (afterGetFacebookFriends != null) {
							afterGetFacebookFriends.after(friends, serverResponse.getAward());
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
		}
	}
	
	/**
	 * Builds {token, language, friends}. When friendStr does not parse as a JSON array, the
	 * friends key is left out and the cached list is not restored either.
	 */
	private String getPostData() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("token", token);
			jsonObject.put("language", language);
			
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(friendStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonArray != null) {
				JSONArray jArray = new JSONArray();
				int l = jsonArray.length();
				for (int i = 0; i < l; i++) {
					try {
						// Each input entry needs both name and uid, and an entry missing either is
						// skipped. Because put(i, ...) pads with nulls, a later entry leaves a
						// null at the skipped index.
						JSONObject tmpJSONObject = (JSONObject) jsonArray.get(i);
						
						String displayname = tmpJSONObject.getString("name");
						String thirdPartyId = tmpJSONObject.getString("uid");
						String imgUrl = Util.getImgUrlByFacebookId(thirdPartyId);
						// 1 marks a Facebook friend
						int thirdPartyType = 1;
						JSONObject jObject = new JSONObject();
						jObject.put("displayname", displayname);
						jObject.put("imgUrl", imgUrl);
						jObject.put("thirdPartyId", thirdPartyId);
						jObject.put("thirdPartyType", thirdPartyType);
						
						// Each entry is rebuilt with the server's field names and an image URL
						// derived from the uid.
						jArray.put(i, jObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				jsonObject.put("friends", jArray);
				
				// Restoring the cached reply here, before the network call, gives the application
				// a friend list even if this request fails.
				String facebookFriendsStr = questopiaPref.getString("facebookFriends");
				if (facebookFriendsStr.trim().length() > 0) {
					ObjectMapper mapper = new ObjectMapper();
					ServerResponse serverResponse;
					try {
						serverResponse = mapper.readValue(facebookFriendsStr, ServerResponse.class);
						String errorCode = serverResponse.getErrorCode();
						if (errorCode.equals("GB3100000")) {
							ArrayList<User> friends = serverResponse.getFriends();
							QuestopiaApplication application = (QuestopiaApplication) context.getApplicationContext();
							application.setFriends(friends);
						}
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	
	public interface AfterGetFacebookFriends {
		/**
		 * Receives only a fresh matching reply's friends and award.
		 */
		public void after(ArrayList<User> friends, Award award);
	}

}
