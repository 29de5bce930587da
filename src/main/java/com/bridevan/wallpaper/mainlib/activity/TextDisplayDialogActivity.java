/*
 * Shows an edit screen over the wallpaper for two user texts and their text colors, read from and
 * saved to shared preferences. onCreate records the running instance in the static sBeachActivity
 * under sBeachActLock, finishing any earlier instance, and finishes at once when sDoNotStart is
 * set unless sStartFromActivePrefs is also set. createEditTextDialog then builds the content from
 * the stored values and attaches an ad view. The color buttons only recolor the EditTexts, so the
 * fields hold the pending choices until onDlgOk reads text and color back and commits them. The
 * screen finishes on cancel, on OK, on pause, or on losing focus while mNoDialogOpen is true.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bridevan.wallpaper.mainlib.AdsMaster;
import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.StaticUtil;
import com.bridevan.wallpaper.mainlib.ambilwarna.AmbilWarnaDialog;

/**
 * Activity that lets the user edit the two user texts and their colors.
 * Only one instance is kept alive at a time.
 */
public class TextDisplayDialogActivity extends Activity {

    public static boolean sStartFromActivePrefs = false;
    public static Object sBeachActLock = new Object();
    public static TextDisplayDialogActivity sBeachActivity = null;
    public static boolean sDoNotStart = false;

    private AlertDialog mDialog;
    private boolean mNoDialogOpen = true;
    private EditText mInput1 = null;
    private EditText mInput2 = null;
    private View mAdViewParent = null;
    private SharedPreferences mPrefs = null;

