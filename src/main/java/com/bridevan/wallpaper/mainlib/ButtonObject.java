/*
 * Draws a button as a background image with an optional text label layered on top, and turns
 * touches inside its area into one press per tap. The constructor renders the text into a
 * power-of-two texture and fixes the label's vertical position and height relative to the button.
 * Each draw recomputes the horizontal offset that centers the label for the current screen
 * geometry. onTouch arms and disarms the button across down and up events and calls the
 * overridable onButtonPressed hook. Color and screen-relative settings are forwarded to both
 * parts.
 */
package com.bridevan.wallpaper.mainlib;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public class ButtonObject extends StandardDrawObject {

	/**
	 * Label texture created by this button and released in finalize.
	 */
	private Texture mTextTexture = null;
	private StandardDrawObject mText = null;
	private float mTextRelY = 0f;
	private float mTextSizeRelY = 0f;
	
	private final StandardDrawObject mBackground;
	
	/**
	 * 0 means armed, 3 means disarmed. Because it starts at 0, an up event inside the button fires
	 * even without an earlier down event there.
	 */
	private int mState = 0;
	
	/**
	 * Constructor position and height fraction, used by draw and onTouch to derive pixel geometry.
	 */
	private final float mGfxPosRelY;
	private final float mGfxSizeRelY;
	
	public ButtonObject(GL10 gl, Texture backgroundTexture, String text, int useColor, Typeface tf,
			float ix, float iy, float iz, float fraction, float alpha) {
		super();

		mGfxPosRelY = iy;
		mGfxSizeRelY = fraction;
		
		boolean showText = text != null && text.compareTo("") != 0;
		
		mBackground = new StandardDrawObject(gl, backgroundTexture, ix, iy, -50f, fraction);
		
		if(showText) {
			Bitmap btnText = StaticUtil.textAsBitmap(text, useColor, tf, mBackground.getDirectDrawWidth() * 0.987f);
			int orgHeight = btnText.getHeight();
			int orgWidth = btnText.getWidth();
			// The unpadded size is read before padding to power-of-two dimensions and stored as
			// useWidth and useHeight below.
			btnText = StaticUtil.genPowerOfTwoBmp(btnText);
			
			mTextTexture = new Texture(gl);
			mTextTexture.loadBitmap(btnText);
			mTextTexture.useWidth = orgWidth;
			mTextTexture.useHeight = orgHeight;
			
			// Text takes at most 80% of the button height and is centered vertically
			float textYFractionOfButton = Math.min(0.8f, (float)mTextTexture.useHeight / backgroundTexture.useHeight);
			float yLeftoverFraction = 1-textYFractionOfButton;
			// Example: a 40 px label on a 100 px background gives 0.4 and leftover 0.6, so the
			// label is offset 0.3 of fraction from iy and is 0.4 of fraction tall.
			mTextRelY = iy + 0.5f * yLeftoverFraction * fraction;
			mTextSizeRelY = textYFractionOfButton * fraction;
				
			mText = new StandardDrawObject(gl, mTextTexture, ix, mTextRelY, -50f, mTextSizeRelY);
			mText.setAlpha(alpha);
		}
		mBackground.setAlpha(alpha);
		setXYRelative(ix, iy, iz, fraction);
	}
	
	@Override
	public void draw(int aktuelleBreite, int aktuelleHoehe, int offsetScreenWidth, int backgroundScreenWidth, int backgroundScreenHeight) {
		if(mIsVisible) {
		mBackground.draw(aktuelleBreite, aktuelleHoehe, offsetScreenWidth, backgroundScreenWidth, backgroundScreenHeight);
		
		// Button height in pixels from its height fraction; width follows from the background's
		// aspect ratio.
		float btnHeight = mGfxSizeRelY * backgroundScreenHeight;
		float btnWidth = btnHeight * mBackground.getDirectDrawWidth() / mBackground.getDirectDrawHeight();
		
		if(mText != null) {
			float spaceForTextH = mTextSizeRelY * backgroundScreenHeight;
			float textWidth = spaceForTextH * mText.getDirectDrawWidth() / mText.getDirectDrawHeight();
			// Horizontal offset that centers the text on the button
			float textXOffsetRel = ((btnWidth - textWidth) / 2f) / (mBackground.isScreenRel() ? aktuelleBreite : backgroundScreenWidth);
			
			// In landscape with screen-relative placement the label is positioned through
			// setScreenRel; otherwise its relative x and y are reset directly.
			if(aktuelleBreite > aktuelleHoehe && mBackground.isScreenRel()) {
				mText.setScreenRel(true, mBackground.getXPosRel(true) + textXOffsetRel);
			}
			else {
				mText.setXYRelative(mBackground.getXPosRel(false) + textXOffsetRel, mTextRelY, -50f, mTextSizeRelY);
			}
			
			mText.draw(aktuelleBreite, aktuelleHoehe, offsetScreenWidth, backgroundScreenWidth, backgroundScreenHeight);
		}
		}
	}
	
	@Override
	public void setAddColor(int addColor) {
		mBackground.setAddColor(addColor);
		if(mText != null) {
			mText.setAddColor(addColor);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Only the label texture is released; the background texture was passed in by the caller.
		if(mTextTexture != null) {
			mTextTexture.release();
		}
		super.finalize();
	}
	
	@Override
	public void setBasicAddColor(int basicColor) {
		if(mBackground != null) {
			mBackground.setBasicAddColor(basicColor);
		}
		super.setBasicAddColor(basicColor);
	}
	
	public boolean onTouch(MotionEvent event, int aktuelleBreite, int aktuelleHoehe, int offsetScreenWidth, int backgroundScreenWidth, int backgroundScreenHeight) {
		boolean resVal = false;
		int type = event.getAction();
		float x = event.getX();
		float y = event.getY();
		
		// Hit box: x comes from the background's drawn position, while y and size come from the
		// constructor's fractions of backgroundScreenHeight.
		int drawX = (int) mBackground.getXPos(aktuelleBreite, aktuelleHoehe, offsetScreenWidth, backgroundScreenWidth);
		int drawY = (int) (mGfxPosRelY * backgroundScreenHeight);
		
		float btnHeight = mGfxSizeRelY * backgroundScreenHeight;
		float btnWidth = btnHeight * mBackground.getDirectDrawWidth() / mBackground.getDirectDrawHeight();
		if(x >= drawX && x <= drawX+btnWidth &&
				y >= drawY && y <= drawY+btnHeight) {
					// Only an up event inside while armed fires the press and disarms, so one tap
					// fires once; a down event inside re-arms.
					if(type == MotionEvent.ACTION_UP) {
						if(mState == 0) {
							mState = 3;
							onButtonPressed();
							resVal = true;
						}
					}
					else if(type == MotionEvent.ACTION_DOWN) {
						mState = 0;
					}
		}
		else {
			// A down or up event outside disarms, so a touch that starts outside and lifts inside
			// does not fire. Move events leave the state unchanged.
			if(type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_UP) {
			mState = 3;
			}
		}
		
		return resVal;
	}
	
	/**
	 * Empty hook called once per completed tap, for subclasses to override.
	 */
	protected void onButtonPressed() {
		
	}
	
	@Override
	public int getPreferredBlendFuncion() {
		return 0;
	}
	
	@Override
	public void setScreenRel(boolean isScreenRel) {
		mBackground.setScreenRel(isScreenRel);
		if(mText != null) {
			mText.setScreenRel(isScreenRel);
		}
	}
	
	@Override
	public void setScreenRel(boolean isScreenRel, float relSizeX) {
		mBackground.setScreenRel(isScreenRel, relSizeX);
		if(mText != null) {
			mText.setScreenRel(isScreenRel, relSizeX);
		}
	}
	
	@Override
	public void setXYRelative(float xPos, float yPos, float zPos, float fractionHeightOfTotalHeight) {
		super.setXYRelative(xPos, yPos, zPos, fractionHeightOfTotalHeight);
	}
}
