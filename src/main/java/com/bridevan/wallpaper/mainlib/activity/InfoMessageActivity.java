/*
 * Shows a message for callers that may not be activities. The static showInfoMessage and
 * showYesNoMessage put the text into an intent and start this activity in a new task. onCreate
 * reads the extras back and shows a toast, an OK dialog or a yes/no dialog. A yes/no callback
 * cannot travel in an intent, so it is parked in a static map keyed by its hashCode, and only the
 * key is sent. The activity has an empty layout and finishes once the toast is shown or the dialog
 * closes.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.Callback;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.StaticUtil;

public class InfoMessageActivity extends Activity {

	/**
	 * Holds callbacks waiting for their yes/no dialog, keyed by callback hashCode. Each entry is
	 * removed as soon as the matching activity picks it up.
	 */
	private static SparseArray<Callback> sMessageResultCallbacks = new SparseArray<Callback>();
	/**
	 * The one toast currently tracked. It is read and written only while holding sWatcher, because
	 * the timer thread in showInfoToast also touches it.
	 */
	private static Toast sActToast = null;
	private static Object sWatcher = new Object();

	private String mMessage = "", mTitle = "";
	private boolean mIsToast = false;
	private boolean mIsYesNo = false;
	private String mMessageYes, mMessageNo;
	private Callback mCallback = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessage = getIntent().getStringExtra("message");
		mTitle = getIntent().getStringExtra("title");
		mIsToast = getIntent().getBooleanExtra("is_toast", false);
		mIsYesNo = getIntent().getBooleanExtra("is_yesno", false);

		mMessageYes = getIntent().getStringExtra("message_yes");
		mMessageNo = getIntent().getStringExtra("message_no");
		// Without a callback_hash extra the key is 0, so plain info messages find no callback
		// unless one happens to be stored under 0.
		int callbackHash = getIntent().getIntExtra("callback_hash", 0);
		mCallback = sMessageResultCallbacks.get(callbackHash);
		// Removing the entry at once means the map does not keep a callback after its dialog has
		// started.
		sMessageResultCallbacks.remove(callbackHash);
		
		LinearLayout l = new LinearLayout(this);

		setContentView(l);

		AnalyticsMaster.trackActLocation("infomessage_dialog_" + mTitle);

		// Any exception while showing is only logged, and the activity stays open with its empty
		// layout.
		try {
			if (!mIsToast) {
				if(!mIsYesNo)
				  showInfoDialog();
				else
					showYesNoDialog();
			} else {
				showInfoToast();
			}
		} catch (Exception e) {
			StaticUtil.Log("InfoMessageActivity failed.");
		}
	}

	private void showInfoToast() {
		final Toast toast = Toast.makeText(this, mMessage, Toast.LENGTH_LONG);
		toast.show();
		
		// Cancelling the previous toast first means that a burst of messages shows only the newest
		// one.
		synchronized(sWatcher) {
		  if(sActToast != null) {
		  	sActToast.cancel();
		  }
		  sActToast = toast;
		}
		
		// After 3500 ms this thread cancels the toast, but only if no newer toast has replaced it.
		// The identity check keeps it from cancelling a later message.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					sleep(3500);
					synchronized(sWatcher) {
						if(sActToast == toast) {
							sActToast.cancel();
							sActToast = null;
						}
					}
				} catch (Exception e) {
				}
			}
		};
		t.start();

		// Finishes at once; the toast is already shown and stays on screen after the activity
		// ends.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void showInfoDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(mTitle);

		// The OK button and any other dismissal both end in finish(). Because the dialog is
		// cancelable, back also dismisses it.
		alertDialogBuilder.setMessage(mMessage).setCancelable(true)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		alertDialog.show();

	}
	
	private void showYesNoDialog() {
		AlertDialog.Builder dialog  = new AlertDialog.Builder(this);
		dialog.setTitle(mTitle);
		dialog.setMessage(mMessage);
		dialog.setPositiveButton(mMessageYes != null ? mMessageYes : "Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the callback after use so the dismiss listener, which also runs when a
				// button closes the dialog, does not report a second answer.
				if(mCallback != null) {
					mCallback.call(true);
					mCallback = null;
				}
				finish();
			}
		});
		
		dialog.setNegativeButton(mMessageNo != null ? mMessageNo : "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mCallback != null) {
					mCallback.call(false);
					mCallback = null;
				}
				finish();	
			}
		});
		
		AlertDialog adialog = dialog.create();
		// Runs after a button too, but then mCallback is already null. Otherwise, for example on
		// back, the answer counts as no.
		adialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mCallback != null) {
			  	mCallback.call(false);
			  	mCallback = null;
			  }
			  finish();
			}
			
		});
		
		adialog.show();
	}
	

	public static void showInfoMessage(Context c, String message, String title, boolean isToast) {
		DrawSurfaceActivity.sServicePausedOnce = true;
		Intent info = new Intent(c, InfoMessageActivity.class);
		info.putExtra("message", message);
		info.putExtra("title", title);
		info.putExtra("is_toast", isToast);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity.
		info.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);		
		c.startActivity(info);
	}
	
	public static void showYesNoMessage(Context c, String title, String message, String messageYes, String messageNo, Callback callback) {
		DrawSurfaceActivity.sServicePausedOnce = true;
		// Registers the callback before the activity starts, because onCreate looks it up by the
		// same hashCode.
		sMessageResultCallbacks.put(callback.hashCode(), callback);
		Intent info = new Intent(c, InfoMessageActivity.class);
		info.putExtra("message", message);
		info.putExtra("message_yes", messageYes);
		info.putExtra("message_no", messageNo);
		info.putExtra("title", title);
		info.putExtra("is_toast", false);
		info.putExtra("is_yesno", true);
		info.putExtra("callback_hash", callback.hashCode());
		info.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);		
		c.startActivity(info);
	}

}
