package com.bridevan.wallpaper.mainlib.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An interface used to create and destroy EGL window surfaces.
 */
interface EGLWindowSurfaceFactory {
	/**
	 * nativeWindow is what the GL thread passes, the engine's SurfaceHolder.
	 */
	EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);
	void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
