/*
 * The service publishes its AppBasicData for static code and keeps one Handler and one
 * OrientationMaster shared by its engines. Each engine builds its renderer through
 * startNewRenderer, gives it to the GL thread, and registers for preference changes and for
 * touches forwarded from DrawSurfaceActivity. Preferences reach the renderer in two steps: once it
 * reports startup, every preference is applied, and after that each changed key is applied alone
 * while the renderer runs. Visibility starts and stops the sensors, and sLastUsedInstance points
 * to the engine last created or made visible.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.bridevan.wallpaper.mainlib.activity.DrawSurfaceActivity;
import com.bridevan.wallpaper.mainlib.activity.InfoMessageActivity;
import com.bridevan.wallpaper.mainlib.glSurfaceView.GLWallpaperService;

import java.util.Arrays;
import java.util.List;

/**
 * Live wallpaper service: each engine draws with the renderer the app gives it and hands the
 * preferences, offsets, touches, visibility and sensors on to it.
 */
public abstract class DroidTecAbstractLiveWallpaper extends GLWallpaperService implements AppDataSource {

	/**
	 * Set when an engine is created or becomes visible; an engine clears it on destroy only if it
	 * still points to that engine.
	 */
	private static DroidTecGLEngine sLastUsedInstance = null;

	protected Handler mHandler;
	protected OrientationMaster mOrientationMaster;

	public static DroidTecGLEngine getLastUsedInstance() {
		return sLastUsedInstance;
	}

	public abstract Class getSettingsClass();

	public abstract CustomBasicGlRenderer startNewRenderer(RenderSupervisor renderSu);

	public abstract String getDaymoodNotInSettingsMessage();

	public abstract String getDaymoodNotInSettingsTitle();

	@Override
	public void onCreate() {
		// Set first, because engines read AppBasicData.sAppData in their own onCreate, for example
		// the preview offset.
		AppBasicData.sAppData = appData();
		super.onCreate();
		mHandler = new Handler();
		// One orientation sensor helper for all engines of this service.
		mOrientationMaster = new OrientationMaster();
	}

	@Override
	public Engine onCreateEngine() {
		return new DroidTecGLEngine();
	}

	public class DroidTecGLEngine extends GLEngine implements RenderSupervisor, SharedPreferences.OnSharedPreferenceChangeListener {

		private CustomBasicGlRenderer mRenderer;
		private SharedPreferences mPrefs;
		private ShakeListener mShakeListener = null;
		private boolean mVisible = false;
		private boolean mTouchEnabled = true;
		/**
		 * Offset of the current home screen as the launcher last reported it, or the fixed preview
		 * offset; swipes move the renderer away from it and swipeValidate returns to it.
		 */
		private float mXOffset = 0;
		/**
		 * Distance between home screens in offset units; stays 0 until the launcher reports one.
		 */
		private float mXOffsetStep = 0;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			sLastUsedInstance = this;
			// Touches from DrawSurfaceActivity are passed to every engine in this list; onDestroy
			// removes it again.
			DrawSurfaceActivity.sTouchEventReceiverList.add(this);

			mPrefs = StaticUtil.getPrefs(DroidTecAbstractLiveWallpaper.this);
			mPrefs.registerOnSharedPreferenceChangeListener(this);

			// The renderer is built and, in preview, given its fixed offset before setRenderer
			// starts the GL thread, so the first frame already uses that offset.
			mRenderer = startNewRenderer(this);
			if (isPreview()) {
				mRenderer.setIsPreview(true);
				mXOffset = AppBasicData.sAppData.PREVIEW_OFFSET();
				mRenderer.onOffsetsChanged(mXOffset);
			}
			setRenderer(mRenderer);
		}

