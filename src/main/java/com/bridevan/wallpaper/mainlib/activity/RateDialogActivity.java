/*
 * Decides when to ask the user to rate the app, and shows that prompt. appLaunched runs on each
 * launch: it caches resource strings and the preferences in static fields, counts launches and
 * records the first-launch time. Once enough launches and days have passed, or a longer mandatory
 * wait is over, it starts this activity. The activity builds a dialog whose texts come from those
 * static fields. Its buttons either stop future prompts through the dontshowagain flag or push the
 * stored counters back so the prompt returns later.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.StaticUtil;

public class RateDialogActivity extends Activity {
	
	/**
	 * 24 * 60 * 60 * 1000 ms. Products of up to 8 days (691,200,000) still fit in an int.
	 */
	private static final int MILLIS_PER_DAY = 86400000;

	private static String mAppTitle = "", mAppTitleFull = "", mAppId = "", mFullId = "", mRate = "", mHelp = ""; 
	private static String mFullVersion = "";
	private static SharedPreferences mPrefs = null;
	
	/**
	 * These thresholds read AppBasicData.sAppData when the activity is created, while appLaunched
	 * uses the appData passed to it. Both choose free or full values the same way.
	 */
	private final int DAYS_UNTIL_MANDATORY_PROMPT = AppBasicData.sAppData.isFree() ? 7 : 8;
	private final int LAUNCHES_UNTIL_PROMPT = AppBasicData.sAppData.isFree() ? 3 : 4;
	private final int DAYS_UNTIL_PROMPT = AppBasicData.sAppData.isFree() ? 4 : 5;
	private final int LAUNCHES_UNTIL_FURTHER_PROMPT = AppBasicData.sAppData.isFree() ? 2 : 3;
	private final int HOURS_UNTIL_FURTHER_PROMPT = AppBasicData.sAppData.isFree() ? 50 : 70;
	private final String RATER_PREFS_NAME = AppBasicData.sAppData.isFree() ? AppBasicData.sAppData.FREE_RATER_SETTINGS() : AppBasicData.sAppData.FULL_RATER_SETTINGS();
	
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  setContentView(new LinearLayout(this));
	  
	  AnalyticsMaster.trackActLocation("rate_dialog");
		
    try {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
      // Reassigning mPrefs here lets the buttons write to the right preferences even if
      // appLaunched has not set the static field in this process.
      mPrefs = getSharedPreferences(RATER_PREFS_NAME, 0);
      showRateDialog();
    } catch (Exception e) {
      StaticUtil.Log("RateDialogActivity failed.");
    }
	}
	
	public static void appLaunched(final Context mContext, AppBasicData appData) {
	  appLaunched(mContext, appData, true);
	}

	public static void appLaunched(final Context mContext, AppBasicData appData, boolean byUserAction) {
		try {

			mAppTitle = mContext.getResources().getString(R.string.app_name);
			mAppTitleFull = mContext.getResources().getString(R.string.app_name_full);
			mAppId = mContext.getResources().getString(R.string.app_package_id);
			mFullId = mContext.getResources().getString(R.string.app_package_full_id);
			mRate = mContext.getResources().getString(R.string.rate);
			mHelp = mContext.getResources().getString(R.string.help);
			mFullVersion = mContext.getResources().getString(R.string.rate_fullversion);

			final String RATER_PREFS_NAME = appData.isFree() ? appData.FREE_RATER_SETTINGS() : appData.FULL_RATER_SETTINGS();
			mPrefs = mContext.getSharedPreferences(RATER_PREFS_NAME, 0);
			
			// In debug mode the counters are updated and checked even after the user has declined.
			if (appData.doDebug() || !mPrefs.getBoolean("dontshowagain", false)) {
				SharedPreferences.Editor editor = mPrefs.edit();
				// Increment launch counter
				long launch_count = mPrefs.getLong("launch_count", 0) + (byUserAction ? 1 : 0);
				editor.putLong("launch_count", launch_count);

				// Get date of first launch
				Long date_firstLaunch = mPrefs.getLong("date_firstlaunch", 0);
				// A stored 0 means no first launch was recorded yet. Debug mode restarts the date
				// at the current time on every call.
				if (date_firstLaunch == 0 || appData.doDebug()) {
					date_firstLaunch = System.currentTimeMillis();
					editor.putLong("date_firstlaunch", date_firstLaunch);
				}

				// Wait at least ... days before opening
				final int DAYS_UNTIL_MANDATORY_PROMPT = appData.isFree() ? 7 : 8;
				final int LAUNCHES_UNTIL_PROMPT = appData.isFree() ? 3 : 4;
				final int DAYS_UNTIL_PROMPT = appData.isFree() ? 4 : 5;
				long currentTime = System.currentTimeMillis();
				// In the free app the prompt comes when launch_count >= 3 and 4 days have passed
				// since the first launch, or after 7 days regardless of launches. For example, a
				// first launch on day 0 and a third launch on day 5 triggers it. The full app uses
				// 4 launches, 5 days and 8 days.
				if ((launch_count >= LAUNCHES_UNTIL_PROMPT && currentTime >= date_firstLaunch + (MILLIS_PER_DAY * DAYS_UNTIL_PROMPT))
						|| (currentTime >= date_firstLaunch + (MILLIS_PER_DAY * DAYS_UNTIL_MANDATORY_PROMPT))) {
					Intent rateDialog = new Intent(mContext, RateDialogActivity.class);
					rateDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);		
					mContext.startActivity(rateDialog);
				}

				// Commits whether or not the dialog was started, so the new count and first-launch
				// date are kept.
				editor.commit();
			}
		} catch (Exception e) {
      	StaticUtil.Log("RateDialog failed.");
		}
	}

	private void showRateDialog() {
	  final RateDialogActivity activity = this;
		// Closing the dialog with back, or having it stopped, also finishes this otherwise empty
		// activity.
		final Dialog dialog = new Dialog(this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				finish();
			}
			@Override
			protected void onStop() {
				super.onStop();
				finish();
			}	
		};
		final SharedPreferences.Editor editor = mPrefs.edit();

		dialog.setTitle(mHelp + " " + mAppTitle);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(0xAF003F6F);
		
		TextView tv = new TextView(this);
		tv.setText(getResources().getString(R.string.rate_question_pre) + " " + mAppTitle + getResources().getString(R.string.rate_question_post));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		

		
		Button b1 = new Button(this);
		b1.setText(mRate + " " + mAppTitle);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("rate_app");
				// Rating sets dontshowagain, so outside debug mode appLaunched stops counting and
				// prompting.
				StaticUtil.showInMarket(activity, mAppId, AppBasicData.sAppData.MARKET_PREFIX(), AppBasicData.sAppData.REFERRER_PROMO_STD());
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				finish();
				dialog.dismiss();
			}
		});
		ll.addView(b1);
    
		// The full-version button appears only in the free app, when the app data allows it and
		// mNoMoney is off. It does not set dontshowagain, so the prompt can return.
		if (AppBasicData.sAppData.isFree() && AppBasicData.sAppData.SHOW_GET_FULL_VERSION() && !DroidTecLiveWallpaperSettings.mNoMoney) {
			Button buttonFull = new Button(this);
			buttonFull.setText(mFullVersion + " " +mAppTitleFull);
			buttonFull.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AnalyticsMaster.trackEventButtonPressed("rate_get_full");
					StaticUtil.showInMarket(activity, mFullId, AppBasicData.sAppData.MARKET_PREFIX(), AppBasicData.sAppData.REFERRER_PROMO_STD());
					finish();
					dialog.dismiss();
				}
			});
			ll.addView(buttonFull);		
		}


		Button b2 = new Button(this);
		b2.setText(getResources().getString(R.string.remind_later));
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("rate_remind_later");
				long launch_count = mPrefs.getLong("launch_count", 0);
				// Both editions give 3 - 2 = 1 and 4 - 3 = 1, so any count of 1 or more is reset
				// to 0, and appLaunched again needs the full number of launches.
				if(launch_count >= LAUNCHES_UNTIL_PROMPT - LAUNCHES_UNTIL_FURTHER_PROMPT)
					launch_count = LAUNCHES_UNTIL_PROMPT - LAUNCHES_UNTIL_FURTHER_PROMPT - 1;
				editor.putLong("launch_count", launch_count);
				
				Long date_firstLaunch = mPrefs.getLong("date_firstlaunch", 0);
				// A missing date (0) is left alone, and appLaunched sets it to the current time on
				// its next call.
				if(date_firstLaunch > 0) {
					// Setting the first launch to now + HOURS - DAYS moves the launch-based
					// trigger to HOURS from now. Free: now + 50 h - 96 h = now - 46 h, so date + 4
					// days = now + 50 h, and the 7-day mandatory trigger falls at now + 122 h.
					// Full: now - 50 h gives a prompt after 70 h and a mandatory one after 142 h.
					date_firstLaunch = System.currentTimeMillis() 
					                   + HOURS_UNTIL_FURTHER_PROMPT * 60 * 60 * 1000
					                   - DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000; 
					editor.putLong("date_firstlaunch", date_firstLaunch);
				}
				editor.commit();
				finish();
				dialog.dismiss();
			}
		});
		ll.addView(b2);
		
		Button b3 = new Button(this);
		b3.setText(getResources().getString(R.string.no_thanks));
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("rate_never_again");
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				finish();
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		// Any exception from setting the content or showing the dialog is ignored.
		try {
		  dialog.setContentView(ll);
		  dialog.show();
		}
		catch(Exception e) {}

	}
}
