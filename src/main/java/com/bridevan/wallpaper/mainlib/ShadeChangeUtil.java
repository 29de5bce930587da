/*
 * Blends two ARGB colours in HSV space at a fraction between start and end, going the shorter way
 * around the hue circle, and interpolates alpha in a straight line. The two static methods run
 * identical code, and neither reads the instance fields.
 */
package com.bridevan.wallpaper.mainlib;

import android.graphics.Color;

public class ShadeChangeUtil {

	protected long mChangeStart = -1;
	float[] mHsvStart = new float[3];
	float[] mHsvEnd = new float[3];
	float[] mHsvAct = new float[3];
	protected boolean mDisplayDefault = true;
	protected int mLastAlpha = -1;
	protected int mLastCol = -1;
	

	public static int getGradientColor(float fractionComplete, int colorFrom, int colorTo, int alphaFrom, int alphaTo) {
		float[] hsvStart = new float[3];
		float[] hsvEnd = new float[3];
		float[] hsvAct = new float[3];
		
		Color.RGBToHSV(Color.red(colorFrom), Color.green(colorFrom),
				Color.blue(colorFrom), hsvStart);
		Color.RGBToHSV(Color.red(colorTo), Color.green(colorTo),
				Color.blue(colorTo), hsvEnd);
		
		// Hue wraps at 360, so a gap of more than 180 degrees is shortened by lifting the lower
		// hue by 360. For example, going from 350 to 10 gives deltaH -340, so the end hue becomes
		// 370; at fraction 0.5 the hue is 360 % 360 = 0 rather than 180.
		float deltaH = hsvEnd[0] - hsvStart[0];
		if (deltaH > 180) hsvStart[0] += 360;
		else if (deltaH < -180) hsvEnd[0] += 360;
		
		hsvAct[0] = (hsvStart[0] + (hsvEnd[0] - hsvStart[0]) * fractionComplete) % 360;
		hsvAct[1] = hsvStart[1] + (hsvEnd[1] - hsvStart[1]) * fractionComplete;
		hsvAct[2] = hsvStart[2] + (hsvEnd[2] - hsvStart[2]) * fractionComplete;
		
		// The cast truncates, so going from 0 to 255 at fraction 0.5 gives 127.
		int alpha = (int) (alphaFrom + (alphaTo - alphaFrom) * fractionComplete);
		return Color.HSVToColor(alpha, hsvAct);
	}
	
	public static int getShadeChangeColor(float fractionComplete, int colorFrom, int colorTo, int alphaFrom, int alphaTo) {
		float[] hsvStart = new float[3];
		float[] hsvEnd = new float[3];
		float[] hsvAct = new float[3];
		
		Color.RGBToHSV(Color.red(colorFrom), Color.green(colorFrom),
				Color.blue(colorFrom), hsvStart);
		Color.RGBToHSV(Color.red(colorTo), Color.green(colorTo),
				Color.blue(colorTo), hsvEnd);
		
		// Same short-way hue correction as in getGradientColor.
		float deltaH = hsvEnd[0] - hsvStart[0];
		if (deltaH > 180) hsvStart[0] += 360;
		else if (deltaH < -180) hsvEnd[0] += 360;
		
		hsvAct[0] = (hsvStart[0] + (hsvEnd[0] - hsvStart[0]) * fractionComplete) % 360;
		hsvAct[1] = hsvStart[1] + (hsvEnd[1] - hsvStart[1]) * fractionComplete;
		hsvAct[2] = hsvStart[2] + (hsvEnd[2] - hsvStart[2]) * fractionComplete;
		
		int alpha = (int) (alphaFrom + (alphaTo - alphaFrom) * fractionComplete);
		return Color.HSVToColor(alpha, hsvAct);
	}
	
	
}