		@Override
		public void onDestroy() {
			DrawSurfaceActivity.sTouchEventReceiverList.remove(this);
			if (sLastUsedInstance == this)
				sLastUsedInstance = null;
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			stopSensors();
			super.onDestroy();
			// super.onDestroy waits for the GL thread to exit, so the renderer is released only
			// after it can no longer draw a frame.
			mRenderer.release();
		}

		public DroidTecGlRenderer getRenderer() {
			return mRenderer;
		}

		@Override
		public void onRendererStartupComplete(DroidTecGlRenderer glRenderer) {
			// A null key applies every preference at once.
			applyPreference(null);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Changes before startup are skipped; the full pass at startup reads their stored
			// values anyway.
			if (mRenderer.isRunning())
				applyPreference(key);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			mVisible = visible;
			if (visible)
				sLastUsedInstance = this;
			mRenderer.onVisibilityChanged(visible);
			// Sensors run only while the wallpaper is visible.
			if (visible)
				startSensors();
			else
				stopSensors();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			// A preview ignores the launcher and stays on its fixed offset.
			mXOffset = isPreview() ? AppBasicData.sAppData.PREVIEW_OFFSET() : xOffset;
			mXOffsetStep = xOffsetStep;
			mRenderer.onOffsetsChanged(mXOffset);
			requestRender();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The event still reaches the base engine when touch is turned off.
			if (mTouchEnabled)
				processTouchEvent(event);
			super.onTouchEvent(event);
		}

		/**
		 * A released touch goes first to the on-screen buttons; a tap they do not take shows or
		 * hides the buttons (onTouchDown), else it may hit an object (onTouchDownHit).
		 *
		 * @return true if the renderer used the event
		 */
		public boolean processTouchEvent(MotionEvent event) {
			// The renderer's on-screen buttons see every event first; on release, onTouchDownHit
			// runs only when neither the buttons nor onTouchDown took the tap.
			boolean used = mRenderer.onTouchEvent(event);
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (!used)
						used = mRenderer.onTouchDown(x, y) || mRenderer.onTouchDownHit(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					used |= mRenderer.onTouchMove(x, y);
					break;
				default:
					break;
			}
			requestRender();
			return used;
		}

		/**
		 * Asks the renderer for a screenshot of the next frame, which is shared as a postcard.
		 */
		public void shareContent() {
			// The renderer reads this flag while drawing; requestRender wakes the GL thread so
			// that frame comes soon.
			mRenderer.mScreenshotRequest = true;
			requestRender();
		}

		/**
		 * Moves the wallpaper one home screen to the right or left.
		 */
		public void swipeFixed(boolean right) {
			// Example: a launcher with five screens reports step 0.25, so one swipe moves the
			// offset by 0.25; the same 0.25 is used while no step has been reported.
			float step = mXOffsetStep > 0 ? mXOffsetStep : 0.25f;
			swipeBy(right ? step : -step);
		}

		/**
		 * Moves the wallpaper by the given number of pixels to the right or left.
		 */
		public void swipeFixed(boolean right, int pixels) {
			// Example: draw width 1440 and visible width 720 give range 720, so 72 pixels to the
			// right move the offset by 0.1; with no range to scroll nothing moves.
			int range = mRenderer.getDrawWidth() - mRenderer.getActWidth();
			if (range > 0)
				swipeBy((right ? pixels : -pixels) / (float) range);
		}

		/**
		 * Moves the wallpaper back to the position of the home screen.
		 */
		public void swipeValidate() {
			// Swipes changed only the renderer's offset, so mXOffset still holds the home screen
			// position.
			mRenderer.onOffsetsChanged(mXOffset);
			requestRender();
		}

		private void swipeBy(float offsetDelta) {
			// Starts from the renderer's current offset, not mXOffset, so repeated swipes add up.
			mRenderer.onOffsetsChanged(mRenderer.getXOffset() + offsetDelta);
			requestRender();
		}

