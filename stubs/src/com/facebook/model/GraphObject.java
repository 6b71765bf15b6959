/*
 * Stand-in for the Facebook Android SDK 3.x interface GraphObject: only getProperty, which the app
 * calls, and the Factory that wraps a JSONObject.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	/**
	 * The raw value under the name (a JSONArray for "data"), or null when there is none.
	 */
	Object getProperty(String propertyName);

	final class Factory {

		private Factory() {
		}

		public static GraphObject create(final JSONObject json) {
			return new GraphObject() {

				@Override
				public Object getProperty(String propertyName) {
					return json.opt(propertyName);
				}

				@Override
				public String toString() {
					return "GraphObject{state=" + json + "}";
				}
			};
		}
	}
}
