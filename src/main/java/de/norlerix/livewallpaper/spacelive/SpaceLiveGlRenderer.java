/*
 * Runs a space-themed wallpaper scene in which textured approach objects of four kinds (galaxy,
 * stars, a rarer star variant and planets) zoom toward the viewer in timed cycles.
 * buildDisplayObjectList fills one idle pool per kind. When a drawn object starts to fade out, it
 * picks the next kind from the frequency settings and moves an idle object into the pending list
 * mNewSwayObjects, which onDrawFrameInitCustom copies into mSwayObjects. When a cycle ends, the
 * object returns to its pool. Planet textures are swapped by a background thread that decodes a
 * bitmap, queues the GL upload onto the render thread and waits for it. Every change to these
 * lists happens under mDrawLock.
 */
package de.norlerix.livewallpaper.spacelive;

import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.bridevan.wallpaper.mainlib.AppDataSource;
import com.bridevan.wallpaper.mainlib.BitmapLoader;
import com.bridevan.wallpaper.mainlib.CustomBasicGlRenderer;
import com.bridevan.wallpaper.mainlib.IFlowerDrawable;
import com.bridevan.wallpaper.mainlib.RenderSupervisor;
import com.bridevan.wallpaper.mainlib.ShadeChangeUtil;
import com.bridevan.wallpaper.mainlib.StaticUtil;
import com.bridevan.wallpaper.mainlib.Texture;
import com.bridevan.wallpaper.mainlib.TiltListener;
import com.bridevan.wallpaper.mainlib.glSurfaceView.GLWallpaperService;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.microedition.khronos.opengles.GL10;

/**
 * Scene rules live in the approach objects created by createApproachObject, which read and write
 * this renderer's fields. All such objects share the colour-flow state, the drift values and the
 * scene counters.
 */
public class SpaceLiveGlRenderer extends CustomBasicGlRenderer {

	/**
	 * Base cycle length, scaled per kind in createApproachObject. Galaxies use 6000, stars 3000,
	 * and planets 6000*2 + (int)(6000*0.52f) = 15120 before subtype scaling and the speed factor.
	 */
	protected static final int APPROACH_CYCLE_TIME = 6000;
	protected static final float START_FADE_TIME_FRACTION = 0.16f;

	/**
	 * Kind codes. They choose the idle pool and the texture set, and getTextureType() is compared
	 * against them when objects return to their pools.
	 */
	protected static final int AO_GALAXY = 0;
	protected static final int AO_STARS = 1;
	protected static final int AO_STARS_PLUS = 2;
	protected static final int AO_PLANETS = 3;
	
	/**
	 * Selects the galaxy texture in initTextures. Preference toggle 0 switches between the two
	 * values.
	 */
	private static final int GALAXY_ANTENNAE = 0;
	private static final int GALAXY_ORION = 1;

	private Texture mGalaxyTexture;
	private Texture mStarsTexture;
	private Texture mStarsPlusTexture;
	private Texture mEarthTexture;
	private Texture mSolarTexture;
	/**
	 * Relative weights set by seekbars 1 to 3 and read at every fade-out. With all three equal,
	 * every fractModify factor is 1, so the base probabilities apply unchanged.
	 */
	private float mNebulaFreq = 1.0f;
	private float mStarsFreq = 1.0f;
	private float mPlanetsFreq = 1.0f;
	private boolean mShowStars = true;
	private boolean mShowPlanets = true;
	/**
	 * Set by the planet loader when it finds no idle planet to replace. The next planet that
	 * finishes its cycle is then released instead of going back to its pool.
	 */
	private boolean mDoRemoveOneUsedApproachObject = false;
	private boolean mUsePlanetAddColors = true;
	private boolean mGalaxyColorFlow = false;
	private int mGalaxyType = GALAXY_ORION;
	
	/**
	 * Cycle times are divided by mSpeedFactor / 3, so 3 leaves them unchanged and 6 halves them.
	 */
	private int mSpeedFactor = 3;
	
	/**
	 * Colour-flow state for galaxy objects. It lives on the renderer, so all galaxy objects share
	 * one colour transition.
	 */
	private long mNebulaColorMoveStartTime = 0;
	private int mNebulaColorStart = 0xffffffff;
	private int mNebulaColorDest = 0xffffffff;
	/**
	 * Pending draw list. Null means there is no pending change; otherwise it replaces mSwayObjects
	 * at the next onDrawFrameInitCustom.
	 */
	protected ArrayList<IFlowerDrawable> mNewSwayObjects = null;
	
	/**
	 * Idle pools per kind. An object is either in its pool or in a draw list. Objects are taken
	 * from the front half and returned at the end.
	 */
	protected ArrayList<ApproachObject2> mIdleApproachObjectsGalaxy = new ArrayList<ApproachObject2>();
	protected ArrayList<ApproachObject2> mIdleApproachObjectsStars = new ArrayList<ApproachObject2>();
	protected ArrayList<ApproachObject2> mIdleApproachObjectsStarsPlus = new ArrayList<ApproachObject2>();
	protected ArrayList<ApproachObject2> mIdleApproachObjectsPlanets = new ArrayList<ApproachObject2>();

