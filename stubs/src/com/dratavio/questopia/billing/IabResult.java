/*
 * Part of the billing stand-in: the IabResult of Google's In-app Billing v3 helper, only as
 * PuchaseManager uses it. The outcome of a billing operation, a response code and a message.
 */
package com.dratavio.questopia.billing;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
