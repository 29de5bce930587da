package com.bridevan.wallpaper.mainlib;

import javax.microedition.khronos.opengles.GL10;

/**
 * @brief Animated water surface
 */
public class WaterObject extends LayersAnimateObject {


    /**
     * Constructor
     */
    public WaterObject(GL10 gl, int cycleTime, Texture water1, Texture water2, Texture water3, Texture water4, float gfxPosRelX, float gfxPosRelY, float gfxSizeRelY) {

        // call parent constructor
        super(gl, cycleTime, water1, water2, water3, water4, gfxPosRelX, gfxPosRelY, 0.90f, gfxSizeRelY, 0.06f, -1.0f);
    }
}