	protected final Random mRandom = new Random();
	/**
	 * Drift of the flight path per cycle, clamped to ±0.32 in onNewCycle. mDegreesGo is the
	 * accumulated rotation, clamped to ±24.
	 */
	protected float mXDelta = 0.0f;
	protected float mYDelta = 0.0f;
	protected int mDegreesGo = 0;
	/**
	 * Allows at most one planet per run of star scenes. It is re-armed only when a galaxy run
	 * hands over.
	 */
	protected boolean mDoPlanet = true;
	/**
	 * Number of scenes shown since the last switch of kind. The switching rules compare it against
	 * multiples of the frequencies.
	 */
	protected int mSceneDisplayed = 0;
	protected final ArrayList<IFlowerDrawable> mFallDaisies = new ArrayList<IFlowerDrawable>();
	/**
	 * Planet ids whose textures are not currently loaded. asyncLoadTexture draws from it, and
	 * removeApproachObject puts ids back.
	 */
	private ArrayList<Integer> mUnusedPlanetIds = new ArrayList<Integer>();

	public SpaceLiveGlRenderer(GLWallpaperService context, AppDataSource appData,
			RenderSupervisor renderSu, Class settingsClass, Handler handler, AlarmManager alarmManager, TiltListener tiltListener) {
		super(context, appData, renderSu, settingsClass, handler, alarmManager, tiltListener);

	}

	@Override
	protected void initTextures(GL10 gl) {
		super.initTextures(gl);
		// mGalaxyType is read only here, so a new value matters only when textures are initialized
		// again. Its setters raise mReloadRenderer when it changes.
		mGalaxyTexture = initTexture(gl, (mGalaxyType == GALAXY_ANTENNAE) ? R.drawable.antennae_galaxies_2048_border_curves3 : R.drawable.a637681main_1_full);
		mStarsTexture = initTexture(gl, R.drawable.messier51_srgb_crop_2048_75_border_1024);
		mStarsPlusTexture = initTexture(gl, R.drawable.messier51_srgb_crop_plus_1024);

		mEarthTexture = initTexture(gl, R.drawable.earth_western_hemisphere);

		mSolarTexture = initTexture(gl, R.drawable.main_solar_1024_2);
	}	
	
	@Override
	protected void buildDisplayObjectList(ArrayList<IFlowerDrawable> mSwayObjects) {
		// Both the render thread and the loader threads change these lists, so the rebuild runs
		// entirely under the lock.
		synchronized (mDrawLock) {
			// Stop the old objects (no more drawing) before clearing the list
			for (IFlowerDrawable o : mSwayObjects) {
				o.setAlive(false);
			}
			mSwayObjects.clear();

			mIdleApproachObjectsGalaxy.clear();
			mIdleApproachObjectsPlanets.clear();
			mIdleApproachObjectsStars.clear();
			mIdleApproachObjectsStarsPlus.clear();
			
			if (mNewSwayObjects != null) {
				// Stop the pending objects before dropping them
				for (IFlowerDrawable o : mNewSwayObjects) {
					o.setAlive(false);
				}
				mNewSwayObjects = null;
			}

			// The base class fills the cleared list before the approach pools are rebuilt.
			super.buildDisplayObjectList(mSwayObjects);
	
			// The pools start with 15 galaxy objects, 15 star objects and 2 of the star variant.
			// doCompleteGfxObjectsSetup draws up to 6 galaxy objects from them at once.
			for (int i=0; i<15; i++) {
                ApproachObject2 ao = createApproachObject(mGalaxyTexture, AO_GALAXY);
                mIdleApproachObjectsGalaxy.add(ao);
            }

			for (int i=0; i<15; i++) {
				ApproachObject2 ao = createApproachObject(mStarsTexture, AO_STARS);
				mIdleApproachObjectsStars.add(ao);
			}

			for (int i=0; i<2; i++) {
				ApproachObject2 ao = createApproachObject(mStarsPlusTexture, AO_STARS_PLUS);
				mIdleApproachObjectsStarsPlus.add(ao);
			}

            // The two preloaded planets get ids 0 and 1, which are kept out of mUnusedPlanetIds.
            // They re-enter it only through removeApproachObject.
            ApproachObject2 ao = createApproachObject(mEarthTexture, AO_PLANETS, 0);
            ao.setID(0);
            mIdleApproachObjectsPlanets.add(ao);
            ao = createApproachObject(mSolarTexture, AO_PLANETS, 1);
            ao.setID(1);
            mIdleApproachObjectsPlanets.add(ao);
            
            mUnusedPlanetIds.clear();
            // The bound is re-evaluated on every pass. It gives ids 2 to 5 in the free version and
            // 2 to 11 otherwise.
            for (int i = 2; i <= (appData().isFree() ? 5 : 11); i++) {
				mUnusedPlanetIds.add(i);
			}

			sortZ();
		}
	}

	/**
	 * Subtype 0 hits the default branch of both subtype switches, so it gets unscaled planet
	 * timing and zoom.
	 */
	protected ApproachObject2 createApproachObject(Texture texture, int objectType) {
        return createApproachObject(texture, objectType, 0);
	}

