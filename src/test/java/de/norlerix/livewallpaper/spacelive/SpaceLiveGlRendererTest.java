/*
 * Runs the space renderer inside a 480 by 800 WallpaperHost, checks over its first frames that it
 * draws and tints, then asks it to load a planet texture asynchronously and waits for a planet
 * with a real texture. tearDown destroys the host after each test.
 */
package de.norlerix.livewallpaper.spacelive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridevan.wallpaper.mainlib.WallpaperHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpaceLiveGlRendererTest {
	private WallpaperHost mHost;

	@After
	public void tearDown() {
		mHost.destroy();
	}

	@Test
	public void theSceneIsDrawnAndPlanetsLoadOnTheGlThread() {
		mHost = new WallpaperHost(false, 480, 800);
		mHost.waitForFrames(5);
		SpaceLiveGlRenderer renderer = (SpaceLiveGlRenderer) mHost.renderer();
		assertTrue(renderer.isRunning());
		assertTrue(mHost.gpu().get("drawCalls") > 0);
		// galaxies past a third of their cycle shift toward their dark red
		assertTrue(mHost.gpu().get("tints") > 0);

		renderer.asyncLoadTexture(SpaceLiveGlRenderer.AO_PLANETS);
		// The load ends asynchronously, so this polls for up to 10000 ms until the first idle
		// planet has an ID above 1.
		WallpaperHost.waitFor("a new planet", 10000, () -> renderer.mIdleApproachObjectsPlanets.get(0).getID() > 1);
		ApproachObject2 planet = renderer.mIdleApproachObjectsPlanets.get(0);
		// The planet now holds a real texture with a GL id above zero, not a dummy.
		assertFalse(planet.getTexture().isDummy);
		assertTrue(planet.getTexture().id > 0);
	}
}