		private void startSensors() {
			// The orientation sensor needs both the app feature and the user preference.
			if (AppBasicData.sAppData.ORIENTATION_ENABLED() && mPrefs.getBoolean("orientation_enabled", AppBasicData.sAppData.ORIENTATION_ENABLED_DEFAULT()))
				mOrientationMaster.startOrientationSensor(DroidTecAbstractLiveWallpaper.this);
			else
				mOrientationMaster.stopOrientationSensor();

			if (mPrefs.getBoolean("shake_enabled", AppBasicData.sAppData.SHAKE_ENABLED_DEFAULT())) {
				// The listener is built once and resumed on later starts; the threshold is set
				// again each time so a changed "shakeintense" takes effect.
				if (mShakeListener == null) {
					mShakeListener = new ShakeListener((SensorManager) getSystemService(Context.SENSOR_SERVICE)) {
						@Override
						public void onShake() {
							mRenderer.doFlowerRain();
						}
					};
				} else
					mShakeListener.onResume();
				mShakeListener.setThreshold(mPrefs.getFloat("shakeintense", ShakeListener.ACCEL_THRESHOLD));
			} else if (mShakeListener != null) {
				// Turned off, the listener is stopped and dropped, so turning it on again builds a
				// new one.
				mShakeListener.onStop();
				mShakeListener = null;
			}
		}

		private void stopSensors() {
			mOrientationMaster.stopOrientationSensor();
			// Hiding only stops the shake listener and keeps it for onResume in startSensors.
			if (mShakeListener != null)
				mShakeListener.onStop();
		}