    /**
     * Builds one approach object whose cycle time depends on kind and subtype. For example, a
     * planet with subtype 1 gets 15120 * 0.68f = 10281 after the compound assignment truncates,
     * and stays 10281 at speed factor 3. The returned object overrides drawing, fade-out and cycle
     * start to run the scene logic.
     */
    protected ApproachObject2 createApproachObject(Texture texture, int objectType, final int subType) {
        // An unknown kind keeps -1, which the speed division leaves at -1 when the factor is 3.
        int cycleTime = -1;
        switch (objectType) {
        case AO_GALAXY:
            cycleTime = APPROACH_CYCLE_TIME;
            break;
        case AO_STARS:
            cycleTime = APPROACH_CYCLE_TIME / 2;
            break;
        case AO_STARS_PLUS:
            cycleTime = APPROACH_CYCLE_TIME / 2;
            break;
        case AO_PLANETS:
            cycleTime = APPROACH_CYCLE_TIME * 2 + (int) (APPROACH_CYCLE_TIME * 0.52f);
            switch (subType) {
            case 1:
                cycleTime *= 0.68f;
                break;
            case 4:
                cycleTime *= 0.76f;
                break;
            case 5:
                cycleTime *= 0.71f;
                break;
            case 7:
                cycleTime *= 0.56f;
                break;
            default:
                break;
            }
            break;
        }
        cycleTime = (int) (cycleTime / (mSpeedFactor / 3.0f));
        ApproachObject2 ao = new ApproachObject2(mGL, texture, objectType, cycleTime) {
            // Length of one galaxy colour transition. A new target colour is chosen once it has
            // passed.
            private static final int GALAXY_FLOW_INTERVAL = 2200; // ms
            
            @Override
            public void draw(int canvasWidth, int canvasHeight, int offsetMove, int totalWidth, int totalHeight) {
                if (objectType == AO_GALAXY) {
                    if (mGalaxyColorFlow) {
                        int actAddCol;
                        final long actTime = System.currentTimeMillis();
                        // The start time begins at 0, so the first galaxy drawn picks a target
                        // immediately. Because the fields are shared, the first galaxy drawn after
                        // each interval chooses the colour for all of them.
                        if (actTime > mNebulaColorMoveStartTime + GALAXY_FLOW_INTERVAL) {
                            mNebulaColorStart = mNebulaColorDest;
                            int r = 255;
                            int g = 255;
                            int b = 255;
                            // Only one channel is lowered, to a random value, while the other two
                            // stay 255. For example, case 0 gives r = (int)(random * 84 + 141),
                            // which lies in 141 to 224.
                            switch ((int) (Math.random() * 3)) {
                            case 0:
                                r = (int) (Math.random() * (225 - 141) + 141);
                                break;
                            case 1:
                                g = (int) (Math.random() * (225 - 121) + 121);
                                break;
                            case 2:
                                b = (int) (Math.random() * (225 - 161) + 161);
                                break;
                            }

                            mNebulaColorDest = Color.rgb(r, g, b);
                            mNebulaColorMoveStartTime = actTime;
                        }
                        // Grows from 0 right after a switch toward 1 at the end of the interval,
                        // blending from the previous target to the new one.
                        final float fractionComplete = (actTime - mNebulaColorMoveStartTime) / (float) GALAXY_FLOW_INTERVAL;
                        final int alphaFrom = 255;
                        final int alphaTo = 255;

                        actAddCol = ShadeChangeUtil.getGradientColor(fractionComplete, mNebulaColorStart, mNebulaColorDest, alphaFrom, alphaTo);
                        setBasicAddColor(actAddCol);
                    } else {
                        // With colour flow off, galaxies get plain opaque white as their add
                        // colour.
                        setBasicAddColor(0xffffffff);
                    }
                }
                super.draw(canvasWidth, canvasHeight, offsetMove, totalWidth, totalHeight);
            }
            
            @Override
            protected void onFadeOutStarted() {
                synchronized (mDrawLock) {
                    final float allFreq = mNebulaFreq + mStarsFreq + mPlanetsFreq;
                    final float nebulaFactor = mNebulaFreq / (allFreq / 3.0f);
                    final float nebulaToOthersFactor = 1.0f / nebulaFactor;
                    final float doSwitch = mRandom.nextFloat();
                    boolean startMulti = false;
                    int nextObject = objectType;
                    switch (objectType) {

                        // The star variant always hands back to ordinary stars and counts as one
                        // scene.
                        case AO_STARS_PLUS: {
                            ++mSceneDisplayed;
                            nextObject = AO_STARS;
                        } break;
                        case AO_STARS: {
                            // The post-increment compares the old count. At stars frequency 1, a
                            // switch is possible from the sixth star scene on. A galaxy follows
                            // with 18% chance (scaled by nebula/stars) or for certain once the
                            // count passes 10, and a planet follows if doSwitch exceeds 0.985.
                            if (mSceneDisplayed++ > (4.0f * mStarsFreq)) {

                                if ((mSceneDisplayed > (10.0f * mStarsFreq)) || (doSwitch < fractModify(0.18f, 1.0f / (mStarsFreq / mNebulaFreq)))) {
                                    nextObject = AO_GALAXY;
                                    mSceneDisplayed = 0;
                                } else if (mShowPlanets && (doSwitch > fractModify(0.985f, mStarsFreq / mPlanetsFreq)) && mDoPlanet) {
                                    nextObject = AO_PLANETS;
                                    mDoPlanet = false;
                                    mSceneDisplayed = 0;
                                }
                            }
                            // This independent 6% chance can replace a galaxy or planet choice
                            // made just above. The counter reset and the mDoPlanet change made
                            // there still stand.
                            if (mRandom.nextFloat() > 0.94) {
                                nextObject = AO_STARS_PLUS;
                            }
                        } break;
                        case AO_GALAXY: {

                            // With both stars and planets hidden, galaxies repeat indefinitely.
                            if (!mShowPlanets && !mShowStars) {
                                nextObject = AO_GALAXY;
                            } else if ((mSceneDisplayed++ > (20.0f * mNebulaFreq))
                                    || ((mSceneDisplayed > (8.0f * mNebulaFreq)) && (doSwitch < fractModify(0.07f, nebulaToOthersFactor)))) {
                                if (!mShowPlanets) {
                                    nextObject = AO_STARS;
                                } else if (!mShowStars) {
                                    nextObject = AO_PLANETS;
                                } else if (mRandom.nextFloat() < fractModify(0.5f, mStarsFreq / mPlanetsFreq)){
                                    nextObject = AO_STARS;
                                } else {
                                    nextObject = AO_PLANETS;
                                }

                                mDoPlanet = true;
                                mSceneDisplayed = 0;
                            } else {
                                nextObject = AO_GALAXY;
                            }
                        } break;
                        case AO_PLANETS: {
                            // After a planet, stars follow with the modified 50% chance if shown.
                            // Otherwise a full galaxy set is started through startMulti.
                            if ((mRandom.nextFloat() < fractModify(0.5f, mStarsFreq / mNebulaFreq)) && mShowStars) {
                                nextObject = AO_STARS;
                            } else {
                                nextObject = AO_GALAXY;
                                startMulti = true;
                            }
                            mSceneDisplayed = 0;
                        } break;

                        default:
                            break;
                    }

                    startNextApproachObject(nextObject, startMulti);
                }
            }
            
            // Pushes a probability towards 0 (multiplier < 1) or towards 1 (multiplier >= 1)
            private float fractModify(float fraction, float modifyMultiplier) {
                // Example: fractModify(0.18, 2) = 1 - 0.82 / 2 = 0.59, while fractModify(0.18,
                // 0.5) = 0.09. A multiplier of 1 returns the fraction unchanged.
                if (modifyMultiplier < 1.0f)
                    return fraction * modifyMultiplier;
                return 1.0f - ((1.0f - fraction) / modifyMultiplier);
            }
            
            // Moves one idle object of the given kind into the pending list and restarts its
            // cycle, or rebuilds the galaxy set when startMulti is true. A planet start also
            // triggers loading of another planet texture.
            private void startNextApproachObject(int objectType, boolean startMulti) {
                // Captured for the log line before the pending list changes.
                final String fadeObjectName = toString();
                String newObjectName = "<none>";
                synchronized (mDrawLock) {
                    if (mNewSwayObjects == null) {
                        // The pending list starts as a copy of what is drawn now, so edits never
                        // touch the list being drawn.
                        mNewSwayObjects = (ArrayList<IFlowerDrawable>) mSwayObjects.clone();
                    }
                    final ArrayList<ApproachObject2> list;
                    switch (objectType) {
                        case AO_GALAXY: list = mIdleApproachObjectsGalaxy; break;
                        case AO_STARS_PLUS: list = mIdleApproachObjectsStarsPlus; break;
                        case AO_PLANETS: list = mIdleApproachObjectsPlanets; break;
                        default: list = mIdleApproachObjectsStars; break;
                    }
                    if (startMulti == false) {
                        final int sz = list.size(); 
                        if (sz > 0) {
                            // For 15 idle objects the modulus is (15 + 1) / 2 = 8, so indexes 0 to
                            // 7 are possible. Math.abs turns negative remainders positive. With
                            // one object, the modulus is 1 and index 0 is taken.
                            final int nextNr = Math.abs(mRandom.nextInt() % (sz > 1 ? ((sz + 1) / 2) : 1)); // First objects more likely
                            final ApproachObject2 nextAo = list.remove(nextNr);
                            if (nextAo != null) {
                                mNewSwayObjects.add(nextAo);
                                nextAo.resetCycle(true);
                            }
                            if (nextAo != null)
                                newObjectName = nextAo.toString();
                            else
                                newObjectName = "NONE";
                        }
                    } else {
                        // Returns every pending object except element 0 to its pool and starts a
                        // fresh staggered galaxy set behind it.
                        doCompleteGfxObjectsSetup(true);
                    }
                }
                if (objectType == AO_PLANETS) {
                    // Runs outside the lock here. asyncLoadTexture takes mDrawLock itself only
                    // while choosing an id and starting the thread.
                    asyncLoadTexture(AO_PLANETS);
                }
                StaticUtil.Log("FadeOut for " + fadeObjectName + ", started new: " + newObjectName);
            }
            
            @Override
            protected boolean onNewCycle(boolean firstCycle) {
                boolean result = false;
                if (firstCycle == false) {
                    synchronized (mDrawLock) {
                        if (mNewSwayObjects == null) {
                            mNewSwayObjects = (ArrayList<IFlowerDrawable>) mSwayObjects.clone();
                        }
                        // The object must leave the draw list before rejoining a pool, or it would
                        // be drawn and handed out again at the same time.
                        mNewSwayObjects.remove(this);
                        switch (objectType) {
                            case AO_GALAXY: mIdleApproachObjectsGalaxy.add(this); break;
                            case AO_STARS: mIdleApproachObjectsStars.add(this); break;
                            case AO_STARS_PLUS: mIdleApproachObjectsStarsPlus.add(this); break;
                            case AO_PLANETS: {
                                // Consumes the loader's flag, so exactly one finished planet is
                                // released instead of pooled.
                                if (!mDoRemoveOneUsedApproachObject) { 
                                    mIdleApproachObjectsPlanets.add(this);
                                } else {
                                    removeApproachObject(this);
                                    mDoRemoveOneUsedApproachObject = false;
                                }
                            } break;
                        }
            
                        // If nothing is left to draw, another object of the same kind is started
                        // at once.
                        if (mNewSwayObjects.size() <= 0) {
                            startNextApproachObject(objectType, false);
                        }
                        String objectName = toString();
                        StaticUtil.Log("Work done for " + objectName);
                    }
                } else {
                    // Tilt maps directly to drift. For x > 0 and y > 0, degreesGoPlus = 2 + 1 = 3,
                    // which is clamped to 2. For x > 0 and y < 0 it is 1, and for x < 0 and y < 0
                    // it is -1. An x of exactly 0 gives -2.
                    final float MAX_X_DELTA = 0.32f;
                    final float MAX_Y_DELTA = 0.32f;
                    int degreesGoPlus;
                    if (mTiltListener.isEnabled()) {
                        mXDelta = mTiltListener.getTiltLeftRight() * MAX_X_DELTA;
                        mYDelta = -mTiltListener.getTiltUpDown() * MAX_Y_DELTA;
                        final float xDirection = (mXDelta > 0.0f) ? 2f : -2f;
                        degreesGoPlus = (int) (xDirection + ((mYDelta > 0.0f) ? 1f : -1f)
                                * Math.signum(mXDelta));
                        if (degreesGoPlus > 2) {
                            degreesGoPlus = 2; 
                        } else if (degreesGoPlus < -2) {
                            degreesGoPlus = -2;
                        }
                    } else {
                        // Without tilt, the drift takes a random step of at most ±0.01 per cycle.
                        // Java's % keeps the sign, so degreesGoPlus falls between -5 and 1.
                        final float xDeltaPlus = mRandom.nextFloat() * 0.02f - 0.01f;
                        final float yDeltaPlus = mRandom.nextFloat() * 0.02f - 0.01f;
                        degreesGoPlus = mRandom.nextInt() % 4 - 2;
                        mXDelta += xDeltaPlus;
                        mYDelta += yDeltaPlus;
                    }
                    if (mXDelta < -MAX_X_DELTA) {
                        mXDelta = -MAX_X_DELTA;
                    }
                    if (mXDelta > MAX_X_DELTA) {
                        mXDelta = MAX_X_DELTA;
                    }
                    if (mYDelta < -MAX_Y_DELTA) {
                        mYDelta = -MAX_Y_DELTA;
                    }
                    if (mYDelta > MAX_Y_DELTA) {
                        mYDelta = MAX_Y_DELTA;
                    }
                    // Ordinary start points lie in the middle band from 0.33 to 0.67 on both axes.
                    float xFrom = 0.33f + mRandom.nextFloat() * 0.34f;
                    float yFrom = 0.33f + mRandom.nextFloat() * 0.34f;
                    float xTo = xFrom + mXDelta;
                    float yTo = yFrom + mYDelta;
                    int degreesStart;
                    do {
                        // The remainder lies between -29 and 29, giving 316 to 359 or 0 to 14. For
                        // example, 316 % 90 = 46 is 1 from 45 and is rejected, while 342 % 90 = 72
                        // is 27 away and is kept. Only 342 to 359 and 0 to 14 survive.
                        degreesStart = ((345 + (mRandom.nextInt() % 30)) % 360);
                    } while (Math.abs((degreesStart % 90) - 45) < 27); // Reject angles too close to the diagonals
                    // Rotation accumulates across cycles and objects, clamped to ±24.
                    mDegreesGo += degreesGoPlus;
                    if (mDegreesGo < -24)
                        mDegreesGo = -24;
                    if (mDegreesGo > 24)
                        mDegreesGo = 24;
                    // Every listed kind overrides fadeStart and maxZoom. Only an unknown kind
                    // keeps these defaults.
                    float fadeStart = 0.5f;
                    float maxZoom = 1.0f;
                    float minZoom = 1.25f;
                    int gotoColor = Color.rgb(63, 63, 127);
                    float startGotoColor = 0.5f;

                    switch (objectType) {
    
                        // The star variant starts near a corner, at 0.15 to 0.28 or 0.72 to 0.85
                        // per axis, then takes the star settings.
                        case AO_STARS_PLUS:
                            xFrom = 0.13f * mRandom.nextFloat() + (mRandom.nextBoolean() ? 0.15f : 0.72f);
                            yFrom = 0.13f * mRandom.nextFloat() + (mRandom.nextBoolean() ? 0.15f : 0.72f);
                            xTo = xFrom + mXDelta;
                            yTo = yFrom + mYDelta;
                            // falls through
                        case AO_STARS:
                            fadeStart = 0.45f;
                            maxZoom = 31.0f;
                            gotoColor = 0xFFFFFFFF;
                            startGotoColor = 1.0f;
                            break;
                        case AO_GALAXY:
                            fadeStart = 0.16f;
                            maxZoom = 63.0f;
                            gotoColor = Color.rgb(63, 31, 31);
                            startGotoColor = 0.32f;
                            break;
                            
                        // Planets grow from zoom 0.03 and drift toward a corner. The subtype is
                        // the planet id, so id 7 reaches 63 * 0.45 = 28.35 and also has the
                        // shortest cycle.
                        case AO_PLANETS:
                            fadeStart = 0.832f;
                            maxZoom = 63.0f;
                            switch (subType) {
                                case 1:
                                    maxZoom *= 0.68f;
                                    break;
                                case 4:
                                    maxZoom *= 0.61f;
                                    break;
                                case 5:
                                    maxZoom *= 0.76f;
                                    break;
                                case 7:
                                    maxZoom *= 0.45f;
                                    break;
                            }
                            minZoom = 0.03f;
                            xTo = 0.05f * mRandom.nextFloat() + (mRandom.nextBoolean() ? 0.83f : 0.12f);
                            yTo = 0.1f * mRandom.nextFloat() + (mRandom.nextBoolean() ? 0.83f : 0.12f);
                            gotoColor = 0xFFFFFFFF;
                            startGotoColor = 1.0f;
                            break;
                    }
                    setMovement(xFrom, xTo, yFrom, yTo, 0.5f, 0.5f, 0.5f, 0.5f);
                    setMoveAttrs(degreesStart, mDegreesGo, minZoom, maxZoom, fadeStart, gotoColor, startGotoColor);
                    String objectName = toString();
                    StaticUtil.Log("Cycle started for " + objectName + ", mXDelta: " + mXDelta + "mYDelta: " + mYDelta);
                    // Only this branch returns the base-class result. A finished cycle always
                    // returns false.
                    result = super.onNewCycle(firstCycle);
                }
                return result;
            }
        };
        return ao;
    }

