/*
 * Starts the wallpaper through WallpaperHost, then works the settings screen, the text dialog and
 * the light alarm. It checks that their effects reach the running renderer, the preferences and
 * the activities started. WallpaperHost.startedActivity consumes the queue of started activities
 * as it searches. So where earlier starts would get in the way, a test first drains the queue with
 * Void.class. Private renderer fields are read by reflection through field.
 */
package com.bridevan.wallpaper.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bridevan.wallpaper.mainlib.activity.DrawSurfaceActivity;
import com.bridevan.wallpaper.mainlib.activity.FacebookActivity;
import com.bridevan.wallpaper.mainlib.activity.InfoMessageActivity;
import com.bridevan.wallpaper.mainlib.activity.TextDisplayDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import de.norlerix.livewallpaper.spacelive.activity.DroidTecLiveWallpaperSettings;
import de.norlerix.livewallpaper.spacelive.activity.TransparentLightAlarmActivity;

/**
 * The settings, the text dialog and the light alarm, with the wallpaper running.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by startWallpaper only; tests that just build activities leave it null, which is why
	 * tearDown checks it.
	 */
	private WallpaperHost mHost;

	@After
	public void tearDown() {
		if (mHost != null)
			mHost.destroy();
	}

	/**
	 * Waits for two frames so that the renderer exists and listens before any preference changes.
	 * Returns the preferences it reads.
	 */
	private SharedPreferences startWallpaper() {
		mHost = new WallpaperHost(false, 480, 800);
		mHost.waitForFrames(2);
		return StaticUtil.getPrefs(mHost.service);
	}

	/**
	 * Reads a field declared on owner from the running renderer. owner must be the renderer's
	 * class or one of its superclasses, or the get call throws.
	 */
	private Object field(Class<?> owner, String name) throws ReflectiveOperationException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(mHost.renderer());
	}

	@Test
	public void changedPreferencesReachTheRunningRenderer() throws ReflectiveOperationException {
		SharedPreferences prefs = startWallpaper();
		// The scene's fields are declared on the renderer's direct superclass, not on its runtime
		// class.
		Class<?> space = mHost.renderer().getClass().getSuperclass();
		assertEquals(true, field(space, "mShowStars"));

		// One commit changes three keys, and the fields are read straight after it with no looper
		// idle in between.
		prefs.edit().putBoolean("toggleevent2", false).putFloat("seekbarevent1", 2.5f).putFloat("fps", 30f).commit();
		assertEquals(false, field(space, "mShowStars"));
		assertEquals(2.5f, field(space, "mNebulaFreq"));
		// The float 30 stored under fps is held as an int, so the expected value is the boxed
		// Integer 30, not 30f.
		assertEquals(30, field(DroidTecGlRenderer.class, "mFps"));
	}

	@Test
	public void theFreeBuildLocksItsKeysAndTeasesTheFullVersion() {
		// Built without a running wallpaper; only the free build's preference states are checked.
		ActivityController<DroidTecLiveWallpaperSettings> controller = Robolectric.buildActivity(DroidTecLiveWallpaperSettings.class).setup();
		PreferenceActivity settings = controller.get();
		assertFalse(settings.findPreference("fps").isEnabled());
		assertFalse(settings.findPreference("toggleevent3").isEnabled());
		CheckBoxPreference shake = (CheckBoxPreference) settings.findPreference("shake_enabled");
		assertFalse(shake.isChecked());
		assertFalse(shake.isEnabled());
		// In the free build the analytics preference is removed from the screen, not just
		// disabled.
		assertNull(settings.findPreference("analytics_enabled"));
		assertTrue(settings.findPreference("toggleevent5").isEnabled());
		controller.pause().stop().destroy();

		TextDisplayDialogActivity text = Robolectric.buildActivity(TextDisplayDialogActivity.class).setup().get();
		// Calling setColor1 with no view shows the teaser dialog, recognised by its title string.
		text.setColor1(null);
		AlertDialog teaser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text.getString(R.string.teaserdialog_title), shadowOf(teaser).getTitle().toString());
	}

	/**
	 * Calls the preference's click listener directly instead of clicking its list row. A missing
	 * key, or a preference with no listener, throws NullPointerException.
	 */
	private static void click(PreferenceActivity settings, String key) {
		Preference button = settings.findPreference(key);
		button.getOnPreferenceClickListener().onPreferenceClick(button);
	}

	@Test
	public void theSettingsButtonsAndThePromoWork() {
		startWallpaper();
		// Void.class matches no intent, so this only drains the starts the wallpaper has made so
		// far.
		WallpaperHost.startedActivity(Void.class);
		ActivityController<DroidTecLiveWallpaperSettings> controller = Robolectric.buildActivity(DroidTecLiveWallpaperSettings.class).setup();
		PreferenceActivity settings = controller.get();

		click(settings, "writeprefbutton");
		assertNotNull(WallpaperHost.startedActivity(TextDisplayDialogActivity.class));
		click(settings, "sosbutton");
		// startedActivity matches only intents with a component, so the browser intent is read
		// from the settings activity's own queue.
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getData().toString().startsWith("http://www.wallpaper-maker.example/?utm_source="));

		// The promo preference's view is built with the settings list as parent. Its first
		// ImageView opens the market link made from the full package name, the market prefix and
		// the promo referrer.
		ViewGroup promo = (ViewGroup) settings.findPreference("productinfo").getView(null, settings.getListView());
		assertEquals(2, promo.getChildCount());
		Views.findAll(promo, ImageView.class).get(0).performClick();
		assertEquals(StaticUtil.createMarketLink(settings.getString(R.string.spacelive_full_package_name), AppBasicData.sAppData.MARKET_PREFIX(),
				AppBasicData.sAppData.REFERRER_PROMO_STD()), shadowOf(settings).getNextStartedActivity().getData().toString());

		click(settings, "editprefbutton");
		// The main looper runs for 200 ms of virtual time, so a start posted with a delay up to
		// that length is counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull(WallpaperHost.startedActivity(DrawSurfaceActivity.class));

		click(settings, "shareprefbutton");
		// Sharing closes the settings at once. The postcard is made afterwards, so its Facebook
		// screen is waited for up to 10 s.
		assertTrue(settings.isFinishing());
		WallpaperHost.waitFor("the postcard", 10000, () -> WallpaperHost.startedActivity(FacebookActivity.class) != null);
		controller.pause().stop().destroy();
	}

	@Test
	public void theTextDialogsTextsReachTheUserTextLayers() {
		startWallpaper();
		TextDisplayDialogActivity dialog = Robolectric.buildActivity(TextDisplayDialogActivity.class).setup().get();
		((EditText) dialog.findViewById(R.id.editUserText1)).setText("Hello");
		((EditText) dialog.findViewById(R.id.editUserText2)).setText("Andromeda");
		dialog.onDlgOk(null);
		assertTrue(dialog.isFinishing());

		DroidTecGlRenderer renderer = mHost.renderer();
		// The second text reaches the renderer's string at once. The layers are only built while
		// frames are drawn, so the test waits two frames past the current count before checking
		// them.
		assertEquals("Andromeda", renderer.mUserTextString2);
		int frames = mHost.gpu().get("frames");
		mHost.waitForFrames(frames + 2);
		assertTrue(renderer.mUserText1.isVisible());
		assertTrue(renderer.mUserTextTexture2.useWidth > 0);
	}

	@Test
	public void theFreeBuildKeepsItsDayMoodAndSaysWhy() throws ReflectiveOperationException {
		SharedPreferences prefs = startWallpaper();
		// Drains earlier starts, so the InfoMessageActivity found next is the one caused by this
		// change.
		WallpaperHost.startedActivity(Void.class);
		prefs.edit().putString("daynight", "night").commit();

		// The free build answers the night setting in three ways. It starts an InfoMessageActivity
		// with the service's message, sets the preference back to day, and keeps DAYNIGHT_FREE as
		// the renderer's mood.
		Intent message = WallpaperHost.startedActivity(InfoMessageActivity.class);
		assertNotNull(message);
		assertEquals(mHost.service.getDaymoodNotInSettingsMessage(), message.getStringExtra("message"));
		assertEquals("day", prefs.getString("daynight", null));
		assertEquals(AppBasicData.sAppData.DAYNIGHT_FREE(), field(CustomBasicGlRenderer.class, "mActDaymoodType"));
	}

	@Test
	public void theLightAlarmStartsTheAlarmScreenWhoseDismissStopsIt() {
		SharedPreferences prefs = startWallpaper();
		// The alarm is set to the time type and enabled, so the sun-up broadcast below can start
		// it.
		prefs.edit().putString("sunset_type", "time").putBoolean("lightalarm_enabled", true).commit();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SunUpDown2.SUNUP_ACTION));
		// Idling runs the broadcast's receiver on the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SunUpDown2.mAlarmRunning);
		Intent alarm = WallpaperHost.startedActivity(TransparentLightAlarmActivity.class);
		assertNotNull(alarm);

		// a screen closed without dismissing, as by a rotation, dims no more
		ActivityController<TransparentLightAlarmActivity> rotated = Robolectric.buildActivity(TransparentLightAlarmActivity.class, alarm).setup();
		rotated.pause().stop().destroy();
		// Brightness is read after destroy and again after 60 s of looper time. Equal values show
		// that no dimming step ran on the closed screen.
		float brightness = rotated.get().getWindow().getAttributes().screenBrightness;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(brightness, rotated.get().getWindow().getAttributes().screenBrightness, 0f);

		// A fresh screen from the same intent; its dismiss button stops the alarm and finishes the
		// screen.
		TransparentLightAlarmActivity screen = Robolectric.buildActivity(TransparentLightAlarmActivity.class, alarm).setup().get();
		screen.findViewById(R.id.dismiss_button).performClick();
		assertFalse(SunUpDown2.mAlarmRunning);
		assertTrue(screen.isFinishing());
	}
}
