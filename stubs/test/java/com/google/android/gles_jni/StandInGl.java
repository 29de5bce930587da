/*
 * Stand-in for the GPU's OpenGL ES 1.x (see EGLImpl): texture names are counted out, draw calls,
 * frames and tinted colours counted, and glReadPixels returns the framebuffer as glClear filled it
 * with the clear colour. Every other call is accepted and ignored. The GL also is a Supplier of
 * these figures, so that tests, which run in Robolectric's sandbox, can read them.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

final class StandInGl implements InvocationHandler {

	private int mNextTextureId = 1;
	/** texture names handed out and not yet deleted */
	private final Set<Integer> mLiveTextures = new HashSet<Integer>();
	private int mDrawCalls = 0;
	private int mFrames = 0;
	private int mClearColor = 0;
	/** glColor4f calls whose red, green or blue is below 90% */
	private int mTints = 0;

	private StandInGl() {
	}

	static GL create() {
		return (GL) Proxy.newProxyInstance(StandInGl.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class, Supplier.class }, new StandInGl());
	}

	static StandInGl of(Object gl) {
		return (StandInGl) Proxy.getInvocationHandler(gl);
	}

	synchronized void frameSwapped() {
		mFrames++;
	}

	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "get": {
				Map<String, Integer> figures = new HashMap<String, Integer>();
				figures.put("textures", mLiveTextures.size());
				figures.put("drawCalls", mDrawCalls);
				figures.put("frames", mFrames);
				figures.put("tints", mTints);
				return figures;
			}
			case "glGenTextures": {
				int[] ids = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) {
					ids[(Integer) args[2] + i] = mNextTextureId;
					// Names are never reused after deletion, which real GL may do.
					mLiveTextures.add(mNextTextureId++);
				}
				return null;
			}
			case "glDeleteTextures":
				if (args[1] instanceof int[]) {
					int[] ids = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++)
						mLiveTextures.remove(ids[(Integer) args[2] + i]);
				}
				return null;
			case "glDrawArrays":
			case "glDrawElements":
			case "glDrawTexfOES":
			case "glDrawTexiOES":
				mDrawCalls++;
				return null;
			case "glColor4f":
				if ((Float) args[0] < 0.9f || (Float) args[1] < 0.9f || (Float) args[2] < 0.9f)
					mTints++;
				return null;
			case "glClearColor":
				// kept as the bytes R, G, B, A in memory order, as glReadPixels delivers them
				mClearColor = channel(args[0]) | channel(args[1]) << 8 | channel(args[2]) << 16 | channel(args[3]) << 24;
				return null;
			case "glReadPixels": {
				IntBuffer pixels = (IntBuffer) args[6];
				int count = (Integer) args[2] * (Integer) args[3];
				for (int i = 0; i < count && pixels.position() + i < pixels.limit(); i++)
					pixels.put(pixels.position() + i, mClearColor);
				return null;
			}
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "StandInGl";
			default:
				Class<?> type = method.getReturnType();
				if (type == int.class)
					return 0;
				if (type == boolean.class)
					return false;
				// glGetString and the like give null here, where real GL returns strings.
				return null;
		}
	}

	private static int channel(Object value) {
		return Math.round((Float) value * 255) & 0xff;
	}
}
