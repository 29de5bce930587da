/*
 * Supplies the app-specific configuration that the shared wallpaper library reads through
 * overrides of AppBasicData. It covers edition and feature flags, store link prefixes and referrer
 * strings, and the preference keys locked or deselected in the free edition. It also sets
 * background and text geometry, sun colour stages and the initial values of event preferences.
 * Most values are constants or computed from other overrides on each call, and the array methods
 * build a new array on every call. Beyond plain values, it builds the two stacked promotion views
 * for the settings screen and creates the sun/light-alarm object bound to this app's alarm
 * activity.
 */
package de.norlerix.livewallpaper.spacelive;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.ProductInfoPreference;
import com.bridevan.wallpaper.mainlib.Texture;

import de.norlerix.livewallpaper.spacelive.activity.TransparentLightAlarmActivity;

import javax.microedition.khronos.opengles.GL10;

public class AppData extends AppBasicData {
	
	// general
	@Override
	public boolean doDebug() { return false; }
	@Override
	public boolean doLog() { return false; }
	@Override
	public boolean isFree() { return true; }
	@Override
	public boolean isAmazon() { return false; }
	@Override
	public boolean FALLING_ENABLED_DEFAULT() { return true; }
	@Override
	public boolean ORIENTATION_ENABLED() { return true; }
	@Override
	public boolean ORIENTATION_ENABLED_DEFAULT() { return true; }
	@Override
	public boolean FALLING_ENABLED_FREE() { return false; }
	
	
	
	// MARKET PREFIX
	private String MARKET_PREFIX_GOOGLE() { return "market://details?id="; }
	private String MARKET_PREFIX_AMAZON() { return "amzn://apps/android?p="; }
	@Override
	public String MARKET_PREFIX() { return isAmazon() ? MARKET_PREFIX_AMAZON() : MARKET_PREFIX_GOOGLE(); }

	
	// REFERRER
	@Override
	public String REFERRER_PROMO_STD() {
		// Returns an empty string when isAmazon() is true; otherwise it returns a fragment that
		// begins with an ampersand and whose inner separators are percent-encoded.
		return (isAmazon()) ? "" : "&referrer=utm_source%3Ddetoarlivewallpaperspacelive%26utm_medium%3Dprefsteaser%26utm_campaign%3Dspacelivepromo";
	}
	@Override
	public String REFERRER_SOS() {
		return "/?utm_source=detoarlivewallpaperspacelive&utm_medium=prefsteaser&utm_campaign=sospromo";
	}

	
	
	@Override
	public String[] disableKeysFree() {
		// A new array is built on each call, so callers may change the result without affecting
		// later calls.
		return new String[] { "mood_color_enabled", "mood_color", "toggleevent0", "toggleevent1", "toggleevent2", "toggleevent3", "toggleevent4", "toggleevent6", "toggleevent7", "toggleevent8", "toggleevent9", "toggleevent10",
				"toggleevent11", "toggleevent12", "toggleevent14",
				"listevent0", "seekbarevent0", "seekbarevent1", 
				"seekbarevent2", "seekbarevent3", 
				"flag_enabled", "flag_type", "flag_color", "sunset_type",
				"lightalarm_enabled", "suntime", "sunrise_time", "shakeintense", 
				"sunset_time", "shake_enabled", "fps", "brightness", "watermove", "sway", "falling_enabled", "orientation_enabled" };
	}


	@Override
	public String[] deselectKeysFree() {
		// shake_enabled appears in this list and in disableKeysFree(), so in the free edition it
		// is both deselected and disabled.
		return new String[] { "shake_enabled" };
	}
	
	
	
	
	
