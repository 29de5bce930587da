/*
 * Draws a texture that rotates, slides and zooms over one repeating cycle of the MovingObject base
 * class, so it seems to come towards the viewer. Callers configure it through the constructors,
 * setMoveAttrs and setMovement, and the library calls draw on each frame. draw reads the base
 * class's cycle progress and derives the zoom from an exponential curve, and the angle and anchor
 * points from an easing curve. It also fades alpha after mFadeOutFraction and tints from white
 * towards mGotoColor. The mFadeOutStarted flag, reset in onNewCycle, lets the onFadeOutStarted
 * hook run once per cycle, and skipDraw suppresses a single frame.
 */
package de.norlerix.livewallpaper.spacelive;

import android.graphics.Color;

import com.bridevan.wallpaper.mainlib.MovingObject;
import com.bridevan.wallpaper.mainlib.ShadeChangeUtil;
import com.bridevan.wallpaper.mainlib.StaticUtil;
import com.bridevan.wallpaper.mainlib.Texture;

import javax.microedition.khronos.opengles.GL10;

public class ApproachObject2 extends MovingObject {
	private float mStartDegree = 0f;
	private float mMoveDegree = 0f;
	private float mStartZoom = 1f;
	private float mMaxZoom = 1f;
	private float mFixImgRelXStart = 0.5f;
	private float mFixImgRelXEnd = 0.5f;
	private float mFixImgRelYStart = 0.5f;
	private float mFixImgRelYEnd = 0.5f;
	private float mFixCanvasRelXStart = 0.5f;
	private float mFixCanvasRelXEnd = 0.5f;
	private float mFixCanvasRelYStart = 0.5f;
	private float mFixCanvasRelYEnd = 0.5f;
	private boolean mSkipDraw = false;
	/**
	 * The cycle fraction after which alpha starts falling linearly to zero at the cycle's end.
	 */
	private float mFadeOutFraction = 0.9f;
	private boolean mFadeOutStarted = false;
	private int mGotoColor = Color.WHITE;
	private float mStartGotoColor = 1f;
	/**
	 * Stays -1 until setID is called.
	 */
	private int mID = -1;
	private final int mTextureType;
	
	public ApproachObject2(GL10 gl, Texture texture, int textureType, int cycleTime) {
		super(gl, texture, cycleTime);
		mTextureType = textureType;
	}
	public ApproachObject2(GL10 gl, Texture texture, int textureType, int cycleTime,
			float startDegree, float moveDegree, float startZoom, float maxZoom) {
		this(gl, texture, textureType, cycleTime);
		mStartDegree = startDegree;
		mMoveDegree = moveDegree;
		mStartZoom = startZoom;
		mMaxZoom = maxZoom;
	}
	
	
	public int getTextureType() {
		return mTextureType;
	}
	
	/**
	 * Suppresses only the next draw call, because that call's else branch clears the flag again.
	 */
	protected void skipDraw() {
		mSkipDraw = true;
	}
	
	public void setMoveAttrs(float startDegree, float moveDegree, float startZoom, float maxZoom, float fadeOutFraction, int gotoColor, float startGotoColor) {
		mStartDegree = startDegree;
		mMoveDegree = moveDegree;
		mStartZoom = startZoom;
		mMaxZoom = maxZoom;
		mFadeOutFraction = fadeOutFraction;
		mGotoColor = gotoColor;
		mStartGotoColor = startGotoColor;
	}
	
	public void setMovement(float fixImgRelXStart, float fixImgRelXEnd, float fixImgRelYStart, float fixImgRelYEnd, float fixCanvasRelXStart, float fixCanvasRelXEnd, float fixCanvasRelYStart, float fixCanvasRelYEnd) {
		mFixImgRelXStart = fixImgRelXStart;
		mFixImgRelXEnd = fixImgRelXEnd;
		mFixImgRelYStart = fixImgRelYStart;
		mFixImgRelYEnd = fixImgRelYEnd;
		mFixCanvasRelXStart = fixCanvasRelXStart;
		mFixCanvasRelXEnd = fixCanvasRelXEnd;
		mFixCanvasRelYStart = fixCanvasRelYStart;
		mFixCanvasRelYEnd = fixCanvasRelYEnd;
	}
	
	@Override
	protected boolean onNewCycle(boolean isFirstCycle) {
		// Clears the flag so that onFadeOutStarted can run again in the new cycle; returning true
		// leaves the decision to the base class.
		mFadeOutStarted = false;
		return true;
	}
	
	protected void onFadeOutStarted() {
		
	}


