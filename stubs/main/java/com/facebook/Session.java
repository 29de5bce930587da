/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession = null;
	/** callbacks of the UiLifecycleHelpers, told of every change of the active session */
	static final List<StatusCallback> sActiveSessionCallbacks = new ArrayList<StatusCallback>();

	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private final List<String> mPermissions = new ArrayList<String>();
	private SessionState mState = SessionState.CREATED;

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * The stand-in user signs in at once, so the session is open when this returns.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI and the activity are ignored here; in the SDK, false keeps the login screen
		// from showing.
		Session session = new Session();
		setActiveSession(session);
		session.open(callback, null);
		return session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public SessionState getState() {
		return mState;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	public void addCallback(StatusCallback callback) {
		mCallbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.mCallback, openRequest.mPermissions);
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest.mCallback, openRequest.mPermissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		// Granted at once here; the SDK asks the user first.
		mPermissions.addAll(request.mPermissions);
		setState(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() {
		mPermissions.clear();
		setState(SessionState.CLOSED);
	}

	private void open(StatusCallback callback, List<String> permissions) {
		if (callback != null)
			addCallback(callback);
		if (permissions != null)
			mPermissions.addAll(permissions);
		setState(SessionState.OPENED);
	}

	private void setState(SessionState state) {
		mState = state;
		List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
		if (this == sActiveSession)
			callbacks.addAll(sActiveSessionCallbacks);
		for (StatusCallback callback : callbacks)
			callback.call(this, state, null);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		private StatusCallback mCallback;
		private List<String> mPermissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}
}
