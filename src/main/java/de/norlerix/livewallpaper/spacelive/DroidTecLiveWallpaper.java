/*
 * Connects the library's live wallpaper service to this app: it supplies a fresh AppData, names
 * the settings activity, and starts a SpaceLiveGlRenderer with the handler, the system alarm
 * service and the orientation source. It also returns resource strings for the free-edition
 * background notice.
 */
package de.norlerix.livewallpaper.spacelive;

import android.app.AlarmManager;
import android.content.Context;

import com.bridevan.wallpaper.mainlib.CustomBasicGlRenderer;
import com.bridevan.wallpaper.mainlib.DroidTecAbstractLiveWallpaper;
import com.bridevan.wallpaper.mainlib.RenderSupervisor;

import de.norlerix.livewallpaper.spacelive.activity.DroidTecLiveWallpaperSettings;

public class DroidTecLiveWallpaper extends DroidTecAbstractLiveWallpaper {

	@Override
	public AppData appData() {
		return new AppData();
	}

	@Override
	public Class getSettingsClass() {
		return DroidTecLiveWallpaperSettings.class;
	}

	@Override
	public CustomBasicGlRenderer startNewRenderer(RenderSupervisor renderSu) {
		// Creates an anonymous subclass of SpaceLiveGlRenderer with an empty body, passing the
		// service twice as its first two arguments.
		return new SpaceLiveGlRenderer(this, this, renderSu, getSettingsClass(), mHandler, (AlarmManager)getSystemService(Context.ALARM_SERVICE), mOrientationMaster){};
	}

	@Override
	public String getDaymoodNotInSettingsMessage() {
		return getString(R.string.free_version_backgrounds_restriction);
	}

	@Override
	public String getDaymoodNotInSettingsTitle() {
		return getString(R.string.app_name_free);
	}
}
