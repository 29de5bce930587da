/*
 * Stand-in for the GPU's EGL, in place of the platform's native one: Robolectric has no GPU, and
 * it loads javax.microedition.khronos outside its sandbox, where no shadow reaches. This class
 * comes first on the test classpath. One display and config; each context hands out a StandInGl;
 * swapped frames are counted in the current context's GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Returns true from each boolean EGL10 call, shares one display and config, gives each new context
 * its own GL, and keeps the current context per thread so that a buffer swap counts a frame on
 * that context's GL.
 */
public class EGLImpl implements EGL10 {

	private final EGLDisplay mDisplay = new EGLDisplayImpl(1);
	private final EGLConfig mConfig = new EGLConfig() {
	};
	private final ThreadLocal<EGLContext> mCurrentContext = new ThreadLocal<EGLContext>();

	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (configs != null && configSize > 0)
			configs[0] = mConfig;
		numConfig[0] = 1;
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		return new EGLContextImpl(1);
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		return eglChooseConfig(display, null, configs, configSize, numConfig);
	}

	public EGLContext eglGetCurrentContext() {
		return mCurrentContext.get() != null ? mCurrentContext.get() : EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return mDisplay;
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		// Unlike a real EGL, which returns the surface made current, this stub always returns
		// EGL_NO_SURFACE, because eglMakeCurrent keeps only the context.
		return EGL_NO_SURFACE;
	}

	public EGLDisplay eglGetDisplay(Object displayId) {
		return mDisplay;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null && majorMinor.length >= 2) {
			majorMinor[0] = 1;
			majorMinor[1] = 0;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		mCurrentContext.set(context);
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return true;
	}

	public boolean eglReleaseThread() {
		mCurrentContext.remove();
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		EGLContext context = mCurrentContext.get();
		if (context instanceof EGLContextImpl)
			StandInGl.of(context.getGL()).frameSwapped();
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
