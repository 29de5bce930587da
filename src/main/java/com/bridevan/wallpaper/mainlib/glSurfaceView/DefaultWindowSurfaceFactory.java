/*
 * Creates an EGL window surface, retrying every 10 ms until eglCreateWindowSurface returns a
 * non-null result. Any Throwable from the call and any interrupt during the sleep are ignored, so
 * the method returns only after a success and can block the calling thread indefinitely.
 * destroySurface passes straight through to eglDestroySurface.
 */
package com.bridevan.wallpaper.mainlib.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An implementation of EGLWindowSurfaceFactory
 * that creates a window surface, retrying until it succeeds.
 *
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object window) {
        EGLSurface result = null;

        while (result == null)
        {
            try
            {
                // A null attribute list asks EGL for the default window surface attributes.
                result = egl.eglCreateWindowSurface(display, config, window, null);
            }
            catch (Throwable e)
            {
                //retry below
            }
            finally
            {
                try
                {
                    //TODO: choose minimal delay times
                    if (result == null)
                        Thread.sleep(10);
                } catch (InterruptedException e)
                {
                    //do nothing
                }
            }
        }
        return result;
    }

    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