	@Override
	public View createProductInfoPreferenceContents(Context context, Bitmap extrapromo_bitmap, String extrapromo_starttext, String extrapromo_linktext, String extrapromo_linkid) {
		// The vertical layout stacks the two views in the order they are added below: the
		// full-version teaser first, then the extra promotion.
		LinearLayout promos = new LinearLayout(context);
		promos.setOrientation(LinearLayout.VERTICAL);
		
		
		// The full-version teaser passes null for both the start text and the bitmap and takes all
		// of its link texts and its package name from string resources.
		View productInfo1 = ProductInfoPreference.createProductInfoView(
				context, this,
				null,
				R.drawable.icon512pro, 
				null,
				context.getResources().getString(R.string.fullversion_pre_link),
				context.getResources().getString(R.string.fullversion_link_name),
				context.getResources().getString(R.string.fullversion_post_link),
				context.getResources().getString(R.string.fullversion_promo_endtext),
				context.getResources().getString(R.string.spacelive_full_package_name) );
		
		// Each argument here switches on whether extrapromo_bitmap is null. With no bitmap, every
		// text and the target id come from string resources. With a bitmap, the caller's start
		// text, link text and link id are used and the pre- and post-link texts are empty. The end
		// text is always promo_endtext.
		View productInfo2 = ProductInfoPreference.createProductInfoView(
				context, this,
				(extrapromo_bitmap == null) ? context.getResources().getString(R.string.extrapromo_starttext) : extrapromo_starttext,
				R.drawable.icon512promo, 
				extrapromo_bitmap,
				(extrapromo_bitmap == null) ? context.getResources().getString(R.string.extrapromo_pre_link) : "",
				(extrapromo_bitmap == null) ? context.getResources().getString(R.string.extrapromo_link_name) : extrapromo_linktext,
				(extrapromo_bitmap == null) ? context.getResources().getString(R.string.extrapromo_post_link) : "",
				context.getResources().getString(R.string.promo_endtext),
				(extrapromo_bitmap == null) ? context.getResources().getString(R.string.spaceworld_free_package_name) : extrapromo_linkid);
		
		promos.addView(productInfo1);
		promos.addView(productInfo2);
		
		return promos;
	}
	
	
	

	@Override
	public int PREFERENCES_XML() { return R.xml.mountainsummer_settings; }
	@Override
	public int BACKGROUND_ORG_USE_WIDTH() { return 1632; }
	@Override
	public int BACKGROUND_ORG_USE_HEIGHT() { return 1024; }
	@Override
	public int BACKGROUND_ORG_FULL_HEIGHT() { return 1024; }
	@Override
	public String TAG() { return "de.norlerix.livewallpapers.spacelive"; }	
	@Override
	public String PREFERENCE_NS() { return "de.norlerix.livewallpapers.spacelive"; }
	@Override
	public int RABBITTIME() { return 50000; }
	@Override
	public float RABBITSIZE() { return 0.225f; }
	@Override
	public int RABBITMOVES() { return 18; }
	@Override
	public float EGGSIZE() { return 0.15f; }
	@Override
	public float ANIMAL_MIN_Y() { return 0.85f; }	
	@Override
	public float ANIMAL_RANGE_Y() { return 0.2f; }
	@Override
	public int OBJECT_RAIN_ALPHA() { return 191; }
	@Override
	public int FALL_STD_ALPHA() { return 230; }
	@Override
	public String FREE_SETTINGS() { return "de.norlerix.livewallpaper.spacelive.free.settings"; }
	@Override
	public String FULL_SETTINGS() { return "de.norlerix.livewallpaper.spacelive.full.settings"; }
	@Override
	public String FREE_RATER_SETTINGS() { return "de.norlerix.livewallpaper.spacelive.free.apprater"; }
	@Override
	public String FULL_RATER_SETTINGS() { return "de.norlerix.livewallpaper.spacelive.full.apprater"; }
	/**
	 * Because isFree() returns true, this resolves to FREE_SETTINGS(), that is
	 * "de.norlerix.livewallpaper.spacelive.free.settings".
	 */
	@Override
	public String SHARED_PREFS_NAME() { return isFree() ? FREE_SETTINGS() : FULL_SETTINGS(); }
	
	@Override
	protected boolean doZSortingRabbit() { return false; }
	@Override
	public boolean rabbitEnabledDefault() { return false; }
	@Override
	public float mTopFract() { return 0.4f; }
	
	
	private int lightYellow() { return Color.rgb(255, 255, 213); }
	private int orange() { return Color.rgb(255, 227, 177); }
	private int orangeyellow() { return Color.rgb(240, 170, 90); }
	private int lastred() { return Color.rgb(255, 120, 96); }
	private int blacklastred() { return Color.rgb(134, 86, 86); }
	private int verydarkblue() { return Color.rgb(50, 50, 58); }
	
	@Override
	public int[] mSunColors() { return new int[] { -1, -1, lightYellow(), orangeyellow(), lastred(), blacklastred(), verydarkblue(), verydarkblue() }; };
	
