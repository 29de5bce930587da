/*
 * Entry activity for the wallpaper's settings. If the wallpaper is already set, it goes straight
 * to the settings screen; otherwise it shows a welcome screen and sends the user to the system
 * live wallpaper chooser. Subclasses supply the app data, the image layout and the settings class.
 * The constructor publishes the app data before onCreate runs, and the analytics session started
 * in onCreate is stopped in onDestroy.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.AppDataSource;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.StaticUtil;

/**
 * The activity to Settings mode of this wallpaper.
 */
public abstract class StartSettingsActivity extends Activity implements AppDataSource {
	/**
	 * Marks the chooser request so that onActivityResult can tell its result apart.
	 */
	private static final int REQUEST_CODE = 1;
  /**
   * Set when the chooser could not be started, so that the next chooser result does not close the
   * activity. It is cleared once used.
   */
  private boolean mDoNotStop = false;

	public StartSettingsActivity() {
		// Runs at construction so that code reading AppBasicData.sAppData, such as
		// RateDialogActivity's thresholds, sees this app's data.
		AppBasicData.sAppData = appData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsMaster.getInstance(this).startTrackingSession(this);
		AnalyticsMaster.trackActLocation("start_settings");
		
		DroidTecLiveWallpaperSettings.decideRegionSpecifics(this, this);
		
		boolean settingsDirect = StaticUtil.checkIsWallpaperSet(this);
		if (settingsDirect) {
		  StaticUtil.showPreferences(this, getSettingsClass());
			finish();
		} else {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout buttonsLayout = (LinearLayout) inflater.inflate(R.layout.start_settings, null);
			RelativeLayout imageLayout = (RelativeLayout) inflater.inflate(getCenteredImageLayout(), null);
			buttonsLayout.addView(imageLayout);
			TextView welcome = new TextView(this);
			welcome.setText(R.string.welcome);
			welcome.setTextColor(0xFFFFFFFF);
			welcome.setTextSize(28);
			welcome.setPadding(14, 9, 9, 0);
			// Index 0 places the greeting above the buttons and image.
			buttonsLayout.addView(welcome,0);
			setContentView(buttonsLayout);
			// Without the welcome screen the chooser opens at once. null is passed because no
			// button was clicked.
			if(!DroidTecLiveWallpaperSettings.mShowWelcome) {
			  setWallpaper((View)null);
			}
		}
	}

	protected abstract int getCenteredImageLayout();

  /**
   * Takes a View, which fits the click-handler signature of a layout's onClick attribute.
   */
  public void setWallpaper(View view) {
  	try {
  		String info = String.format(getResources().getString(R.string.wallpaper_choose), 
  				                        getResources().getString(R.string.app_name));
  
  		final Toast toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
  		toast.show();
  		// Re-shows the hint toast every second for 9 seconds so that it stays visible over the
  		// chooser.
  		CountDownTimer toastCountDown = new CountDownTimer(9000, 1000) {
  			public void onTick(long millisUntilFinished) {
  				toast.show();
  			}
  			public void onFinish() {
  				toast.show();
  			}
  		};
  		toastCountDown.start();
  
  		try {
  			Intent intent = new Intent();
  			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
  			startActivityForResult(intent, REQUEST_CODE);
  		} catch (Exception e1) {
        // Cancels the hint toast and its timer and replaces them with a message that live
        // wallpapers are not available.
        mDoNotStop = true;
  			Toast problem = Toast.makeText(this, R.string.live_wallpaper_feature_no, Toast.LENGTH_LONG);
  			toastCountDown.cancel();
  			toast.cancel();
  			problem.show();
  		}
      
  	} catch (Exception e) {
  		// If even the hint cannot be built, the activity just closes.
  		finish();
  	}
  }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE) {
			if(!mDoNotStop)
			  finish();
			else
			  mDoNotStop = false;
		}
	}

  public void showPreferences(View view) {
  	StaticUtil.showPreferences(this, getSettingsClass());
  }
  
  public abstract Class getSettingsClass();
  
  protected void onDestroy() {
  	AnalyticsMaster.stopTrackingSession();
    super.onDestroy();
  }

}
