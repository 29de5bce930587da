package com.bridevan.wallpaper.mainlib;

/**
 * @brief Interface for handling device motion and orientation sensors
 */
public interface TiltListener {

    /**
     * @return      motion in portrait screen mode
     */
    public float getTiltPortrait();


    /**
     * @return      motion in landscape screen mode
     */
    public float getTiltLandscape();


    /**
     * @return      left-right motion
     */
    public float getTiltLeftRight();


    /**
     * @return      up-down motion
     */
    public float getTiltUpDown();


    /**
     * @return      "true" = tilt handling is active
     *              "false" = tilt handling is inactive
     */
    public boolean isEnabled();
}
