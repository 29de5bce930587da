/*
 * Binds the library's live wallpaper settings screen to this app, creating a new AppData on each
 * call.
 */
package de.norlerix.livewallpaper.spacelive.activity;

import de.norlerix.livewallpaper.spacelive.AppData;

public class DroidTecLiveWallpaperSettings extends com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings {

    @Override
    public AppData appData() {
        return new AppData();
    }

}
