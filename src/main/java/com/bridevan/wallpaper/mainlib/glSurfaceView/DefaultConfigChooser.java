package com.bridevan.wallpaper.mainlib.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An implementation of EGLConfigChooser that takes the first configuration with an RGB color
 * buffer, no depth buffer needed.
 */
class DefaultConfigChooser implements EGLConfigChooser {

    /**
     * RGB 565 as minimum sizes; no depth, stencil or alpha is asked for, so the config may have
     * any.
     */
    private static final int[] CONFIG_SPEC = {
            EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_NONE };

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first match EGL returns is taken; with none it throws.
        if (!egl.eglChooseConfig(display, CONFIG_SPEC, configs, 1, numConfig) || numConfig[0] <= 0)
            throw new IllegalArgumentException("No EGL config matches the configSpec");
        return configs[0];
    }
}
