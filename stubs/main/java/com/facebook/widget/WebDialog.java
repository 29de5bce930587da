/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * The feed dialog: shows the post and, on Share, posts it to the feed of "to" (else the user's own).
 */
public class WebDialog extends AlertDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private boolean mCompleted = false;

	private WebDialog(Context context, final Session session, final Bundle params, final OnCompleteListener listener) {
		super(context);
		setTitle("Facebook");
		setMessage(params.getString("name") + "\n" + params.getString("description") + "\n" + params.getString("link"));
		setButton(BUTTON_POSITIVE, "Share", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String to = params.getString("to");
				// Posts through the Graph API at once; the SDK's dialog shows the web feed page
				// instead.
				Response response = new Request(session, (to != null ? to : "me") + "/feed", params, HttpMethod.POST, null).executeAndWait();
				if (response.getError() != null) {
					complete(listener, null, new FacebookException(response.getError().getErrorMessage()));
				} else {
					Bundle values = new Bundle();
					values.putString("post_id", (String) response.getGraphObject().getProperty("id"));
					complete(listener, values, null);
				}
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				complete(listener, null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	/** the listener hears of each dialog once */
	private void complete(OnCompleteListener listener, Bundle values, FacebookException error) {
		if (!mCompleted && listener != null) {
			mCompleted = true;
			listener.onComplete(values, error);
		}
	}

	public static class FeedDialogBuilder {
		private final Context mContext;
		private final Session mSession;
		private final Bundle mParams;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			mContext = context;
			mSession = session;
			mParams = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mSession, mParams, mListener);
		}
	}
}
