package com.bridevan.wallpaper.mainlib;

/**
 * Lets the app hand out its own subclass of AppBasicData.
 */
public interface AppDataSource {

	// Access to AppBasicData derived by actual App
	public AppBasicData appData();
}
