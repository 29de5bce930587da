/*
 * Base preference screen for the wallpaper, whose subclasses supply the app data through
 * appData(); the constructor also publishes that data as AppBasicData.sAppData. onCreate picks the
 * window background by whether the wallpaper is set, loads the preference XML into the app's named
 * preference file and wires the edit, share, text and help buttons. In the free version it then
 * disables, unchecks or removes listed entries. The static flags sPrefsOnCreate and sPrefsActive
 * expose where the activity is in its lifecycle. onActivityResult stores the path of an image
 * picked from the media store, and decideRegionSpecifics turns off promotion and the welcome page
 * for some language and SIM country codes.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.bridevan.wallpaper.mainlib.AdsMaster;
import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.AppDataSource;
import com.bridevan.wallpaper.mainlib.DroidTecAbstractLiveWallpaper;
import com.bridevan.wallpaper.mainlib.DroidTecGlRenderer;
import com.bridevan.wallpaper.mainlib.StaticUtil;

import java.util.Locale;

public abstract class DroidTecLiveWallpaperSettings extends PreferenceActivity
                           implements SharedPreferences.OnSharedPreferenceChangeListener,
                                      AppDataSource
{
   /**
    * Request code matched in onActivityResult for an image chosen from the media store.
    */
   private static final int MEDIA_IMAGE_REQUEST_CODE = 1;

   static final int SCORE_DIALOG_ID     = 2;

   /**
    * Global flags read by other classes. mShowPromo starts as the free-version flag, and
    * decideRegionSpecifics can clear both it and mShowWelcome.
    */
   public static boolean mShowPromo           = false;
   public static boolean mShowWelcome         = true;
   public static boolean mNoMoney             = false;
   /**
    * sPrefsOnCreate is true only while onCreate runs. sPrefsActive is true from onCreate or
    * onResume until onPause or onDestroy.
    */
   public static boolean sPrefsOnCreate       = false;
   public static boolean sPrefsActive         = false;

   private SharedPreferences mSharedPrefs;


