/*
 * Holds app-wide configuration as overridable instance methods instead of constants, so a subclass
 * can change any value by overriding one method. Other code reads the values through the single
 * static reference sAppData; AnimalObject, for example, takes its vertical range and horizon
 * fraction from it on every draw. Some values depend on others: the store prefix and promo
 * referrer depend on isAmazon(), and the preferences file name depends on isFree(). Each array
 * getter builds a new array per call, so a caller can change what it gets without affecting later
 * calls.
 */
package com.bridevan.wallpaper.mainlib;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.bridevan.wallpaper.mainlib.activity.DrawSurfaceActivity;
import com.bridevan.wallpaper.mainlib.activity.FacebookActivity;
import com.bridevan.wallpaper.mainlib.activity.StartSettingsActivity;

import javax.microedition.khronos.opengles.GL10;

/**
 * sAppData starts as null, and AnimalObject.draw and getZ dereference it without a check, so an
 * instance must be assigned before any animal is drawn or sorted.
 */
public class AppBasicData {

	// Singleton, static instance for everybody to access independently of operational or debug code
	public static AppBasicData sAppData = null;

	public boolean doDebug() { return false; }
	public boolean doLog() { return false; }
	public boolean isFree() { return false; }
	public boolean isAmazon() { return false; }
	public boolean FALLING_ENABLED_DEFAULT() { return true; }
	public String DAYNIGHT_ENABLED_DEFAULT() { return "time"; }
	public boolean FALLING_ENABLED_FREE()	{	return true;			}
	private String MARKET_PREFIX_GOOGLE()
		{	return "market://details?id=";	}
	private String MARKET_PREFIX_AMAZON()
		{	return "amzn://apps/android?p=";	}
	public String MARKET_PREFIX()
	{
		// isAmazon() returns false in this class, so this yields the MARKET_PREFIX_GOOGLE() value;
		// overriding isAmazon() in a subclass switches both this prefix and REFERRER_PROMO_STD()
		// to the other branch.
		return isAmazon() ? MARKET_PREFIX_AMAZON() : MARKET_PREFIX_GOOGLE();
	}
	/** Referrer to append when linking to the promoted app */
	public String REFERRER_PROMO_STD()
	{	return isAmazon() ? "" : "&referrer=utm_source" +
		"%3Ddetoarlivewallpaperwintersnow" +
		"%26utm_medium%3Dprefsteaser%26utm_campaign%3Dwintersnowpromo";	}
	/** Referrer for links to the other apps */
	public String REFERRER_SOS()
	{	return "/?utm_source=detoarlivewallpaperwintersnow" +
		"&utm_medium=prefsteaser" +
		"&utm_campaign=sospromo";	}
	public String[] disableKeysFree()
	{
		// Entries must match preference key strings exactly; toggleevent5 and toggleevent13 are
		// not in the list, while every other toggleevent index from 0 to 14 except those two is.
		return new String[] {
			"mood_color_enabled", "mood_color",
			"toggleevent0",
			"toggleevent1",
			"toggleevent2",
			"toggleevent3",
			"toggleevent4",
			"toggleevent6",
			"toggleevent7",
			"toggleevent8",
			"toggleevent9",
			"toggleevent10",
			"toggleevent11",
			"toggleevent12",
			"toggleevent14",
			"flag_enabled", "flag_type", "flag_color",
			"sunset_type", "lightalarm_enabled", "suntime", "sunrise_time",
			"shakeintense", "sunset_time", "shake_enabled",
			"fps", "watermove", "sway", "falling_enabled", "orientation_enabled",
		};
	}
	public String[] removeKeysFree()
	{
		return new String[] {
			"analytics_enabled", "cat_main",
		};
	}
	public String[] deselectKeysFree()
	{
		return new String[] {
			"shake_enabled",
		};
	}