    /**
     * Picks a random unused planet id and loads its texture on a new thread. The finished object
     * replaces the last idle planet. Nothing happens when every id is in use or for other kinds.
     */
    protected void asyncLoadTexture(final int approachObjectType) {
        switch (approachObjectType) {
        
            case AO_PLANETS: {
                synchronized (mDrawLock) {
                    if (mUnusedPlanetIds.size() > 0) {
                        // The int cast selects List.remove(int index) rather than remove(Object),
                        // so a random position is removed, not a matching value.
                        final int reloadId = mUnusedPlanetIds.remove((int) ((Math.random() * mUnusedPlanetIds.size())));
                        // The sum lies between 0x888888 and 0xFFFFFF, giving light tints. For
                        // example, 0.5 gives 0xC44443. The top byte is masked to zero, unlike the
                        // 0xFFFFFFFF used for the other ids.
                        final int randomAddColor = 0xFFFFFF & (int) (0x888888 + Math.random() * 0x777777);
                        int bitmapId;
                        int newAddColor;
                        // Ids 0 and any unlisted value fall to the default case, which uses the
                        // western-hemisphere earth texture.
                        switch (reloadId) {
                            default:
                                bitmapId = R.drawable.earth_western_hemisphere;
                                newAddColor = 0xFFFFFFFF;
                                break;
                            case 1:
                                bitmapId = R.drawable.main_solar_1024_2;
                                newAddColor = randomAddColor;
                                break;
                            case 2:
                                bitmapId = R.drawable.venus_globe;
                                newAddColor = randomAddColor;
                                break;
                            case 3:
                                bitmapId = R.drawable.mars_schiaparelli_1024_border;
                                newAddColor = randomAddColor;
                                break;
                            case 4:
                                bitmapId = R.drawable.a137415main_image_feature_443_ys_full_round;
                                newAddColor = randomAddColor;
                                break;
                            case 5:
                                bitmapId = R.drawable.pia08093_m82_crop_1024;
                                newAddColor = 0xFFFFFFFF;
                                break;
                            case 6:
                                bitmapId = R.drawable.full_moon;
                                newAddColor = randomAddColor;
                                break;
                            case 7:
                                bitmapId = R.drawable.m104_ngc4594_sombrero_galaxy_1024;
                                newAddColor = randomAddColor;
                                break;
                            case 8:
                                bitmapId = R.drawable.pia07763_rhea_full_globe5;
                                newAddColor = randomAddColor;
                                break;
                            case 9:
                                bitmapId = R.drawable.jupiter_by_cassini_huygens_1024;
                                newAddColor = randomAddColor;
                                break;
                            case 10:
                                bitmapId = R.drawable.earth_eastern_hemisphere;
                                newAddColor = 0xFFFFFFFF;
                                break;
                            case 11:
                                bitmapId = R.drawable.pia15817_helix_nebula_crop_1024;
                                newAddColor = 0xFFFFFFFF;
                                break;
                        }
                        final int bitmapResource = bitmapId;
                        final int planetAddColor = newAddColor;
                        // Decoding runs on the loader thread. The GL upload is queued on the
                        // render thread, and get() blocks until it has run. A failed decode or
                        // upload leaves a 1x1 texture marked as dummy.
                        final AsyncLoaderThread loader = new AsyncLoaderThread() {
                            @Override
                            protected void onDoLoad() {
                                final Texture newTexture = new Texture(mGL);
                                mTextureList.add(newTexture);
                                final Bitmap bitmapTry = BitmapLoader.loadBitmapSafe(bitmapResource, mContext.getResources(), 5 - mDetailLevel,
                                        Bitmap.Config.RGB_565);
                                boolean result = false;
                                newTexture.isDummy = false;
                                final Bitmap bitmap;
                                if (bitmapTry == null) {
                                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                                    newTexture.isDummy = true;
                                } else {
                                    bitmap = bitmapTry;
                                }
                                if (bitmap != null) {
                                    FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                                        public Boolean call() throws Exception {
                                            return newTexture.loadBitmap(bitmap, false);
                                        }
                                    });
                                    mRenderSu.queueEvent(futureTask);
                                    try {
                                        result = futureTask.get().booleanValue();
                                    } catch (InterruptedException e) {
                                        // texture stays marked as dummy
                                    } catch (ExecutionException e) {
                                        // texture stays marked as dummy
                                    }
                                    // The bitmap is recycled once get() has returned or thrown.
                                    bitmap.recycle();
                                    
                                }
                                if (result == false) {
                                    newTexture.isDummy = true;
                                }
                                // The planet id is passed as subtype, so cycle time and zoom
                                // follow the same id.
                                final ApproachObject2 ao = createApproachObject(newTexture, approachObjectType, reloadId);
                                ao.setID(reloadId);
            
                                if (mUsePlanetAddColors) {
                                    ao.setBasicAddColor(planetAddColor);
                                }
                                ApproachObject2 removeObj = null;
                                synchronized (mDrawLock) {
                                    // The new planet goes to index 0, which
                                    // startNextApproachObject favours, and the last idle planet is
                                    // released. If the pool is empty, a planet in flight is marked
                                    // for release instead, keeping the planet count steady.
                                    if (mIdleApproachObjectsPlanets.size() > 0) {
                                        removeObj = mIdleApproachObjectsPlanets.remove(mIdleApproachObjectsPlanets.size() - 1);
                                    }
                                    mIdleApproachObjectsPlanets.add(0, ao);
                                    if (removeObj == null) {
                                        mDoRemoveOneUsedApproachObject = true;
                                    } else {
                                        removeApproachObject(removeObj);
                                    }
                                }
                            }
                            
                            @Override
                            protected void onFinished() {
                            }
                        };
                        loader.start();
                    }
                }
            } break;
            
