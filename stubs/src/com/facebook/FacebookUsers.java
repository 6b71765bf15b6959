/*
 * Part of the stand-in for the Facebook Android SDK 3.x (not a class of the SDK): the users the
 * stand-in signs in and answers for, read once from the class path resource "/facebook-users.json"
 * (stubs/data/facebook-users.json). Each user is {"uid", "name", "accessToken", "friends":[uids]}.
 */
package com.facebook;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookUsers {
	/**
	 * The Java system property that picks the signed-in user by uid. Without it the first user of
	 * the file signs in.
	 */
	public static final String USER_PROPERTY = "facebook.user";
	private static final String USERS_RESOURCE = "/facebook-users.json";
	private static JSONArray users;

	private FacebookUsers() {
	}

	private static synchronized JSONArray getUsers() {
		if (users == null) {
			InputStream in = FacebookUsers.class.getResourceAsStream(USERS_RESOURCE);
			if (in == null) {
				throw new IllegalStateException(USERS_RESOURCE + " is not on the class path");
			}
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			try {
				users = new JSONArray(scanner.next());
			} catch (JSONException e) {
				throw new IllegalStateException(USERS_RESOURCE + " is not a JSON array of users", e);
			} finally {
				scanner.close();
			}
		}
		return users;
	}

	/**
	 * The user a login signs in as, or null when the property names a uid that is not in the file.
	 */
	static JSONObject findSignInUser() {
		String uid = System.getProperty(USER_PROPERTY);
		if (uid == null) {
			return getUsers().optJSONObject(0);
		}
		return findByUid(uid);
	}

	static JSONObject findByUid(String uid) {
		return find("uid", uid);
	}

	/**
	 * The user an access token was given to, or null for an unknown token.
	 */
	public static JSONObject findByAccessToken(String accessToken) {
		return find("accessToken", accessToken);
	}

	private static JSONObject find(String key, String value) {
		JSONArray all = getUsers();
		for (int i = 0; i < all.length(); i++) {
			JSONObject user = all.optJSONObject(i);
			if (user.optString(key).equals(value)) {
				return user;
			}
		}
		return null;
	}
}