	@Override
	public void draw(int Screenwidth, int Screenheight, int offsetMove, int totalWidth, int totalHeight) {
		final float actTimeJumpFraction = mCycleTimeJumpFraction;
		final float fractionComplete = getCycleTimeProgress();
		
		// A time jump past the fade point marks the fade as started without calling
		// onFadeOutStarted.
		if(actTimeJumpFraction > mFadeOutFraction)
			mFadeOutStarted = true;
		
		if(!mSkipDraw && !(fractionComplete < 0f)) {
			final double fractionRemaining = 1f - fractionComplete;
			// 1 - fractionRemaining is fractionComplete, so this is (128^f - 1) / 127. For f = 0
			// it is 0, for f = 0.5 it is about (11.31 - 1) / 127 ≈ 0.081, and for f = 1 it is 1.
			// The zoom therefore stays near mStartZoom for most of the cycle and rises steeply at
			// the end.
			final float sizeFactor = (float)((Math.pow(128, 1d - fractionRemaining) - 1d) / 127d); // geht von 0f bis 1f
			// Fits the texture's longer side to the screen height; for example, 1024 / 512 gives
			// 2.
			final float scaleFit = ((float)Screenheight / (float)Math.max(mTextureSquare.getWidth(), mTextureSquare.getHeight()));
			final float scaleZoom = mStartZoom + (mMaxZoom - mStartZoom) * sizeFactor;
			
			int alpha = 255;
			if(fractionComplete > mFadeOutFraction) {
				if(!mFadeOutStarted) {
					mFadeOutStarted = true;
					onFadeOutStarted();
				}
				
				// Linear from 255 at the fade point to 0 at the end; with a fade fraction of 0.9
				// and progress of 0.95, 255 × 0.05 / 0.1 gives 127.
				alpha = (int)(255d * fractionRemaining / (1f - mFadeOutFraction));
			}
			
			// (0.2^f - 1) / -0.8 gives 0 at f = 0, about 0.691 at f = 0.5 and 1 at f = 1, so the
			// turn and the slide move fast early and slow towards the end.
			final float fractionCompleteSlowed = (float)((Math.pow(0.2f, fractionComplete) - 1d) / (-0.8f));
			float degrees = mStartDegree + mMoveDegree * fractionCompleteSlowed;
			// A single wrap step, so an angle that is off by more than one full turn stays outside
			// 0 to 360.
			if(degrees < 0f)
				degrees = 360f + degrees;
			else if(degrees > 360f)
				degrees = degrees - 360f;
			
			final float fixImgRelX = mFixImgRelXStart + (mFixImgRelXEnd - mFixImgRelXStart) * fractionCompleteSlowed;
			final float fixImgRelY = mFixImgRelYStart + (mFixImgRelYEnd - mFixImgRelYStart) * fractionCompleteSlowed;
			final float fixCanvasRelX = mFixCanvasRelXStart + (mFixCanvasRelXEnd - mFixCanvasRelXStart) * fractionCompleteSlowed;
			final float fixCanvasRelY = mFixCanvasRelYStart + (mFixCanvasRelYEnd - mFixCanvasRelYStart) * fractionCompleteSlowed;
			
			final float imgXFix = mTextureSquare.getWidth() * fixImgRelX * scaleFit; // wegen Mitkompensation bei ScaleZoom
			final float imgYFix = mTextureSquare.getHeight() * fixImgRelY * scaleFit; // wegen Mitkompensation bei ScaleZoom
			// For example, a width of 1080, a canvas fraction of 0.5, imgXFix of 256 and a zoom of
			// 2 give x = 540 - 512 = 28.
			final float x = Screenwidth * fixCanvasRelX - scaleZoom * imgXFix;
			final float y = Screenheight * fixCanvasRelY- scaleZoom * imgYFix;
			
			// Shade
			int shadeColor;
			// A start value of 1 or more keeps the colour white for the whole cycle; below it, the
			// colour shifts from white to mGotoColor between the start value and the cycle's end.
			if(mStartGotoColor >= 1f)
				shadeColor = Color.WHITE;
			else if(fractionComplete < mStartGotoColor)
				shadeColor = Color.WHITE;
			else
				shadeColor = ShadeChangeUtil.getShadeChangeColor((fractionComplete - mStartGotoColor) / (1 - mStartGotoColor), Color.WHITE, mGotoColor, 255, 255);
			// AddColor hinzufügen
			shadeColor = StaticUtil.getBlendColor(mAddColor, shadeColor);
			
			// The combined scale fit × zoom is applied around the anchor point (imgXFix, imgYFix)
			// at canvas position (x, y).
			mTextureSquare.drawFix(mGl, x, y, degrees, imgXFix, imgYFix, scaleFit * scaleZoom, alpha, shadeColor);
		}
		else {
			// Hier nicht gezeichnet
			mSkipDraw = false;
			// This branch is reached when a skip was requested or progress is negative; it still
			// runs the fade hook once if it has not run yet.
			if(!mFadeOutStarted) {
				mFadeOutStarted = true;
				onFadeOutStarted();
			}
			// While the cycle has not started, the flag is cleared again, so the hook is not
			// blocked for the coming visible phase.
			if(fractionComplete < 0f) {
				mFadeOutStarted = false;
			}
		}
	}
	
	@Override
	public void setActCycleFraction(float fractionComplete, boolean resetObject) {
		super.setActCycleFraction(fractionComplete, resetObject);
		
		
	}



	@Override
	public float getZ() {
		return mZPosRel;
	}
	
	public void setID(int id) {
		mID = id;
	}
	
	public int getID() {
		return mID;
	}
	
	public Texture getTexture() {
		return mTexture;
	}
}
