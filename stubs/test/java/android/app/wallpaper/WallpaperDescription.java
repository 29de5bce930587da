/*
 * Stand-in for a platform class of Android 16 that Robolectric 4.18.1's ShadowWallpaperManager
 * names in its methods: android-all 15 lacks it, and without it no WallpaperManager call works under
 * Robolectric. Nothing here uses it.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
	public SparseArray<Rect> getCropHints() {
		return new SparseArray<Rect>();
	}
}