    @Override
    protected void onDestroy() {
        // Clears the static slot only if it still points here, because a newer instance's onCreate
        // may already have replaced it and that one must stay registered.
        synchronized (sBeachActLock) {
            if (sBeachActivity == this) {
                sBeachActivity = null;
                mNoDialogOpen = true;
                sStartFromActivePrefs = false;
            }
        }

        if (mAdViewParent != null) {
            AdsMaster.getInstance(AppBasicData.sAppData).removeAdView(mAdViewParent);
            mAdViewParent = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing the earlier instance under the same lock that onDestroy uses keeps at most one
        // instance registered at a time.
        synchronized (sBeachActLock) {
            if (sBeachActivity != null) {
                sBeachActivity.finish();
                sBeachActivity = null;
            }
            // On this early exit mNoDialogOpen is still true, so a focus loss before teardown also
            // calls finish.
            if (sDoNotStart && !sStartFromActivePrefs) {
                finish();
                return;
            }
            sBeachActivity = this;
        }
        AnalyticsMaster.trackActLocation("text_display_dialog");
        RateDialogActivity.appLaunched(this, AppBasicData.sAppData);
        // An empty layout is set first so the window has content even if building the real layout
        // throws or returns null.
        setContentView(new LinearLayout(this));

        try {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            // Cleared before building, so focus changes caused by this screen's own dialogs do not
            // close it.
            mNoDialogOpen = false;
            LinearLayout view = createEditTextDialog();
            if (view != null)
                setContentView(view);
        } catch (Exception e) {
            StaticUtil.Log("RateDialogActivity failed.");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus && mNoDialogOpen) {
            if (mDialog != null)
                mDialog.dismiss();
            finish();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    //return a LinearLayout view, or null, if Preferences couldnt be retrieved
    private LinearLayout createEditTextDialog() {
        LinearLayout textLayout = null;

        // MODE_MULTI_PROCESS makes Android check the preferences file for changes on load, even
        // when it is already loaded in this process.
        mPrefs = getSharedPreferences(AppBasicData.sAppData.SHARED_PREFS_NAME(), MODE_MULTI_PROCESS);

        if (mPrefs == null) {
            StaticUtil.Log("Prefs missing!");
        }
        else {

            // This is the linear layout that holds the EditTexts
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            textLayout = (LinearLayout) inflater.inflate(R.layout.textuser_settings, null);

            final String text1 = mPrefs.getString("user_text1", getString(R.string.userstringinit1));
            final String text2 = mPrefs.getString("user_text2", getString(R.string.userstringinit2));

            mInput1 = (EditText) textLayout.findViewById(R.id.editUserText1);
            mInput2 = (EditText) textLayout.findViewById(R.id.editUserText2);
            if (AppBasicData.sAppData.useCustomUserTextBackgroundColor()) {
                mInput1.setBackgroundColor(Color.DKGRAY);
                mInput2.setBackgroundColor(Color.DKGRAY);
            }

            // An empty or missing stored text leaves whatever text the inflated layout already
            // holds.
            if (text1 != null && text1.compareTo("") != 0)
                mInput1.setText(text1);
            final int text1color = mPrefs.getInt("text1color", AppBasicData.sAppData.TEXT_USER_COLOR_DEFAULT());
            mInput1.setTextColor(text1color);

            if (text2 != null && text2.compareTo("") != 0)
                mInput2.setText(text2);
            final int text2color = mPrefs.getInt("text2color", AppBasicData.sAppData.TEXT_USER_COLOR_DEFAULT());
            mInput2.setTextColor(text2color);

            // Removes any earlier ad view first, so only one ad view per instance is registered
            // with AdsMaster; onDestroy removes the last one.
            if (mAdViewParent != null)
                AdsMaster.getInstance(AppBasicData.sAppData).removeAdView(mAdViewParent);
            mAdViewParent = AdsMaster.getInstance(AppBasicData.sAppData).createAdView(this, "textdialog");
            FrameLayout frame = (FrameLayout) textLayout.findViewById(R.id.adViewFrame);
            // Index 0 places the ad below the frame's other children in drawing order.
            if (frame != null && mAdViewParent != null)
                frame.addView(mAdViewParent, 0);
        }

        return textLayout;
    }

    public void onDlgCancel(View button) {
        AnalyticsMaster.trackEventButtonPressed("text_cancel");
        finish();
    }

    public void onDlgOk(View button) {
        AnalyticsMaster.trackEventButtonPressed("text_ok");
        // If preferences could not be loaded, nothing is saved and the screen stays open.
        if (mPrefs != null && mInput1 != null && mInput2 != null) {

            final String value1 = mInput1.getText().toString();
            // The color saved is the field's current default text color, so choices made with the
            // color buttons are kept only if OK is pressed.
            final int col1 = mInput1.getTextColors().getDefaultColor();

            final String value2 = mInput2.getText().toString();
            final int col2 = mInput2.getTextColors().getDefaultColor();

            // commit writes synchronously before finish runs, and user_text_enabled is set to true
            // on every save.
            mPrefs.edit()
                    .putString("user_text1", value1)
                    .putString("user_text2", value2)
                    .putInt("text1color", col1)
                    .putInt("text2color", col2)
                    .putBoolean("user_text_enabled", true)
                    .commit();

            finish();
        }
    }

    public void setColor1(View button) {
        AnalyticsMaster.trackEventButtonPressed("set_color1");
        showColorChooserDialog(mInput1);
    }

    public void setColor1Default(View button) {
        AnalyticsMaster.trackEventButtonPressed("set_color1_default");
        mInput1.setTextColor(AppBasicData.sAppData.TEXT_USER_COLOR_DEFAULT());
    }

    public void setColor2(View button) {
        AnalyticsMaster.trackEventButtonPressed("set_color2");
        showColorChooserDialog(mInput2);
    }

    public void setColor2Default(View button) {
        AnalyticsMaster.trackEventButtonPressed("set_color2_default");
        mInput2.setTextColor(AppBasicData.sAppData.TEXT_USER_COLOR_DEFAULT());
    }

    private void showColorChooserDialog(final EditText input) {
        if (!AppBasicData.sAppData.isFree()) {
            // The chooser starts from the field's current color and applies a new one only on its
            // OK.
            int color = input.getTextColors().getDefaultColor();
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(TextDisplayDialogActivity.this, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    input.setTextColor(color);
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                    //do nth
                }
            });
            dialog.show();
        }
        else {
            // The free edition shows a teaser instead; it is kept in mDialog so a focus loss while
            // mNoDialogOpen is true can dismiss it.
            mDialog = StaticUtil.showTeaserTextDialog(this, R.string.teaserdialog_title, AppBasicData.sAppData.TEASER_IMAGE_PRO(), AppBasicData.sAppData.TEASER_TEXT_PRO());
        }
    }

    public void gotoFullversion(View button) {
        StaticUtil.showInMarket(TextDisplayDialogActivity.this,
                getString(R.string.app_package_full_id),
                AppBasicData.sAppData.MARKET_PREFIX(),
                AppBasicData.sAppData.REFERRER_PROMO_STD());
    }

    @Override
    protected void onPause() {
        // Leaving the screen in any way ends it, so the next start always rebuilds it from the
        // stored preferences.
        finish();
        super.onPause();
    }

}
