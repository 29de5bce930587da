package com.bridevan.wallpaper.mainlib;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Animal drawn across several moves per cycle; each move places the graphic at a new random
 * position and the scale grows with its y, so lower animals appear larger.
 */
public abstract class AnimalObject extends MovingObject {
	
	// Position where currently graphics is, if relX value is >= 0
	private float mGfxRootPosRelX	=	-1;
	private float mGfxRootPosRelY	=	-1;

	private boolean mFirstCycleCompleted = false;
	private int mActMoveNr = -1; // will be updated each time on first access (= first after new cycle)
	private final Random mRnd = new Random();
	private final int mNumMoves;
	private final float mGfxMaxRelY;
	
	private float mXDraw		= -1;
	private float mYDraw		= -1;
	private float mWiDraw		= 0;
	private float mHDraw		= 0;
	
	public AnimalObject(GL10 gl, Texture srcbm, int animationLength, int numMoves, float gfxMaxRelY) {
		super(gl, srcbm, animationLength);
		mNumMoves		=	numMoves;
		mGfxMaxRelY		=	gfxMaxRelY;
	}
	
	@Override
	public void draw(int canvasWidth, int canvasHeight, int movingRelX, int numPixelsX, int numPixelsY) {
		
		// Values above 0.8 mean the last fifth of the cycle, in which nothing is drawn and isHit
		// stays false.
		float progress = getCycleTimeProgress();
		if (progress > 0.8f) {
			// The cyclic movement is complete after 80% time (leaves some "invisible" waiting phase)
			
			// Reset position
			mGfxRootPosRelX			=	-1;
			mGfxRootPosRelY			=	-1;
			
		} else {
			// Stretches 0..0.8 to 0..1, e.g. 0.4 becomes 0.5.
			progress /= 0.8f; // progress now to 1.0
			
			// Cycle up to complete
			final float progPerMove = 1.0f / mNumMoves;
			// With 18 moves, progress 0.5 gives move 9.
			int actMoveNr = (int)(progress / progPerMove);
	
			// These are taken before any new position is set, so the frame that starts a move
			// still draws at the previous position.
			float useGfxRootPosRelX = mGfxRootPosRelX;
			float useGfxRootPosRelY = mGfxRootPosRelY;
	
			// New x/y positions of graphics?
			if (actMoveNr > mActMoveNr) {
				// Yes, set to something random somewhere
				mGfxRootPosRelX	=	(actMoveNr + mRnd.nextFloat()) * progPerMove;
				mGfxRootPosRelY	=	AppBasicData.sAppData.ANIMAL_MIN_Y() + AppBasicData.sAppData.ANIMAL_RANGE_Y() * mRnd.nextFloat();
				
				// z-sorting needs to be re-performed
				onZSortingNeeded();
			}
	
			// mActMoveNr is reset to -1 on each new cycle, so move 0 always gets a fresh position.
			mActMoveNr = actMoveNr;
			
			final float gfxRootPosX = useGfxRootPosRelX * numPixelsX;
			final float gfxRootPosY = useGfxRootPosRelY * numPixelsY;
			
			// Find out scale for drawing
			final float gfxIniScale = mGfxMaxRelY * numPixelsY / getDirectDrawHeight();
			// Scale is zero at the top fraction line and full at the bottom, e.g. y 0.7 with top
			// 0.4 gives half of gfxIniScale.
			final float scale = gfxIniScale * (gfxRootPosY/numPixelsY - AppBasicData.sAppData.mTopFract()) / (1.0f - AppBasicData.sAppData.mTopFract());
	
				// Draw? Get current scales
				final float scaledWiDraw = getDirectDrawWidth() * scale;
				
				// If animal is complete visible, draw but if on left/right boundary, draw moving screen
				if (isVisible(numPixelsX, movingRelX, canvasWidth, (int)scaledWiDraw, (int)gfxRootPosX)) {
	
					// The graphic is anchored at its bottom centre and shifted by the scroll
					// offset.
					mXDraw = gfxRootPosX - 0.5f * getDirectDrawWidth() * scale - movingRelX;
					mYDraw = gfxRootPosY - getDirectDrawHeight() * scale;
					mWiDraw = getDirectDrawWidth() * scale;
					mHDraw = getDirectDrawHeight() * scale;
					mTextureSquare.draw(mGl, 0, 0, mXDraw, mYDraw, mWiDraw, mHDraw, 255, mAddColor);
				}
		}
	}
	
	@Override
	protected boolean onNewCycle(boolean isFirstCycle) {
		// The first call only marks the first cycle done; onCycleComplete is asked from the second
		// call on.
		boolean doContinue = super.onNewCycle(isFirstCycle);
		
		if (!mFirstCycleCompleted) {
			mFirstCycleCompleted = true;
		} else {
			doContinue = onCycleComplete();
		}
		
		mActMoveNr = -1;
		
		return doContinue;
	}
	
	/**
	 * Called on completion of one cycle, determine
	 * whether to continue or not
	 * @return	True if to continue at least one more time, else false.
	 */
	public boolean onCycleComplete() {
		return true;
	}
	
	protected abstract void onZSortingNeeded();

	@Override
	public float getZ() {
		// Values of mZPosRel up to 10 are used as they are; otherwise z comes from y, e.g. y 0.85
		// with top 0.4 gives 0.15/0.6 = 0.25.
		return mZPosRel <= 10 ? mZPosRel : (1.0f - mGfxRootPosRelY) / (1.0f - AppBasicData.sAppData.mTopFract());
	}
	
	@Override
	public boolean isHit(float x, float y) {
		// A negative root position means the animal is in its hidden phase and cannot be hit.
		return	mGfxRootPosRelX >= 0 && mGfxRootPosRelY >= 0 &&
				x >= mXDraw && x <= mXDraw + mWiDraw && y >= mYDraw && y <= mYDraw + mHDraw;
	}
	
	public float getRelX() {
		return mGfxRootPosRelX;
	}
	
	public float getRelY() {
		return mGfxRootPosRelY;
	}
}
