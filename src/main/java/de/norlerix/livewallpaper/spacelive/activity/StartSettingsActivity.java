/*
 * Adapts the library's start-settings activity to this app by supplying its own settings screen, a
 * new AppData and a layout.
 */
package de.norlerix.livewallpaper.spacelive.activity;

import de.norlerix.livewallpaper.spacelive.AppData;
import de.norlerix.livewallpaper.spacelive.R;

public class StartSettingsActivity extends com.bridevan.wallpaper.mainlib.activity.StartSettingsActivity {

    @Override
    public Class getSettingsClass() {
        return DroidTecLiveWallpaperSettings.class;
    }

    @Override
    public AppData appData() {
        return new AppData();
    }

    @Override
    protected int getCenteredImageLayout() {
        return R.layout.centered_image;
    }

}
