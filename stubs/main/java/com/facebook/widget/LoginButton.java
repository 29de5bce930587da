/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Signs the stand-in user in, or out when signed in, and reports the user and the session states.
 */
public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback mUserInfoChangedCallback;
	private Session.StatusCallback mSessionStatusCallback;
	private List<String> mPublishPermissions;

	private final Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			updateText();
			if (mSessionStatusCallback != null)
				mSessionStatusCallback.call(session, state, exception);
			fetchUserInfo();
		}
	};

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateText();
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					// Closes at once; the SDK's button first asks the user to confirm logging out.
					session.closeAndClearTokenInformation();
				} else {
					session = new Session.Builder(getContext()).build();
					Session.setActiveSession(session);
					Session.OpenRequest request = new Session.OpenRequest((Activity) getContext()).setCallback(mStatusCallback);
					if (mPublishPermissions != null) {
						request.setPermissions(mPublishPermissions);
						session.openForPublish(request);
					} else
						session.openForRead(request);
				}
			}
		});
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		mUserInfoChangedCallback = callback;
		// the user of an open session is reported once the screen is up
		post(new Runnable() {
			public void run() {
				fetchUserInfo();
			}
		});
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		mSessionStatusCallback = callback;
	}

	public void setPublishPermissions(List<String> permissions) {
		mPublishPermissions = permissions;
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}

	private void fetchUserInfo() {
		if (mUserInfoChangedCallback == null)
			return;
		Session session = Session.getActiveSession();
		GraphUser user = null;
		if (session != null && session.isOpened()) {
			// Fetches on the calling thread, unlike the SDK, which requests the user
			// asynchronously.
			Response response = new Request(session, "me").executeAndWait();
			if (response.getGraphObject() != null)
				user = response.getGraphObject().cast(GraphUser.class);
		}
		mUserInfoChangedCallback.onUserInfoFetched(user);
	}
}
