/*
 * Stand-in for the Facebook Android SDK 3.x class TokenCachingStrategy: only the type, for the
 * parameter of Session.restoreSession. The app passes null there, and the stand-in caches no token.
 */
package com.facebook;

public abstract class TokenCachingStrategy {
}
