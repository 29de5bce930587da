/*
 * GLEngine passes surface, size, visibility and lifecycle events to a GLThread, which owns the EGL
 * display, context and surface and calls the renderer. The two threads share state through the
 * GLThread monitor: the engine sets flags and calls notifyAll, and the GL thread waits until it is
 * not paused, has a surface and a size above zero. It then either runs one queued event or draws a
 * frame and loops again without waiting, so drawing goes on as long as those hold. setRenderer
 * must come before the surface events, since the engine ignores them while it has no thread.
 */
package com.bridevan.wallpaper.mainlib.glSurfaceView;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES on a GL thread of their own.
 */
public class GLWallpaperService extends WallpaperService {

	/**
	 * The renderer of a GLEngine, called on its GL thread.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	/**
	 * Renders continuously while visible and pauses while hidden.
	 */
	public class GLEngine extends Engine {
		private GLThread mGLThread;

		/**
		 * Starts the GL thread; events before this call find no thread and are dropped by the null
		 * checks below.
		 */
		public void setRenderer(Renderer renderer) {
			mGLThread = new GLThread(renderer, new DefaultConfigChooser(), new DefaultContextFactory(),
					new DefaultWindowSurfaceFactory(), null);
			mGLThread.start();
		}

		public void requestRender() {
			if (mGLThread != null)
				mGLThread.requestRender();
		}

		/**
		 * Runs r on the GL thread before the next frame.
		 */
		public void queueEvent(Runnable r) {
			if (mGLThread != null)
				mGLThread.queueEvent(r);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (mGLThread != null)
				mGLThread.setPaused(!visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			if (mGLThread != null)
				mGLThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if (mGLThread != null)
				mGLThread.onWindowResize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Blocks until the GL thread has let go of its EGL surface, before the base class lets
			// the surface go.
			if (mGLThread != null)
				mGLThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			// Waits for the GL thread to finish, so the renderer is not called after the engine is
			// gone.
			if (mGLThread != null)
				mGLThread.requestExitAndWait();
			super.onDestroy();
		}
	}

	/**
	 * Owns the EGL display, context and window surface, and calls the renderer.
	 */
	static class GLThread extends Thread {
		private final Renderer mRenderer;
		private final EGLConfigChooser mConfigChooser;
		private final EGLContextFactory mContextFactory;
		private final EGLWindowSurfaceFactory mSurfaceFactory;
		private final GLWrapper mGLWrapper;
		/**
		 * Runnables queued from other threads, run in order on the GL thread.
		 */
		private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();

		// guarded by this
		private boolean mDone = false;
		private boolean mExited = false;
		private boolean mPaused = false;
		private boolean mHasSurface = false;
		private boolean mHaveEglSurface = false;
		/**
		 * Starts true so the first frame calls onSurfaceChanged.
		 */
		private boolean mSizeChanged = true;
		private int mWidth = 0;
		private int mHeight = 0;
		private SurfaceHolder mHolder;

		private EGL10 mEgl;
		private EGLDisplay mEglDisplay;
		private EGLConfig mEglConfig;
		private EGLContext mEglContext;
		private EGLSurface mEglSurface;

		GLThread(Renderer renderer, EGLConfigChooser chooser, EGLContextFactory contextFactory,
				EGLWindowSurfaceFactory surfaceFactory, GLWrapper wrapper) {
			super("GLThread");
			mRenderer = renderer;
			mConfigChooser = chooser;
			mContextFactory = contextFactory;
			mSurfaceFactory = surfaceFactory;
			mGLWrapper = wrapper;
		}

		@Override
		public void run() {
			try {
				guardedRun();
			} catch (InterruptedException e) {
				// ends the thread
			} finally {
				// EGL is torn down on the GL thread on every exit, and mExited wakes any caller
				// waiting in surfaceDestroyed or requestExitAndWait.
				releaseEgl();
				synchronized (this) {
					mExited = true;
					notifyAll();
				}
			}
		}

