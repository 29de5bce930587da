package com.bridevan.wallpaper.mainlib;

import javax.microedition.khronos.opengles.GL10;

/**
 * An object standing on a root point (its bottom centre) that sways by turning back and forth once
 * per cycle. The swing is scaled by a global factor shared by all sway objects.
 */
public class SwayObject extends MovingObject {

	/**
	 * Static, so one change scales the swing of every sway object.
	 */
	private static float sGlobalSwayFactor = 1.0f;

	private final float mDegreeLeft;
	private final float mDegreeAdd;
	private final float mDegreeDeep;
	private final boolean mDoScale;
	private float mZMaxDst = 1.0f;

	/**
	 * @param yFraction   height as a fraction of the background height
	 * @param xRel        root x as a fraction of the background width
	 * @param yRel        root y as a fraction of the background height
	 * @param degreeLeft  angle at the start of the swing
	 * @param degreeAdd   angle added at the far end of the swing
	 */
	public SwayObject(GL10 gl, int cycleTime, Texture texture, float yFraction, float xRel, float yRel,
			float degreeLeft, float degreeAdd) {
		this(gl, cycleTime, texture, yFraction, xRel, yRel, degreeLeft, degreeAdd, false, 1.0f, false);
	}

	/**
	 * @param alwaysFront drawn in front of all objects that are not
	 * @param degreeDeep  turning point below the top edge, as a fraction of the height (1 = root)
	 * @param doScale     nearer objects (smaller z) are drawn bigger
	 */
	public SwayObject(GL10 gl, int cycleTime, Texture texture, float yFraction, float xRel, float yRel,
			float degreeLeft, float degreeAdd, boolean alwaysFront, float degreeDeep, boolean doScale) {
		super(gl, texture, xRel, yRel, 0, yFraction, cycleTime);
		mDegreeLeft = degreeLeft;
		mDegreeAdd = degreeAdd;
		mDegreeDeep = degreeDeep;
		mDoScale = doScale;
		setAlwaysFront(alwaysFront);
		setZAuto();
	}

	public static void setGlobalSwayFactor(float factor) {
		sGlobalSwayFactor = factor;
	}

	public float getXPosRootRel() {
		return mXPosRel;
	}

	public float getYPosRootRel() {
		return mYPosRel;
	}

	/**
	 * Objects lower on the background are nearer: z runs from 1 at the top to 0 at the bottom,
	 * at most the maximum distance.
	 */
	public void setZAuto() {
		// Kept between 0 and the maximum distance: a root at yRel 0.8 gets z 0.2.
		setZ(Math.max(0f, Math.min(mZMaxDst, 1f - mYPosRel)));
	}

	public void setZMaxDst(float zMaxDst) {
		mZMaxDst = zMaxDst;
		// Only lowers z; a z below the new maximum is not recomputed.
		if (mZPosRel > zMaxDst)
			setZ(zMaxDst);
	}

	/**
	 * Height of the object relative to the given height, as last drawn.
	 */
	public float getActHeightRel(int height) {
		return mActHeight / height;
	}

	@Override
	public void draw(int canvasWidth, int canvasHeight, int panOffset, int totalWidth, int totalHeight) {
		float fraction = getCycleTimeProgress();
		// A negative cycle progress skips the frame entirely.
		if (mGl == null || mTextureSquare == null || fraction < 0)
			return;
		// With scaling, z 0.2 draws at 0.8 of the full height.
		float scale = mDoScale ? 1f - mZPosRel : 1f;
		mActHeight = mYFractionOfTotal * scale * totalHeight;
		// Keeps the texture's aspect ratio; with no texture height it is square.
		mActWidth = getDirectDrawHeight() > 0 ? mActHeight * getDirectDrawWidth() / getDirectDrawHeight() : mActHeight;
		mActX = getXPos(canvasWidth, canvasHeight, panOffset, totalWidth) - mActWidth / 2;
		// The root is the bottom centre, so the top is the root y less the height.
		mActY = mYPosRel * totalHeight - mActHeight;

		// back and forth once per cycle: 0 at the start and end, 1 in the middle
		float swing = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * fraction));
		mRotation = (mDegreeLeft + mDegreeAdd * swing) * sGlobalSwayFactor;
		// Position and rotation are updated even when hidden, so getActHeightRel stays current.
		if (mIsVisible)
			mTextureSquare.draw(mGl, mRotation, mDegreeDeep, mActX, mActY, mActWidth, mActHeight, (int) (255 * onGetAlpha()), mAddColor);
	}
}
