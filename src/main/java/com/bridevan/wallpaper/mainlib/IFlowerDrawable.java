/*
 * Declares what a drawable scene element offers its renderer: sized drawing, add color, blend
 * function, depth, front placement and alive state.
 */
package com.bridevan.wallpaper.mainlib;

public interface IFlowerDrawable {
	public void draw(int width, int height, int offsetX, int drawWidth, int drawHeight); 
	public int  getAddColor();
	public int  getPreferredBlendFuncion();
	public float getZ();
	public boolean isAlwaysFront();
	public void setAddColor(int addColor);
	public boolean isAlive();
	public void setAlive(boolean val);
}
