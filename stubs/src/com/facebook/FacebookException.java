/*
 * Stand-in for the Facebook Android SDK 3.x class FacebookException: only the members this app
 * and the stand-in use.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException() {
		super();
	}

	public FacebookException(String message) {
		super(message);
	}
}
