/*
 * Stand-in for the wallpaper host: under Robolectric no host attaches an engine, and the engine's
 * isPreview() would read the missing connection. This shadow answers as the host would: the
 * wallpaper chooser shows a preview, the home screen does not.
 */
package org.robolectric.standin;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	/** set by the host before it creates the engine */
	public static boolean preview = false;

	@Implementation
	protected boolean isPreview() {
		return preview;
	}
}
