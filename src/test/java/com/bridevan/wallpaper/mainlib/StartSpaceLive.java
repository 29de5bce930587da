/*
 * Runs the app end to end and prints what happened, for a person to read; it asserts nothing. It
 * opens the launcher screen, starts a wallpaper host, lets three seconds pass, then scrolls and
 * taps, printing each result. Scene snapshots taken before and after are compared to count the
 * objects that came and went. opened drains the started activities after each step.
 */
package com.bridevan.wallpaper.mainlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.norlerix.livewallpaper.spacelive.activity.StartSettingsActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the program as Android would and prints what it did. Not part of the test run
 * (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartSpaceLive {

	@Test
	public void start() throws InterruptedException {
		Activity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
		System.out.println("Launcher screen: " + texts(start.getWindow().getDecorView()));
		System.out.println("  opened: " + opened());

		WallpaperHost host = new WallpaperHost(false, 480, 800);
		host.waitForFrames(5);
		DroidTecGlRenderer renderer = host.renderer();
		List<String> before = scene(renderer);
		// Robolectric's clock stands still unless it is advanced: three seconds pass, 20 ms a step
		for (int step = 0; step < 150; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		List<String> came = scene(renderer);
		// came keeps only the entries that are new since the start. before, minus a third
		// snapshot, keeps only those that left.
		came.removeAll(before);
		before.removeAll(scene(renderer));
		System.out.println("In three seconds " + came.size() + " objects came into the scene and " + before.size() + " went");
		System.out.println("Wallpaper drew " + host.gpu().get("frames") + " frames with " + host.gpu().get("drawCalls")
				+ " draw calls; " + host.gpu().get("textures") + " textures loaded; objects in the scene: " + renderer.mSwayObjects.size());

		host.scroll(1f);
		System.out.println("Scrolled to the last home screen: the scene moved by " + (int) renderer.getOffsetMove() + " px");

		// The same button-area tap as in the tests: 0.8 of the draw width shifted back by the
		// scene's move, at 0.6 of the height.
		host.tap(0.8f * renderer.getDrawWidth() - renderer.getOffsetMove(), 0.6f * renderer.getDrawHeight());
		System.out.println("Tapped the button area: buttons shown: " + ((StandardDrawObject) renderer.mOverlayObjects.get(5)).isVisible());
		host.tap(0.8f * 480 + 10, 0.1f * renderer.getDrawHeight() + 10);
		System.out.println("Tapped the settings button: opened " + opened());
		host.destroy();
	}

	/** the objects in the scene, each with the start of its cycle: an object that comes back is new */
	private static List<String> scene(DroidTecGlRenderer renderer) {
		List<String> scene = new ArrayList<String>();
		// Copied while holding the renderer's mDrawLock, so the list is read in one state.
		synchronized (renderer.mDrawLock) {
			for (IFlowerDrawable o : renderer.mSwayObjects)
				scene.add(o + (o instanceof MovingObject ? " from " + ((MovingObject) o).mStartCycleTime : ""));
		}
		return scene;
	}

	private static String opened() {
		// Reads and consumes every started intent. Each is named by its short class name or, when
		// it has no component, by its action; the result is nothing when no intent was started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		StringBuilder names = new StringBuilder();
		for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
			names.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()).append(' ');
		return names.length() > 0 ? names.toString().trim() : "nothing";
	}

	/**
	 * Collects the texts of all TextViews depth-first, each in brackets. Views that are neither a
	 * TextView nor a ViewGroup add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return "[" + ((TextView) view).getText() + "] ";
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}
}
