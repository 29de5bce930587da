/*
 * Ties the library's transparent light alarm activity to this app; each appData call returns a new
 * AppData.
 */
package de.norlerix.livewallpaper.spacelive.activity;

import de.norlerix.livewallpaper.spacelive.AppData;

public class TransparentLightAlarmActivity extends com.bridevan.wallpaper.mainlib.activity.TransparentLightAlarmActivity {

    @Override
    public AppData appData() {
        return new AppData();
    }

}
