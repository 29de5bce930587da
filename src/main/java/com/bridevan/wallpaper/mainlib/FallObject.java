/*
 * Animates one textured quad through a repeating time cycle, chosen each frame by draw among three
 * paths: an endless wrapping drift (snow fall), a zigzag descent (direct fall), or a descent that
 * swings through an angle (rotate fall). Each path reads cycle progress from the superclass and
 * may first wait out a one-time start delay. It fades alpha over the last tenth of the cycle
 * unless fading is disabled, and otherwise stores position, size and alpha in the mLast fields so
 * that fading frames redraw the last computed place. onNewCycle clears that cache at every cycle
 * boundary and, for randomized instances, picks a fresh X start, phase, delay and tint. Objects
 * not set to cycle forever mark themselves not alive at their second cycle boundary.
 */
package com.bridevan.wallpaper.mainlib;

import android.graphics.Color;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FallObject extends MovingObject {

	/**
	 * Read once when the class loads; it is the default alpha and the fixed peak alpha of the snow
	 * path.
	 */
	private static final int MAX_ALPHA = AppBasicData.sAppData.FALL_STD_ALPHA();
	
	/**
	 * Delay in cycle-time units. Only positive values delay a path, and it is cleared to -1 once
	 * consumed; randomized objects get a new value in onNewCycle.
	 */
	private int mCycleStartOffset = 0;
	private boolean mRndParams = false;
	final private Random rnd = new Random();
	
	// vars for new draw image
	private float mFractionOffset = 0.0f;
	/**
	 * The mLast values are written only on non-fading frames, so during a fade only the alpha
	 * changes and the quad stays where it was.
	 */
	private float mLastX = -1.0f;
	private float mLastY = -1.0f;
	private float mLastTextureWidth = 1.0f;
	private float mLastTextureHeight = 1.0f;
	private int mLastAlpha = MAX_ALPHA;
	/**
	 * Extra tint blended with mAddColor in the direct and rotate paths; reset to -1 every cycle
	 * and replaced by a pale tint in random mode.
	 */
	private int mAddExtraColor = 0;
	
	/**
	 * The first onNewCycle call marks the cycle start, not a finished cycle.
	 */
	private boolean mFirstCycleCompleted = false;
	
	// vars to put in constructor
	private float mGfxStartPosRelY = 0.0f;
	private float mXPlus = 0.0f;
	private boolean mXDirectionRight = false;
	private float mXMoveFractOfYMove = 0.7f;
	/**
	 * A negative value selects the direct zigzag path; zero or more is the swing amplitude of the
	 * rotate path.
	 */
	private float mRotateDegrees = -1.0f;
	private float mLastDegrees = -1.0f;
	private boolean mColorGradient = true;
	private int mAlpha = MAX_ALPHA; 
	private float mRotateDegreesDeep = AppBasicData.sAppData.FALL_OBJECT_STD_CIRCLE_ROOT();
	/**
	 * Selects the snow path, which takes precedence over the rotation setting.
	 */
	private boolean mContinuousX = false;
	private boolean mNoFade = false;
	private FallObject mPeer = null;
	
	private final boolean mWaitingForPeer = false;
	/**
	 * When false, onCycleComplete marks the object not alive at the end of its cycle.
	 */
	private boolean mInfiniteCycle = true;
	/**
	 * Divides the master cycle time in draw: factor 2 with a master of 10000 gives a 5000 cycle.
	 */
	private float mSpeedFactor = 1f;
	private final float mGfxMaxSizeRelY;
	private float mGfxStartPosRelX;


	/**
	 * Random-placement object: X start, phase, delay and tint are drawn anew in onNewCycle, and
	 * the default negative rotation selects the direct path.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxRelZ) {
		super(gl, squareTexture, oneCycleTime);
		mInfiniteCycle = true;
		mSpeedFactor = 1f;
		
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = -1.0f;
		mZPosRel = gfxRelZ;
		mCycleStartOffset = -1;
		mRndParams = true;
	}
	
	/**
	 * Snow object with fixed placement: it takes the continuous path and never fades.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxStartPosRelX, float gfxStartPosRelY, float gfxRelZ, 
			float xMoveFractionOfYMove, float fractionOffset) {
		super(gl, squareTexture, oneCycleTime);
		mInfiniteCycle = true;
		mSpeedFactor = 1f;

        mZPosRel = gfxRelZ;
        mCycleStartOffset = 0;
        mFractionOffset = fractionOffset;
        mGfxStartPosRelY = gfxStartPosRelY;
        mXMoveFractOfYMove = xMoveFractionOfYMove;
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = gfxStartPosRelX;
		mCycleStartOffset = -1;
		mRndParams = false;
		mContinuousX = true;
		mNoFade = true;
	}

	/**
	 * Fixed-placement object on the direct path, since rotation stays negative, with its own peak
	 * alpha.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxStartPosRelX, float gfxStartPosRelY, float gfxRelZ, 
			float xMoveFractionOfYMove, int cycleOffset, float fractionOffset, int alpha) {
		super(gl, squareTexture, oneCycleTime);
		mInfiniteCycle = true;
		mSpeedFactor = 1f;

        mCycleStartOffset = cycleOffset;
        mFractionOffset = fractionOffset;
        mXMoveFractOfYMove = xMoveFractionOfYMove;
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = gfxStartPosRelX;
		mGfxStartPosRelY = gfxStartPosRelY;
		mZPosRel = gfxRelZ;
		mCycleStartOffset = -1;
		mAlpha = alpha;
		mLastAlpha = alpha;
		mRndParams = false;
	}
	
	/**
	 * Single-run rotating object: it stops after one cycle and starts its swing at a random phase.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelX,
			float gfxStartPosRelY,
			boolean colorGradient, float rotateDegrees) {
		super(gl, squareTexture, oneCycleTime);
		mInfiniteCycle = true;
		mSpeedFactor = 1f;
		mInfiniteCycle = false;
		mCycleStartOffset = -1;
		mFractionOffset = rnd.nextFloat();
		mAlpha = MAX_ALPHA;
		mLastAlpha = MAX_ALPHA;
				
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = gfxStartPosRelX;
		mGfxStartPosRelY = gfxStartPosRelY;
		mZPosRel = gfxRelZ;
		mColorGradient = colorGradient;
		mRotateDegrees = rotateDegrees;
		mRotateDegreesDeep = AppBasicData.sAppData.FALL_OBJECT_STD_CIRCLE_ROOT();
		mRndParams = false;
	}

	/**
	 * Same as the next constructor, using the standard depth rotation from app data.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelY,
			boolean colorGradient, float rotateDegrees) 
	{
		this(gl, oneCycleTime, squareTexture, gfxMaxSizeRelY, gfxRelZ, gfxStartPosRelY,
				colorGradient, rotateDegrees, AppBasicData.sAppData.FALL_OBJECT_STD_CIRCLE_ROOT());
	}

	/**
	 * Random-placement object that uses the rotate path when rotateDegrees is zero or more.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelY,
			boolean colorGradient, float rotateDegrees, float rotateDegreesDeep) {
		this(gl, oneCycleTime, squareTexture, gfxMaxSizeRelY, gfxRelZ);
		mGfxStartPosRelY = gfxStartPosRelY;
		mColorGradient = colorGradient;
		mRotateDegrees = rotateDegrees;
		mRotateDegreesDeep = rotateDegreesDeep;
	}

	/**
	 * Random-placement direct-fall object with its own sideways drift ratio.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelY,
			float xMoveFractionOfYMove) 
	{
		this(gl, oneCycleTime, squareTexture, gfxMaxSizeRelY, gfxRelZ);
		mGfxStartPosRelY = gfxStartPosRelY;
		mXMoveFractOfYMove = xMoveFractionOfYMove;
	}

	/**
	 * Like the previous constructor, with its own peak alpha.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxRelZ, float gfxStartPosRelY,
			float xMoveFractionOfYMove, int alpha) 
	{
		this(gl, oneCycleTime, squareTexture, gfxMaxSizeRelY, gfxRelZ);
		mGfxStartPosRelY = gfxStartPosRelY;
		mXMoveFractOfYMove = xMoveFractionOfYMove;
		mAlpha =  alpha;
	}

	/**
	 * Fixed-placement direct-fall object at the standard peak alpha.
	 */
	public FallObject(GL10 gl, int oneCycleTime, Texture squareTexture,
			float gfxMaxSizeRelY, float gfxStartPosRelX, float gfxStartPosRelY, float gfxRelZ, 
			float xMoveFractionOfYMove, int cycleOffset, float fractionOffset) 
	{
		
		this(gl, oneCycleTime, squareTexture, gfxMaxSizeRelY, 
				gfxStartPosRelX, gfxStartPosRelY, gfxRelZ,
				xMoveFractionOfYMove, cycleOffset, fractionOffset, MAX_ALPHA);
	}
	

	@Override
	public void draw(int windowWidth, int windowHeight, int xMove, 
			int windowMaxWidth, int windowMaxHeight) {
		
		if (mGl != null && mTextureSquare != null && mIsVisible)
		{
			// Recomputed every frame so a new speed factor takes effect on the next draw.
			mOneCycleTime = (int)((float) mOneCycleTimeMaster / mSpeedFactor);
			
			if (mContinuousX)
			{
				drawSnowFall(windowWidth, windowHeight, xMove, windowMaxWidth);
			}
			else if (mRotateDegrees < 0)
			{
				drawDirectFall(windowWidth, windowMaxHeight, xMove, windowMaxWidth);		
			}
			else
			{
				drawRotateFall(windowWidth, windowMaxHeight, xMove, windowMaxWidth);
			}
		}
	}

	private void drawRotateFall(int windowWidth, int windowMaxHeight, int xMove, int windowMaxWidth) {
		float gfxRootPosX = mGfxStartPosRelX * (float) windowMaxWidth;
		float gfxRootPosY = mGfxStartPosRelY * (float) windowMaxHeight;
		
		// Target height in pixels is (1 - z) * maxSizeRelY * maxHeight, divided by the texture
		// height to give a scale; for example z 0.5, size 0.2, height 1000 and texture 100 gives
		// 100 px and scale 1.0.
		float gfxScale = (1.0f - mZPosRel) * mGfxMaxSizeRelY * 
			(float) windowMaxHeight / getDirectDrawHeight();
		
		float fractionComplete = getCycleTimeProgress();
		
		// Off-screen objects return before any delay is consumed or state is changed.
		if (!isVisible(windowMaxWidth, xMove, windowWidth, 
				(int)(getDirectDrawWidth() * gfxScale), 
				(int)gfxRootPosX))
        {
			return;
        }
		
        // waitForOffset returns true while the delay runs; afterwards the start time is shifted
        // once, the offset is cleared, and progress is recomputed from the new start.
        if (mCycleStartOffset > 0)
        {
            if (waitForOffset(mCycleStartOffset)) return;
            mStartCycleTime += mCycleStartOffset;
            mCycleStartOffset = -1;
            fractionComplete = getCycleTimeProgress();
        }

        // Linear fade over the last 10%: at progress 0.95 with alpha 200, the result is 200 - 200
        // * 0.05 / 0.1 = 100.
        if (fractionComplete > 0.9f)
        {
            mLastAlpha = (int)(mAlpha - mAlpha * (fractionComplete - 0.9) / 0.1);
        }
        else
        {
    		// Maps progress 0..0.9 onto 0..1. Y then falls by height times (top + (1 - z)(1 -
    		// top)), so nearer objects fall further, minus the scaled texture height in step with
    		// progress.
    		fractionComplete = (float)(fractionComplete / 0.9);
    		mLastAlpha =  mAlpha;
    		
    		// fall down and scale linear
            // info: mTopFract() gives the visible height, needed for the max. position
    		float actYPos = gfxRootPosY + ((float)windowMaxHeight 
    					* fractionComplete * (AppBasicData.sAppData.mTopFract() + (1f - mZPosRel) *
    					(1f - AppBasicData.sAppData.mTopFract()))
    					- getDirectDrawHeight() * fractionComplete * gfxScale
    					);

    		// calculation degrees
    		float movedegrees = mRotateDegrees;
    		// The phase runs 1.8 periods per cycle, shifted by the random offset, to give the
    		// swing.
    		float moveFractComplete = (float)(1.8f * fractionComplete + mFractionOffset) % 1f; // moving two times forward and backward
    		// Triangle wave from -R at phase 0 to +R at 0.5 and back; with R 20, phase 0.25 gives
    		// -20 + 0.25 * 80 = 0.
    		if (moveFractComplete < 0.5)
    		{
    			float maxDegreeStep = 4.0f * mRotateDegrees;
    			
    			mLastDegrees = -movedegrees + moveFractComplete * maxDegreeStep;
    		}
    		else
    		{
    			mLastDegrees = movedegrees - (moveFractComplete - 0.5f) * mRotateDegrees * 4f;
    		}
    		
    		// Centres the quad on the root X and shifts it left by the scroll offset.
    		mLastX = gfxRootPosX - 0.5f * getDirectDrawWidth() * gfxScale - xMove;
    		mLastY = actYPos;
        	mLastTextureWidth = getDirectDrawWidth() * gfxScale;
        	mLastTextureHeight = getDirectDrawHeight() * gfxScale;
    	}
    	
		// Draws from the cached values, so fading frames reuse the last angle and place.
		mTextureSquare.draw(mGl, mLastDegrees, mRotateDegreesDeep, mLastX, mLastY, 
            	mLastTextureWidth, mLastTextureHeight, mLastAlpha, 
            	StaticUtil.getBlendColor(mAddColor, mAddExtraColor)); 

	}

	private void drawDirectFall(int windowWidth, int windowMaxHeight, int xMove, int windowMaxWidth) {
		float gfxRootPosX = mGfxStartPosRelX * (float) windowMaxWidth;
		float gfxRootPosY = mGfxStartPosRelY * (float) windowMaxHeight;
		
		float gfxScale = (1.0f - mZPosRel) * mGfxMaxSizeRelY * 
			(float) windowMaxHeight / getDirectDrawHeight();

		float fractionComplete = getCycleTimeProgress();
        // Nothing is drawn while progress is negative.
        if (fractionComplete < 0.0) return;
        
		if (!isVisible(windowMaxWidth, xMove, windowWidth, 
				(int)(getDirectDrawWidth() * gfxScale), 
				(int)gfxRootPosX))
        {
			return;
        }
		
        if (mCycleStartOffset > 0)
        {
            if (waitForOffset(mCycleStartOffset)) return;
            mStartCycleTime += mCycleStartOffset;
            mCycleStartOffset = -1;
            fractionComplete = getCycleTimeProgress();
        }
        
        if (fractionComplete > 0.9f)
        {
            mLastAlpha = (int)(mAlpha - mAlpha * (fractionComplete - 0.9) / 0.1);
        }
        else
        {
    		fractionComplete = (float)(fractionComplete / 0.9);
    		mLastAlpha =  mAlpha;
    		
            // The cycle holds 1.8 moves: actMoveNr is 0 or 1, and each move descends yPerMove,
            // which is the total fall divided by 1.8.
            float moveFractComplete = (float)(1.8f * fractionComplete) % 1f; // moving two times forward and backward
    		int actMoveNr =  (int)(1.8f * fractionComplete);
    		float yPerMove = (float)windowMaxHeight 
					* (AppBasicData.sAppData.mTopFract() + (1f - mZPosRel) *
					(1f - AppBasicData.sAppData.mTopFract())) / 1.8f;
    		float moveYStart = (float)actMoveNr * yPerMove;
    		float actXMiddlePos = gfxRootPosX - 0.5f * getDirectDrawWidth() * gfxScale - xMove;
    		// Only X is phase-shifted, so objects sharing a cycle sway out of step while
    		// descending together.
    		float offsetMoveFractComplete = (mFractionOffset + moveFractComplete) % 1f;
    		float halfMoveFractXWeighted;
    		// X goes 0 to 1 and back within each move; the exponents 0.9 and 1/0.9 ease it
    		// slightly differently each way (0.5 to the power 0.9 is about 0.536).
    		if (offsetMoveFractComplete < 0.5)
    		{
    			float halfMoveFractionX = offsetMoveFractComplete * 2f;
    			halfMoveFractXWeighted = (float)Math.pow(halfMoveFractionX, 0.9);
    		}
    		else
    		{
        		float halfMoveFractionX = 1- 2f *(offsetMoveFractComplete - 0.5f);
        		halfMoveFractXWeighted = (float)Math.pow(halfMoveFractionX, 1 / 0.9f);
    		}
    		float halfMoveYFract;
    		// Y restarts 0 to 1 in each half move; the half-move start added below keeps descent
    		// linear, e.g. move phase 0.75 gives start + 0.75 * yPerMove.
    		if (moveFractComplete < 0.5)
    		{
    			halfMoveYFract = moveFractComplete * 2f;
    		}
    		else
    		{
    			halfMoveYFract = 2f *(moveFractComplete - 0.5f);
    		}
			
    		// real up/down, two times
    		float xPerMove = yPerMove * mXMoveFractOfYMove;
    		// Sways plus or minus half of xPerMove around the centred position.
    		float actMoveX = actXMiddlePos + halfMoveFractXWeighted * xPerMove - xPerMove / 2f;
        		float yPerHalfMove = yPerMove / 2f;
        		if (moveFractComplete > 0.5f)
        		{
        			moveYStart += yPerHalfMove;
        		}
    	    float actMoveY = moveYStart + yPerHalfMove * halfMoveYFract;

        	mLastTextureWidth = getDirectDrawWidth() * gfxScale;
        	mLastTextureHeight = getDirectDrawHeight() * gfxScale;
    		mLastX = actMoveX;
    		mLastY = actMoveY;
    	}
    	
		// The root Y is added here rather than cached in mLastY, and the quad is drawn without
		// rotation.
		mTextureSquare.draw(mGl, 0, 0, mLastX, gfxRootPosY + mLastY, 
            	mLastTextureWidth, mLastTextureHeight, mLastAlpha, 
            	StaticUtil.getBlendColor(mAddColor, mAddExtraColor)); 
    }
	
	@Override
    protected boolean onNewCycle(boolean isStart)
	{
		// The superclass result stands on the first call; later calls replace it with
		// onCycleComplete's answer.
		boolean doContinue =  super.onNewCycle(isStart);

        if (!mFirstCycleCompleted)
        	mFirstCycleCompleted = true;
        else
        	doContinue =  onCycleComplete();
        
        // Clears the cached frame so nothing from the old cycle carries over.
        mLastX = -1.0f;
		mLastY = -1.0f;
		mAddExtraColor = -1;
		mXPlus = 0.0f;
		
		// Random mode only: X and phase are drawn in [0,1) and the delay is less than one cycle
		// time.
		if (mRndParams)
		{
			mGfxStartPosRelX = rnd.nextFloat();
			mFractionOffset = rnd.nextFloat();
			mCycleStartOffset = Math.abs(rnd.nextInt()) % mOneCycleTime;
			if (mColorGradient)
			{
				// Green falls in 215..255 and blue is green plus 0..19, capped at 255; green 250
				// plus 10 gives blue 255.
				float colorGreenPlus = (float)(Math.abs(rnd.nextInt()) % 41 + 215);
				float colorBluePlus = colorGreenPlus + (float)(Math.abs(rnd.nextInt()) % 20);
				if (colorBluePlus > 255.0f) colorBluePlus = 255.0f;
				mAddExtraColor = Color.rgb(255, (int)colorGreenPlus, (int)colorBluePlus);
			}
		}
        
        return doContinue;
	}
	
	/**
	 * Returns false and marks the object not alive for single-run objects; otherwise returns true.
	 */
	public boolean onCycleComplete()
	{
		boolean result = true;
		if (!mInfiniteCycle) 
		{
			mNotAlive = true;
			result = false;
		}
		return result;
	}
	
	public void drawSnowFall(int windowWidth, int windowHeight, int xMove, int windowMaxWidth) {

		float fractionComplete = getCycleTimeProgress();
        if (fractionComplete < 0.0f) return;

        
		float gfxRootPosX = mGfxStartPosRelX * (float) (windowMaxWidth);
		// Uses the current window height, not the maximum height used by the other paths.
		float gfxRootPosY = mGfxStartPosRelY * (float) windowHeight;
		
		// Reached through draw, mContinuousX is true, so depth does not shrink the flake.
		float gfxScale = (1.0f - (mContinuousX ? 0f : mZPosRel)) * 
				mGfxMaxSizeRelY * (float) windowHeight / getDirectDrawHeight();

		if (!isVisible(windowMaxWidth, xMove, windowWidth, 
				(int)(getDirectDrawWidth() * gfxScale), 
				(int)gfxRootPosX))
        {
			return;
        }
		
        if (mCycleStartOffset > 0)
        {
            if (waitForOffset(mCycleStartOffset)) return;
            mStartCycleTime += mCycleStartOffset;
            mCycleStartOffset = -1;
            fractionComplete = getCycleTimeProgress();
        }
        
        // Fades only when fading is enabled; otherwise progress runs 0..1 unscaled.
        if (fractionComplete > 0.9f && !mNoFade)
        {
            mLastAlpha = (int)(MAX_ALPHA - MAX_ALPHA * (fractionComplete - 0.9) / 0.1);
        }
        else
        {
        	if (!mNoFade) fractionComplete = (float)(fractionComplete / 0.9);
    		mLastAlpha =  MAX_ALPHA;
    		
    		// Travel spans twice the window height, and the position wraps with the phase: offset
    		// 0.7 plus progress 0.5 gives 0.2 of the span, or 0.4 window heights.
    		int screenHeightPlusSilkStart = windowHeight * 2;


            // Control the x with winds
            // Information:
            //   mFractionOffset: start position
            //   mXMoveFractOfYMove: movement of the real X as fract of the real Y movement
    		float actMoveY = (float)screenHeightPlusSilkStart * 
    				((mFractionOffset + fractionComplete) % 1f);
    		float xnMoveWidth = (float) screenHeightPlusSilkStart * mXMoveFractOfYMove;
    		// With positive drift, X starts one full drift width left of the root and ends at it,
    		// so flakes come in from the left. The root follows the scroll offset.
    		float actMoveX = gfxRootPosX - xMove + (xnMoveWidth > 0.0f ? -xnMoveWidth : 0.0f)
    				+ ((mFractionOffset + fractionComplete) % 1f) * xnMoveWidth;

    		// Non-fading snow frames are drawn fully opaque, whatever MAX_ALPHA is.
    		mLastAlpha = 255;
        	// Sizes are truncated to whole pixels.
        	mLastTextureWidth = (int)(getDirectDrawWidth() * gfxScale);
            mLastTextureHeight = (int)(getDirectDrawHeight() * gfxScale);
    		mLastX = actMoveX;
    		mLastY = actMoveY;
    	}
    	
		// Unlike the other paths, no extra tint is blended in.
		mTextureSquare.draw(mGl, 0, 0, mLastX, gfxRootPosY + mLastY, 
            	mLastTextureWidth, mLastTextureHeight, mLastAlpha, 
            	mAddColor); 

	}
	
	public void setPeer(FallObject peer)
	{
		mPeer = peer;
	}
	
	/**
	 * Reads the cycle start after a progress query; setStart writes it directly, so two objects
	 * can share one cycle start.
	 */
	public long getStart()
	{
		getCycleTimeProgress();
		return mStartCycleTime;
	}
	
	public void setStart(long start)
	{
		mStartCycleTime = start;
	}
	
	/**
	 * Read by draw, which divides the master cycle time by it.
	 */
	public void setSpeedFactor(float speedFactor)
	{
		mSpeedFactor = speedFactor;
	}
	
}
