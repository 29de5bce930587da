/*
 * Creates a GL context through EGL for each test. It checks Texture's padded and used sizes and
 * its count of live textures, and the dummy texture for a missing image. It also checks
 * SwayObject's rotation and placement against a clock that moves only when advanced. The GL object
 * also hands out counters, read by liveTextures.
 */
package com.bridevan.wallpaper.mainlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import de.norlerix.livewallpaper.spacelive.AppData;
import de.norlerix.livewallpaper.spacelive.DroidTecLiveWallpaper;

/**
 * What Texture and SwayObject compute for the draw objects.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureTest {
	private GL10 mGl;

	@Before
	public void setUp() {
		AppBasicData.sAppData = new AppData();
		EGL10 egl = (EGL10) EGLContext.getEGL();
		mGl = (GL10) egl.eglCreateContext(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), null, EGL10.EGL_NO_CONTEXT, null).getGL();
	}

	@SuppressWarnings("unchecked")
	private int liveTextures() {
		// The GL object is also a Supplier of counters; textures is the number of live GL
		// textures.
		return ((Supplier<Map<String, Integer>>) mGl).get().get("textures");
	}

	@Test
	public void aBitmapIsPaddedToPowerOfTwoSizesAndReleased() {
		Texture texture = new Texture(mGl);
		assertTrue(texture.loadBitmap(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)));
		// 100 by 60 is padded to the next powers of two, 128 by 64, while the used size keeps the
		// bitmap's own.
		assertEquals(128, texture.width);
		assertEquals(64, texture.height);
		assertEquals(100, texture.useWidth);
		assertEquals(60, texture.useHeight);
		assertEquals(1, liveTextures());

		// a bitmap that is already padded keeps its size, and the used part is given
		assertTrue(texture.loadBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), 50, 30, false));
		assertEquals(64, texture.width);
		assertEquals(50, texture.useWidth);
		assertEquals(30, texture.useHeight);
		// Loading again into the same Texture still leaves one live texture, not two.
		assertEquals(1, liveTextures());

		texture.release();
		// After release the id is -1 and the texture no longer counts as live.
		assertEquals(-1, texture.id);
		assertEquals(0, liveTextures());
	}

	@Test
	public void aRecycledBitmapLoadsNothing() {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.recycle();
		// A recycled bitmap makes loadBitmap return false and creates no texture.
		assertFalse(new Texture(mGl).loadBitmap(bitmap, true));
		assertEquals(0, liveTextures());
	}

	@Test
	public void aMissingImageGetsADummyTexture() {
		DroidTecLiveWallpaper service = Robolectric.buildService(DroidTecLiveWallpaper.class).create().get();
		DroidTecGlRenderer renderer = service.startNewRenderer(null);
		// A null image gives a dummy texture one pixel wide instead of failing, while a real
		// drawable does not.
		Texture texture = renderer.initTexture(mGl, null, false);
		assertTrue(texture.isDummy);
		assertEquals(1, texture.useWidth);
		assertFalse(renderer.initTexture(mGl, R.drawable.smallwhiteempty).isDummy);
	}

	@Test
	public void aSwayObjectSwaysAroundItsRoot() {
		Texture texture = new Texture(mGl);
		texture.loadBitmap(Bitmap.createBitmap(32, 64, Bitmap.Config.ARGB_8888));
		// With the 32 by 64 texture on an 800 px background, the expected numbers are as follows.
		// The height is 0.25 × 800 = 200 and the width 100 at the same 1:2 ratio. So x is 0.5 ×
		// 400 − 50 = 150 and y is 0.8 × 800 − 200 = 440.
		SwayObject sway = new SwayObject(mGl, 1000, texture, 0.25f, 0.5f, 0.8f, -2f, 4f);
		// The sway factor is static, so it is set here and put back to 1 at the end so other tests
		// see the usual value.
		SwayObject.setGlobalSwayFactor(1f);

		sway.draw(400, 800, 0, 400, 800);
		assertEquals(-2f, sway.mRotation, 0.01f);
		// the root is the bottom centre; the height is a quarter of the 800 px background
		assertEquals(200f, sway.mActHeight, 0.01f);
		assertEquals(0.5f * 400 - 50f, sway.mActX, 0.01f);
		assertEquals(0.8f * 800 - 200f, sway.mActY, 0.01f);

		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		// After half of the 1000 passed in, the rotation has moved from -2 to 2.
		sway.draw(400, 800, 0, 400, 800);
		assertEquals(2f, sway.mRotation, 0.01f);

		SwayObject.setGlobalSwayFactor(2f);
		sway.draw(400, 800, 0, 400, 800);
		// Doubling the global factor doubles the rotation at the same moment, from 2 to 4.
		assertEquals(4f, sway.mRotation, 0.01f);
		SwayObject.setGlobalSwayFactor(1f);
	}
}
