package com.bridevan.wallpaper.mainlib.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An interface used to create and destroy EGL contexts.
 */
interface EGLContextFactory {
	/**
	 * The display and config passed here must be the ones the context will later be destroyed
	 * with.
	 */
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
