/*
 * Stand-in for the GPU's EGL context, in place of the platform's native one (see EGLImpl): its GL
 * is a StandInGl.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	private final GL mGl = StandInGl.create();
	final long mEGLContext;

	public EGLContextImpl(long context) {
		mEGLContext = context;
	}

	@Override
	public GL getGL() {
		return mGl;
	}
}
