package com.bridevan.wallpaper.mainlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.standin.ShadowWallpaperEngine;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import de.norlerix.livewallpaper.spacelive.DroidTecLiveWallpaper;

/**
 * Does the wallpaper host's part: binds the service, creates an engine with its surface and shows
 * it, and passes scrolls and touches on.
 */
public class WallpaperHost {
	public final ServiceController<DroidTecLiveWallpaper> controller;
	public final DroidTecLiveWallpaper service;
	public final DroidTecAbstractLiveWallpaper.DroidTecGLEngine engine;

	public WallpaperHost(boolean preview, int width, int height) {
		// preview is static, so it is set before the engine is created and stays for later hosts.
		ShadowWallpaperEngine.preview = preview;
		controller = Robolectric.buildService(DroidTecLiveWallpaper.class).create();
		service = controller.get();
		engine = (DroidTecAbstractLiveWallpaper.DroidTecGLEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// This runs the calls in the host's order: create, surface created, size, then visible.
		// The renderer draws only after all four.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	public DroidTecGlRenderer renderer() {
		return engine.getRenderer();
	}

	/** frames, draw calls and live textures of the stand-in GPU */
	@SuppressWarnings("unchecked")
	public Map<String, Integer> gpu() {
		// The renderer's GL object also supplies its counters as a map.
		return ((Supplier<Map<String, Integer>>) renderer().mGL).get();
	}

	/** runs the main looper until the condition holds, or fails after the timeout */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		// Uses wall-clock time, because Robolectric's clock stands still unless advanced.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// idle runs the main looper's work, and the sleep gives other threads time. The last
			// idle runs what the final step posted.
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void waitForFrames(int frames) {
		// mGL stays null until the GL thread has created it.
		waitFor("frames", 20000, () -> renderer().mGL != null && gpu().get("frames") >= frames);
	}

	public void scroll(float xOffset) {
		// With an offset step of 0.25 there are five home screens, from 0 to 1. The y and pixel
		// offsets are 0.
		engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
	}

	/** a tap: finger down and up at the same place */
	public void tap(float x, float y) {
		// Finger down and up 50 ms apart, on the uptime clock that MotionEvent uses.
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** the next activity started with the given class, or null; other starts are skipped */
	public static Intent startedActivity(Class<?> activityClass) {
		// Every intent up to and including the match is consumed. Skipped ones are lost to later
		// lookups.
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = application.getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName()))
				return intent;
		}
		return null;
	}

	public void destroy() {
		// Tears down in the reverse order of the constructor, ending with the service.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		controller.destroy();
	}
}
