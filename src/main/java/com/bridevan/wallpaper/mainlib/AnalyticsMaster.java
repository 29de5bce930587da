/*
 * Each public tracker formats its event into a kind and a text and hands both to track, which
 * drops the event when the app-wide AppBasicData.sAppData is unset or has analytics off, or when
 * the user preference says so. The singleton only matters for that preference check: until
 * getInstance has run once, the preference is not read and events are logged unless the app
 * settings stop them. setCameFromVar and trackActLocation share sCameFrom to tag one location with
 * where the user came from.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.Context;

/**
 * Stand-in for the analytics service: no analytics SDK can be had here. Each event becomes a log
 * line through StaticUtil.Log, unless the app has analytics off or the user turned
 * "analytics_enabled" off.
 */
public class AnalyticsMaster {

	private static AnalyticsMaster sInstance = null;
	private static String sCameFrom = "";

	private final Context mContext;

	private AnalyticsMaster(Context context) {
		// The application context is kept where there is one, so the singleton does not hold on to
		// the component that first asked for it.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized AnalyticsMaster getInstance(Context context) {
		// Only the first caller's context is used; later calls return the same instance and ignore
		// their argument.
		if (sInstance == null)
			sInstance = new AnalyticsMaster(context);
		return sInstance;
	}

	public void startTrackingSession(Context context) {
		track("session", "start");
	}

	public static void stopTrackingSession() {
		track("session", "stop");
	}

	public static void trackActLocation(String location) {
		// Example: after setCameFromVar("menu"), trackActLocation("settings") logs
		// "menu>settings"; the prefix is then cleared so only this one location carries it.
		track("location", sCameFrom + location);
		sCameFrom = "";
	}

	public static void trackEventButtonPressed(String button) {
		track("button", button);
	}

	public static void trackEventMessage(String title, String message) {
		track("message", title + ": " + message);
	}

	public static void trackEvent(String category, String action, String label, int value) {
		// Example: trackEvent("ui", "tap", "ok", 3) logs kind "ui" with text "tap ok 3".
		track(category, action + " " + label + " " + value);
	}

	public static void trackEventStateChange(String state, String value) {
		track("state", state + "=" + value);
	}

	/**
	 * The next location is tracked as coming from here.
	 */
	public static void setCameFromVar(String cameFrom) {
		sCameFrom = cameFrom + ">";
	}

	public static void doDispatch() {
		track("dispatch", "");
	}

	public static void trackNewServerAdCheck(boolean checked) {
		track("house_ads_check", String.valueOf(checked));
	}

	public static void trackServerDownload(String what, boolean success) {
		track("server_download", what + " " + success);
	}

	private static void track(String kind, String what) {
		AppBasicData appData = AppBasicData.sAppData;
		if (appData == null || appData.ANALYTICS_OFF())
			return;
		// The preference defaults to true, so a missing value still logs.
		if (sInstance != null && !StaticUtil.getPrefs(sInstance.mContext).getBoolean("analytics_enabled", true))
			return;
		StaticUtil.Log("Analytics " + kind + ": " + what);
	}
}
