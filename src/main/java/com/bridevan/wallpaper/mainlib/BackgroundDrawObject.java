package com.bridevan.wallpaper.mainlib;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * A texture to be drawn on the background at the given X, Y, Z screen position
 */
public class BackgroundDrawObject implements IFlowerDrawable {

	/** Texture to use for drawing */
	public Texture mTexture = null;

	/** Texture cropping to use for OpenGL, used in draw() call */
	protected int[] mTextureCrop = new int[4];

	/** Ratio of drawing size to size of bitmap in assets */
	public float mBitmapRatio = 1.0f;

	/**
	 * Separate from AppBasicData.mTopFract; a change there does not reach this field.
	 */
	protected final float mTopFract = 0.4f;

	protected GL10 gl;

	private final int x, y, z;
	private boolean mIsTopFront = false; // if true, will return isAlwaysFront()

	protected int mAddColor = 0xffffffff;

	/**
	 * x, y and z are window coordinates passed to glDrawTexiOES.
	 */
	public BackgroundDrawObject(GL10 gl, Texture srcbm, int x, int y, int z)
	{
		this.gl = gl;
		this.x = x;
		this.y = y;
		this.z = z;
		mTexture = srcbm;
	}

	public BackgroundDrawObject(GL10 gl, Texture srcbm)
	{
		this(gl, srcbm, 0, 0, 0);
	}

	@Override
	public void draw(int canvasWidth, int canvasHeight, int movingRelX, int numPixelsX, int numPixelsY) {

		if (mTexture != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.id);

			// The crop starts at the scroll offset converted to bitmap pixels, e.g. 300 px scroll
			// with ratio 1.5 gives 200.
			mTextureCrop[0] = (int)(movingRelX / mBitmapRatio);
			// The crop starts at the full used height with a negative height, so rows are read
			// bottom to top.
			mTextureCrop[1] = mTexture.useHeight; // Use full new height
			mTextureCrop[2] = (int)(canvasWidth / mBitmapRatio);
			mTextureCrop[3] = -mTexture.useHeight; // negative height flips the image vertically

			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureCrop, 0);
			((GL11Ext) gl).glDrawTexiOES(x, y, z, canvasWidth, canvasHeight);
		}
	}

	/** Background is always at the back */
	public float getZ() {
		// A z of 1.0 keeps the background behind every animal, whose z is below 1 for y above the
		// top fraction.
		return 1.0f;
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public void setAlive(boolean isAlive) { }
	
	/** Set your ratio between drawing to canvas size to your bitmap size */
	public void setRatio(float ratio)
	{
		mBitmapRatio = ratio;
	}
	
	/** Width the bitmap will be drawn with */
	public int getDirectDrawWidth()
	{
		// A negative ratio counts as 1.
		float width = mTexture.useWidth;
		return (int)((mBitmapRatio >= 0 ? mBitmapRatio : 1.0f) * width);
	}

	/** Height the bitmap will be drawn with */
	public int getDirectDrawHeight()
	{
		float height = mTexture.useHeight;
		return (int)( (mBitmapRatio >= 0 ? mBitmapRatio : 1.0f) * height);
	}

	public void setAlwaysFront(boolean isAlwaysFront) { mIsTopFront = isAlwaysFront; }
	public boolean isAlwaysFront() { return mIsTopFront; }

	@Override
	public void setAddColor(int addColor) {
		mAddColor = addColor;
	}

	/**
	 * Returns 0 whatever setAddColor stored.
	 */
	@Override
	public int getAddColor() { return 0; }

	@Override
	public int getPreferredBlendFuncion() {
		return GL10.GL_ZERO;
	}
}
