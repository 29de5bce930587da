/*
 * A textured quad placed on a scrolling background. Its position is given either in pixels or as
 * fractions of the background or screen, and its size can be scaled to a fraction of the
 * background height. draw recomputes position and size on each call, then renders with a tint and
 * an alpha. The results are cached in mActX, mActY, mActWidth and mActHeight, which isHit and
 * distanceTo read, so those calls need a recent draw or isHitRel with the current dimensions. The
 * tint blends a basic colour with a mood colour, and alpha is multiplied by an optional fade.
 */
package com.bridevan.wallpaper.mainlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.FloatMath;

import javax.microedition.khronos.opengles.GL10;

public class StandardDrawObject implements IFlowerDrawable {

	/**
	 * Static, so every instance shares it: calling setAlwaysVisible on any object changes the
	 * isVisible check for all of them.
	 */
	private static boolean mAlwaysVisible = false;
	protected int[] mTextureCrop = new int[4];
	protected Texture mTexture = null;
	protected TextureSquare mTextureSquare;
	/**
	 * Multiplies the texture's used size in getDirectDrawWidth and getDirectDrawHeight; a negative
	 * value is treated as 1.
	 */
	public float mBitmapRatio = 1.0f;
	private boolean mIsTopFront = false;
	private int mBasicAddColor = Color.WHITE;
	private int mMoodAddColor = Color.WHITE; 
	protected int mAddColor = Color.WHITE;
	private int mXPos = -1;
	protected int mYPos = -1;
	protected float mZPosRel = -1;
	protected GL10 mGl;
	protected float mXPosRel = -1;
	protected float mYPosRel = -1;
	/**
	 * Fraction of the total background height that the drawn height takes when mIsScaled is set.
	 */
	protected float mYFractionOfTotal;
	protected boolean mXYRelative = false;
	protected boolean mIsScaled = false;
	protected float mAlpha = 1.0f;
	protected boolean mIsVisible = true;
	protected boolean mIsScreenRel = false;
	protected boolean mNotAlive = false;
	protected float mRotation = 0.0f;
	private boolean mUseXPosRelScreenRelLandscape = false; 
	private float mXPosRelScreenRelLandscape = 0.0f;
	/**
	 * Pixel results of the last calcActXY and calcActSize; -1 until the first computation.
	 */
	protected float mActX = -1, mActY = -1, mActWidth = -1, mActHeight = -1;
	/**
	 * Extra width factor, applied only when positive; -1 leaves it off.
	 */
	private float mXScaleRelToY = -1; 
	/**
	 * Passed to StaticUtil.getBlendColor as the fraction when the basic and mood colours are
	 * combined into mAddColor.
	 */
	private float mFractionExternalAddColor = 1.0f;
	private int mUserId = -1;
	/**
	 * Fractions added to both side margins in isHit, so transparent borders don't count as hits.
	 */
	private float mTransparentFractionX = 0;
	private float mTransparentFractionY = 0;
	protected FadeCalc mFadeCalc = null;
	private boolean mRotationCentered = false;
	/**
	 * -1 means getPreferredBlendFuncion falls back to the texture's blend function.
	 */
	private int mBlendFunc = -1;
	
	/** positional relative additional offsets (to set 
		permamently after construction and before drawing */
	private float mXAddRel = 0.0f, mYAddRel = 0.0f, mZAddRel = 0.0f;

	public StandardDrawObject() {
		this.mGl = null;
		this.mTextureSquare = null;
	}
	
	/**
	 * The last argument becomes the height fraction used for scaling, because setXYRelative stores
	 * it as mYFractionOfTotal.
	 */
	public StandardDrawObject(GL10 gl, Texture texture, float xPosRel, float yPosRel, float zPosRel, float widthRel) {
		this.mGl = gl;
		setXYRelative(xPosRel, yPosRel, zPosRel, widthRel);
		this.mTexture = texture;
		this.mTextureSquare = new TextureSquare();
		mTextureSquare.loadGLTexture(gl, texture);
	}
	
	/**
	 * Pixel coordinates with no scaling, since mXYRelative and mIsScaled stay false.
	 */
	public StandardDrawObject(GL10 gl, Texture texture, int xPos, int yPos, float zPosRel) {
		this.mGl = gl;
		mXPos = xPos;
		mYPos = yPos;
		this.mZPosRel = zPosRel;
		mTexture = texture;
		this.mTextureSquare = new TextureSquare();
		mTextureSquare.loadGLTexture(gl, texture);
	}
	