	@Override
	public int BACKGROUND_BLENDFUNC() { return GL10.GL_ONE; }
	@Override
	public float PREVIEW_OFFSET() { return 0.3f; }
	@Override
	public boolean SHOW_TULIPS_FREE() { return false; }
	@Override
	public boolean SHOW_GET_FULL_VERSION() { return true; }
	@Override
	public int MAX_NON_PREMULTI_IMG_SIZE() { return 8192; }
	@Override
	public float FALL_OBJECT_STD_CIRCLE_ROOT() { return -1.1f; }
	@Override
	public int TEXT_USER_COLOR_DEFAULT() { return Color.rgb(136, 204, 255); }
	@Override
	public float TEXT_USER1_X() { return 0.556f; }
	@Override
	public float TEXT_USER1_Y() { return 0.6945f; }
	@Override
	public float TEXT_USER1_Z() { return -0.15166666f; }
	@Override
	public float TEXT_USER1_WIDTH() { return 0.183f; }
	@Override
	public float TEXT_USER1_HEIGHT() { return 0.0514f; }
	@Override
	public float TEXT_USER2_X() { return 0.556f; }
	@Override
	public float TEXT_USER2_Y() { return 0.78f; }
	@Override
	public float TEXT_USER2_Z() { return -0.15166666f; }
	@Override
	public float TEXT_USER2_WIDTH() { return 0.183f; }
	@Override
	public float TEXT_USER2_HEIGHT() { return 0.0514f; }
	@Override
	public float TEXT_USER1_ROTATION() { return 0f; }
	@Override
	public float TEXT_USER2_ROTATION() { return 0f; }
	@Override
	public int TEXT_USER_BLEND_FUNC() { return GL10.GL_ZERO; };
	@Override
	public float TEXT_USER_ALPHA() { return 0.75f; }
	@Override
	public String POSTCARD_FILENAME() { return "winter_postcard.jpg"; }
	@Override
	public boolean AD_FREE() { return true; }
	@Override
	public boolean ANALYTICS_OFF() { return true; }
	
	
	@Override
	public boolean[] PREFS_TOGGLE_INIT_EVENTS_VAL() {
		// Java initialises all fourteen entries to false; only indices 1 to 4, 9 to 11 and 13 are
		// set to true, leaving 0, 5 to 8 and 12 false.
		final boolean[] vals = new boolean[14];
		vals[1] = true;
		vals[2] = true;
		vals[3] = true;
		vals[4] = true;
		vals[9] = true;
		vals[10] = true;
		vals[11] = true;
		vals[13] = true;
		return vals;
	}

	@Override
	public float[] PREFS_SEEKBAR_INIT_EVENTS_VAL() {
		// A single seekbar initial value of 3, returned as a new array on each call.
		return new float[] {
				3f	
		};
	}


	@Override
	public int[] PREFS_LIST_INIT_EVENTS_VAL() {
		// A single list initial value of 0.
		return new int[] {
				0
		};
	}
	
	
	@Override
	public float SUN_RED_FRACTION() { return 0.5f; }
	
	@Override
	public float SUN_BLUE_FRACTION() { return 0.7f; }
	
	
	
	@Override
	public String ADMOB_ID() { return "YOUR_ADMOB_ID"; }

	@Override
	public String ANALYTICS_ID() { return "YOUR_ANALYTICS_ID"; }

	@Override
	public String FONT_SIGN() { return null; }

	@Override
	public int SHAKE_OBJECTS_FALL_TIME() { return 7000; }
	@Override
	public int BUTTON_ADD_COLOR() { return 0x00d0aaff; }
	
	@Override
	public boolean EDIT_MODE_ENABLED() { return true; }
	@Override
	public boolean EDIT_MODE_FULLVERSION_ONLY() { return true; }
	
	@Override
	public float SHAKE_OBJECTS_COLOR_ADD() { return 0.2f; };
	
	@Override
	public float ANTIGREEN_ALPHA() { return 0.112500004f; };
	
	@Override
	public SunUpDown2 newSunUpDown2(GL10 mGL, Texture mBlank1, Handler mHandler, AlarmManager mAlarmManager, Context mContext, boolean doDrawShade) {
		// Builds this package's SunUpDown2 subclass with TransparentLightAlarmActivity as the
		// activity class passed to the library, so the sun and light-alarm logic uses this app's
		// activity and AppData.
		return new SunUpDown2(mGL, mBlank1, mHandler, mAlarmManager, mContext, TransparentLightAlarmActivity.class, doDrawShade);
	}
	
	@Override
	public String DAYNIGHT_ENABLED_DEFAULT() { return "day"; };

}
