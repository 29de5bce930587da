/*
 * Lets the user place, drag and delete sprite objects on the wallpaper by touch, and saves and
 * restores that arrangement. Touch events from executeEditAction create SwayObjects through
 * createAddUserObject, move the active one through moveActSingleDrawObject, or remove hit ones;
 * each change goes both into mUserDefinedGfx and into the renderer, under a lock on that list.
 * Each object is packed into an int (x byte, y byte, unused byte, drawable index + 1). Those ints
 * are stored in indexed SharedPreferences keys or as a versioned text of six URL-safe characters
 * per int. onInit rebuilds the scene from that storage and onEditorClosed writes it back only when
 * mUserModified is set.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class UserEditDraw implements IUserEdit{

	/**
	 * Objects the user has placed, in insertion order; the list also serves as the lock for every
	 * change to it and to the renderer's matching objects.
	 */
	private ArrayList<SwayObject> mUserDefinedGfx = new ArrayList<SwayObject>();
	
	/**
	 * Time of the last accepted add or remove in multi-object painting, used to space those
	 * actions at least 100 ms apart.
	 */
	private long mLastUserPaintTime = 0;
	private GL10 mGl;
	private DroidTecGlRenderer mRenderer;
	private ArrayList<UserEditObject> mDrawObjectsList;
	private Texture mDrawTexture = null;
	/**
	 * Base color of the sparkle effect; only its RGB channels are read, and each constructor
	 * overwrites this initial value.
	 */
	private int mFlickerAddColor = 0xffffffff;
	/**
	 * Object being placed or dragged by the current gesture; cleared on ACTION_UP by
	 * moveActSingleDrawObject.
	 */
	private SwayObject mActSingleDrawObject = null;
	/**
	 * Set by every add, move or remove and cleared after loading or saving, so onEditorClosed
	 * writes prefs only after real edits.
	 */
	private boolean mUserModified = false;
	private SharedPreferences mPrefs;
	
	
	/**
	 * Objects are positioned this fraction of the height above the finger so the finger does not
	 * cover them.
	 */
	private static final float DRAW_ABOVE_FINGER_OFFSET_REL = 0.05F;
	/**
	 * Pixel distance between the finger and the grabbed object, measured on ACTION_DOWN in move
	 * mode and subtracted from later touch positions.
	 */
	private Point mTouchTargetOffset = new Point(0, 0);

	/**
	 * Margins that widen the stored coordinate range to -0.05..1.2, so objects slightly outside
	 * the screen still fit in one byte.
	 */
	private final float REL_PLUS_TOP = 0.05F;
	private final float REL_PLUS_BOTTOM = 0.2F;
	private static final int DATA_VERSION_VAL = 1;
	/**
	 * Text prefix "1v"; checkValidVersion reads the version digit and the 'v' from the first two
	 * characters.
	 */
	private static final String DATA_VERSION = DATA_VERSION_VAL + "v";

	/**
	 * @param gl
	 * @param renderer
	 * @param defaultDrawTexture
	 * @param prefs
	 */
	public UserEditDraw(GL10 gl, DroidTecGlRenderer renderer,
			Texture defaultDrawTexture, SharedPreferences prefs) {
		// Without a drawable list every placed object uses the default texture and sparkles from
		// this base color.
		mGl = gl;
		mRenderer = renderer;
		mDrawTexture = defaultDrawTexture;
		mPrefs = prefs;
		mFlickerAddColor = 0x00cf9f3f;
	}


	/**
	 * @param gl
	 * @param renderer
	 * @param defaultDrawTexture
	 * @param prefs
	 * @param flickerAddColor
	 */
	public UserEditDraw(GL10 gl, DroidTecGlRenderer renderer,
			Texture defaultDrawTexture, SharedPreferences prefs, int flickerAddColor) {
		mGl = gl;
		mRenderer = renderer;
		mDrawTexture = defaultDrawTexture;
		mPrefs = prefs;
		mFlickerAddColor = flickerAddColor;
	}

	/**
	 * @param gl
	 * @param renderer
	 * @param drawObjectsList
	 * @param prefs
	 * @param flickerAddColor
	 */
	public UserEditDraw(GL10 gl, DroidTecGlRenderer renderer,
			ArrayList<UserEditObject> drawObjectsList, SharedPreferences prefs, int flickerAddColor) {
		// mDrawTexture stays null here, so createAddUserObject creates nothing when no list entry
		// matches the requested index.
		mGl = gl;
		mRenderer = renderer;
		mDrawObjectsList = drawObjectsList;
		mPrefs = prefs;
		mFlickerAddColor = flickerAddColor;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.bridevan.wallpaper.mainlib.IUserEdit#executeEditAction(android.view.MotionEvent)
	 */
	@Override
	public void executeEditAction(MotionEvent event) {
		// Index -1 matches no list entry and no mode, so only the ACTION_DOWN handling and the
		// default-texture path can apply.
		executeEditAction(event, -1, true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bridevan.wallpaper.mainlib.IUserEdit#executeEditAction(android.view.MotionEvent, int, boolean)
	 */
	@Override
	public void executeEditAction(MotionEvent event, int actDrawableNum, boolean inDrawingArea) {
		// actDrawableNum selects the mode: equal to the list size means move, list size + 1 means
		// delete, and any other valid index places that list entry. Nothing is done until the
		// renderer reports a positive draw height, because it divides by that height below.
		if (event == null || mRenderer.getDrawHeight() <= 0) {
			return;
		}
		// Raw coordinates are screen pixels, independent of the view's own position.
		float touchX = event.getRawX();
		float touchY = event.getRawY();
		int eventType = event.getAction();
		if (eventType == MotionEvent.ACTION_DOWN) {
			// first finger touch
			mTouchTargetOffset.set(0, 0);
			// in move mode pick the nearest object and remember its offset to the finger
			if (mDrawObjectsList!=null && actDrawableNum==mDrawObjectsList.size()) {
				// ACTION_DOWN only picks the object to drag; the actual move happens on the
				// following MOVE and UP events.
				SwayObject moveObj = checkNearestUserGfx(touchX, touchY);
				if (moveObj != null) {
					synchronized (mUserDefinedGfx) {
						mUserModified = true;
						mActSingleDrawObject = moveObj;
						float xPosRel = moveObj.getXPosRootRel();
						float yPosRel = moveObj.getYPosRootRel();
						int xTotal, yTotal;
						// A negative draw size falls back to the renderer's actual size.
						if ((xTotal = mRenderer.getDrawWidth()) < 0) {
							xTotal = mRenderer.getActWidth();
						}
						if ((yTotal = mRenderer.getDrawHeight()) < 0) {
							yTotal = mRenderer.getActHeight();
						}
						float xPosAbs = xTotal * xPosRel;
						// The lift is added here as well so the computed offset matches the
						// position moveActSingleDrawObject later assigns.
						float yPosAbs = yTotal * (DRAW_ABOVE_FINGER_OFFSET_REL + yPosRel);
						xPosAbs -= mRenderer.getOffsetMove();
						// Example: object at xRel 0.5 on a 1440 px draw width with 200 px scroll
						// gives xPosAbs 520; a touch at x 540 stores an offset of 20.
						mTouchTargetOffset.set((int)(touchX - xPosAbs),  (int)(touchY - yPosAbs));
					}
				}
			}
		} else {
			// Removing the stored offset keeps the grabbed object at the same distance from the
			// finger during the drag.
			touchX -= mTouchTargetOffset.x;
			touchY -= mTouchTargetOffset.y;
			float offsetpixels = mRenderer.getOffsetMove();
			// The scroll offset is added so xRel is relative to the whole scrollable width, e.g.
			// (100 + 260) / 1440 = 0.25.
			float xRel = (offsetpixels + touchX) / mRenderer.getDrawWidth();
			float yRel = touchY / mRenderer.getDrawHeight();
			if (mDrawObjectsList!=null && actDrawableNum==mDrawObjectsList.size() + 1) {
				// Delete mode passes -0.2, which checkHitUserGfx negates to +0.2 for isHit, unlike
				// the 0.3 default used when painting.
				StandardDrawObject removeObj = checkHitUserGfx(touchX,
						touchY, -REL_PLUS_BOTTOM);
				if (removeObj != null) {
					synchronized (mUserDefinedGfx) {
						mUserModified = true;
						mUserDefinedGfx.remove(removeObj);
						mRenderer.removeGraphicsObject(removeObj);
					}

				}
			} else if (mDrawObjectsList!=null && actDrawableNum==mDrawObjectsList.size()) {
				// Move events only act on an object grabbed on ACTION_DOWN; touching empty space
				// moves nothing.
				if (mActSingleDrawObject != null) {
					moveActSingleDrawObject(inDrawingArea,  eventType,  xRel,  yRel);
					mUserModified = true;
				}

			} else {
				UserEditObject drawObject = null;
				if (actDrawableNum>=0 && mDrawObjectsList.size() > actDrawableNum) {
					drawObject = mDrawObjectsList.get(actDrawableNum);
				}

				if (drawObject != null) {
					// A single-draw entry is created once on the first event after the touch-down
					// and then dragged until the finger lifts.
					if (drawObject.singleDrawObject) {
						if (mActSingleDrawObject == null) {
							mActSingleDrawObject = createAddUserObject(xRel, yRel,
									actDrawableNum);
	
						}
						moveActSingleDrawObject(inDrawingArea,  eventType,  xRel,  yRel);
						
					} else {
						long actTime = System.currentTimeMillis();
						// Example: accepted events at 1000 ms and 1100 ms, while one at 1050 ms is
						// ignored.
						if ((actTime - mLastUserPaintTime) >= 100) {
							// Only non-move events such as UP remove a hit object, so dragging
							// across existing objects keeps adding without erasing them.
							if (eventType != MotionEvent.ACTION_MOVE) {
								StandardDrawObject removeObj = checkHitUserGfx(
										touchX, touchY);
								if (removeObj != null) {
									synchronized (mUserDefinedGfx) {
										mUserModified = true;
										mUserDefinedGfx.remove(removeObj);
										mRenderer.removeGraphicsObject(removeObj);
										mLastUserPaintTime = actTime;
										return;
									}
								}
							}
							// The time is updated before adding so a failed add because of the
							// object limit still counts toward the 100 ms spacing.
							mLastUserPaintTime = actTime;
							createAddUserObject(xRel, yRel, actDrawableNum);
							if (AppBasicData.sAppData.doDebug()) {
								StaticUtil.Log("touch xRel: " + xRel
										+ " touch yRel: " + yRel);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Updates position only for MOVE and UP inside the drawing area; on UP it also ends the
	 * gesture, discarding the object if it is too small or released outside the area.
	 */
	protected void moveActSingleDrawObject(boolean inDrawingArea, int eventType, float xRel, float yRel) {
		if (mActSingleDrawObject != null) {
			// move selected object
			if (eventType == MotionEvent.ACTION_MOVE || eventType == MotionEvent.ACTION_UP) {
				if (inDrawingArea) {
					// The y lift keeps the object visible above the fingertip.
					mActSingleDrawObject.setXYRelative(xRel, yRel
							- DRAW_ABOVE_FINGER_OFFSET_REL,
							mActSingleDrawObject.getZ(),
							mActSingleDrawObject.mYFractionOfTotal);
					mActSingleDrawObject.setZAuto();
					mActSingleDrawObject.setZMaxDst(0.88F);
					// Depth may have changed, so the renderer is asked to re-sort its draw order.
					mRenderer.postSortZ();
				}
			}
			if (eventType == MotionEvent.ACTION_UP) {
				// final touch position
				if (mActSingleDrawObject.getActHeightRel(mRenderer.mHeight) < 0.012F
						|| !inDrawingArea) {
					// The 0.012 height threshold drops objects placed too far up to be visible.
					mUserDefinedGfx.remove(mActSingleDrawObject);
					mRenderer.removeGraphicsObject(mActSingleDrawObject);
				}
				mActSingleDrawObject = null;
			}
		}
	}

	/**
	 * create a graphics object from its packed int representation
	 * @param serialData
	 * @param dataVersion
	 */
	private void createAddUserObject(
			int serialData, int dataVersion) {
		// ByteBuffer is big-endian, so the first get() returns the top byte written by
		// onEditorClosed; masking with 0xff turns signed bytes into 0..255.
		ByteBuffer byteData = ByteBuffer.allocate(4);
		byteData.putInt(serialData);
		byteData.rewind();
		int byteInt = byteData.get() & 0xff;
		float xRel = byteToCoordinate(byteInt, dataVersion);
		byteInt = byteData.get() & 0xff;
		float yRel = byteToCoordinate(byteInt, dataVersion);
		byteInt = (byteData.get() & 0xff); // unused color/saturation/rotation
		// The stored index is kept one higher; a stored 0 gives -1 and therefore the default
		// texture.
		int drawableNum = (byteData.get() & 0xff) - 1;
		createAddUserObject(xRel, yRel, drawableNum);
	}

	/**
	 * create a single graphics object and insert in the arraylist and render
	 * list
	 * 
	 * @param xRel
	 * @param yRel
	 * @param drawableNum
	 * @return added object
	 */
	protected SwayObject createAddUserObject(float xRel, float yRel,
			int drawableNum) {
		SwayObject userSwayObject = null;
		// Depth comes from getZforCoords so subclasses can vary it by position.
		final float zPos = getZforCoords(xRel, yRel);
		
		UserEditObject drawObject = null;
		if (drawableNum >= 0 && mDrawObjectsList != null && mDrawObjectsList.size() > drawableNum) {
			drawObject = mDrawObjectsList.get(drawableNum);
		}
		
		Texture drawTexture;
		if (drawObject != null) {
			drawTexture = drawObject.texture;
		} else {
			drawTexture = mDrawTexture;
		}
		// The default-texture path has fixed animation values, always sparkles and is not limited
		// by USER_OBJECTS_NUM_MAX.
		if (drawObject == null && drawTexture != null) {
			userSwayObject = new SwayObject(mGl, 2343,
					drawTexture, 0.0475F, xRel,
					yRel, -2F, 4F, false, -1.3F, false) {
	
				// A random phase per object keeps neighbouring sparkles from flashing in step.
				final float offset = (float) Math.random();
					
				@Override
				public void draw(int displayWidth, int displayHeight, int offsetMove, int totalWidth, int totalHeight) {
					setBasicAddColor(UserEditDraw.this.getSparkleAddColor(getCycleTimeProgress(), offset));
					super.draw(displayWidth, displayHeight, offsetMove, totalWidth, totalHeight);
				}
			};
			userSwayObject.setAllowFractionExternalAddColor(0); // no alpha used
			userSwayObject.setZ(zPos);
			// add graphics object to list and renderer
			synchronized (mUserDefinedGfx) {
				mUserModified = true;
				mUserDefinedGfx.add(userSwayObject);
				mRenderer.addGraphicsObject(userSwayObject, true);
			}
		} else if (drawObject != null) {
			// When the maximum is reached a message is shown and null is returned without adding
			// anything.
			if (mUserDefinedGfx.size() >= AppBasicData.sAppData
					.USER_OBJECTS_NUM_MAX()) {
				StaticUtil.showInfoMessage(mRenderer.mContext,
						mRenderer.mContext.getString(R.string.too_many_user_objects), "", true);
			} else {
				final UserEditObject object = drawObject;
				userSwayObject = new SwayObject(mGl, drawObject.cycleTime,
						drawTexture, drawObject.yFraction, xRel, yRel,
						drawObject.degreeLeft, drawObject.degreeAdd, false,
						drawObject.degreeDeep, drawObject.doScale) {
	
					final float offset = (float) Math.random();
					
					@Override
					public void draw(int displayWidth, int displayHeight, int offsetMove, int totalWidth, int totalHeight) {
						if (object.flickerColor != -1) {
							setBasicAddColor(UserEditDraw.this.getSparkleAddColor(getCycleTimeProgress(),
									offset));
						}
						super.draw(displayWidth, displayHeight, offsetMove, totalWidth, totalHeight);
					}
				};
				// Sparkling objects get the fixed depth; others get an automatic depth from the
				// object itself.
				if (drawObject.flickerColor != -1) {
					userSwayObject.setAllowFractionExternalAddColor(0); // no
																		// alpha
																		// used
					userSwayObject.setZ(zPos);
				} else {
					userSwayObject.setZAuto();
				}
				userSwayObject
						.setTransparentFractionX(drawObject.transparentFractionX);
				userSwayObject
						.setTransparentFractionY(drawObject.transparentFractionY);
				// A -1 color reads as white (255 per channel), so setting only one bound blends
				// between that color and white.
				if (drawObject.colorFrom != -1 || drawObject.colorTo != -1) {
					// random color between colorTo and colorFrom
					double weight = Math.random();
					// Example: colorTo red 0, colorFrom red 200 and weight 0.25 give red 0 + 200 ×
					// 0.25 = 50.
					int red = (int) (Color.red(drawObject.colorTo) + (Color
							.red(drawObject.colorFrom) - Color
							.red(drawObject.colorTo)) * weight);
					int green = (int) (Color.green(drawObject.colorTo) + (Color
							.green(drawObject.colorFrom) - Color
							.green(drawObject.colorTo)) * weight);
					int blue = (int) (Color.blue(drawObject.colorTo) + (Color
							.blue(drawObject.colorFrom) - Color
							.blue(drawObject.colorTo)) * weight);
					userSwayObject.setBasicAddColor(Color.rgb(red, green, blue));
				}
				// The index is kept on the object so onEditorClosed can store it as index + 1.
				userSwayObject.setUserId(drawableNum);
				// add graphics object to list and renderer
				synchronized (mUserDefinedGfx) {
					mUserModified = true;
					mUserDefinedGfx.add(userSwayObject);
					mRenderer.addGraphicsObject(userSwayObject, true);
				}
			}
		}
		return userSwayObject;
	}

	
	/**
	 * Every placed object gets the same depth; subclasses may override this.
	 */
	protected float getZforCoords(float xRel, float yRel) {
		return -1.3F;
	}

	
	protected int getSparkleAddColor(float cycleTimeProgress, float offset) {
		// The phase offset shifts each object's cycle, wrapping into 0..1.
		float fraction = (cycleTimeProgress + offset) % 1;
		float twofraction = Math.abs(2 * fraction - 1); // abs(1->0, 0->1 = 0->1->0)
		float exp = 0.6F;
		// The 0.6 power widens the bright part; e.g. fraction 0.25 gives 0.5, then about 0.66.
		twofraction  = (float) Math.pow(twofraction, exp);
		int redMin = Color.red(this.mFlickerAddColor);
		int greenMin = Color.green(this.mFlickerAddColor);
		int blueMin = Color.blue(this.mFlickerAddColor);
		// Each channel runs from the flicker color up to 255; with red 0xcf (207) and 0.66 red
		// becomes about 238.
		return Color
				.rgb((int) (redMin + (255 - redMin) * twofraction), 
						(int) (greenMin + (255 - greenMin) * twofraction), 
						(int) (blueMin + (255 - blueMin) * twofraction));
	}

	private SwayObject checkHitUserGfx(float touchX, float touchY) {
		// A default tolerance of 0.3 is handed to isHit negated, on all four sides.
		return checkHitUserGfx(touchX, touchY, 0.3F);
	}

	private SwayObject checkHitUserGfx(float touchX, float touchY,
			float tolerance) {
		SwayObject gfxObj;
		synchronized (mUserDefinedGfx) {
			// Searching from the end returns the most recently added object when several overlap.
			for (int i = mUserDefinedGfx.size() - 1; i >= 0; --i) {
				gfxObj = mUserDefinedGfx.get(i);
				if (gfxObj.isHit(touchX, touchY, -tolerance, -tolerance,
						-tolerance, -tolerance))
					return gfxObj;
			}
		}
		return null;
	}

	private SwayObject checkNearestUserGfx(float touchX, float touchY) {
		// -1 marks that no distance has been taken yet, so the first object is always accepted; an
		// empty list returns null.
		float minDist = -1;
		SwayObject gfxObj, nearest = null;
		synchronized (mUserDefinedGfx) {
			for (int i = mUserDefinedGfx.size() - 1; i >= 0; --i) {
				gfxObj = mUserDefinedGfx.get(i);
				// Distance is measured from the point (0.5, 0.25) within each object.
				float dist = gfxObj.distanceTo(0.5F, 0.25F, touchX, touchY);
				// Strict less-than keeps the newer object on ties because the loop runs from
				// newest to oldest.
				if (dist < minDist || minDist < 0) {
					minDist = dist;
					nearest = gfxObj;
				}
			}
		}
		return nearest;
	}
	
	
	// returns false if existing flower too near
	protected boolean checkDisplayBall(float xRel, float yRel) {
		synchronized (mUserDefinedGfx) {
			if (mUserDefinedGfx.size() > 0) {
				// Only the last placed object is compared, not the whole list.
				StandardDrawObject lastFlower = mUserDefinedGfx
						.get(mUserDefinedGfx.size() - 1);
				float lastXPosRel = lastFlower.getXPosRel(false);
				float lastYPosRel = lastFlower.getYPosRel();
				float deltaX = lastXPosRel - xRel;
				float deltaY = lastYPosRel - yRel;
				float widthBiggerFactor = (float) mRenderer.getActWidth()
						/ mRenderer.getActHeight();
				// Scaling y by width/height puts both deltas in width units, e.g. 1080/1920 =
				// 0.5625; closer than 0.053 returns false.
				deltaY *= widthBiggerFactor;
				float displED = (float) Math.sqrt(Math.pow(deltaX, 2)
						+ Math.pow(deltaY, 2));
				if (displED < 0.053F) {
					return false;
				}
			
			}
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bridevan.wallpaper.mainlib.IUserEdit#resetUserPainting(boolean)
	 */
	@Override
	public void resetUserPainting(boolean resetToOriginal) {
		// true replaces the scene with the app's standard layout; false just empties it.
		if (resetToOriginal) {
			loadStringData(AppBasicData.sAppData.USER_OBJECTS_STD_STRING());
		} else {
			resetUserPainting();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bridevan.wallpaper.mainlib.IUserEdit#resetUserPainting()
	 */
	@Override
	public void resetUserPainting() {
		synchronized (mUserDefinedGfx) {
			for (StandardDrawObject gfxObj : mUserDefinedGfx) {
				// mUserModified is set only when there was something to remove, so clearing an
				// empty scene does not force a save.
				if (gfxObj != null) {
					mUserModified = true;
					mRenderer.removeGraphicsObject(gfxObj);
				}
			}
			mUserDefinedGfx.clear();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.bridevan.wallpaper.mainlib.IUserEdit#onInit()
	 */
	@Override
	public void onInit() {
		resetUserPainting();
		if (mPrefs != null) {
			int numGfxData = -1;
			StringBuffer analyticsInitString = new StringBuffer("");
			// A text layout in this key takes priority over the indexed prefs written by
			// onEditorClosed.
			String stringData = mPrefs.getString("alternative_img_data1", "");
			int version = checkValidVersion(stringData);
			// An empty result (-2) also passes this check and is not reported as an error.
			if (version != -1 && version <= DATA_VERSION_VAL) {
				// valid or empty string
				analyticsInitString.append("use_alt_");
			} else {
				// invalid string
				StaticUtil.showInfoMessage(mRenderer.mContext,
						mRenderer.mContext.getString(R.string.wrong_version_useredit), "", true);
				analyticsInitString.append("wrong_version_");
			}
			if (version < 0) {
				// invalid or empty string
				numGfxData = mPrefs.getInt("userDefinedGfxDataNum", -1);
				// No count stored means nothing was ever saved, so the standard layout is used as
				// version 1 data.
				if (numGfxData < 0) {
					// prefs empty
					stringData = AppBasicData.sAppData.USER_OBJECTS_STD_STRING();
					version = 1;
					analyticsInitString.append("use_default_");
					
				} else {
					// prefs valid
					stringData = null;
					// The indexed ints are read with the version they were saved under; 0 selects
					// the older coordinate margins.
					version = mPrefs.getInt("userDefinedGfxDataVersion", 0);
					analyticsInitString.append("use_prefs_");
				}
			}
			if (stringData!=null) {
				// use simple string data
				Integer[] userObjectInts = UserEditDraw.extractURIString(stringData.substring(2));
				for (int intData : userObjectInts) {
					if (intData != 0) createAddUserObject(intData, version);
				}
			} else {
				// use separate prefs data
				for (int i = 0; i < numGfxData; ++i) {
					int intData = mPrefs.getInt("userDefinedGfxData"+ String.valueOf(i), 0);
					if (intData != 0) createAddUserObject(intData, version);
				}
			}
			// Loading set the flag through createAddUserObject, so it is cleared to avoid saving
			// an unchanged layout.
			mUserModified = false;
			analyticsInitString.append("data");
			AnalyticsMaster.trackEvent("Editor", "init" + (AppBasicData.sAppData.isFree() ? "_free" : "_full"), 
					analyticsInitString.toString(), mUserDefinedGfx.size());
		}
	}

	/**
	 * 
	 * @param stringData
	 */
	private void loadStringData(String stringData) {
		resetUserPainting();
		if (mPrefs != null) {
			StringBuffer analyticsInitString = new StringBuffer("");
			// Unlike onInit there is no fallback: an empty or invalid text leaves the scene
			// cleared.
			int version = checkValidVersion(stringData);
			if (version != -1 && version <= DATA_VERSION_VAL) {
				// valid or empty string
				analyticsInitString.append("use_");
			} else {
				// invalid string
				StaticUtil.showInfoMessage(mRenderer.mContext,
						mRenderer.mContext.getString(R.string.wrong_version_useredit), "", true);
				analyticsInitString.append("wrong_version_");
			}
			if (version >= 0) {
				// use simple string data
				Integer[] userObjectInts = UserEditDraw.extractURIString(stringData.substring(2));
				for (int intData : userObjectInts) {
					if (intData != 0) createAddUserObject(intData, version);
				}
			}
			mUserModified = false;
			analyticsInitString.append("data");
			AnalyticsMaster.trackEvent("Editor", "loadStringData" + (AppBasicData.sAppData.isFree() ? "_free" : "_full"), 
					analyticsInitString.toString(), mUserDefinedGfx.size());
		}		
	}

	/**
	 * check for valid version of data starting with version number + "v"
	 * @param stringData
	 * @return version if valid, -1 if invalid,  -2 if empty
	 */
	private int checkValidVersion(String stringData) {
		// A text of two characters or fewer (a bare "1v") counts as empty and returns -2.
		if (stringData ==null || stringData.length() <= 2) {
			return -2;
		}
		// The second character must be 'v', the second character of DATA_VERSION.
		if (stringData.charAt(1) != DATA_VERSION.charAt(1)) {
			return -1;
		}
		int result = -1;
		try {
			// Only a single-digit version is read; e.g. "1v…" gives 1, "xv…" gives -1.
			result = Integer.parseInt(stringData.substring(0, 1));
		} catch (NumberFormatException numError) {			
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bridevan.wallpaper.mainlib.IUserEdit#revertToSaved()
	 */
	@Override
	public void revertToSaved() {
		onInit();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bridevan.wallpaper.mainlib.IUserEdit#onEditorClosed()
	 */
	@Override
	public void onEditorClosed() {
		if (mPrefs != null) {
			synchronized (mUserDefinedGfx) {
				AnalyticsMaster.trackEvent("Editor", "close" + (AppBasicData.sAppData.isFree() ? "_free" : "_full"), 
						mUserModified ? "save" : "nosave", mUserDefinedGfx.size());
				// Nothing is written if no edit happened since the last load or save.
				if (mUserModified) {
					SharedPreferences.Editor editor 
					= mPrefs.edit().
					putInt("userDefinedGfxDataNum", mUserDefinedGfx.size()).
					putInt("userDefinedGfxDataVersion", DATA_VERSION_VAL);
					int index = 0;
					StringBuffer flowerDataString = new StringBuffer();
					flowerDataString.append(DATA_VERSION);
					for (SwayObject gfxEl : mUserDefinedGfx) {
						// Example: x 0.5 → byte 112, y 0.2 → byte 51, index 2 → byte 3, giving
						// 0x70330003.
						ByteBuffer buffer = ByteBuffer.allocate(4);
						float x = gfxEl.getXPosRootRel();
						byte xbyte = coordinateToByte(x); 
						buffer.put(xbyte); // x coordinate
						float y = gfxEl.getYPosRootRel();
						byte ybyte = coordinateToByte(y); 
						buffer.put(ybyte); // y coordinate
						buffer.put((byte) 0); // unused color/saturation/rotation
						int id = gfxEl.getUserId();
						// Objects without a list index are saved as 1, which loads back as index
						// 0.
						buffer.put((byte) ((id >= 0) ? (id + 1) : 1)); // flower type
						// getInt(0) reads the four bytes back in the same big-endian order
						// createAddUserObject unpacks.
						int intData = buffer.getInt(0);
						editor.putInt("userDefinedGfxData"+ String.valueOf(index++), intData);
						// The text form is built only for the log line below.
						String stringData = UserEditDraw.createURIString(intData);
						flowerDataString.append(stringData);
					}
					editor.commit();
					StaticUtil.Log(flowerDataString.toString());
					// Removing the text key makes the next onInit read the indexed prefs just
					// written instead of an older text layout.
					mPrefs.edit().remove("alternative_img_data1").commit();
					mUserModified = false;
				}
			}
		}
	}
	
	
	/**
	 * Encodes an int as six characters of 6 bits each, least significant first, using 0-9, a-z,
	 * A-Z, '-' and '_'; e.g. 65 becomes "110000".
	 */
	private static String createURIString(int intData) {
		StringBuffer string = new StringBuffer(6);
		int sixBit;
			for (int i = 0; i < 6; ++i) {
				// get sixBit
				sixBit = intData >> (i * 6);
				sixBit = sixBit & 63; // only uses sixBit
				if (sixBit < 10) {
					// number: 0-9 -> 48-57
					string.append((char) (sixBit + 48));
				} else if (sixBit < 36) {
					// lowercase: 10-35 -> 97-122
					string.append((char) (sixBit + 97 - 10));
				} else if (sixBit < 62) {
					// uppercase: 36-61 -> 65-90
					string.append((char) (sixBit + 65 - 36));
				} else if (sixBit == 62) {
					// "-"
					string.append('-');
				} else if (sixBit == 63) {
					// "_"
					string.append('_');
				}
			}
		return string.toString();		
	}

	/**
	 * Splits the text into chunks of six characters; a shorter last chunk is padded with zero
	 * bits.
	 */
	private static Integer[] extractURIString(String stringData) {
		ArrayList<Integer> results = new ArrayList<Integer>();
		for (int i=0; i<stringData.length(); i += 6) {
			results.add(extractURIStringSingle(stringData.substring(i)));
		}
		return results.toArray(new Integer[results.size()]);
	}
	
	/**
	 * Reverses the six-character encoding, e.g. "110000" gives 1 | 1 << 6 = 65; unknown characters
	 * count as 0.
	 */
	private static int extractURIStringSingle(String stringData) {
		int value = 0;
			int sixBit;
			for (int i = 0; i < 6; ++i) {
				if (stringData.length() > i) {
					char ch = stringData.charAt (i);
					// get sixBit
					// number: 0-9 -> 48-57
					if ((ch >= 48) && (ch <= 57)) {
						sixBit = ch - 48;
					} else
					// lowercase: 10-35 -> 97-122
					if ((ch >= 97) && (ch <= 122)) {
						sixBit = ch + 10 - 97;
					} else
					// uppercase: 36-61 -> 65-90
					if ((ch >= 65) && (ch <= 90)) {
						sixBit = ch + 36 - 65;
					} else
					// '-' code: 62
					if (ch == '-') {
						sixBit = 62;
					} else
					// '_' code: 63; any other character counts as 0
					{
						sixBit = (ch=='_') ? 63 : 0; 
					}
				} else {
					// string too short
					sixBit = 0;
				}				
				// Shifting the last group by 30 drops its upper bits out of the int, matching the
				// sign-extended encoding.
				sixBit = sixBit << (i * 6);
				value = value | sixBit;
			}
		return value;
	}

	/**
	 * Builds a shareable layout text from the saved prefs, or from the standard layout if nothing
	 * was saved.
	 */
	public static String createURIString(SharedPreferences prefs) {
		ArrayList<Integer> data = getUserDefinedGfxDataFromPrefs(prefs);
		return createURIString(data);
	}
	
	
	/**
	 * Produces the same format onInit and loadStringData read: the version prefix followed by six
	 * characters per int.
	 */
	public static String createURIString(ArrayList<Integer> userDefinedGfxData) {
		StringBuffer flowerDataString = new StringBuffer();
		flowerDataString.append(DATA_VERSION);
		for (Integer gfxEl : userDefinedGfxData) {
			String stringData = UserEditDraw.createURIString(gfxEl);
			flowerDataString.append(stringData);
		}
		return flowerDataString.toString();
	}

	public static ArrayList<Integer> getUserDefinedGfxDataFromPrefs(SharedPreferences prefs) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (prefs != null) {
			int numGfxData = prefs.getInt("userDefinedGfxDataNum", -1);
			// With no saved count the standard layout is used, and the loop below does not run
			// because the count is -1.
			if (numGfxData < 0) {
				// prefs empty
				Integer[] userObjectInts = UserEditDraw.extractURIString(AppBasicData.sAppData.USER_OBJECTS_STD_STRING().substring(2));
				for (int intData : userObjectInts) {
					if (intData != 0) list.add(intData);
				}
			}
			for (int i = 0; i < numGfxData; ++i) {
				int intData = prefs.getInt("userDefinedGfxData"+ String.valueOf(i), 0);
				// Zero ints are skipped, as when loading.
				if (intData != 0) list.add(intData);
			}
		}
		return list;
	}



	/**
	 * Dropping the text layout makes onInit fall back to the indexed prefs or the standard layout.
	 */
	public void removeAlternativeUserObjectMap() {
		mPrefs.edit().remove("alternative_img_data1").commit();
		onInit();
	}

	
	/**
	 * get byte representation of x/y coordinate
	 * @param relCoordinate
	 * @return
	 */
	private byte coordinateToByte(float relCoordinate) {
			// Maps -0.05..1.2 onto 0..255, truncating; e.g. 0.5 gives 0.55 / 1.25 × 255 = 112.2 →
			// 112, and values over 127 wrap to negative bytes that decoding masks back.
			return ((byte) ((relCoordinate + REL_PLUS_TOP)
					/ (1 + REL_PLUS_TOP + REL_PLUS_BOTTOM) * 255));
	}

	/**
	 * get relative x/y coordinate from byte
	 * @param relCoordinateByteInt
	 * @param version
	 * @return
	 */
	private float byteToCoordinate(int relCoordinateByteInt, int version) {
		float relPlusTop = REL_PLUS_TOP;
		float relPlusBottom = REL_PLUS_BOTTOM;
		// Version 0 data used equal 0.05 margins, i.e. a range of -0.05..1.05.
		if (version == 0) {
			relPlusTop = 0.05F;
			relPlusBottom = 0.05F;
		}
		float relCoordinate = relCoordinateByteInt / 255F;
		// Example: byte 112 gives 112 / 255 × 1.25 − 0.05 ≈ 0.499, so a round trip loses under one
		// step of about 0.005.
		return relCoordinate * (1 + relPlusTop + relPlusBottom)
				 - relPlusTop;
	}

	
}
