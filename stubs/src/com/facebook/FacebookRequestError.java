/*
 * Stand-in for the Facebook Android SDK 3.x class FacebookRequestError: the error a Response
 * carries when the stand-in cannot answer a request. The app only logs it (Response.toString).
 */
package com.facebook;

public final class FacebookRequestError {
	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{HttpStatus: 400, errorMessage: " + errorMessage + "}";
	}
}
