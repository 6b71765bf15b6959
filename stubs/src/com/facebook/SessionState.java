/*
 * Stand-in for the Facebook Android SDK 3.x enum SessionState: only the states the stand-in's
 * Session goes through (it opens without a login activity, so there is no OPENING).
 */
package com.facebook;

public enum SessionState {
	CREATED(false, false),
	OPENED(true, false),
	CLOSED_LOGIN_FAILED(false, true),
	CLOSED(false, true);

	private final boolean opened;
	private final boolean closed;

	private SessionState(boolean opened, boolean closed) {
		this.opened = opened;
		this.closed = closed;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isClosed() {
		return closed;
	}
}
