/*
 * Subclasses the library's SunUpDown2 only to forward the constructor unchanged and to supply this
 * app's configuration.
 */
package de.norlerix.livewallpaper.spacelive;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;

import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.Texture;

import javax.microedition.khronos.opengles.GL10;

public class SunUpDown2 extends com.bridevan.wallpaper.mainlib.SunUpDown2 {
	
	public SunUpDown2(GL10 gl, Texture squareTexture, Handler handler, AlarmManager alarmManager, Context context, Class<?> transparentLightAlarmActivityClass, boolean doDrawShade) {
		super(gl, squareTexture, handler, alarmManager, context, transparentLightAlarmActivityClass, doDrawShade);
	}
	

	@Override
	public AppBasicData appData() {
		// A new AppData is built on each call, so no state is shared through it.
		return new AppData();
	}

}
