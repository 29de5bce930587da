/*
 * Draws a fire from three stacked layers. A fixed back layer uses the first fire texture, the
 * inherited animated layers use four textures, and a simulated FireCalculatedDrawObject flame sits
 * on top at half alpha. draw renders them back to front and recentres the flame each frame.
 */
package com.bridevan.wallpaper.mainlib;

import javax.microedition.khronos.opengles.GL10;

public class FireDrawObject extends LayersAnimateObject {

	private StandardDrawObject mFixedBackFireLayer;
	private final FireCalculatedDrawObject mCalcFireLayer;

	public FireDrawObject(GL10 gl, int startOffsetWithinCycle, Texture fireTexture1, Texture fireTexture2, Texture fireTexture3, 
			Texture fireTexture4, Texture fireCalcEmptyTexture, 
			float fireGraphicPosRelativeX, float fireGraphicPosRelativeY, float fireGraphicRelativeHeightToCalc) 
	{
		super(gl, 800,
				fireTexture1, fireTexture2, fireTexture3, fireTexture4,
				fireGraphicPosRelativeX, fireGraphicPosRelativeY, 0.9f, fireGraphicRelativeHeightToCalc, 
				0.004f, 0.7f);
		setAlpha(1.0f);
		// The override below ignores its argument, so this sets the base add colour to 0xFFAACC.
		setBasicAddColor(0);
		setZ(0.2f);
		
		mFixedBackFireLayer = new StandardDrawObject(gl, fireTexture1, 
			fireGraphicPosRelativeX, 
			fireGraphicPosRelativeY, 8.0f, fireGraphicRelativeHeightToCalc);
		mFixedBackFireLayer.setBasicAddColor(0xFFE0AA);

		// The flame's relative y is 1.3 graphic heights less than this object's, its height
		// fraction is 2.3 times larger, and its x scale relative to y is 0.16.
		mCalcFireLayer = new FireCalculatedDrawObject(gl, fireCalcEmptyTexture, fireGraphicPosRelativeX, 
				fireGraphicPosRelativeY - 1.3f * fireGraphicRelativeHeightToCalc, 
				8.0f, fireGraphicRelativeHeightToCalc * 2.3f, 0.16f);
		mCalcFireLayer.setAlpha(0.50f);
	}

	@Override
	public void setAddColor(int addColor) {
	}
	
	@Override
	public void setBasicAddColor(int basicAddColor) {
		super.setBasicAddColor(0xFFAACC);
	}

	@Override
	public void draw(int canvasWidth, int canvasHeight, int offsetMove, int screenTotalWidth, int screenTotalHeight) {
		mFixedBackFireLayer.draw(canvasWidth, canvasHeight, offsetMove, screenTotalWidth, screenTotalHeight);
		super.draw(canvasWidth, canvasHeight, offsetMove, screenTotalWidth, screenTotalHeight);
		mCalcFireLayer.calcActSize(screenTotalHeight);
		// Moves the flame left by two thirds of the width difference, as a screen fraction. Widths
		// 300 and 150 on a 1000-pixel screen give a shift of 0.1.
		float calcFireRelXLeftPlus = (mCalcFireLayer.mActWidth - this.mActWidth) / 1.5f / screenTotalWidth;
		mCalcFireLayer.setXYRelative(mGfxPosRelX - calcFireRelXLeftPlus, mCalcFireLayer.mYPosRel, mCalcFireLayer.mZPosRel, mCalcFireLayer.mYFractionOfTotal);
		
		
		mCalcFireLayer.draw(canvasWidth, canvasHeight, offsetMove, screenTotalWidth, screenTotalHeight);
	}
	
    @Override
    public void setVisible(boolean isVisible) {
    	super.setVisible(isVisible);
    	mCalcFireLayer.setVisible(isVisible);
    	mFixedBackFireLayer.setVisible(isVisible);
    }

}
