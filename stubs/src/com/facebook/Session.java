/*
 * Stand-in for the Facebook Android SDK 3.x class Session: only the members this app calls.
 * Opening signs in at once, without a login activity, as one user of /facebook-users.json (see
 * FacebookUsers: Java system property "facebook.user" = uid, by default the first user); the
 * access token is that user's. State changes reach the callbacks on the main looper, as in the SDK.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Session {
	private static final String SAVED_STATE_KEY = "com.facebook.sdk.Session.saveSessionKey.state";
	private static final String SAVED_TOKEN_KEY = "com.facebook.sdk.Session.saveSessionKey.token";
	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}
	}

	public Session(Context currentContext) {
		state = SessionState.CREATED;
	}

	public static final Session getActiveSession() {
		return activeSession;
	}

	/**
	 * As in the SDK, a different session that was active before is closed.
	 */
	public static final void setActiveSession(Session session) {
		Session oldSession = activeSession;
		if (oldSession != null && oldSession != session && !oldSession.isClosed()) {
			oldSession.changeState(SessionState.CLOSED, null);
		}
		activeSession = session;
	}

	/**
	 * A new session that is active and opened, with the callback added. Without a token cache
	 * only a login can open it, so with allowLoginUI false there is none (null).
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static final void saveSession(Session session, Bundle bundle) {
		bundle.putString(SAVED_STATE_KEY, session.state.name());
		bundle.putString(SAVED_TOKEN_KEY, session.accessToken);
	}

	/**
	 * The session saved in the bundle by saveSession, in its saved state, or null when the bundle
	 * holds none.
	 */
	public static final Session restoreSession(Context context,
			TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		String savedState = bundle.getString(SAVED_STATE_KEY);
		if (savedState == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(savedState);
		session.accessToken = bundle.getString(SAVED_TOKEN_KEY);
		session.addCallback(callback);
		return session;
	}

	/**
	 * Signs in at once. A property naming an unknown uid fails the login (CLOSED_LOGIN_FAILED).
	 */
	public final void openForRead(OpenRequest openRequest) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to open a session that is " + state + ".");
		}
		if (openRequest.callback != null) {
			addCallback(openRequest.callback);
		}
		JSONObject user = FacebookUsers.findSignInUser();
		if (user == null) {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No user with uid "
					+ System.getProperty(FacebookUsers.USER_PROPERTY) + " in /facebook-users.json"));
			return;
		}
		accessToken = user.optString("accessToken");
		changeState(SessionState.OPENED, null);
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * The stand-in starts no login activity, so no activity result belongs to it.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode,
			int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		accessToken = null;
		if (!isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}
}