            default:
                break;
        }
    }
        
    /**
     * Callers shown here hold mDrawLock. The texture is released on the render thread through the
     * queue, and the id goes back to the unused list so it can be loaded again.
     */
    protected void removeApproachObject(ApproachObject2 removeObj) {
        if (removeObj != null) {
            // Release the texture on the render thread and make the planet id available again
            final Texture removeTexture = removeObj.getTexture();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    release(removeTexture);
                }
            };
            mRenderSu.queueEvent(run);
            mUnusedPlanetIds.add(removeObj.getID());
        }
    }

    /**
	 * Initializes the textures and the display objects of this renderer.
	 */
	@Override
    protected void initRenderer(GL10 gl) {
        // also loads the textures (initTextures)
        initOverlayObjects(gl);
	    
		synchronized (mDrawLock) {
    		mSwayObjects.clear();
    		mSunUpDown = appData().newSunUpDown2(mGL, mBlank1, mHandler, mAlarmManager, mContext, false);
            mSunUpDown.setSunParams(2, 1000, 1000, 2000, false, 0f);
    
    		// The pools are filled first, then the first staggered galaxy set is placed in the
    		// pending list.
    		buildDisplayObjectList(mSwayObjects);
    		doCompleteGfxObjectsSetup(false);
		}
		
		// Set only after the lists and the pending set are ready.
		mIsRunning = true;

		mRenderSu.onRendererStartupComplete(this);

	}

	/**
	 * Drops the texture from the renderer's texture list before releasing it. A null texture is
	 * ignored.
	 */
	public void release(Texture texture) {
		if (texture != null) {
    		if (mTextureList != null) {
    			mTextureList.remove(texture);
    		}
			texture.release();
		}
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
	    // Becoming visible always restarts a full galaxy set and keeps no object.
	    if (visible) {
	        doCompleteGfxObjectsSetup(false);
	    }
	}
	
	/**
	 * Moves the current approach objects back to the idle lists and starts a
	 * new set of galaxy objects, optionally keeping the front object.
	 */
	public void doCompleteGfxObjectsSetup(boolean keepFrontObject) {
	    synchronized (mDrawLock) {
            // The pending list is used when present, because it is newer than what is drawn.
            final ArrayList<IFlowerDrawable> lastSwayObjects = (mNewSwayObjects != null) ? mNewSwayObjects
                    : mSwayObjects;
            // The cast assumes element 0 is an approach object.
            final ApproachObject2 frontAO = (keepFrontObject && lastSwayObjects.size() > 0) ? (ApproachObject2) lastSwayObjects.get(0) 
                    : null;
    	    for (IFlowerDrawable o : lastSwayObjects) {
    	        if (o != frontAO && o instanceof ApproachObject2) {
        	        final ApproachObject2 ao = (ApproachObject2) o;
        	        switch (ao.getTextureType()) {
        	            case AO_GALAXY: {
        	                mIdleApproachObjectsGalaxy.add(ao);
        	            } break;
        	            case AO_STARS: {
        	                mIdleApproachObjectsStars.add(ao);
        	            } break;
        	            case AO_STARS_PLUS: {
        	                mIdleApproachObjectsStarsPlus.add(ao);
        	            } break;
        	            case AO_PLANETS: {
        	                mIdleApproachObjectsPlanets.add(ao);
        	            } break;
        	        }
    	        }
    	    }
    	    // mSwayObjects is emptied now and refilled from this new pending list at the next
    	    // frame start.
    	    mNewSwayObjects = new ArrayList<IFlowerDrawable>();
    	    mSwayObjects.clear();
    		
			int numSimultan = 6;
			if (keepFrontObject) {
			    numSimultan--;
			    mNewSwayObjects.add(frontAO);
			}
			// The condition re-reads the pool size as objects are removed. With 15 idle galaxies,
			// 6 are taken, but with 4 only 2 are: i=2 meets size 2.
			for (int i=0; ((i<mIdleApproachObjectsGalaxy.size()) && ((i < numSimultan))); i++) {
	            final int nextNr = Math.abs(mRandom.nextInt() % (mIdleApproachObjectsGalaxy.size()));
	            final ApproachObject2 nextAo = mIdleApproachObjectsGalaxy.remove(nextNr);
	            // Phases are staggered by 0.16 (0.001, 0.161, 0.321, and so on), so the objects
	            // are spread along the zoom path instead of moving together.
	            nextAo.setActCycleFraction((0.16f * i) + 0.001f, true);
	            // Each new object is inserted ahead of the previous one, after the kept front
	            // object if there is one, so later and further-advanced objects come first.
	            mNewSwayObjects.add((keepFrontObject) ? 1 : 0, nextAo);
			}
	    }
	}

	@Override
	protected void onDrawFrameInitCustom() {
	    // Swaps in the pending list under the lock, so lists changed by other threads become
	    // visible between frames.
	    synchronized (mDrawLock) {
    		if (mNewSwayObjects != null) {
    		    mSwayObjects.clear();
                mSwayObjects.addAll(mNewSwayObjects); 
    		    mNewSwayObjects = null;
    		}
	    }
	    // loads the user texts when they changed
	    super.onDrawFrameInitCustom();
	}

	/**
	 * The buttons and the user texts are drawn above the approaching objects.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
	    // Overlays are drawn after the base frame, each with its own preferred blend function. The
	    // offset passed to them is never negative.
	    super.onDrawFrame(gl);
	    synchronized (mDrawLock) {
	        for (IFlowerDrawable overlay : mOverlayObjects) {
	            setBlendFunc(gl, overlay.getPreferredBlendFuncion());
	            overlay.draw(mWidth, mHeight, (int) Math.max(0, getOffsetMove()), getDrawWidth(), getDrawHeight());
	        }
	    }
	}
	
	/**
	 * Unlike toggle 0, this raises the reload flag even when the type is unchanged.
	 */
	public void setGalaxyType(int type) {
	    mGalaxyType = type;
	    mReloadRenderer = true;
	}
	
    @Override
    public void setPrefsToggleEvent(int toggleEventNum, boolean isEnabled) {
        // Toggle 0 picks Orion when enabled and Antennae otherwise, reloading only on a real
        // change. Toggles 1 to 4 take effect without a reload. The add-colour toggle affects only
        // planets created afterwards.
        switch (toggleEventNum) {
            case 0: {
                int oldGalaxyType = mGalaxyType;
                if (isEnabled) {
                    mGalaxyType = GALAXY_ORION;
                } else {
                    mGalaxyType = GALAXY_ANTENNAE;
                }
                if (oldGalaxyType != mGalaxyType) {
                    mReloadRenderer = true;
                }
            } break;
            case 1: {
                mGalaxyColorFlow = isEnabled;
            } break;
            case 2: {
                mShowStars = isEnabled;
            } break;
            case 3: {
                mShowPlanets = isEnabled;
            } break;
            case 4: {
                mUsePlanetAddColors = isEnabled;
            } break;
            case 5: {
                if (mAntigreen != null)
                    mAntigreen.setVisible(isEnabled);
            } break;
            default:
                break;
        }
    }
    
    @Override
    public void setPrefsSeekbarEvent(int seekbarEventNum, float eventValue) {
        // The speed is truncated to int and forces a reload on change, because cycle times are
        // fixed when objects are created. The three frequencies are read at the next fade-out.
        switch (seekbarEventNum) {
            case 0: {
                if (mSpeedFactor != (int) eventValue) {
                    mSpeedFactor = (int) eventValue;
                    mReloadRenderer = true;
                }
            } break;
            case 1: {
                mNebulaFreq = eventValue;
            } break;
            case 2: {
                mStarsFreq = eventValue;
            } break;
            case 3: {
                mPlanetsFreq = eventValue;
            } break;
            default:
                break;
        }
    }
    

    /**
     * Runs onDoLoad and then onFinished. Any exception is printed and swallowed, so onFinished is
     * skipped when loading throws.
     */
    private class AsyncLoaderThread extends Thread {
        @Override
        public void run() {
            try {
                onDoLoad();
                onFinished();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onFinished() {
        }
        
        protected void onDoLoad() {
        }
        
    }
}
