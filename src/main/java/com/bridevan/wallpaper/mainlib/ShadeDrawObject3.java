/*
 * Background layer that covers the whole canvas with one texture, tinted by a colour and alpha.
 * setShade replaces both values, and the next draw uses them.
 */
package com.bridevan.wallpaper.mainlib;

import android.graphics.Color;

import javax.microedition.khronos.opengles.GL10;

public class ShadeDrawObject3 extends BackgroundDrawObject {

    private int mColorRGB = Color.WHITE;
    private int mAlpha = 255;
	private final TextureSquare textureSquare;
	
    public ShadeDrawObject3(GL10 gl, Texture texture) {
		super(gl, texture);
		this.textureSquare = new TextureSquare();
		textureSquare.loadGLTexture(gl, texture);
    }

	@Override
	public void draw(int canvasWidth, int canvasHeight, int panOffset, int totalBackgroundWidth, int totalBackgroundHeight) {
		// Pan offset and background size are ignored: the quad always starts at the origin, is not
		// rotated and is stretched to the canvas.
		textureSquare.draw(gl, 0.0f, 0.0f, 0.0f, 0.0f, canvasWidth, canvasHeight, mAlpha, mColorRGB);
	}

	public void setShade(int color, int alpha) {
        mColorRGB = color;
        mAlpha = alpha;
    }

    public int getActShadeColor() {
        return mColorRGB;
    }

	@Override
	public float getZ() {
		return -10.0f;
	}
    
}
