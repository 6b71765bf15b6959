/*
 * Stand-in for the Facebook Android SDK 3.x class FacebookOperationCanceledException: the error a
 * dialog completes with when it is cancelled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException() {
		super();
	}
}
