/*
 * Draws one sprite at a random rotation that drifts with the device tilt and fades out over the
 * last tenth of its cycle. Its position is converted from a screen-relative start on the first
 * draw, then accumulates tilt movement in canvas fractions. The first cycle boundary is only
 * recorded; at the next one the object marks itself not alive.
 */
package com.bridevan.wallpaper.mainlib;

import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

public class GlideFadeObject extends MovingObject {

	private static final int MAX_ALPHA = 1;
	
	private TiltListener mTiltListener = null;
	private float mGfxActPosRelX = -1.0f;
	private float mGfxActPosRelY = -1.0f;
	private boolean mGfxPosInitialized = false;
	private int mCycleStartOffset = 0;
	
	private float mLastTextureWidth = 1.0f;
	private float mLastTextureHeight = 1.0f;
	private float mAlpha = 1.0f;
	private float mLastAlpha = MAX_ALPHA;
	private int mAddExtraColor = 0;
	private boolean mFirstCycleCompleted = false;
	
	private long mTimeLastMove = -1;
	private float mRotation = 0;
	private float mRelativeSpeed = 1.0f;
	
	private boolean mDoPerspectiveScale = false;
	private final float mGfxMaxSizeRelY;
	private float mGfxStartPosRelX;
	private float mGfxStartPosRelY;
	
	public GlideFadeObject(GL10 gl, TiltListener tiltListener, 
			Texture textureToFade, int fadeTime,
			float gfxStartPosRelX, float gfxStartPosRelY, float gfxRelZ, float gfxMaxSizeRelY,
			float relativeSpeed, float gfxStartAlpha) 
	{
		super(gl, textureToFade, fadeTime);
		mTiltListener = tiltListener;
		mCycleStartOffset = -1;
		mAlpha = gfxStartAlpha;
		mRelativeSpeed = relativeSpeed;
		mGfxMaxSizeRelY = gfxMaxSizeRelY;
		mGfxStartPosRelX = gfxStartPosRelX;
		mGfxStartPosRelY = gfxStartPosRelY;
		mZPosRel = gfxRelZ;
		mRotation = (float) (360 * Math.random());
	}
	
	@Override
	public void draw(int canvasWidth, int canvasHeight, 
			int offsetMove, int screenTotalWidth, int screenTotalHeight) 
	{
        if (mGl == null || mTextureSquare == null || mIsVisible == false) return;

        if (!mGfxPosInitialized) {
        	// Converts once to canvas fractions. For example, a start x of 0.5 on a 2000-pixel
        	// screen scrolled by 400, with an 800-pixel canvas, gives (1000 - 400) / 800 = 0.75.
        	mGfxActPosRelX = ((mGfxStartPosRelX * screenTotalWidth) - offsetMove) / canvasWidth;
        	mGfxActPosRelY = mGfxStartPosRelY * screenTotalHeight / canvasHeight;
        	mGfxPosInitialized = true;
        }
        
        drawSnowballFall(canvasWidth, canvasHeight, offsetMove, screenTotalWidth, screenTotalHeight);
       
	}

	private void drawSnowballFall(int canvasWidth, int canvasHeight, 
			int offsetMove, int screenTotalWidth, int screenTotalHeight) 
	{
        final int blendColor;
        float gfxScale = 1;

        float xMoveRel = 0;
        float yMoveRel = 0;
		
        float x = 0;
        float y = 0;
        float fractionComplete = getCycleTimeProgress();
        if (fractionComplete < 0) return;
        
        long timePassed = SystemClock.elapsedRealtime();
        // mTimeLastMove is assigned only here, on the first draw, so timePassed is the total time
        // since then. Each frame's step therefore grows, and at constant tilt the sprite speeds
        // up.
        if (mTimeLastMove < 0) {
        	mTimeLastMove = timePassed;
        }
        timePassed -= mTimeLastMove;
        xMoveRel = timePassed * mTiltListener.getTiltLeftRight();
        yMoveRel = timePassed * mTiltListener.getTiltUpDown();
            
            
        
        // Dividing by 0x40000 keeps steps small. After 1000 ms with tilt 2 and speed 1, one frame
        // moves about 0.0076 of the canvas.
        xMoveRel *= mRelativeSpeed / 0x40000;
        yMoveRel *= mRelativeSpeed / 0x40000;
        
        mGfxActPosRelX += xMoveRel;
        mGfxActPosRelY += yMoveRel;
                
        x = mGfxActPosRelX * canvasWidth;
        y = mGfxActPosRelY * canvasHeight;
 
        gfxScale = mGfxMaxSizeRelY * (1 - (mDoPerspectiveScale ? mZPosRel : 0)) * screenTotalHeight / this.getDirectDrawHeight();
 
        // While a positive start offset is pending, nothing is drawn. Once waitForOffset returns
        // false, the cycle start shifts by the offset and progress is recomputed.
        if (mCycleStartOffset > 0) {
        	if (this.waitForOffset(mCycleStartOffset)) {
        		// not yet the time: show not
        		return;
        	} else {
        		mStartCycleTime += mCycleStartOffset;
        		mCycleStartOffset = -1;
        		fractionComplete = getCycleTimeProgress();
        	}
        }
        
        final float visiblePart = 0.9f; // last part fades out
        
    	// Alpha falls linearly to 0 over the last 10% of the cycle, e.g. half of mAlpha at 0.95.
    	// During the fade the size stays at its last pre-fade value.
    	if (fractionComplete > visiblePart) {
    		mLastAlpha = mAlpha - mAlpha * (fractionComplete - visiblePart) / 0.1f; 
    	} else {
    		mLastAlpha = mAlpha;
    		mLastTextureWidth = getDirectDrawWidth() * gfxScale;
    		mLastTextureHeight = getDirectDrawHeight() * gfxScale;
    	}
    
    	
    	blendColor = StaticUtil.getBlendColor(mAddColor, mAddExtraColor);
        mTextureSquare.draw(mGl, mRotation, 0, x, y,
        		mLastTextureWidth, mLastTextureHeight, (int) (255 * mLastAlpha), blendColor);
        
	}

	
	

	@Override
	protected boolean onNewCycle(boolean moveOnly) 
	{
		boolean result = super.onNewCycle(moveOnly);
		if (!mFirstCycleCompleted) {
			mFirstCycleCompleted = true;
		} else {
			result = this.onCycleComplete();
		}
		mAddExtraColor = -1;
		return result;
	}

	public boolean onCycleComplete() 
	{
		mNotAlive = true;
		return false;
	}

	public long getStart() 
	{
		// Progress is computed first and its value dropped, so mStartCycleTime is read after any
		// update that call makes.
		this.getCycleTimeProgress();
		return mStartCycleTime;
	}
	
	public void setStart(long start) 
	{
		mStartCycleTime = start;
	}
	
}
