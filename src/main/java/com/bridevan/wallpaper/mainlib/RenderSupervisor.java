package com.bridevan.wallpaper.mainlib;

/** 
 * Interface used to control the renderer.
 *
 */
public interface RenderSupervisor {
	
	public void requestRender();

	public void queueEvent(Runnable r);
	
	public void onRendererStartupComplete(DroidTecGlRenderer glRenderer);
}