		private void guardedRun() throws InterruptedException {
			GL10 gl = null;
			while (true) {
				Runnable event = null;
				boolean createSurface = false;
				boolean sizeChanged = false;
				int width, height;
				synchronized (this) {
					while (true) {
						if (mDone)
							return;
						// The window surface is gone: the EGL surface is dropped and the waiter in
						// surfaceDestroyed is woken.
						if (mHaveEglSurface && !mHasSurface) {
							destroyEglSurface();
							notifyAll();
						}
						if (!mPaused && mHasSurface && mWidth > 0 && mHeight > 0) {
							// Events run only once an EGL surface is current, so they can make GL
							// calls; one event is taken per pass, ahead of any frame.
							if (!mEventQueue.isEmpty() && mHaveEglSurface) {
								event = mEventQueue.remove(0);
								break;
							}
							createSurface = !mHaveEglSurface;
							// A new EGL surface always counts as a size change, so the renderer
							// learns the size again.
							sizeChanged = mSizeChanged || createSurface;
							mSizeChanged = false;
							break;
						}
						// Paused, without a surface or without a size: sleeps until a setter calls
						// notifyAll.
						wait();
					}
					width = mWidth;
					height = mHeight;
				}
				if (event != null) {
					event.run();
					continue;
				}
				if (createSurface) {
					// onSurfaceCreated runs only with a new context; a surface rebuilt after
					// hiding keeps the old context and its textures.
					boolean newContext = mEglContext == null;
					gl = createEglSurface();
					if (newContext)
						mRenderer.onSurfaceCreated(gl, mEglConfig);
				}
				if (sizeChanged)
					mRenderer.onSurfaceChanged(gl, width, height);
				mRenderer.onDrawFrame(gl);
				// No wait follows a frame, so the loop draws again at once while drawing is
				// allowed.
				mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			}
		}

		private GL10 createEglSurface() {
			if (mEglContext == null) {
				mEgl = (EGL10) EGLContext.getEGL();
				mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				// The returned EGL version is not used.
				mEgl.eglInitialize(mEglDisplay, new int[2]);
				mEglConfig = mConfigChooser.chooseConfig(mEgl, mEglDisplay);
				mEglContext = mContextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
			}
			SurfaceHolder holder;
			synchronized (this) {
				holder = mHolder;
				// Marked under the lock before the surface exists, so surfaceDestroyed waits for
				// it from this point on.
				mHaveEglSurface = true;
			}
			mEglSurface = mSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, holder);
			mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
			GL gl = mEglContext.getGL();
			if (mGLWrapper != null)
				gl = mGLWrapper.wrap(gl);
			return (GL10) gl;
		}

		private void destroyEglSurface() {
			if (mEglSurface != null) {
				// The surface is unbound from the context before it is destroyed.
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
			mHaveEglSurface = false;
		}

		private synchronized void releaseEgl() {
			destroyEglSurface();
			if (mEglContext != null) {
				mContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
				// Clearing the context makes a later createEglSurface set up EGL from scratch.
				mEgl.eglTerminate(mEglDisplay);
				mEglContext = null;
			}
		}

		synchronized void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			mHasSurface = true;
			notifyAll();
		}

		/**
		 * Returns once the GL thread no longer draws on the surface.
		 */
		synchronized void surfaceDestroyed() {
			mHasSurface = false;
			notifyAll();
			// Waits while the GL thread holds an EGL surface; a thread that has exited ends the
			// wait too.
			while (mHaveEglSurface && !mExited) {
				try {
					wait();
				} catch (InterruptedException e) {
					// The interrupt flag is set again so the caller's thread still sees it.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		synchronized void setPaused(boolean paused) {
			mPaused = paused;
			notifyAll();
		}

		synchronized void onWindowResize(int width, int height) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			notifyAll();
		}

		synchronized void requestRender() {
			notifyAll();
		}

		synchronized void queueEvent(Runnable r) {
			mEventQueue.add(r);
			notifyAll();
		}

		synchronized void requestExitAndWait() {
			mDone = true;
			notifyAll();
			// Does not wait when called on the GL thread itself, which would never see mExited
			// set.
			while (!mExited && Thread.currentThread() != this) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
