package com.bridevan.wallpaper.mainlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * An OpenGL ES 1.0 texture. The GL calls must run on the GL thread; the constructor makes none.
 */
public class Texture {

	/**
	 * OpenGL texture name, -1 while no texture is allocated
	 */
	public int id = -1;

	/**
	 * size of the texture in pixels (powers of two)
	 */
	public int width = 0;
	public int height = 0;

	/**
	 * part of the texture the image fills, from the top left corner
	 */
	public int useWidth = 0;
	public int useHeight = 0;

	/**
	 * blend function id as DroidTecGlRenderer.setBlendFunc takes it
	 */
	public int blendFunc = 0;

	/**
	 * true if this texture only stands in for an image that could not be loaded
	 */
	public boolean isDummy = false;

	private final GL10 mGl;

	public Texture(GL10 gl) {
		mGl = gl;
	}

	public boolean loadBitmap(Bitmap bitmap) {
		return loadBitmap(bitmap, false);
	}

	/**
	 * @param optimize gives transparent pixels the colour of an opaque neighbour, so that filtering
	 *                 does not blend dark borders into dots or anti aliased edges (slower)
	 */
	public boolean loadBitmap(Bitmap bitmap, boolean optimize) {
		if (bitmap == null || bitmap.isRecycled())
			return false;
		return loadBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), optimize, false);
	}

	public boolean loadBitmap(Bitmap bitmap, int uspace, int vspace, boolean mixPersistenceByPixel) {
		return loadBitmap(bitmap, uspace, vspace, mixPersistenceByPixel, false);
	}

	/**
	 * Uploads the bitmap, padded to power-of-two size where needed.
	 *
	 * @param uspace                width of the part the image fills
	 * @param vspace                height of the part the image fills
	 * @param mixPersistenceByPixel as optimize in loadBitmap(Bitmap, boolean)
	 * @param autoRecycle           recycles the given bitmap after the upload
	 * @return true if the texture holds the image
	 */
	public boolean loadBitmap(Bitmap bitmap, int uspace, int vspace, boolean mixPersistenceByPixel, boolean autoRecycle) {
		if (bitmap == null || bitmap.isRecycled())
			return false;
		Bitmap upload = bitmap;
		// OpenGL ES 1.0 needs power-of-two sizes: 300x200 is padded to 512x256, the image in the
		// top left.
		int potWidth = powerOfTwo(bitmap.getWidth());
		int potHeight = powerOfTwo(bitmap.getHeight());
		if (potWidth != bitmap.getWidth() || potHeight != bitmap.getHeight()) {
			upload = Bitmap.createBitmap(potWidth, potHeight, Bitmap.Config.ARGB_8888);
			new Canvas(upload).drawBitmap(bitmap, 0, 0, null);
		}
		if (mixPersistenceByPixel) {
			// mixTransparentPixels writes into its bitmap, so the caller's bitmap is copied first
			// and stays unchanged.
			if (upload == bitmap)
				upload = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			mixTransparentPixels(upload);
		}

		boolean success = upload(upload);
		// Only a copy made here is recycled; the caller's bitmap only with autoRecycle.
		if (upload != bitmap)
			upload.recycle();
		if (autoRecycle)
			bitmap.recycle();

		// The sizes are set even when the upload failed.
		width = potWidth;
		height = potHeight;
		useWidth = uspace;
		useHeight = vspace;
		return success;
	}

	/**
	 * Allocates an empty texture whose whole area is used.
	 */
	public void initTexture(int height, int width) {
		// Takes height before width; the used area is the size asked for, not the padded one.
		Bitmap empty = Bitmap.createBitmap(powerOfTwo(width), powerOfTwo(height), Bitmap.Config.ARGB_8888);
		upload(empty);
		empty.recycle();
		this.width = powerOfTwo(width);
		this.height = powerOfTwo(height);
		useWidth = width;
		useHeight = height;
	}

	public void release() {
		// Must run on the GL thread that owns the texture.
		if (id != -1) {
			mGl.glDeleteTextures(1, new int[] { id }, 0);
			id = -1;
		}
	}

	private boolean upload(Bitmap bitmap) {
		// A reload keeps the texture name.
		if (id == -1) {
			int[] ids = new int[1];
			mGl.glGenTextures(1, ids, 0);
			id = ids[0];
		}
		mGl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		try {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		} catch (IllegalArgumentException e) {
			StaticUtil.Log("Texture: upload failed: " + e.getMessage());
			return false;
		}
		// glGetError may also report an error left by an earlier GL call.
		return mGl.glGetError() == GL10.GL_NO_ERROR;
	}

	/**
	 * Each fully transparent pixel takes the colour of an opaque neighbour on its row or column,
	 * and stays transparent.
	 */
	private static void mixTransparentPixels(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Reads from pixels and writes to result, so only pixels next to an opaque one change in
		// one pass.
		int[] result = pixels.clone();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				if ((pixels[i] >>> 24) != 0)
					continue;
				// Left, right, up, down; the first one with any alpha wins.
				int[] neighbours = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1 };
				for (int n : neighbours) {
					if (n >= 0 && (pixels[n] >>> 24) != 0) {
						// The alpha stays 0.
						result[i] = pixels[n] & 0x00ffffff;
						break;
					}
				}
			}
		}
		// unpremultiplied, so the colours of transparent pixels are kept
		bitmap.setPremultiplied(false);
		bitmap.setPixels(result, 0, w, 0, 0, w, h);
	}

	private static int powerOfTwo(int num) {
		// Smallest power of two not below num: 300 gives 512, 256 stays 256, 0 or less gives 1.
		int i = 1;
		while (i < num)
			i *= 2;
		return i;
	}
}
