/*
 * Turns accelerometer and magnetometer readings into pitch and roll tilt fractions in -1..1 and
 * returns them adjusted to the current screen rotation. startOrientationSensor looks up the
 * sensors and the display, then registers this object as listener. onSensorChanged stores each
 * reading and, once both sensor kinds have reported, recomputes the two tilt values that the
 * getTilt methods read. stopOrientationSensor unregisters and clears that state, after which a new
 * start can register again. mSensorManagerSentinel guards the manager reference, and isEnabled
 * reports whether that reference is set.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Calculates common orientation data
 * for further processing and orientation correction.
 */
public class OrientationMaster implements SensorEventListener,TiltListener {
	private SensorManager mSensorManager=null;
	private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    /**
     * Four slots: onSensorChanged copies at most this many values from each event, so shorter or
     * longer value arrays both fit.
     */
    private float[] mLastAccelerometer = new float[4];
    private float[] mLastMagnetometer = new float[4];
    /**
     * Both flags must be true before a rotation matrix is computed, so tilt stays 0 until each
     * sensor has reported at least once after a reset.
     */
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    private float mTiltPitch=0;
    private float mTiltRoll=0;

	private Display mDisplay=null;
	private Object mSensorManagerSentinel=new Object();

	public OrientationMaster() 
	{
	}

	public synchronized void startOrientationSensor(Context context)
	{
    	synchronized(mSensorManagerSentinel)
		{
	    	// Does nothing when orientation is switched off in the app data or the sensors are
	    	// already set up, so repeated calls do not register twice.
	    	if(AppBasicData.sAppData.ORIENTATION_ENABLED()
	    			&& mSensorManager==null)
	    	{
		    	mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);										
		        WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    	mDisplay=wm.getDefaultDisplay();
		    	resetStart();
	    	}			
		}        
    }
    
    private void resetStart() 
    {
    	synchronized(mSensorManagerSentinel)
		{
	    	if(mSensorManager!=null)
	    	{
	    		resetDataVars();
		    	mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		    	mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
	    	}
		}
	}
	

	public synchronized void stopOrientationSensor()
	{
    	synchronized(mSensorManagerSentinel)
		{
    		if(mSensorManager!=null)
	    	{
				mSensorManager.unregisterListener(this);
				// Clearing the manager makes isEnabled return false and lets a later
				// startOrientationSensor set everything up again.
				mSensorManager=null;
	    	}
    		resetDataVars();
		}
    }
	
	private synchronized void resetDataVars()
	{
		mLastAccelerometerSet = false;
        mLastMagnetometerSet = false;	    
	    mTiltPitch=0;
	    mTiltRoll=0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	    if (event.sensor == mAccelerometer) {
	        System.arraycopy(event.values, 0, mLastAccelerometer, 0, Math.min(event.values.length,
	                mLastAccelerometer.length));
	        mLastAccelerometerSet = true;
	    } else if (event.sensor == mMagnetometer) {
	        System.arraycopy(event.values, 0, mLastMagnetometer, 0, Math.min(event.values.length,
	                mLastMagnetometer.length));
	        mLastMagnetometerSet = true;
	    }
	    if (mLastAccelerometerSet && mLastMagnetometerSet) 
	    {
	        SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
	        // getOrientation fills azimuth, pitch and roll in radians; only pitch (index 1) and
	        // roll (index 2) are used below.
	        SensorManager.getOrientation(mR, mOrientation);
	
	        mTiltPitch = calcTiltFraction(mOrientation[1]);
	        mTiltRoll = calcTiltFraction(mOrientation[2]);
	    }
	}

	private float calcTiltFraction(float orientationAngle) {
		// orientationAngle is measured in radians within +/-PI
		
		// normalize values to -1 to 1
		double tiltPercentage=1.0-Math.abs(((Math.abs(orientationAngle/Math.PI)-0.5)*2.0));
		return (float) (Math.signum(orientationAngle)*tiltPercentage);
	}


	@Override
	public synchronized float getTiltPortrait() {
		// Rotations of 180 and 270 degrees count as upside down and flip the sign; with no display
		// the value is returned unchanged.
		boolean upsideDown=checkDisplayUpsideDown();
		return (upsideDown?-1:1)*mTiltPitch;
	}


	@Override
	public synchronized float getTiltLandscape() {
		boolean upsideDown=checkDisplayUpsideDown();
		return (upsideDown?-1:1)*mTiltRoll;
	}


	@Override
	public synchronized float getTiltUpDown() {
		// Pitch and roll are swapped and negated per screen rotation so the result follows the
		// screen's own up/down axis; with no display or an unlisted rotation it is 0.
		if(mDisplay!=null)
		{
			int screenRotation=mDisplay.getRotation();
			switch(screenRotation)
			{
				case Surface.ROTATION_0:
					return -1f*mTiltPitch;
				case Surface.ROTATION_90:
					return -1f*mTiltRoll;
				case Surface.ROTATION_180:
					return mTiltPitch;
				case Surface.ROTATION_270:
					return mTiltRoll;
			}
		}
		return 0;
	}


	@Override
	public synchronized float getTiltLeftRight() {
		if(mDisplay!=null)
		{
			int screenRotation=mDisplay.getRotation();
			switch(screenRotation)
			{
				case Surface.ROTATION_0:
					return mTiltRoll;
				case Surface.ROTATION_90:
					return -1f*mTiltPitch;
				case Surface.ROTATION_180:
					return -1f*mTiltRoll;
				case Surface.ROTATION_270:
					return mTiltPitch;
			}
		}
		return 0;
	}
	
	private boolean checkDisplayUpsideDown() {
		if(mDisplay!=null)
		{
			int screenRotation=mDisplay.getRotation();
			if(screenRotation==Surface.ROTATION_180
					|| screenRotation==Surface.ROTATION_270)
			{
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private boolean checkDisplayIsLandscape() {
		boolean isLandscape=false;
		if(mDisplay!=null)
		{
	        DisplayMetrics metrics = new DisplayMetrics();
	        mDisplay.getMetrics(metrics);
	        if(metrics.widthPixels > metrics.heightPixels) {
	        	isLandscape=true;
	        }
		}
		return isLandscape;
	}

	@Override
	public boolean isEnabled() {
        synchronized(mSensorManagerSentinel)
		{
    		return mSensorManager!=null;			
		}
	}


	
}
