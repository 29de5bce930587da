/*
 * Drives the wallpaper through WallpaperHost, which creates the service and its engine at 480 by
 * 800 and waits until frames are drawn. Each test then checks the renderer after scrolls,
 * visibility changes, taps, a share or a run of slow frames. mHost holds the running host so
 * tearDown destroys it even when an assertion fails first.
 */
package com.bridevan.wallpaper.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bridevan.wallpaper.mainlib.activity.FacebookActivity;
import com.bridevan.wallpaper.mainlib.activity.InfoMessageActivity;
import com.bridevan.wallpaper.mainlib.glSurfaceView.GLWallpaperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import de.norlerix.livewallpaper.spacelive.activity.DroidTecLiveWallpaperSettings;

/**
 * The wallpaper as the host runs it: the service, its engine and the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DroidTecAbstractLiveWallpaperTest {
	private WallpaperHost mHost;

	@After
	public void tearDown() {
		if (mHost != null)
			mHost.destroy();
	}

	@Test
	public void offsetsMoveTheSceneAndPreviewUsesThePreviewOffset() {
		// At xOffset 1 the scene moves by its overdraw: the draw width minus the 480 px screen.
		mHost = new WallpaperHost(false, 480, 800);
		mHost.waitForFrames(2);
		mHost.scroll(1f);
		assertEquals(1f, mHost.renderer().getXOffset(), 0f);
		assertEquals(mHost.renderer().getDrawWidth() - 480, mHost.renderer().getOffsetMove(), 0.5f);
		// the edit screen's arrows move one home screen, and back to the host's when it closes
		mHost.engine.swipeFixed(false);
		// 0.75 is the host's offset 1 minus the 0.25 offset step that scroll passes.
		assertEquals(0.75f, mHost.renderer().getXOffset(), 0.001f);
		mHost.engine.swipeValidate();
		assertEquals(1f, mHost.renderer().getXOffset(), 0f);
		// The first host is destroyed here because mHost is overwritten next, and tearDown only
		// destroys the last one.
		mHost.destroy();

		mHost = new WallpaperHost(true, 480, 800);
		mHost.waitForFrames(2);
		mHost.scroll(1f);
		// The preview engine stays at PREVIEW_OFFSET whatever offset the host scrolls to.
		assertEquals(AppBasicData.sAppData.PREVIEW_OFFSET(), mHost.renderer().getXOffset(), 0f);
	}

	@Test
	public void theTiltSensorRunsWhileVisibleAndEnabled() {
		mHost = new WallpaperHost(false, 480, 800);
		mHost.waitForFrames(2);
		assertTrue(mHost.service.mOrientationMaster.isEnabled());
		mHost.engine.onVisibilityChanged(false);
		assertFalse(mHost.service.mOrientationMaster.isEnabled());
		mHost.engine.onVisibilityChanged(true);
		// Turning the setting off while visible disables the sensor as soon as the commit returns,
		// with no further visibility change.
		StaticUtil.getPrefs(mHost.service).edit().putBoolean("orientation_enabled", false).commit();
		assertFalse(mHost.service.mOrientationMaster.isEnabled());
	}

	@Test
	public void aTapInTheAreaShowsTheButtonsWhichOpenTheirScreen() {
		mHost = new WallpaperHost(false, 480, 800);
		mHost.waitForFrames(2);
		DroidTecGlRenderer renderer = mHost.renderer();
		// Index 5 of the overlay objects is the settings button that the last tap opens.
		StandardDrawObject settingsButton = (StandardDrawObject) renderer.mOverlayObjects.get(5);
		mHost.scroll(1f);
		// The area's x is a fraction of the scene, so the scene's move is subtracted to get a
		// screen coordinate.
		float areaX = 0.8f * renderer.getDrawWidth() - renderer.getOffsetMove();
		float areaY = 0.6f * renderer.getDrawHeight();

		mHost.tap(areaX, areaY);
		assertTrue(settingsButton.isVisible());
		// A tap near the top left, outside the area, hides the buttons again.
		mHost.tap(10, 10);
		assertFalse(settingsButton.isVisible());

		mHost.tap(areaX, areaY);
		// With the buttons shown again, this tap lands 10 px inside the settings button, at x 394
		// on the 480 px screen; it hides the buttons and starts the settings screen.
		mHost.tap(0.8f * 480 + 10, 0.1f * renderer.getDrawHeight() + 10);
		assertFalse(settingsButton.isVisible());
		assertNotNull(WallpaperHost.startedActivity(DroidTecLiveWallpaperSettings.class));
	}

	@Test
	public void theScreenshotIsSavedAndOpensTheFacebookScreen() {
		mHost = new WallpaperHost(false, 480, 800);
		mHost.waitForFrames(2);
		mHost.engine.shareContent();
		// A one-element array, because the lambda can only capture effectively final locals; it
		// carries the matching intent out of waitFor.
		Intent[] started = new Intent[1];
		WallpaperHost.waitFor("the Facebook screen", 10000, () -> (started[0] = WallpaperHost.startedActivity(FacebookActivity.class)) != null);
		// The image_uri extra is a file URI, so its path names the saved postcard.
		File postcard = new File(Uri.parse(started[0].getStringExtra("image_uri")).getPath());
		assertTrue(postcard.length() > 0);
		assertEquals(AppBasicData.sAppData.POSTCARD_FILENAME(), postcard.getName());
	}

	@Test
	public void manySlowFramesAskToLowerTheDetailLevel() throws Exception {
		mHost = new WallpaperHost(false, 480, 800);
		mHost.waitForFrames(2);
		DroidTecGlRenderer renderer = mHost.renderer();
		// the host hides the wallpaper, and once the GL thread waits, the frames are drawn here,
		// each 200 ms after the last
		mHost.engine.onVisibilityChanged(false);
		// mGLThread is private to GLEngine, so it is read by reflection in order to wait until the
		// thread blocks.
		Field glThread = GLWallpaperService.GLEngine.class.getDeclaredField("mGLThread");
		glThread.setAccessible(true);
		Thread gl = (Thread) glThread.get(mHost.engine);
		// Once the GL thread is WAITING it is no longer inside onDrawFrame, so the test can call
		// it on the same renderer without both drawing at once.
		WallpaperHost.waitFor("the GL thread to pause", 20000, () -> gl.getState() == Thread.State.WAITING);
		// 101 frames at 200 ms each advance the virtual clock by 20.2 s.
		for (int i = 0; i < 101; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(200));
			renderer.onDrawFrame(renderer.mGL);
		}

		Intent question = WallpaperHost.startedActivity(InfoMessageActivity.class);
		// The question is built from its own start intent so that its dialog is shown and can be
		// answered.
		Robolectric.buildActivity(InfoMessageActivity.class, question).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting lowers the detail level by one from the default and stores the new level as
		// the float preference resolution.
		assertEquals(AppBasicData.sAppData.DEFAULT_DETAIL_LEVEL() - 1, renderer.mDetailLevel);
		assertEquals(renderer.mDetailLevel, StaticUtil.getPrefs(mHost.service).getFloat("resolution", 0), 0f);
	}
}
