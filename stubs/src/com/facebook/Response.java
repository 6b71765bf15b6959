/*
 * Stand-in for the Facebook Android SDK 3.x class Response: only the members this app calls.
 * It holds either the graph object the stand-in computed for a Request or the error.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: "
				+ graphObject + ", error: " + error + "}";
	}
}
