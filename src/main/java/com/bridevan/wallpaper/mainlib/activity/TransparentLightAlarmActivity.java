/*
 * Runs a light alarm screen that stays on and shows over the lock screen, raising the window
 * brightness from 0.1 to 1 over a duration set in minutes in the preferences. Subclasses supply
 * appData, which names the preferences file. onCreate loads the preferences and calls
 * startSunrise, which runs the mDimmer loop. mDimmer reposts itself through mHandler every 500 ms
 * while SunUpDown2.mAlarmRunning is true, also writing the current time onto the dismiss button.
 * Dismissing clears that shared flag and finishes; onDestroy removes any pending run.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.AppDataSource;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.SunUpDown2;

import java.text.DateFormat;
import java.util.Date;

public abstract class TransparentLightAlarmActivity extends Activity implements AppDataSource {
    
    private SharedPreferences mPrefs;
    //in milliseconds
    private int mTotalTime;
    /**
     * A value of -1 means the ramp has not started; the first mDimmer run records the current time
     * here.
     */
    private long mSunriseStartTime = -1;

    private boolean mIsLandscape = false;

    /**
     * The handler is created with the activity on the main thread, so mDimmer runs there; it
     * handles no messages and only schedules runs.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
   
    private final Runnable mDimmer = new Runnable() {
        @Override
        public void run() {
           
            if (SunUpDown2.mAlarmRunning) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                long start;
                if (mSunriseStartTime < 0) {
                    start = mSunriseStartTime = System.currentTimeMillis();
                }
                else
                    start = mSunriseStartTime;
                
                // Elapsed time divided by duration: with the default 180000 ms, at 90000 ms
                // elapsed this gives 1 - 90000/180000 = 0.5, which maps to 0.1 + 0.5 * 0.9 = 0.55.
                float brightness = 1.0f - (float) (mTotalTime - (System.currentTimeMillis() - start)) / (float) mTotalTime;

                // from 0.1 to 1
                brightness = 0.1f + brightness * 0.9f;
                // After the duration has passed the raw value exceeds 1, so the brightness stays
                // at full until dismissed.
                if (brightness > 1)
                    brightness = 1;
                else if (brightness < 0.1f)
                    brightness = 0.1f;
                
                lp.screenBrightness = brightness;
                getWindow().setAttributes(lp);

                //show the current time on the dismiss button
                final Button textView = (Button) getWindow().findViewById(R.id.dismiss_button);
                if (textView != null) {
                    final CharSequence dismiss = getResources().getText(R.string.dismiss_light_alarm);
                    final Date now = new Date();
                    final DateFormat d = android.text.format.DateFormat.getTimeFormat(TransparentLightAlarmActivity.this.getApplicationContext());

                    // Landscape puts the time and label on one line; portrait puts them on two.
                    final CharSequence showText = d.format(now) + (mIsLandscape ? " " : "\n") + dismiss;
                    textView.setText(showText);
                }

                // The loop stops rescheduling once mAlarmRunning becomes false, so a cleared flag
                // ends the dimming at the next tick.
                mHandler.postDelayed(mDimmer, 500);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sunalarm);

        AnalyticsMaster.trackActLocation("light_alarm");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getOrientation();

        OrientationEventListener oel = new OrientationEventListener(this) {
            public void onOrientationChanged(int orientation) {
                getOrientation();
            }
        };

        mPrefs = getSharedPreferences(appData().SHARED_PREFS_NAME(), MODE_PRIVATE);
        startSunrise();
    }

    @SuppressWarnings("deprecation")
    private void getOrientation() {
        final WindowManager windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();
        // Landscape is taken to mean the display is wider than it is tall.
        mIsLandscape = width > height;
    }

    public void startSunrise()
    {
        // Minutes become milliseconds, so the default 3.0 gives 180000.
        mTotalTime = (int) (mPrefs.getFloat("suntime", 3.0f) * 60 * 1000); // value specifies time in minutes
        mDimmer.run();
    }

    public void onDismissClicked(View view) {
        AnalyticsMaster.trackEventButtonPressed("sunrise_dismiss_clicked");
        // Resetting the start time makes a later ramp on this instance begin again from 0.1.
        mSunriseStartTime = -1;
        SunUpDown2.mAlarmRunning = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // The dimmer loop ends with its screen; a screen made anew, as after a rotation, starts
        // its own in onCreate.
        mHandler.removeCallbacks(mDimmer);
        super.onDestroy();
    }

    @Override
    public abstract AppBasicData appData();
}