	public StandardDrawObject(GL10 gl, Texture texture) {
		this(gl, texture, 0, 0, 1.0f);
	}

	public void setXYRelative(float xPosRel, float yPosRel, float zPosRel, float yFractionOfTotal) {
		mXPosRel = xPosRel;
		mYPosRel = yPosRel;
		mZPosRel = zPosRel;
		mXYRelative = true;
		mYFractionOfTotal = yFractionOfTotal;
		mIsScaled = true;
	}
	
	public void setScreenRel(boolean isScreenRel) {
		mIsScreenRel = isScreenRel;
	}

	public void setScreenRel(boolean isScreenRel, float xPosRelScreenRelLandscape) {
		mIsScreenRel = isScreenRel;
		mXPosRelScreenRelLandscape = xPosRelScreenRelLandscape;
		mUseXPosRelScreenRelLandscape = true;
	}
	
	public float getYPosRel() {
		return mYPosRel;
	}
	
	public void setRotation(float angle) {
		setRotation(angle, false);
	}
	
	public void setRotation(float angle, boolean rotationFromCenter) {
		this.mRotation = angle;
		this.mRotationCentered = rotationFromCenter;
	}
	
	public boolean loadTextureBitmap(Bitmap bitmap, int uspace, int vspace, boolean mixPersistenceByPixel) {
		return loadTextureBitmap(bitmap, uspace, vspace, mixPersistenceByPixel, true);
	}
	
	public boolean loadTextureBitmap(Bitmap bitmap, int uspace, int vspace, boolean mixPersistenceByPixel, boolean autoRecycle) {
		boolean success = false;
		if (mTexture == null) {
			StaticUtil.Log("StandardDrawObject: texture is NULL!");
		} else {
			success = mTexture.loadBitmap(bitmap, uspace, vspace, mixPersistenceByPixel, autoRecycle);
			// The texture is uploaded again so that draws use the new bitmap; this happens even
			// when loadBitmap reports failure.
			mTextureSquare.loadGLTexture(mGl, mTexture);
		}
		return success;
	}
	
	public boolean loadTextureBitmap(Bitmap bitmap, int uspace, int vspace, int blendFunc) {
		boolean success = false;
		if (mTexture == null) {
			StaticUtil.Log("StandardDrawObject: texture is NULL!");
		} else {
			success = mTexture.loadBitmap(bitmap, uspace, vspace, false);
			mTextureSquare.loadGLTexture(mGl, mTexture);
			// Set after upload; getPreferredBlendFuncion returns it unless setBlendFunc has given
			// a value other than -1.
			mTexture.blendFunc = blendFunc;
		}
		return success;
	}
	
	public float getZ() {
		return mZPosRel + mZAddRel;
	}
	
	public void setZ(float zPosRel) {
		this.mZPosRel = zPosRel;
	}
	
    public void setRatio(float ratio) {
    	this.mBitmapRatio = ratio;
    }
	
	public int getDirectDrawWidth() {
		int ret = -1;
		if (mTexture != null) {
			// Example: useWidth 200 and ratio 1.5 give 300; mXScaleRelToY 0.5 then gives 150, and
			// the compound assignment truncates back to int.
			ret = (int)(mTexture.useWidth * (mBitmapRatio >= 0 ? mBitmapRatio : 1));
			if (mXScaleRelToY > 0)
				ret *= mXScaleRelToY;
		}
		return ret;
	}

	public int getDirectDrawHeight() {
		int ret = -1;
		if (mTexture != null)
			ret = (int)(mTexture.useHeight * (mBitmapRatio >= 0 ? mBitmapRatio : 1));
		return ret;
	}

	public void setAlwaysFront(boolean topFront) {
		mIsTopFront = topFront;
	}
	
	public boolean isAlwaysFront() {
		return mIsTopFront;
	}
	
	public void setAddColor(int rgb) {
		mMoodAddColor = rgb;
		mAddColor = StaticUtil.getBlendColor(mBasicAddColor, mMoodAddColor, this.mFractionExternalAddColor);
	}

	public int getAddColor() {
		return mMoodAddColor;
	}

	public void setBasicAddColor(int rgb) {
		mBasicAddColor = rgb;
		mAddColor = StaticUtil.getBlendColor(mBasicAddColor, mMoodAddColor, this.mFractionExternalAddColor);
	}

