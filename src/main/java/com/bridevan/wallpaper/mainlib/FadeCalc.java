/*
 * Supplies a fade alpha that is always the constant 1.
 */
package com.bridevan.wallpaper.mainlib;

public class FadeCalc {
	public float calcFadeAlpha() {
		return 1f;
	}
}
