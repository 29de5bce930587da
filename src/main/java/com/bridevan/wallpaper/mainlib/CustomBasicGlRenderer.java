/*
 * Specializes the wallpaper renderer with a minimal scene: one blank texture feeding two
 * full-screen overlay layers, a tint layer and a brightness layer. It also defines the touch
 * region reserved for buttons. Most flower and preference hooks are left empty. Falling flowers
 * are tracked in mFallFlowers so that removal and the delayed end of a flower rain can reach them.
 * A day mood change only flags the renderer for reload.
 */
package com.bridevan.wallpaper.mainlib;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;

import com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

public abstract class CustomBasicGlRenderer extends DroidTecGlRenderer {

	protected final ArrayList<IFlowerDrawable> mFallFlowers = new ArrayList<IFlowerDrawable>();
	
	/**
	 * Initial value 8, so only a later, different type triggers a reload.
	 */
	private int mActDaymoodType = 8;

	private Object mHutLightGuard = new Object();

	private boolean mCastleLightFixed = false;
	private boolean mCastleLightAutoValue = false;

	public CustomBasicGlRenderer(Context context,
			AppDataSource dataSource,
			RenderSupervisor supervisor,
			Class<DroidTecLiveWallpaperSettings> droidTecLWPSettingsClass,
			Handler renderHandler,
			AlarmManager alarmManager,
			TiltListener tiltListener) {
		super(context,
				dataSource,
				supervisor,
				droidTecLWPSettingsClass,
				renderHandler,
				alarmManager,
				tiltListener);

	}

	@Override
	protected void initTextures(GL10 gl) {
		mBlank1 = initTexture(gl, R.drawable.smallwhiteempty);
	}

	@Override
	protected void buildDisplayObjectList(ArrayList<IFlowerDrawable> addSwayFlowers) {
		synchronized(mDrawLock) {
			// Both layers use the blank texture with size fraction 2, at z values -1000 and -1001.
			// setAddColor is a no-op here, so later add-color calls cannot change the fixed basic
			// color set below.
			mAntigreen = new StandardDrawObject(mGL, mBlank1, 0, 0, -1000f, 2f) {
				@Override
				public void setAddColor(int addColor) {
					// keeps its own basic color
				};
			};
			mAntigreen.setBasicAddColor(0x7700FF);
			mAntigreen.setAlpha(appData().ANTIGREEN_ALPHA());
		
		mBrightnessAdjustLayer = new StandardDrawObject(mGL, mBlank1, 0, 0, -1001f, 2f);
		mBrightnessAdjustLayer.setAlpha(0.5f);

		// Orders the objects by z now that both layers exist, then clears the pending sort request
		// because the order is already current.
		sortZ();
		mSortZRequest = false;
		}
	}

	@Override
	protected void addRemoveFlowersFall(ArrayList<IFlowerDrawable> addSwayFlowers) {
	}

	@Override
	protected void doRemoveDrawObjects(ArrayList<IFlowerDrawable> flowers) {
		// Falling flowers are dropped from this list before the base class removes them.
		mFallFlowers.removeAll(flowers);
		
		super.doRemoveDrawObjects(flowers);
	}

	public void showFlower1(boolean show) {
	}

	public void showFlower2(boolean show) {
	}

	@Override
	protected boolean testIsButtonsArea(float fx, float fy, boolean isScreenRotationActive) {
		
		boolean leftButtons = false;
		
		// Outside an edge strip (fx from 0.87 with rotation, fy from 0.84 without), the area is a
		// staircase: fx>0.33 with fy>6/7, fx>0.54 with fy>5/7, or fx>0.70 with fy>3/7. Example: fx
		// 0.6, fy 0.75 without rotation passes the middle step. Without rotation the first step
		// never matches, since fy>6/7 lies in the excluded strip.
		if((fx>=0.87f && isScreenRotationActive) || (fy>=0.84f && !isScreenRotationActive)) {
			leftButtons = false;
		}
		else {
			if(fx>0.33f) {
				if(fy>6f/7f) {
					leftButtons = true;
				}
				else if(fx>54f/100f) {
					if(fy>5f/7f) {
						leftButtons = true;
					}
					else if(fx>70f/100f) {
						if(fy>3f/7f) {
							leftButtons = true;
						}
					}
				}
			}
		}
		
		return leftButtons;
	}

	@Override
	public void setPrefsToggleEvent(int varType, boolean toggled) {
		switch (varType) {
			// Type 5 shows or hides the tint layer, which is null until the display list has been
			// built.
			case 5:
				if(mAntigreen != null) {
					mAntigreen.setVisible(toggled);
				}
			break;
		default:
			break;
		}
	}

	public void setPrefsSeekbarEvent(int varType, float value) {
	}
	
	@Override
	public void setDaymoodType(int newDaymoodType) {
			// Reload is requested only on an actual change of type.
			if(mActDaymoodType != newDaymoodType) {
				mActDaymoodType = newDaymoodType;
		
				mReloadRenderer = true;
			}
	}

	@Override
	public void doFlowerRain() {
		super.doFlowerRain();
		// Let all falling flowers die after one second
		final Timer timer = new Timer();
		// After 1000 ms, every flower in a copy of mFallFlowers is marked dead; looping over a
		// copy keeps list changes during the loop from disturbing it.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				@SuppressWarnings("unchecked")
				ArrayList<IFlowerDrawable> clearList = (ArrayList<IFlowerDrawable>) mFallFlowers.clone();
				for(IFlowerDrawable flower : clearList) {
					flower.setAlive(false);
				}
				// The single task is done, so the timer's thread ends.
				timer.cancel();
			}
		}, 1000L);
	}

	@Override
	public boolean onTouchDown(float touchX, float touchY) {
		boolean touched = super.onTouchDown(touchX, touchY);
		synchronized(mHutLightGuard) {
		}
		return touched;
	}

	@Override
	protected void showSnowball(ArrayList<IFlowerDrawable> swayObjects, float xRel, float yRel) {
	}
}