////////  INTERFACE  //////////////////////////////



   public DroidTecLiveWallpaperSettings()
   {
      super();

      mShowPromo = appData().isFree();
      // Published at construction so code reading AppBasicData.sAppData uses this app's data.
      AppBasicData.sAppData = appData();
   }



   /**
    * Called when the activity is first created.
    */
   @Override
   protected void onCreate(Bundle icicle)
   {
      sPrefsOnCreate =true;
      super.onCreate(icicle);
      sPrefsActive = true;

      RateDialogActivity.appLaunched (this, appData());

      AnalyticsMaster.trackActLocation("prefs");

      // Doing here some adjustments according to the wallpaper state
      if ( StaticUtil.checkIsWallpaperSet(this) )
      {
         // A transparent background plus FLAG_SHOW_WALLPAPER lets the set wallpaper show behind
         // the list. Otherwise the screen is plain black.
         getWindow().setBackgroundDrawable(new ColorDrawable(0));
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
      }
      else
         getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

      // MODE_MULTI_PROCESS makes the framework reload the file when another process has changed
      // it.
      mSharedPrefs = getSharedPreferences(appData().SHARED_PREFS_NAME(), MODE_MULTI_PROCESS);

      // Points the preference manager at the same named file, so entries from the XML read and
      // write the store the listener watches.
      getPreferenceManager().setSharedPreferencesName(appData().SHARED_PREFS_NAME());
      addPreferencesFromResource(appData().PREFERENCES_XML());

      // Set up a listener whenever a key changes.
      // You can handle the change inside.
      mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

      Preference button = findPreference("editprefbutton");
      if (button != null)
      {
         button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
         {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
               AnalyticsMaster.trackEventButtonPressed("prefs_edit");
               // Acts only when some engine has been used. Otherwise nothing happens, but the
               // click still counts as handled.
               DroidTecAbstractLiveWallpaper.DroidTecGLEngine act = DroidTecAbstractLiveWallpaper.getLastUsedInstance();
               if ( act != null )
               {
                  DroidTecGlRenderer renderer = act.getRenderer();
                  if ( renderer != null )
                     renderer.showEditScreen();
               }
               return true;
            }
         });
      }

      button = findPreference("shareprefbutton");
      if (button != null)
      {
         button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
         {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
               AnalyticsMaster.trackEventButtonPressed("prefs_share_screenshot");
               DroidTecAbstractLiveWallpaper.DroidTecGLEngine act = DroidTecAbstractLiveWallpaper.getLastUsedInstance();
               if ( act != null )
               {
                  // The settings screen is closed before the engine starts sharing.
                  DroidTecLiveWallpaperSettings.this.finish();
                  act.shareContent();
               }
               return true;
            }
         });
      }

      button = findPreference("writeprefbutton");
      if (button != null)
      {
         button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
         {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
               AnalyticsMaster.trackEventButtonPressed("prefs_edit_user_text");
               Intent textDialog = new Intent(DroidTecLiveWallpaperSettings.this, TextDisplayDialogActivity.class);
               textDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               // The flag is set before the start, so the dialog activity can tell it was opened
               // from here.
               TextDisplayDialogActivity.sStartFromActivePrefs = true;
               DroidTecLiveWallpaperSettings.this.startActivity(textDialog);
               return true;
            }
         });
      }

      button = findPreference("sosbutton");
      if (button != null)
      {
         button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
         {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
               AnalyticsMaster.trackEventButtonPressed("prefs_goto_sos");
               // Opens a browser on a help page whose path ends with the app's REFERRER_SOS()
               // value.
               Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.wallpaper-maker.example" + appData().REFERRER_SOS()));
               DroidTecLiveWallpaperSettings.this.startActivity(browserIntent);
               return true;
            }
         });
      }

      // The free-version restrictions run after all preferences are loaded, because they look
      // entries up by key.
      if ( appData().isFree() )
         disableFreeVersion();

      sPrefsOnCreate = false;
   }

   private void disableFreeVersion()
   {
      // Each array is applied on its own, and keys with no matching preference are ignored by the
      // helpers.
      String[] disableKeys = appData().disableKeysFree();
      String[] deselectKeys = appData().deselectKeysFree();
      String[] removeKeys = appData().removeKeysFree();
      for ( String key : disableKeys ) disableEntry(key);
      for ( String key : deselectKeys ) deselectEntry(key);
      // removeKeys holds pairs of preference key and category key
      for ( int i=0 ; i+1<removeKeys.length ; i+=2 )
      {
          // A trailing unpaired key is skipped. With five entries, pairs (0,1) and (2,3) are
          // removed and entry 4 is ignored.
          String key = removeKeys[i];
          String cat = removeKeys[i+1];
          removeEntry(key, cat);
      }
   }


   private void deselectEntry(String key)
   {
      Preference pref = findPreference(key);
      // Only checkbox preferences are unchecked; other preference types with the key are left
      // alone.
      if ( (pref != null) && (pref instanceof CheckBoxPreference) )
      {
         CheckBoxPreference cbp = (CheckBoxPreference)pref;
         cbp.setChecked(false);
      }
   }


   private void removeEntry(String key, String cat)
   {
      Preference pref = findPreference(key);
      Preference prefCat = findPreference(cat);
      // Removal needs the category to exist and be a PreferenceCategory, and the preference is
      // only taken out of that category.
      if ( (pref != null) && (prefCat != null) &&  (prefCat instanceof PreferenceCategory) )
         ((PreferenceCategory)prefCat).removePreference(pref);
   }



   private void disableEntry(String key)
   {
      Preference pref = findPreference(key);
      if ( (pref != null) )
      {
         pref.setEnabled(false);
      }      
   }


   @Override
   protected void onDestroy()
   {
      // Unregister the listener whenever a key changes
      getPreferenceManager().getSharedPreferences()
                            .unregisterOnSharedPreferenceChangeListener(this);

      // The ad view is detached from the list before the activity is destroyed.
      AdsMaster.getInstance(this).removeAdView(getListView());
      sPrefsActive = false;
      super.onDestroy();
   }


   @Override
   protected void onPause()
   {
      super.onPause();
      sPrefsActive = false;
   }


   @Override
   protected void onResume()
   {
      super.onResume();
      sPrefsActive = true;

   }


   /**
    * When a shared preference is changed, Android framework calls this.
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      // Any preference change marks "prefs" as the analytics origin; the changed key is not used.
      AnalyticsMaster.setCameFromVar("prefs");
   }


   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // React on the return values of our started activities
      super.onActivityResult(requestCode, resultCode, data);

      // Image returns
      if (resultCode == RESULT_OK)
      {
         // Only successful results carrying MEDIA_IMAGE_REQUEST_CODE are handled; other codes are
         // ignored.
         switch (requestCode)
         {
            case MEDIA_IMAGE_REQUEST_CODE:
               // The picked image arrives as a URI, which is resolved to a file path through the
               // media DATA column.
               Uri imageUri = data.getData();

               if (null != imageUri)
               {
                  // receive by Path
                  String[] filePathColumn = {MediaStore.Images.Media.DATA};

                  // Get the cursor
                  Cursor cursor = getContentResolver().query(imageUri,
                                                             filePathColumn, null, null, null);
                  // No cursor, no row or no path column leaves r null, and nothing is stored.
                  String r = null;
                  if (cursor != null)
                  {
                     int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                     // Move to first row
                     if (cursor.moveToFirst() && columnIndex >= 0)
                        r = cursor.getString(columnIndex);
                     // Closed whether or not a path was read.
                     cursor.close();
                  }

                  if (r == null)
                     break;

                  // The resolved file path is stored under "image_select".
                  mSharedPrefs.edit().putString("image_select", r).commit();
                  mSharedPrefs.edit().putBoolean("background_new", true).commit();
                  mSharedPrefs.edit().putBoolean("background_new", false).commit();
               }
               break;
         }
      }
   }



   @Override
   public abstract AppBasicData appData();



   ////////  STATIC HELP FUNCTIONS  /////////////////////


   public static void decideRegionSpecifics(Context context, AppDataSource appData)
   {
      // Reset to the free-version flag first, so promotion can come back on a later call.
      // mShowWelcome is never set back to true here.
      mShowPromo = appData.appData().isFree();

      // If reading the locale fails, the code stays empty and matches none of the language checks
      // below.
      String languageCode="";
      try
      {
         languageCode = Locale.getDefault().getLanguage();
      }
      catch (Exception e)
      {
      }
      
      String countryCode;
      try
      {
         // Any exception here, including one from a null telephony service, falls back to the
         // language code as country.
         final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
         countryCode = tm.getSimCountryIso();
      }
      catch (Exception e)
      {
         countryCode = languageCode;
      }

      // Language codes beginning with ko, ja or zh, and a country code beginning with in, each
      // clear both flags. For example, a device with language "ja" gets neither promotion nor
      // welcome page, whatever its SIM country.
      if (languageCode.toLowerCase().startsWith("ko"))
      {
         // Korean market - no Add and no welcome page
         mShowPromo = false;
         mShowWelcome = false;
      }
      if (languageCode.toLowerCase().startsWith("ja"))
      {
         // Japanese market - no Add and no welcome page
         mShowPromo = false;
         mShowWelcome = false;
      }
      if (languageCode.toLowerCase().startsWith("zh"))
      {
         // Chinese market - no Add and no welcome page
         mShowPromo = false;
         mShowWelcome = false;
      }
      if (countryCode.toLowerCase().startsWith("in"))
      {
         // Indian market - no Add and no welcome page
         mShowPromo = false;
         mShowWelcome = false;
      }
   }

}