	/**
	 * Ignores every argument and returns an empty vertical LinearLayout, so product info appears
	 * only where a subclass overrides this method.
	 */
	public View createProductInfoPreferenceContents(Context context, Bitmap extraInfoFullBitmap, String infotext1, String linkText, String linkUrl)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}
	public int PREFERENCES_XML() { return -1; }
	/**
	 * With the values below, the background aspect ratio is 1632 / 1024 = 1.59375, and the full
	 * height equals the used height, so no rows lie outside the used area.
	 */
	public int BACKGROUND_ORG_USE_WIDTH() { return 1632; }
	public int BACKGROUND_ORG_USE_HEIGHT() { return 1024; }
	public int BACKGROUND_ORG_FULL_HEIGHT() { return 1024; }
	public int BACKGROUND_IMG_ID() { return R.drawable.smallwhiteempty; }
	public Bitmap.Config BACKGROUND_IMG_CONFIG() { return Bitmap.Config.ARGB_8888; }
	
	public String	TAG()					{	return "de.norlerix.livewallpaper.wintersnow";				}
	public String	PREFERENCE_NS()			{	return "de.norlerix.livewallpaper.wintersnow.debug";	}
	public int		RABBITTIME() 			{	return 50000;								}
	public float	RABBITSIZE() 			{	return 0.225f;								}
	public int		RABBITMOVES() 			{	return 18;								}
	public float	EGGSIZE() 			{	return 0.15f;	}
	/**
	 * AnimalObject picks its root y as ANIMAL_MIN_Y() + ANIMAL_RANGE_Y() * nextFloat(), so y falls
	 * in [0.85, 1.05). With mTopFract() = 0.4 its scale factor is (y - 0.4) / 0.6, e.g. 0.75 at y
	 * = 0.85 and about 1.08 near 1.05, and getZ gives (1 - 0.85) / 0.6 = 0.25 at the top of that
	 * range.
	 */
	public float		ANIMAL_MIN_Y()	{	return 0.85f;	}
	public float		ANIMAL_RANGE_Y()	{	return 0.2f;	}
	public int OBJECT_RAIN_ALPHA()	{	return 191;         }
	public int FALL_STD_ALPHA()		{	return 230;         }

	public String	FREE_SETTINGS()	{ return "de.norlerix.livewallpaper.mountainsummer.free.settings"; }
	public String	FULL_SETTINGS()	{ return "de.norlerix.livewallpaper.mountainsummer.full.settings"; }

	public String	FREE_RATER_SETTINGS()	{ return "de.norlerix.livewallpaper.mountainsummer.free.apprater"; }
	public String	FULL_RATER_SETTINGS()	{ return "de.norlerix.livewallpaper.mountainsummer.full.apprater"; }

	/**
	 * isFree() returns false here, so the name comes from FULL_SETTINGS(); a free subclass only
	 * needs to override isFree() for both this and related choices to switch.
	 */
	public String	SHARED_PREFS_NAME()
		{ return isFree() ? FREE_SETTINGS() : FULL_SETTINGS(); }

	protected boolean doZSortingRabbit() { return false; }
	public boolean rabbitEnabledDefault() { return false; }
	
	/**
	 * Used by AnimalObject as the horizon fraction in its scale and z formulas;
	 * BackgroundDrawObject keeps its own 0.4 field and does not read this method, so changing one
	 * leaves the other unchanged.
	 */
	public float mTopFract() { return 0.4f; }
	
	private int lightYellow() { return Color.rgb(255, 255, 213); }
	private int orange() { return Color.rgb(255, 227, 177); }
	private int orangeyellow() { return Color.rgb(240, 170, 90); }
	private int lastred() { return Color.rgb(255, 120, 96); }
	private int blacklastred() { return Color.rgb(140, 90, 90); }
	
	private int verydarkblue() { return Color.rgb(74, 74, 84); }
	
	
	/**
	 * Returns eight packed colour ints, two white at the start and two of verydarkblue() at the
	 * end; Color.rgb sets alpha to 255, so every entry is fully opaque.
	 */
	public int[] mSunColors()
	{
		return new int[] {
				Color.WHITE, Color.WHITE,
				lightYellow(),
				orangeyellow(),
				lastred(),
				blacklastred(),
				verydarkblue(),
				verydarkblue()
		};
	}

	/**
	 * GL_ONE used as a blend factor leaves the source colour unscaled.
	 */
	public int BACKGROUND_BLENDFUNC() { return GL10.GL_ONE; }
	public float PREVIEW_OFFSET() { return 0.3f; }
	public boolean SHOW_TULIPS_FREE() { return false; }
	public boolean SHOW_GET_FULL_VERSION() { return true; }
	public int MAX_NON_PREMULTI_IMG_SIZE() { return 8192; }
	public float FALL_OBJECT_STD_CIRCLE_ROOT() { return -1.1f; }
	public int TEXT_USER_COLOR_DEFAULT() { return Color.rgb(0x88, 0xcc, 0xff); }
	public float TEXT_USER1_X() { return 0.556f; }
	public float TEXT_USER1_Y() { return 0.6945f; }
	public float TEXT_USER1_Z() { return -0.15166666f; }
	public float TEXT_USER1_WIDTH() { return 0.183f; }
	public float TEXT_USER1_HEIGHT() { return 0.0514f; }
	public float TEXT_USER2_X() { return 0.556f; }
	public float TEXT_USER2_Y() { return 0.78f; }
	public float TEXT_USER2_Z() { return -0.15166666f; }
	public float TEXT_USER2_WIDTH() { return 0.183f; }
	public float TEXT_USER2_HEIGHT() { return 0.0514f; }
	public float TEXT_USER1_ROTATION() { return 0.0f; }
	public float TEXT_USER2_ROTATION() { return 0.0f; }
	public int TEXT_USER_BLEND_FUNC() { return GL10.GL_ZERO; }
	public float TEXT_USER_ALPHA() { return 0.75f; }
	
	public String POSTCARD_FILENAME() { return "winter_postcard.jpg"; }
	public boolean AD_FREE() { return false; }
	public boolean ANALYTICS_OFF() { return false; }
	/**
	 * Fourteen flags, one per index 0 to 13 as the trailing comments mark; adding or removing an
	 * entry shifts every later index.
	 */
	public boolean[] PREFS_TOGGLE_INIT_EVENTS_VAL()
	{
		return new boolean[] {
			false,//0
			true,//1
			true,//2
			true,//3
			true,//4
			false,//5
			false,//6
			false,//7
			false,//8
			true,//9
			true,//10
			true,//11
			false,//12
			true,//13
		};
	}
	/**
	 * Both this and PREFS_LIST_INIT_EVENTS_VAL() return zero-length arrays in this class.
	 */
	public float[] PREFS_SEEKBAR_INIT_EVENTS_VAL() {
		return new float[] {
			};
	}
	public int[] PREFS_LIST_INIT_EVENTS_VAL() {
		return new int[] {
			};
	}
	public float SUN_RED_FRACTION() { return 0.5f; }
	public float SUN_BLUE_FRACTION() { return 0.7f; }
	public String	ADMOB_ID()				{	return "YOUR_ADMOB_ID";						}
	public String	ANALYTICS_ID()			{	return "YOUR_ANALYTICS_ID";							}
	public String FONT_SIGN() { return "fonts/Beryliumbold.ttf"; }
	// Time in ms
	public int SHAKE_OBJECTS_FALL_TIME() {
		// 7000 ms, i.e. seven seconds.
		return 7000; }
	// Button add color
	public int BUTTON_ADD_COLOR() { return 0x00d0aaff; }
	public int BUTTON_TEXT_COLOR() { return Color.rgb(200, 186, 180); }
	public int BUTTON_REGULAR_TEXTURE1() { return R.drawable.smallwhiteempty; }
	public int BUTTON_SETTINGS_TEXTURE1() { return R.drawable.smallwhiteempty; }
	public boolean SHOW_TOUCH_OBJECTS_FREE() { return true; }
	public int fullversionTeaserLayout() { return -1; }
	public int fullversionTeaserEditLayout() { return -1; }
	public float TOUCH_OBJECTS_MAX_Y() { return 0.0f; }
	/**
	 * Returns null here, so callers get no sun object unless a subclass overrides this factory.
	 */
	public SunUpDown2 newSunUpDown2(GL10 gl, Texture mTransTextureBlank, Handler timeLine ,AlarmManager alarmManager, Context c, boolean doLight)
	{ return null; }
	public float SHAKE_OBJECTS_COLOR_ADD() { return 1.0f; }
	public int DAYNIGHT_FREE() { return 2; }
	public boolean EDIT_MODE_ENABLED() { return false; }
	public boolean EDIT_MODE_FULLVERSION_ONLY() { return false; }
	public int BUTTON_GOTO_EDIT_TEXTURE1() { return R.drawable.smallwhiteempty; }
	
	public float SUN_USECOLOR_FRACTION() { return 1.0f; }
	public boolean useCustomUserTextBackgroundColor() { return false; }
	public float ANTIGREEN_ALPHA() { return 0.075f; }
	public int PREFS_WP_ADD_COLOR() { return -1; }
	public Class<?> DRAW_SURFACE_ACTIVITY_CLASS() { return DrawSurfaceActivity.class; }
	public int USER_OBJECTS_NUM_MAX() { return 256; }
	
	// no objects, in the data format of UserEditDraw (version 1)
	public String USER_OBJECTS_STD_STRING() { return "1v"; }
	
	/**
	 * Reads a string resource through the given Context, so c must be non-null.
	 */
	public String FACEBOOK_LINK_TITLE(Context c) { return c.getString(R.string.facebook_link_title); }

	public Class<?> START_SETTINGS_CLASS() { return StartSettingsActivity.class; }
	
	public float BUTTON_Z() { return 0.1f; }
	
	public boolean ANALYTICS_ALL_VERSIONS() { return false; }
	
	// Teaser image
	public int TEASER_IMAGE_FACEBOOK() { return R.drawable.smallwhiteempty; }
	public int TEASER_IMAGE_PRO() { return R.drawable.smallwhiteempty; }
	public int TEASER_TEXT_PRO() { return R.string.ok; }
	public int TEASER_IMAGE_EDIT() { return R.drawable.smallwhiteempty; }
	public int TEASER_TEXT_EDIT() { return R.string.ok; }
	
	public boolean SCREENSHOT_SHOW_INFO_TEXT() { return true; }
	
	public boolean SHAKE_ENABLED_DEFAULT() { return true; }
	
	public boolean ORIENTATION_ENABLED() { return false; }
	public boolean ORIENTATION_ENABLED_DEFAULT() { return true; }
	public boolean TOUCH_ENABLED_DEFAULT() { return true; }
	
	public int DEFAULT_DETAIL_LEVEL() { return 5; }
	
	public String FACEBOOK_LINK_GOOGLE_PLAY_FORWARD() { return "www.wallpaper-studio.example/transient1/landing2.php"; }
	
	public String FACEBOOK_LINK_LANDING_PAGE() { return "http://www.wallpaper-studio.example/transient1/blog/creek_landing.php";  }

	public Class<?> getFacebookClass() { return FacebookActivity.class; }
}
