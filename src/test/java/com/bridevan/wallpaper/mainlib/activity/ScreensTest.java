/*
 * Drives the app's activities through Robolectric and checks what each shows and starts: the start
 * screen and its buttons, the jump to the settings, the regional flags, the rate prompt, info and
 * yes/no messages, and the edit-mode teaser. Started intents queue on the shadow application, and
 * each test takes them oldest first, so a test must take every intent it expects before looking
 * for the next. setUp installs a new AppData in the static field the activities read, and tearDown
 * resets the default locale and the welcome flag that tests change.
 */
package com.bridevan.wallpaper.mainlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.Callback;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.Views;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import de.norlerix.livewallpaper.spacelive.AppData;
import de.norlerix.livewallpaper.spacelive.DroidTecLiveWallpaper;
import de.norlerix.livewallpaper.spacelive.activity.DroidTecLiveWallpaperSettings;
import de.norlerix.livewallpaper.spacelive.activity.StartSettingsActivity;

/**
 * The app's screens, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Keeps the queue of started activities and is also used here to grant permissions and to make
	 * unresolvable intents fail.
	 */
	private final ShadowApplication mShadowApp = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		AppBasicData.sAppData = new AppData();
	}

	@After
	public void tearDown() {
		Locale.setDefault(Locale.US);
		// someMarketsGetNoPromoAndNoWelcome clears this static flag, so it is set back to true for
		// the tests after it.
		com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings.mShowWelcome = true;
	}

	/**
	 * Removes and returns the oldest queued intent, or null when nothing was started since the
	 * last call.
	 */
	private Intent nextStarted() {
		return mShadowApp.getNextStartedActivity();
	}

	@Test
	public void theStartScreenOpensTheChooserAndTheSettings() {
		StartSettingsActivity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
		View content = start.findViewById(android.R.id.content);
		assertEquals(start.getString(R.string.welcome), Views.findAll(content, TextView.class).get(0).getText().toString());
		assertEquals(1, Views.findAll(content, ImageView.class).size());

		// Calls the button handler directly with no view; it must start the live wallpaper chooser
		// and toast how to pick this wallpaper.
		start.setWallpaper((View) null);
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, nextStarted().getAction());
		assertEquals("Choose \"Space Live\" in the list of live wallpapers.", ShadowToast.getTextOfLatestToast());
		start.showPreferences(null);
		assertEquals(DroidTecLiveWallpaperSettings.class.getName(), nextStarted().getComponent().getClassName());

		// a device without the chooser
		mShadowApp.checkActivities(true);
		// With activity checking on, the chooser intent resolves to nothing, so the screen shows
		// the no-feature message instead of starting it.
		start.setWallpaper((View) null);
		assertEquals(start.getString(R.string.live_wallpaper_feature_no), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStartScreenGoesToTheSettingsWhenThisWallpaperIsSet() throws Exception {
		// The shadow wallpaper manager refuses setWallpaperComponent without this permission.
		mShadowApp.grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		// With this app's wallpaper already current, the start screen opens the settings and
		// finishes itself during setup.
		WallpaperManager.getInstance(mApp).setWallpaperComponent(new ComponentName(mApp, DroidTecLiveWallpaper.class));
		StartSettingsActivity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
		assertEquals(DroidTecLiveWallpaperSettings.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void someMarketsGetNoPromoAndNoWelcome() {
		// A Japanese default locale must make decideRegionSpecifics turn off both the promo and
		// the welcome.
		Locale.setDefault(Locale.JAPANESE);
		com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings.decideRegionSpecifics(mApp, () -> new AppData());
		assertFalse(com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings.mShowPromo);
		assertFalse(com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings.mShowWelcome);
	}

	private SharedPreferences raterPrefs() {
		return mApp.getSharedPreferences(AppBasicData.sAppData.FREE_RATER_SETTINGS(), 0);
	}

	private Dialog launchUntilTheRatePrompt() {
		// Dates the first launch 5 days back (5 × 24 × 60 × 60 × 1000 = 432,000,000 ms), so the
		// prompt is gated only by the launch count: two launches start nothing and the third
		// starts the rate activity.
		raterPrefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 5L * 24 * 60 * 60 * 1000).commit();
		RateDialogActivity.appLaunched(mApp, AppBasicData.sAppData);
		RateDialogActivity.appLaunched(mApp, AppBasicData.sAppData);
		assertNull(nextStarted());
		RateDialogActivity.appLaunched(mApp, AppBasicData.sAppData);
		Intent rate = nextStarted();
		assertEquals(RateDialogActivity.class.getName(), rate.getComponent().getClassName());
		// Building the activity from that intent shows the rate dialog, which is then the latest
		// dialog.
		Robolectric.buildActivity(RateDialogActivity.class, rate).setup();
		return ShadowDialog.getLatestDialog();
	}

	/** the rate dialog's buttons: rate, full version, remind later, no thanks */
	private List<Button> buttons(Dialog dialog) {
		return Views.findAll(dialog.findViewById(android.R.id.content), Button.class);
	}

	@Test
	public void ratingEndsThePromptForGood() {
		Dialog dialog = launchUntilTheRatePrompt();
		assertEquals(4, buttons(dialog).size());
		buttons(dialog).get(0).performClick();
		Intent market = nextStarted();
		// The rate button opens the market page for this package, with the promo referrer
		// appended.
		assertEquals("market://details?id=de.norlerix.livewallpaper.spacelive" + AppBasicData.sAppData.REFERRER_PROMO_STD(), market.getData().toString());

		// Even with the count pushed to 10, well past the third launch that prompted, no prompt
		// starts, so rating stops it whatever the count.
		raterPrefs().edit().putLong("launch_count", 10).commit();
		RateDialogActivity.appLaunched(mApp, AppBasicData.sAppData);
		assertNull(nextStarted());
	}

	@Test
	public void remindLaterMovesTheCountersBack() {
		Dialog dialog = launchUntilTheRatePrompt();
		buttons(dialog).get(2).performClick();
		// Remind later sets the launch count back to 0 and the first-launch date to about now,
		// which is later than 4 days ago, so the next launch starts nothing.
		assertEquals(0, raterPrefs().getLong("launch_count", -1));
		assertTrue(raterPrefs().getLong("date_firstlaunch", 0) > System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);
		RateDialogActivity.appLaunched(mApp, AppBasicData.sAppData);
		assertNull(nextStarted());
	}

	@Test
	public void messagesShowAndAnswerTheirCaller() {
		// With false the text shows in an alert dialog; with true it shows as a toast and the
		// activity finishes.
		InfoMessageActivity.showInfoMessage(mApp, "The message", "The title", false);
		Robolectric.buildActivity(InfoMessageActivity.class, nextStarted()).setup();
		assertEquals("The message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		InfoMessageActivity.showInfoMessage(mApp, "A toast", "", true);
		InfoMessageActivity toast = Robolectric.buildActivity(InfoMessageActivity.class, nextStarted()).setup().get();
		assertEquals("A toast", ShadowToast.getTextOfLatestToast());
		assertTrue(toast.isFinishing());

		// A one-element Boolean array lets the anonymous callback hand back its answer, and null
		// there means the callback never ran.
		final Boolean[] answer = new Boolean[1];
		InfoMessageActivity.showYesNoMessage(mApp, "Question", "Lower it?", "Yes", "No", new Callback() {
			@Override
			public void call(boolean success) {
				answer[0] = success;
			}
		});
		Robolectric.buildActivity(InfoMessageActivity.class, nextStarted()).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's queued work, so the callback has run before the answer is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Boolean.FALSE, answer[0]);
	}

	@Test
	public void editModeShowsTheTeaserAndClosesWithIt() {
		// Setting up edit mode shows the teaser dialog at once.
		DrawSurfaceActivity edit = Robolectric.buildActivity(DrawSurfaceActivity.class).setup().get();
		AlertDialog teaser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edit.getString(R.string.teaserdialog_edit_title), shadowOf(teaser).getTitle().toString());
		teaser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button queued: the market link starts and the activity
		// finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=" + edit.getString(R.string.app_package_full_id) + AppBasicData.sAppData.REFERRER_PROMO_STD(),
				nextStarted().getData().toString());
		assertTrue(edit.isFinishing());
	}
}
