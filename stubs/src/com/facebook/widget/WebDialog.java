/*
 * Stand-in for the Facebook Android SDK 3.x class WebDialog (requests and feed dialogs): only the
 * members this app calls. No UI is shown: show() completes the dialog on the main looper as if the
 * signed-in user (the one the session's access token belongs to, see FacebookUsers) had sent a
 * request to all of their friends, or had posted the story: a posted story (the dialog's
 * parameters and its "id") is added to that user's "feed" array.
 */
package com.facebook.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookUsers;
import com.facebook.Session;

public class WebDialog {
	private static final String APPREQUESTS_DIALOG = "apprequests";
	private static final String FEED_DIALOG = "feed";
	/**
	 * Request and post ids are numbers counted up from the time of the first use.
	 */
	private static long lastObjectId = System.currentTimeMillis();

	private final Session session;
	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Session session, String action, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
	}

	/**
	 * A requests dialog answers "request" (the request id) and "to[0]", "to[1]"… (the friends' uids);
	 * a user without friends cancels it. A feed dialog answers "post_id" ("uid_postid").
	 */
	public void show() {
		JSONObject me = FacebookUsers.findByAccessToken(session.getAccessToken());
		final Bundle values = new Bundle();
		FacebookException error = null;
		if (APPREQUESTS_DIALOG.equals(action)) {
			JSONArray friends = me.optJSONArray("friends");
			if (friends.length() == 0) {
				error = new FacebookOperationCanceledException();
			} else {
				values.putString("request", String.valueOf(nextObjectId()));
				for (int i = 0; i < friends.length(); i++) {
					values.putString("to[" + i + "]", friends.optString(i));
				}
			}
		} else {
			values.putString("post_id", me.optString("uid") + "_" + nextObjectId());
			post(me, values.getString("post_id"));
		}
		final FacebookException completeError = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onComplete(completeError == null ? values : null, completeError);
			}
		});
	}

	private void post(JSONObject me, String postId) {
		try {
			JSONObject story = new JSONObject().put("id", postId);
			for (String key : parameters.keySet()) {
				story.put(key, parameters.getString(key));
			}
			JSONArray feed = me.optJSONArray("feed");
			if (feed == null) {
				feed = new JSONArray();
				me.put("feed", feed);
			}
			feed.put(story);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized long nextObjectId() {
		return ++lastObjectId;
	}

	private static class BuilderBase<CONCRETE extends BuilderBase<?>> {
		private final Session session;
		private final String action;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * As in the SDK, the session must be open.
		 */
		protected BuilderBase(Context context, Session session, String action, Bundle parameters) {
			if (!session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.session = session;
			this.action = action;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (CONCRETE) this;
		}

		public WebDialog build() {
			return new WebDialog(session, action, parameters, listener);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, APPREQUESTS_DIALOG, parameters);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, FEED_DIALOG, parameters);
		}
	}
}
