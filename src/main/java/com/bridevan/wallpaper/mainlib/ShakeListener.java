/*
 * Detects shakes with the accelerometer. The constructor registers a listener, and each reading
 * updates a filtered change in the magnitude of acceleration. When that value passes the
 * threshold, onShake is called; it is empty here, so a subclass supplies the reaction. onStop
 * unregisters the listener and onResume registers it again.
 */
package com.bridevan.wallpaper.mainlib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener {

	  public static final float ACCEL_THRESHOLD = 3.8f;

	  private SensorManager mSensorManager;
	  private float mAccelThreshold;

	  private final SensorEventListener mSensorListener = new SensorEventListener() {

	    public void onSensorChanged(SensorEvent se) {
	      float x = se.values[0];
	      float y = se.values[1];
	      float z = se.values[2];
	      mAccelLast = mAccelCurrent;
	      // Length of the acceleration vector, gravity included, so a device at rest reads about
	      // 9.81 and only changes in it matter.
	      mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
	      float delta = mAccelCurrent - mAccelLast;
	      // Each reading decays the old value by 0.9 and adds the new change. A single jump of 4
	      // from rest passes the default 3.8, while steady readings decay toward zero.
	      mAccel = mAccel * 0.9f + delta; // perform low-cut filter
	      if (mAccel > mAccelThreshold) {
	        onShake();
	      }
	    }

	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	  };

	  public ShakeListener(SensorManager sensorManager) {
		mAccelThreshold = ACCEL_THRESHOLD;
	    mSensorManager = sensorManager;
	    mSensorManager.registerListener(mSensorListener,
	        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	        SensorManager.SENSOR_DELAY_NORMAL);
	    mAccel = 0.00f;
	    // Starting both values at gravity stops the first real reading from producing a false
	    // delta of about 9.81.
	    mAccelCurrent = SensorManager.GRAVITY_EARTH;
	    mAccelLast = SensorManager.GRAVITY_EARTH;
	  }
	  
	  public void onResume() {
		mSensorManager.registerListener(mSensorListener,
			mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			SensorManager.SENSOR_DELAY_NORMAL);
	  }
	  
	  public void onStop() {
		mSensorManager.unregisterListener(mSensorListener);
	  }
	  public void onShake() {
	  }
	  
	  public void setThreshold(float threshold) {
		  mAccelThreshold = threshold;
	  }

	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	}
