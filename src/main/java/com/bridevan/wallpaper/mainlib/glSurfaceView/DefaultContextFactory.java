/*
 * Creates and destroys the EGL contexts GLThread draws with. No attribute list is passed, so EGL
 * uses its default client version, and no other context shares its objects.
 */
package com.bridevan.wallpaper.mainlib.glSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An implementation of EGLContextFactory that creates an OpenGL ES 1.x context.
 */
class DefaultContextFactory implements EGLContextFactory {

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // EGL_NO_CONTEXT means no context shares textures or buffers with this one.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
