/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
