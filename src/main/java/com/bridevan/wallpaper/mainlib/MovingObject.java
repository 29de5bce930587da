package com.bridevan.wallpaper.mainlib;

import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

/**
 * Basis class for all objects moving along a defined route.  
 * Allows controlling the set object speed 
 * and/or position and makes reasonable effort to pass through the complete cycle.
 *
 */
public abstract class MovingObject extends StandardDrawObject {
	/**
	 * Negative means no cycle has started yet; the next progress call sets the start time and
	 * reports the first cycle.
	 */
	protected long mStartCycleTime = -1;
	private boolean mSkipOnNewCycle = false;
	
	/**
	 * Fraction of one cycle to jump forward on the next progress call; it is consumed and reset to
	 * 0 there.
	 */
	protected float mCycleTimeJumpFraction = 0;
	private final Object mCycleTimeLock=new Object();
	
	protected int mOneCycleTime;
	/**
	 * Cycle time fixed at construction and kept apart from the adjustable mOneCycleTime.
	 */
	protected final double mOneCycleTimeMaster;
	
	/**
	 * constructor without initial position specified
	 * @param cycleTime duration of one draw cycle
	 */
	public MovingObject(int cycleTime) 
	{	
		mOneCycleTime=cycleTime;
		mOneCycleTimeMaster=mOneCycleTime;
		mZPosRel=100;
	}
	
	/**
	 * constructor with initial position specified
	 * @param gl GL10 OpenGL object
	 * @param texVar texture object to be used
	 * @param x initial relative x position
	 * @param y initial relative y position
	 * @param z initial relative z position
	 * @param yFractionOfTotal fraction of the total y extent
	 * @param cycleTime duration of one draw cycle
	 */
	public MovingObject(GL10 gl,Texture texVar,float x,float y,float z,float yFractionOfTotal, int cycleTime) 
	{	
		super(gl,texVar,x,y,z,yFractionOfTotal);
		mOneCycleTime=cycleTime;
		mOneCycleTimeMaster=mOneCycleTime;
	}
	
	/**
	 * constructor which calculates other parameters so that objects does not
	 * look stretched
	 * @param gl GL10 OpenGL object
	 * @param texVar texture object to be used
	 * @param cycleTime duration of one draw cycle
	 */
	public MovingObject(GL10 gl,Texture texVar, int cycleTime) 
	{
		super(gl,texVar);
		mOneCycleTime=cycleTime;
		mOneCycleTimeMaster=mOneCycleTime;
		mZPosRel=100;
	}
	

	/**
	 * Returns where the actual draw cycle is.
	 * @return between 0.0f and 1.0f if still in current draw cycle or -1.0f if non alive or final draw complete
	 * if between 0 and 1.0 the draw step has complete as much of the class specific draw routine
	 */
	protected float getCycleTimeProgress()
	{
	    synchronized(mCycleTimeLock)
	    {
		    // elapsedRealtime is monotonic and keeps counting through sleep, so wall-clock changes
		    // do not disturb the cycle.
		    long actTime=SystemClock.elapsedRealtime();		    
		    // Example: a 4000 ms cycle with jump fraction 0.25 moves the start back by 1000 ms.
		    long cycleTimeJump= (long) (mOneCycleTime*mCycleTimeJumpFraction);
		    mCycleTimeJumpFraction=0;

		    boolean doContinue=true;
		    if(mStartCycleTime<0)
		    {
		    	mStartCycleTime=actTime-cycleTimeJump;
		    	cycleTimeJump=0;
		    	if(!mSkipOnNewCycle) doContinue=onNewCycle(true);
		    	else mSkipOnNewCycle=false;
		    }
		    else if(actTime<mStartCycleTime)
		    {
		    	mStartCycleTime=actTime-cycleTimeJump;
		    	cycleTimeJump=0;
		    	if(!mSkipOnNewCycle) doContinue=onNewCycle(false);
		    	else mSkipOnNewCycle=false;
		    }
		    // When the cycle is already running, the jump moves the start earlier by cycleTimeJump.
		    mStartCycleTime-=cycleTimeJump;
		    float fractionComplete=(float) (actTime-mStartCycleTime)/mOneCycleTime;
		    if(fractionComplete>1)
		    {
		    	// Example: fractionComplete 2.3 skips 2 whole cycles, moves the start by
		    	// 2*mOneCycleTime and leaves 0.3.
		    	int rounds=(int)fractionComplete; //calculate how many rounds can be drawn with elapsed time...
		    	mStartCycleTime+=mOneCycleTime*rounds;	// ...and skip the round
		    	fractionComplete-=rounds;
		    	// Called here even when mSkipOnNewCycle is set, since that flag only covers the
		    	// restarts above.
		    	doContinue=onNewCycle(false);
		    }
		    // -1 tells the caller to draw nothing this frame.
		    if(mNotAlive 
		    		|| !doContinue)
		    {
		    	fractionComplete=-1f;
		    }
		   
		    return fractionComplete;
		}
	}
	
	/**
	 * resets the draw cycle start time
	 * @param callOnNewCycle specifies if onNewCycle shall be resumed. Does not make sense when callOnNewCycle=false and mNotAlive is set.
	 */
	public void resetCycle(boolean callOnNewCycle) 
	{
		mStartCycleTime=-1;
		mCycleTimeJumpFraction=0;
		// The flag is read and cleared by the next cycle restart in getCycleTimeProgress.
		if(!callOnNewCycle) mSkipOnNewCycle=true;
	}
	
	/**
	 * is called when a new draw cycle is initialized.
	 * Default value is even (!mNotAlive).
	 * @param isFirstCycle is true if mStartCycleTime is not set yet.
	 * @return false if new draw cycle should be skipped
	 */
	protected boolean onNewCycle(boolean isFirstCycle) {
		return !mNotAlive;
	}
	
	/**
	 * waits with performing object actions when mStartCycleTime is greater than zero
	 * and not passed cycleStartOffset yet.
	 * @param cycleStartOffset offset with which object will be started. Values not above zero will not wait. 
	 * @return if object is waiting for positive offset
	 */
	protected boolean waitForOffset(int cycleStartOffset) {
		synchronized(mCycleTimeLock)
	    {
			// True only while a started cycle is still inside its first cycleStartOffset
			// milliseconds.
			return mStartCycleTime >= 0 
				&& cycleStartOffset > 0
					&& (SystemClock.elapsedRealtime()<(cycleStartOffset+mStartCycleTime));					
		}

	}

	/**
	 * Synchronize actual cycle to specified value. Use with care if this is what you really want.
	 * @param fractionComplete between 0 and 1
	 * @param resetObject if true cycle restarts where it should have
	 */
	public void setActCycleFraction(float fractionComplete,boolean resetObject)
	{
		synchronized(mCycleTimeLock)
	    {
			if(resetObject)
			{
				mStartCycleTime=-1;				
			}
			// Applied on the next progress call; with resetObject the new cycle starts as if this
			// fraction had already elapsed.
			mCycleTimeJumpFraction=fractionComplete;
		}
	}
	
	public void setOneCycleTime(int newTime)
	{
		mOneCycleTime=newTime;
	}
	
	public int getOneCycleTime()
	{
		return mOneCycleTime;
	}

    
}