	public void draw(int canvasWidth, int canvasHeight,
			int panOffset, int totalBackgroundWidth, int totalBackgroundHeight) {
		
		// The no-argument constructor leaves both null, so such an object never renders or updates
		// its cached geometry.
		if (mGl != null && mTextureSquare != null) {
			calcActXY(canvasWidth, canvasHeight, panOffset, totalBackgroundWidth, totalBackgroundHeight);

			calcActSize(totalBackgroundHeight);

			if (mIsVisible) {
				// mAlpha is a 0 to 1 fraction scaled to 0 to 255. For example, mAlpha 0.5 with a
				// fade of 0.8 gives 102.
				double alpha = 255.0 * onGetAlpha();
				
				// A centered rotation passes 0.5 as the pivot fraction; otherwise 0.0 is used.
				mTextureSquare.draw(mGl, mRotation, mRotationCentered ? 0.5f : 0.0f, mActX, mActY, mActWidth, mActHeight, (int)alpha, mAddColor);
			}
		}
	}
	
	protected void calcActXY(int canvasWidth,
			int canvasHeight, int panOffset, int totalBackgroundWidth,
			int totalBackgroundHeight) {
		mActX = getXPos(canvasWidth, canvasHeight, panOffset, totalBackgroundWidth);
		// Example: mYPosRel 0.25 plus mYAddRel 0.05 on a background 800 high gives 240.
		mActY = mXYRelative ? (mYPosRel + mYAddRel) * totalBackgroundHeight : mYPos;
	}
	
	protected void calcActSize(int totalBackgroundHeight) {
		float ratio = 1;
		if (mIsScaled) { 
			float objectDestTotalHeight = totalBackgroundHeight * mYFractionOfTotal;
			// Example: background height 1000 and fraction 0.2 give a target of 200; a texture
			// drawn 50 high gives ratio 4, so a width of 30 becomes 120.
			ratio = objectDestTotalHeight / getDirectDrawHeight();
		}
		mActWidth = getDirectDrawWidth() * ratio;
		mActHeight = getDirectDrawHeight() * ratio;
		
	}
	
	public float getXPosRel(boolean landscape) {
		// The landscape X is used only when the object is screen-relative and the two-argument
		// setScreenRel has set that value.
		float ret = mIsScreenRel && mUseXPosRelScreenRelLandscape && landscape ? mXPosRelScreenRelLandscape : mXPosRel;
		return ret + mXAddRel;
	}
	
	public float getXPos(int canvasWidth, int canvasHeight, int panOffset, int totalBackgroundWidth) {
		float ret = mXPos;
		if (mXYRelative) {
			boolean landscape = canvasWidth > canvasHeight;
			float xPosRel = getXPosRel(landscape);
			// Screen-relative objects scale by canvas width and ignore pan. Others scale by
			// background width and then subtract pan: xPosRel 0.6, width 2000 and pan 500 give
			// 700.
			ret = xPosRel * (mIsScreenRel ? canvasWidth : totalBackgroundWidth);
		}
		if (!mIsScreenRel)
			ret -= panOffset;
		return ret;
	}
	
	protected static boolean isVisible(int totalWidth, float panOffset, int canvasWidth,
			int objectWidth, int objectX) {
        
		// objectX is taken as the centre, and half the width (integer division) must reach into
		// the window from panOffset to panOffset + canvasWidth.
		boolean overlapsCanvas = objectX + objectWidth / 2 >= panOffset
    		&& objectX - objectWidth / 2 <= panOffset + canvasWidth;

		return overlapsCanvas || mAlwaysVisible;
	}