		/**
		 * Hands the preference with the given key, or all with null, on to the renderer.
		 */
		private void applyPreference(String key) {
			AppBasicData appData = AppBasicData.sAppData;
			SharedPreferences p = mPrefs;

			// The number of toggle preferences is the length of the app's default array.
			boolean[] toggleDefaults = appData.PREFS_TOGGLE_INIT_EVENTS_VAL();
			for (int i = 0; i < toggleDefaults.length; i++) {
				if (is(key, "toggleevent" + i))
					mRenderer.setPrefsToggleEvent(i, p.getBoolean("toggleevent" + i, toggleDefaults[i]));
			}
			float[] seekbarDefaults = appData.PREFS_SEEKBAR_INIT_EVENTS_VAL();
			// Always four seekbar slots. Example: with two defaults, slot 3 is applied only if a
			// value is stored, read with 0 as its fallback.
			for (int i = 0; i < 4; i++) {
				String name = "seekbarevent" + i;
				// without a stored value or a default the renderer keeps its own
				if (is(key, name) && (p.contains(name) || i < seekbarDefaults.length))
					mRenderer.setPrefsSeekbarEvent(i, p.getFloat(name, i < seekbarDefaults.length ? seekbarDefaults[i] : 0));
			}
			int[] listDefaults = appData.PREFS_LIST_INIT_EVENTS_VAL();
			for (int i = 0; i < listDefaults.length; i++) {
				if (is(key, "listevent" + i))
					mRenderer.setPrefsListEvent(i, Integer.parseInt(p.getString("listevent" + i, String.valueOf(listDefaults[i]))));
			}

			if (is(key, "fps"))
				mRenderer.setFps((int) p.getFloat("fps", 20));
			if (is(key, "brightness"))
				mRenderer.setBrightness(p.getFloat("brightness", 0.5f));
			if (is(key, "resolution"))
				mRenderer.setResolution((int) p.getFloat("resolution", appData.DEFAULT_DETAIL_LEVEL()));
			if (is(key, "watermove"))
				mRenderer.setWaterMove((int) p.getFloat("watermove", 5));
			if (is(key, "sway"))
				mRenderer.setSwayIntense((int) p.getFloat("sway", 5));
			if (is(key, "falling_enabled"))
				mRenderer.showFalling(p.getBoolean("falling_enabled", appData.isFree() ? appData.FALLING_ENABLED_FREE() : appData.FALLING_ENABLED_DEFAULT()));
			if (is(key, "touch_enabled"))
				mTouchEnabled = p.getBoolean("touch_enabled", appData.TOUCH_ENABLED_DEFAULT());
			// Sensors are restarted only while visible, since a hidden engine keeps them off.
			if (mVisible && (is(key, "orientation_enabled") || is(key, "shake_enabled") || is(key, "shakeintense")))
				startSensors();

			// A change to any one of these five keys sends all five values together.
			if (is(key, "user_text_enabled") || is(key, "user_text1") || is(key, "user_text2") || is(key, "text1color") || is(key, "text2color"))
				mRenderer.showUserText(
						p.getString("user_text1", getString(R.string.userstringinit1)),
						p.getString("user_text2", getString(R.string.userstringinit2)),
						p.getInt("text1color", appData.TEXT_USER_COLOR_DEFAULT()),
						p.getInt("text2color", appData.TEXT_USER_COLOR_DEFAULT()),
						p.getBoolean("user_text_enabled", false));

			if (is(key, "mood_color_enabled") || is(key, "mood_color"))
				mRenderer.setMoodColor(p.getBoolean("mood_color_enabled", false) ? Color.parseColor(p.getString("mood_color", "#FFFFFF")) : Color.WHITE);

			// Times reach the renderer in milliseconds: suntime is in minutes (3 gives 180000) and
			// sunrise and sunset are hours of the day (7 gives 25200000).
			if (is(key, "sunset_type") || is(key, "sunrise_time") || is(key, "sunset_time") || is(key, "suntime") || is(key, "lightalarm_enabled"))
				mRenderer.setSunParams(
						moodIndex(p.getString("sunset_type", appData.DAYNIGHT_ENABLED_DEFAULT())),
						(int) (p.getFloat("suntime", 3) * 60 * 1000),
						(int) (p.getFloat("sunrise_time", 7) * 60 * 60 * 1000),
						(int) (p.getFloat("sunset_time", 20) * 60 * 60 * 1000),
						p.getBoolean("lightalarm_enabled", false));

			if (is(key, "daynight")) {
				int daymood = moodIndex(p.getString("daynight", appData.DAYNIGHT_ENABLED_DEFAULT()));
				// A free build that finds another mood stored tells the user and writes its own
				// mood back; that commit fires this listener again, and the second pass finds the
				// free mood and writes nothing.
				if (appData.isFree() && daymood != appData.DAYNIGHT_FREE()) {
					// the free build keeps its one mood
					daymood = appData.DAYNIGHT_FREE();
					InfoMessageActivity.showInfoMessage(DroidTecAbstractLiveWallpaper.this, getDaymoodNotInSettingsMessage(), getDaymoodNotInSettingsTitle(), false);
					p.edit().putString("daynight", moodValues().get(daymood)).commit();
				}
				mRenderer.setDaymoodType(daymood);
			}

			if (is(key, "flag_enabled") || is(key, "flag_type") || is(key, "flag_color"))
				mRenderer.setFlag(p.getBoolean("flag_enabled", false),
						Integer.parseInt(p.getString("flag_type", "0")),
						Integer.parseInt(p.getString("flag_color", "0")));
			// One redraw after all updates in this pass.
			requestRender();
		}

		private boolean is(String changedKey, String key) {
			// A null key matches every name, which is how the full pass at startup works.
			return changedKey == null || changedKey.equals(key);
		}

		private List<String> moodValues() {
			return Arrays.asList(getResources().getStringArray(R.array.daynight_values));
		}

		/**
		 * The index of a day mood or sun type name in the settings' list, as SunUpDown2 numbers them.
		 */
		private int moodIndex(String value) {
			int index = moodValues().indexOf(value);
			// A value not in the list falls back to SUNSET_ALWAYS_SUN.
			return index >= 0 ? index : SunUpDown2.SUNSET_ALWAYS_SUN;
		}
	}
}
