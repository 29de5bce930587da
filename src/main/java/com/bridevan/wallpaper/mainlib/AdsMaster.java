package com.bridevan.wallpaper.mainlib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Stand-in for the ad service and the house-ad server: neither can be had here. An ad view is an
 * empty frame (none at all when the app is ad free), and a house-ad check downloads nothing; only
 * the time of the last successful check is kept.
 */
public class AdsMaster {

	private static AdsMaster sInstance = null;

	/**
	 * Guards the house-ad check against parallel runs
	 */
	public final Object mHouseAdLoadGuardian = new Object();

	private final ArrayList<View> mAdViews = new ArrayList<View>();
	private AppBasicData mAppData;
	private long mSuccessHouseAdsMillis = 0;

	private AdsMaster(AppBasicData appData) {
		mAppData = appData;
	}

	public static AdsMaster getInstance(AppDataSource appDataSource) {
		return getInstance(appDataSource.appData());
	}

	/**
	 * Each call replaces the app data of the one instance, so ad views follow the AD_FREE flag of
	 * the latest caller.
	 */
	public static synchronized AdsMaster getInstance(AppBasicData appData) {
		if (sInstance == null)
			sInstance = new AdsMaster(appData);
		sInstance.mAppData = appData;
		return sInstance;
	}

	/**
	 * Until setSuccessHouseAdsMillis is called this counts from 0, so it returns the whole current
	 * time in milliseconds.
	 */
	public long getTimeSinceLastSuccessfulHouseAdCheckMillis() {
		return System.currentTimeMillis() - mSuccessHouseAdsMillis;
	}

	public void setSuccessHouseAdsMillis() {
		mSuccessHouseAdsMillis = System.currentTimeMillis();
	}

	public void checkUpdateHouseAds(Context context, boolean force) {
		// no house-ad server: nothing is downloaded
		AnalyticsMaster.trackServerDownload("house_ads", false);
	}

	public View createAdView(Activity activity, String placement) {
		// Without app data no ad view is made, as for an ad free app.
		if (mAppData == null || mAppData.AD_FREE())
			return null;
		View adView = new FrameLayout(activity);
		adView.setContentDescription(placement);
		mAdViews.add(adView);
		return adView;
	}

	/**
	 * Detaches the given ad view, or the ad views inside the given view.
	 */
	public void removeAdView(View view) {
		// Iterates over a copy because matching views are removed from mAdViews inside the loop.
		for (View adView : new ArrayList<View>(mAdViews)) {
			ViewGroup parent = (ViewGroup) adView.getParent();
			// Matches the ad view itself or an ad view whose direct parent is the given view;
			// deeper nesting is not searched.
			if (adView == view || parent == view) {
				if (parent != null)
					parent.removeView(adView);
				mAdViews.remove(adView);
			}
		}
	}
}