	public float onGetAlpha() {
		float alpha = mAlpha;
		if (mFadeCalc != null)
			alpha *= mFadeCalc.calcFadeAlpha();
        return alpha;
	}
	
	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}
	
	public void setAlwaysVisible(boolean alwaysVisible) {
		mAlwaysVisible = alwaysVisible;
	}

	public void setVisible(boolean visible) {
		mIsVisible = visible;
	}
	
	public boolean isVisible() {
		return mIsVisible;
	}

	public int getTextureUseWidth() {
		return mTexture != null ? mTexture.useWidth : -1;
	}
	
	public int getTextureUseHeight() {
		return mTexture != null ? mTexture.useHeight : -1;
	}

	@Override
	public int getPreferredBlendFuncion() {
		int ret = -1;
		// An explicit setBlendFunc wins, then the texture's value; the result is -1 when neither
		// is set.
		if (mBlendFunc != -1)
			ret = mBlendFunc;
		else if (mTexture != null)
			ret = mTexture.blendFunc;
		return ret;
	}

	public boolean isAlive() {
		return !mNotAlive ;
	}
	
	public boolean isScreenRel() {
		return mIsScreenRel;
	}

	public boolean isHit(float xTouch, float yTouch) {
		return isHit(xTouch, yTouch, 0f, 0f, 0f, 0f);
	}

	public boolean isHit(float xTouch, float yTouch, float xFraction, float yFraction) {
		// The fractions are the parts kept, measured from the left or top; 0.8 trims 0.2 from the
		// right edge only.
		return isHit(xTouch, yTouch, 0f, 1f - xFraction, 0f, 1f - yFraction);
	}

	public boolean isHit(float xTouch, float yTouch, float xFractionLeft, float xFractionRight, float yFractionLeft, float yFractionRight) {
		float xFractionLeftIgnore = xFractionLeft + mTransparentFractionX;
		float xFractionRightIgnore = xFractionRight + mTransparentFractionX;
		float yFractionLeftIgnore = yFractionLeft + mTransparentFractionY;
		float yFractionRightIgnore = yFractionRight + mTransparentFractionY;

		float xObjLeft = mActX + xFractionLeftIgnore * mActWidth;
		float yObjLeft = mActY + yFractionLeftIgnore * mActHeight;
		// Example: width 100, margins 0.1 and 0.2, and a transparent fraction of 0.05 give 0.15
		// and 0.25, so the hit band is 60 wide and starts 15 in.
		float wObj = mActWidth * (1f - (xFractionLeftIgnore + xFractionRightIgnore ));
		float hObj = mActHeight * (1f - (yFractionLeftIgnore + yFractionRightIgnore ));
		
		// A zero or negative width rejects every touch.
		return wObj > 0 && xObjLeft <= xTouch && yObjLeft <= yTouch && xObjLeft + wObj >= xTouch && yObjLeft + hObj >= yTouch;
	}

	public void setTransparentFractionX(float transparentFractionX) {
		this.mTransparentFractionX = transparentFractionX;
	}

	public void setTransparentFractionY(float transparentFractionY) {
		this.mTransparentFractionY = transparentFractionY;
	}
	
	public boolean isHitRel(float xTouchRel, float yTouchRel, float xFractionLeft, float xFractionRight, float yFractionLeft, float yFractionRight,
			int canvasWidth, int canvasHeight, int totalBackgroundWidth, int totalBackgroundHeight, int panOffset) {
		
		// refresh size and position before testing the hit
		calcActSize(totalBackgroundHeight);
		
		calcActXY(canvasWidth, canvasHeight, panOffset, totalBackgroundWidth, totalBackgroundHeight);

		// Converts a touch given as a fraction of the background into the same pan-shifted pixels
		// that mActX uses, for non-screen-relative objects.
		float xTouch = xTouchRel * totalBackgroundWidth - panOffset;
		float yTouch = yTouchRel * totalBackgroundHeight;
		return isHit(xTouch, yTouch, xFractionLeft, xFractionRight, yFractionLeft, yFractionRight);
	}

	public float distanceFromCenterTo(float xTouch, float yTouch) {
		return distanceTo(0.5f, 0.5f, xTouch, yTouch);
	}

	public float distanceTo(float relXInObject, float relYInObject, float xTouch, float yTouch) {
		
		// The relative point is taken inside the cached rectangle; 0.5 and 0.5 give its centre.
		float actCenterX = mActX + mActWidth * relXInObject;
		float actCenterY = mActY + mActHeight * relYInObject;

		return FloatMath.sqrt((float)(Math.pow(actCenterX - xTouch, 2) + Math.pow(actCenterY - yTouch, 2)));
	}

	public void setXScaleRelToY(float xFractionOfY) {
		mXScaleRelToY = xFractionOfY;
	}

	@Override
	public void setAlive(boolean alive) {
        // Stored inverted, so the default false means alive.
        mNotAlive = !alive;
	}

	public void setAllowFractionExternalAddColor(
			float fractionExternalAddColor) {
		this.mFractionExternalAddColor = fractionExternalAddColor;
	}

	public void setUserId(int userId) {
		this.mUserId  = userId;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setDaytimeFade(FadeCalc daytimeFade) {
		mFadeCalc = daytimeFade;
	}

	public void setBlendFunc(int blendFunc) {
		mBlendFunc  = blendFunc;
	}
	
	/**
	 * Z always goes through getZ, while X and Y offsets apply only in relative mode, through
	 * getXPosRel and calcActXY.
	 */
	public void setXYZAdditiveOffsetsRelative(float xAddRel, float yAddRel, float zAddRel) {
		mXAddRel = xAddRel;
		mYAddRel = yAddRel;
		mZAddRel = zAddRel;
	}
}
