/*
 * Stand-in for the wallpaper host: under Robolectric no host attaches an engine, and the engine's
 * isPreview() and desired size would read the missing connection. This shadow answers them as the
 * host would: the wallpaper chooser shows a preview, the home screen does not.
 */
package org.robolectric.standin;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	/** set by the host before it creates the engine */
	public static boolean preview = false;
	public static int desiredWidth = 960;
	public static int desiredHeight = 800;

	@Implementation
	protected boolean isPreview() {
		return preview;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return desiredWidth;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return desiredHeight;
	}
}
