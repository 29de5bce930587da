/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
