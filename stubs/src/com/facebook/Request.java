/*
 * Stand-in for the Facebook Android SDK 3.x class Request: only the members this app calls.
 * It answers the FQL queries the app sends to "/fql" (the signed-in user, and that user's friends,
 * with the fields named in the query) from /facebook-users.json, for the user the session's access
 * token belongs to. Callbacks run on the main looper, as with the SDK's executeBatchAsync.
 */
package com.facebook;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

public class Request {
	private static final Pattern ME_QUERY = Pattern.compile(
			"SELECT (.+) FROM user WHERE uid = me\\(\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern FRIENDS_QUERY = Pattern.compile(
			"SELECT (.+) FROM user WHERE uid IN \\(SELECT uid2 FROM friend WHERE uid1 = me\\(\\)\\)",
			Pattern.CASE_INSENSITIVE);
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static void executeBatchAsync(Request... requests) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			final Response response = request.answer();
			handler.post(new Runnable() {

				@Override
				public void run() {
					request.callback.onCompleted(response);
				}
			});
		}
	}

	private Response answer() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(
					"An active access token must be used to query information about the current user."));
		}
		if (!"/fql".equals(graphPath)) {
			return new Response(null, new FacebookRequestError("Unknown path components: " + graphPath));
		}
		JSONObject me = FacebookUsers.findByAccessToken(session.getAccessToken());
		String query = parameters.getString("q").trim().replaceAll("\\s+", " ");
		try {
			JSONArray rows = new JSONArray();
			Matcher matcher = ME_QUERY.matcher(query);
			if (matcher.matches()) {
				rows.put(selectFields(me, matcher.group(1)));
			} else {
				matcher = FRIENDS_QUERY.matcher(query);
				if (!matcher.matches()) {
					return new Response(null, new FacebookRequestError(
							"(#601) Parser error: unexpected query " + query));
				}
				JSONArray friends = me.getJSONArray("friends");
				for (int i = 0; i < friends.length(); i++) {
					rows.put(selectFields(FacebookUsers.findByUid(friends.getString(i)), matcher.group(1)));
				}
			}
			JSONObject body = new JSONObject();
			body.put("data", rows);
			return new Response(GraphObject.Factory.create(body), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
	}

	/**
	 * One row of the user table with the comma-separated fields; pic_square is the user's square
	 * picture URL.
	 */
	private static JSONObject selectFields(JSONObject user, String fieldList) throws JSONException {
		String uid = user.getString("uid");
		JSONObject row = new JSONObject();
		for (String field : fieldList.split(",")) {
			field = field.trim();
			if (field.equals("uid")) {
				row.put("uid", uid);
			} else if (field.equals("name")) {
				row.put("name", user.getString("name"));
			} else if (field.equals("pic_square")) {
				row.put("pic_square", "https://graph.facebook.com/" + uid + "/picture?type=square");
			} else {
				throw new JSONException("(#602) " + field + " is not a member of the user table.");
			}
		}
		return row;
	}
}
