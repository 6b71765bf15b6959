/*
 * Stand-in for the Facebook Android SDK 3.x enum HttpMethod: only the method this app sends.
 */
package com.facebook;

public enum HttpMethod {
	GET
}
