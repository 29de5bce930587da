package com.bridevan.wallpaper.mainlib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.norlerix.livewallpaper.spacelive.activity.StartSettingsActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the program as Android would and prints what it did. Not part of the test run
 * (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartSpaceLive {

	@Test
	public void start() {
		Activity start = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
		System.out.println("Launcher screen: " + texts(start.getWindow().getDecorView()));
		System.out.println("  opened: " + opened());

		WallpaperHost host = new WallpaperHost(false, 480, 800);
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end)
			WallpaperHost.waitFor("drawing", 1000, () -> true);
		DroidTecGlRenderer renderer = host.renderer();
		System.out.println("Wallpaper drew " + host.gpu().get("frames") + " frames with " + host.gpu().get("drawCalls")
				+ " draw calls; " + host.gpu().get("textures") + " textures loaded; objects in the scene: " + renderer.mSwayObjects.size());

		host.scroll(1f);
		System.out.println("Scrolled to the last home screen: the scene moved by " + (int) renderer.getOffsetMove() + " px");

		host.tap(0.8f * renderer.getDrawWidth() - renderer.getOffsetMove(), 0.6f * renderer.getDrawHeight());
		System.out.println("Tapped the button area: buttons shown: " + ((StandardDrawObject) renderer.mOverlayObjects.get(5)).isVisible());
		host.tap(0.8f * 480 + 10, 0.1f * renderer.getDrawHeight() + 10);
		System.out.println("Tapped the settings button: opened " + opened());
		host.destroy();
	}

	private static String opened() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		StringBuilder names = new StringBuilder();
		for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
			names.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()).append(' ');
		return names.length() > 0 ? names.toString().trim() : "nothing";
	}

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
