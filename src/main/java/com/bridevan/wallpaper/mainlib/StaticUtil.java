/*
 * Static helpers for a live wallpaper app, grouped around a few flows. Bitmaps come from OpenGL
 * readback, rendered text, power-of-two padding or thumbnail scaling. A bitmap can be saved as a
 * private JPEG and its URI handed to a sharing activity (shareBitmap → saveJPEG →
 * launchFacebookActivity). Dialogs and links send the user to a store page, and the image dialog
 * sizes itself from the display size helpers. Rain layers are built from paired FallObjects. The
 * shared state is the static AppBasicData.sAppData, which most methods here dereference without a
 * null check, so it must be set before they run.
 */
package com.bridevan.wallpaper.mainlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridevan.wallpaper.mainlib.activity.InfoMessageActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class StaticUtil
{
    /**
     * Output goes to the debug log only when sAppData exists and has debug or logging enabled, so
     * calling this before sAppData is created does nothing instead of throwing.
     */
    public final static void Log( String logtext ) {
    	if (AppBasicData.sAppData != null && ( AppBasicData.sAppData.doDebug() || AppBasicData.sAppData.doLog() )) {
    		Log.d(AppBasicData.sAppData.TAG(), logtext );
    	}
    }

    /**
     * Reads a w by h block from the current GL framebuffer and returns it as a w×h ARGB_8888
     * bitmap, flipped vertically and with red and blue swapped to match Android's pixel layout.
     */
    public static Bitmap SavePixels(int x, int y, int w, int h, GL10 gl){    
      // The buffer holds y+h full rows because the read starts at row 0, not at y.
      int b[]=new int[(y+h)*w];
      int bt[]=new int[w*h];
      IntBuffer ib=IntBuffer.wrap(b);
      ib.position(0);
      // Rows 0..y-1 are read as well and then skipped by starting the copy loop at i=y.
      gl.glReadPixels(x, 0, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
      
      // The returned error code is ignored; the call only clears any pending GL error flag.
      gl.glGetError();
      
      // GL rows start at the bottom, Android bitmap rows at the top, so source row y+k is written
      // to target row h-k-1.
      for(int i=y, k=0; k<h; i++, k++){
        //remember, that OpenGL bitmap is incompatible with Android bitmap
        //and so, some correction need.        
        for(int j=0; j<w; j++){
          // The byte in bits 16-23 and the byte in bits 0-7 trade places while the 0xff00ff00 bits
          // stay, e.g. 0x11223344 gives pb=0x22, pr=0x440000 and pix1=0x11443322.
          int pix=b[i*w+j];
          int pb=(pix>>16)&0xff;
          int pr=(pix<<16)&0x00ff0000;
          int pix1=(pix&0xff00ff00) | pr | pb;
          bt[(h-k-1)*w+j]=pix1;
        }
      }
        
      return Bitmap.createBitmap(bt,w, h, Bitmap.Config.ARGB_8888);
    }

	/**
	 * Writes the bitmap as JPEG with quality percentOfOrg (0-100) into the app's private files
	 * directory under the given name, replacing any existing file. Returns that File, or null if
	 * opening, flushing or closing fails. The boolean result of compress is not checked.
	 */
	public static File saveJPEG(Context context, Bitmap bmp, String postcardFilename, int percentOfOrg ) {
		FileOutputStream out = null;
		
		try {
			out = context.openFileOutput(postcardFilename, Context.MODE_PRIVATE);
			bmp.compress(Bitmap.CompressFormat.JPEG, percentOfOrg, out);
			try {
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return context.getFileStreamPath(postcardFilename);
	}

	public static void shareBitmap(Context context, Bitmap bmp, String postcardFilename, boolean freeVersion, String msgText) {
		// Quality is fixed at 65 for shared images.
		File file = saveJPEG(context, bmp, postcardFilename, 65);
		if (file != null) {
			Uri uri = Uri.fromFile(file);
			if (uri != null) {
				// The file URI and message text go to the activity class configured in sAppData.
				launchFacebookActivity(context, uri, msgText);
			}
		}
	}
	
	
	
    /**
     * Picks the font size with calcFontSizeFilling, which measures with the monospace typeface,
     * then renders with the given typeface and antialiasing on. The allowed width is truncated to
     * int first.
     */
    public static Bitmap textAsBitmap(String text, int textColor, Typeface typeFace, float allowedWidth) {
    	return textAsBitmap( text, textColor, typeFace, true, calcFontSizeFilling(text, (int) allowedWidth));
    }
        
    /**
     * Returns null for null or empty text. Otherwise the bitmap is exactly as wide as the measured
     * advance and as tall as one line (descent minus the negative ascent), both rounded up.
     */
    public static Bitmap textAsBitmap(String text, int textColor, Typeface typeFace, boolean antiAlias, float textSize) {
    	Bitmap bmp = null;
    	
    	if (text != null && text.compareTo("") != 0) {
			TextPaint textPaint = new TextPaint();
	        textPaint.setTextSize(textSize);
	        textPaint.setAntiAlias(antiAlias);
	        textPaint.setColor(textColor);
	        if (typeFace != null) {
	        	textPaint.setTypeface(typeFace);
	        }
	        textPaint.setTextAlign(Paint.Align.LEFT);
	        
	        // Get text dimensions
	        Rect textBounds = new Rect();
	        textPaint.getTextBounds(text, 0, text.length() ,textBounds);
       
	        int textWidthInt = textBounds.width();
	        int textHeightInt = textBounds.height();
	        
	        float textWidth = textPaint.measureText(text);
	        float descent = textPaint.descent();
	        float ascent = textPaint.ascent();
	        
	    	// Adding 0.99 before truncating rounds up, e.g. a width of 120.3 gives 121.
	    	textWidthInt = (int) (textWidth + 0.99f);
	    	// With ascent -18.5 and descent 4.2 the height is (int)(4.2+0.99+18.5)=23.
	    	int textHeightLineInt = (int) (descent + 0.99f - ascent);
	        
	        bmp = Bitmap.createBitmap(textWidthInt, textHeightLineInt, Bitmap.Config.ARGB_8888);
	        
	        Canvas canvas = new Canvas(bmp);
	        // Clears to fully transparent so only the glyphs are opaque.
	        bmp.eraseColor(0);
	        // The baseline sits descent above the bottom edge (23-4.2=18.8 in the example above),
	        // so descenders fit inside the bitmap.
	        canvas.drawText(text, 0, textHeightLineInt - textPaint.descent(), textPaint);
    	}
    	
        return bmp;
    }

    /**
     * Linear search upward from size 8 in steps of 1. It returns the first size whose monospace
     * text bounds reach pxFillX, so the text may end up slightly wider than pxFillX. Null or empty
     * text returns 8, and so does any pxFillX already reached at size 8.
     */
    public static int calcFontSizeFilling(String text, int pxFillX) {
    	int fontsize = 8;
        
    	if (text != null && text.compareTo("") != 0) {
    		fontsize = 8;
            // Get text dimensions
            Rect textBounds = new Rect();
       
            for (;;) {
            	Paint textPaint = new Paint();
                textPaint.setTextSize(fontsize);
                textPaint.setAntiAlias(true);
                textPaint.setARGB(0xff, 0x00, 0x00, 0x00);
                textPaint.setTypeface(Typeface.MONOSPACE);
                textPaint.setTextAlign(Paint.Align.LEFT);
            	
            	textPaint.getTextBounds(text, 0, text.length() ,textBounds);
            	// The 500 cap bounds the loop even when pxFillX can never be reached.
            	if (textBounds.width() >= pxFillX || fontsize >= 500) {
            		break;
            	}
            	fontsize++;
            }
        }
    	
    	return fontsize;
    }
    
	/**
	 * Pads the bitmap up to the next power of two in each dimension, keeping the original at the
	 * top-left, e.g. 300×200 becomes 512×256.
	 */
	public static Bitmap genPowerOfTwoBmp(Bitmap bmp) {
		Canvas wideBmpCanvas;
		Bitmap wideBmp = null;
		int width = 0, height = 0;
		int biggerWidth, biggerHeight;

		width = bmp.getWidth();
		height = bmp.getHeight();
		
		biggerWidth = getBiggerPower2(width);
		biggerHeight = getBiggerPower2(height);
		// On OutOfMemoryError wideBmp stays null and the input bitmap is returned unchanged.
		try {
			wideBmp = Bitmap.createBitmap(biggerWidth, biggerHeight,
					bmp.getConfig());
		} catch (OutOfMemoryError e) {

		}

		if (wideBmp != null) {
			wideBmpCanvas = new Canvas(wideBmp);
			Rect src = new Rect(0, 0, width, height);
			Rect dest = new Rect(src);
			wideBmpCanvas.drawBitmap(bmp, src, dest, null);
			// On success the input bitmap is recycled, so callers must use only the returned
			// bitmap afterwards.
			bmp.recycle();
			bmp = wideBmp;
		}
		return bmp;
	}
    
    /**
     * Returns the smallest power of two not below num: 5 gives 8, 8 gives 8, and num ≤ 1 gives 1.
     */
    private static int getBiggerPower2(int num) {
    	int i = 1;
    	while (i < num) {
    		i *= 2;
    	}
    	
    	return i;
    }
    
    
    
  public static void showPreferences( Context context, Class cls ) {
	  	Intent settingsActivity = new Intent(context, cls);
	  	// FLAG_ACTIVITY_NEW_TASK allows starting the activity from a non-Activity context such as
	  	// a wallpaper service.
	  	settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(settingsActivity);
  }

  public static void showStartSettings(Context context) {
		  // Requires sAppData to be set; the target class comes from it.
		  Intent settingsActivity = new Intent(context, AppBasicData.sAppData.START_SETTINGS_CLASS());
		  settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		  context.startActivity(settingsActivity);
	  }
  
  public static int getBlendColor(int orgColor, int modifyingColor) {
	  // With fraction 1 the result is a pure multiply, e.g. red 200 with modifier red 128 gives
	  // (int)(200·128/255)=100.
	  return getBlendColor( orgColor, modifyingColor, 1.0f);
  }
  
  /**
   * Multiplies each ARGB channel of orgColor by factor = mod/255·f + (1−f), so f=0 returns
   * orgColor and f=1 is a plain multiply. With f in [0,1], no channel exceeds its original value.
   */
  public static int getBlendColor(int orgColor, int modifyingColor, float modifyingFraction) {
	  int colorRed   = getBlendColorFraction(Color.red(orgColor), Color.red(modifyingColor), modifyingFraction);
	  int colorGreen = getBlendColorFraction(Color.green(orgColor), Color.green(modifyingColor), modifyingFraction);
	  int colorBlue  = getBlendColorFraction(Color.blue(orgColor), Color.blue(modifyingColor), modifyingFraction);
	  int colorAlpha = getBlendColorFraction(Color.alpha(orgColor), Color.alpha(modifyingColor), modifyingFraction);
	  
	  return Color.argb(colorAlpha, colorRed, colorGreen, colorBlue);
  }
  
  private static int getBlendColorFraction( final int orgColorValue, final int modifyingColorValue, final float modifyingFraction ) {
	  // Example: org 200, mod 128, f=0.5 gives factor 0.502·0.5+0.5≈0.751 and a result of
	  // (int)150.2=150.
	  final float diffFraction = ((float)modifyingColorValue)/255.0f * modifyingFraction + (1.0f-modifyingFraction);
	  final int colorFraction = (int) (((float)orgColorValue) * diffFraction);
	  return colorFraction;
  }
    protected static Spanned createLinkHtmlMarkup( String linkTarget, String preLinkText, String linkText, String postLinkText ) {
	  // The parts are concatenated without escaping, so any markup in the texts is parsed as HTML,
	  // and a space is added on each side of the anchor.
	  String htmlTextQuelle = preLinkText + " <a href=\"" + linkTarget + "\">" +  linkText + "</a> " + postLinkText;
	  return Html.fromHtml(htmlTextQuelle);
  }
  
  protected static Spanned createMarketLinkHtmlMarkup( String appPackageId, String marketPrefix, String referrer, String preLinkText, String linkText, String postLinkText ) {
	  String linkTarget = createMarketLink(appPackageId, marketPrefix, referrer);
	  return createLinkHtmlMarkup(linkTarget, preLinkText, linkText, postLinkText);
  }
  
  
  public static void showInMarket( Context context, String appPackageId, String marketPrefix, String referrer ) {
		// Unlike showPreferences, no FLAG_ACTIVITY_NEW_TASK is set here.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createMarketLink( appPackageId, marketPrefix, referrer )));
		// NO_HISTORY keeps the store activity out of the back stack once the user leaves it.
		marketIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
		context.startActivity(marketIntent);
  }

  public static String createMarketLink( String appPackageId, String marketPrefix, String referrer ) {
	  // Plain concatenation: the prefix and referrer must already carry whatever separators the
	  // target URI needs.
	  return marketPrefix + appPackageId + referrer;
  }
  
  public static void showInfoMessage(Context context, final String message, final String title, final boolean errorMsg) {
	  InfoMessageActivity.showInfoMessage(context, message, title, errorMsg);
  }

  
  

  public static void launchFacebookActivity(Context context, Uri imageUri, String msgText) {
		Intent facebookIntent = new Intent(context, AppBasicData.sAppData.getFacebookClass());
        // The receiving activity reads the image URI as a string under "image_uri" and the message
        // text under "image_data".
        facebookIntent.putExtra("image_uri", imageUri.toString());
        facebookIntent.putExtra("image_data", msgText);
        // NO_USER_ACTION stops the launch from being treated as a user-initiated leave of the
        // current activity (no onUserLeaveHint).
        facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(facebookIntent);
  }
  
  public static SharedPreferences getPrefs(Context context) {
		// MODE_MULTI_PROCESS asks the framework to reload the file when another process has
		// written to it, so settings and the wallpaper process see each other's changes.
		return context.getSharedPreferences( AppBasicData.sAppData.SHARED_PREFS_NAME(), Context.MODE_MULTI_PROCESS );
  }

    /**
     * Defaults: white add color, full external-color fraction, alpha 1 and no rotation.
     */
    public static void createRainLayer(GL10 mGL, ArrayList<FallObject> rainObjects, Texture rainTexture, int dropFallTime,
    		float dropSteep, float distanceZ ) {
    	createRainLayer( mGL, rainObjects, rainTexture, dropFallTime,
        		dropSteep, distanceZ, Color.WHITE, 1.0f, 1.0f, false);
    }

    public static void createRainLayer(GL10 mGL, ArrayList<FallObject> rainObjects, Texture rainTexture, int dropFallTime,
    		float dropSteep, float distanceZ, int basicAddColor, float allowFractionExternalAddColor, float alpha ) {
    	createRainLayer( mGL, rainObjects, rainTexture, dropFallTime,
        		dropSteep, distanceZ, basicAddColor, allowFractionExternalAddColor, alpha, false);
    }
    
    /**
     * Builds two FallObjects sharing texture, fall time, depth and steepness; they differ in their
     * last constructor argument (0 vs 0.5) and optionally in rotation. Both are appended to
     * rainObjects, drop1 first.
     */
    public static void createRainLayer(GL10 mGL, ArrayList<FallObject> rainObjects, Texture rainTexture, int dropFallTime,
    		float dropSteep, float distanceZ, int basicAddColor, float allowFractionExternalAddColor, float alpha, boolean rotateObjects ) {
    	FallObject drop1 = new FallObject(mGL, dropFallTime,
    			rainTexture, 1.f, 0, -1, distanceZ, dropSteep, 0);
    	FallObject drop2 = new FallObject(mGL, dropFallTime,
    			rainTexture, 1.f, 0, -1, distanceZ, dropSteep, 0.5f);
    	
    	drop1.setBasicAddColor( basicAddColor );
    	drop2.setBasicAddColor( basicAddColor );
    	drop1.setAllowFractionExternalAddColor(allowFractionExternalAddColor  );
    	drop2.setAllowFractionExternalAddColor(allowFractionExternalAddColor  );
    	
    	drop1.setAlpha( alpha );
    	drop2.setAlpha( alpha );

    	drop1.setAlwaysVisible(true);
    	drop2.setAlwaysVisible(true);
    	if( rotateObjects ) {
    		drop2.setRotation(180);
    	}
    	// drop1 takes drop2's start value, which is why this runs only after both objects exist.
    	drop1.setStart( drop2.getStart() );
    	rainObjects.add(drop1);
    	rainObjects.add(drop2);
    }
    
    /**
     * The inflated layout's root must be a LinearLayout, or the cast throws. OK opens this app's
     * store page with the standard promo referrer, while Cancel and back-out record separate
     * analytics events and do nothing else.
     */
    public static AlertDialog showTeaserTextDialog(final Context context, final String parentActivityName, final int teaserLayoutId) {
    	LayoutInflater li = (LayoutInflater 
                   ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		LinearLayout teaserLayout = (LinearLayout) li.inflate(teaserLayoutId, null);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(parentActivityName); 
		alert.setView(teaserLayout);
		alert.setPositiveButton(context.getString(R.string.teaserok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			AnalyticsMaster.trackEventButtonPressed("teaser_ok");
			StaticUtil.showInMarket( context, context.getString(R.string.app_package_full_id), AppBasicData.sAppData.MARKET_PREFIX(), AppBasicData.sAppData.REFERRER_PROMO_STD() );
		  }
		});
	
		alert.setNegativeButton(context.getString(R.string.teasercancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			AnalyticsMaster.trackEventButtonPressed("teaser_cancel");
		  }
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				AnalyticsMaster.trackEventButtonPressed("teaser_away");
			}
		});
		
		// The dialog view is tracked before it is shown, and the shown dialog is returned so the
		// caller can dismiss it.
		AnalyticsMaster.trackActLocation("teaser_dialog");
		return alert.show();
    }

    /**
     * Wraps the store-page launch in a Callback and reuses the generic image dialog with the
     * teaser OK label.
     */
    public static AlertDialog showTeaserTextDialog(final Context context, final int titleId, final int imageId, final int textId) {
      Callback callback = new Callback () {
		@Override
		public void call() {
            StaticUtil.showInMarket( context, context.getString(R.string.app_package_full_id), AppBasicData.sAppData.MARKET_PREFIX(), AppBasicData.sAppData.REFERRER_PROMO_STD() );
		}
      };
      return showImageTextDialog(context, callback, titleId, imageId, textId, R.string.teaserok);
    }
    
    /**
     * Shows an image above text in a dialog. Both the OK button and a tap on the text or image run
     * the callback, but only the button closes the dialog. Every event name embeds the resolved
     * title string.
     */
    public static AlertDialog showImageTextDialog(final Context context, final Callback callback, final int titleId, final int imageId, final int textId, final int okId) {
    	final String titleString = context.getString(titleId);
    	LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		LinearLayout teaserLayout = (LinearLayout) li.inflate(R.layout.image_with_text, null);

		TextView text = (TextView) teaserLayout.findViewById(R.id.GenericTextView);
		text.setText(textId);

    	

		Drawable image = context.getResources().getDrawable(imageId);
		int imageHeight = image.getIntrinsicHeight();
		int imageWidth = image.getIntrinsicWidth();
		// The image limit is the smaller of 90% of the display width and 55% of its height, e.g.
		// 1080×1920 gives min(972, 1056)=972.
		int imgSize = (int) Math.min(getDisplayWidth(context) * 0.9f, getDisplayHeight(context) * 0.55f);
		// Each side is clamped on its own, so a 1200×800 image becomes 972×800 and its aspect
		// ratio can change.
		image.setBounds(0, 0, Math.min(imgSize, imageWidth), Math.min(imgSize, imageHeight));
		// setCompoundDrawables uses the drawable's bounds as set, which is why setBounds must come
		// first.
		text.setCompoundDrawables(null, image, null, null);
		
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("dialog_image_text_" + titleString + "_ok_image");
				callback.call();
			}});

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(titleString); 
		alert.setView(teaserLayout);
		alert.setPositiveButton(context.getString(okId), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			AnalyticsMaster.trackEventButtonPressed("dialog_image_text_" + titleString + "_ok");
			callback.call();
		  }
		});
	
		alert.setNegativeButton(context.getString(R.string.teasercancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			AnalyticsMaster.trackEventButtonPressed("dialog_image_text_" + titleString + "_cancel");
		  }
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				AnalyticsMaster.trackEventButtonPressed("dialog_image_text_" + titleString + "_away");
			}
		});
		
		AnalyticsMaster.trackActLocation("dialog_image_text_" + titleString);
		return alert.show();
    }
    
    /**
     * Check if our service is already set as the current live wallpaper
     *
     * @return true if our live wallpaper is in use
     */
    public static boolean checkIsWallpaperSet (Context context) {
    	boolean settingsDirect = false;
        
        String namePackageWP = null;
        String namePackageActivity = null;
    		
    	WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
    	WallpaperInfo wallpaperInfo = null;
    	if (wallpaperManager != null) {
    		wallpaperInfo = wallpaperManager.getWallpaperInfo();
    	}
        // getWallpaperInfo is null for a static wallpaper, so the result is then false.
        if (wallpaperInfo != null) {
	        ServiceInfo service = wallpaperInfo.getServiceInfo();
	        if (service != null) {
	        	namePackageWP = service.packageName;
	        }
	        namePackageActivity = context.getPackageName();
	        
	        // Any live wallpaper service from this context's package counts as a match.
	        if (namePackageActivity != null && namePackageWP != null && namePackageActivity.compareTo(namePackageWP) == 0) {
	        	settingsDirect = true;
	        }
    	}
        return settingsDirect;
    }

    /**
     * A fraction of 1 skips cropping.
     */
    public static Bitmap createThumbBitmap(Bitmap bitmap, int maxSize) {
    	return createThumbBitmap(bitmap, maxSize, 1.0f);
    }
    
    	/**
    	 * Optionally crops to the centered fraction, then scales so the longer side is at most
    	 * maxSize, never enlarging. Returns null for null input or on OutOfMemoryError, and never
    	 * recycles the input.
    	 */
    	public static Bitmap createThumbBitmap(Bitmap bitmap, int maxSize, float allowedFractionCentered) {
    		Bitmap bitmapCopy = null, bitmapCenter = null;
    		if (bitmap != null) {
		    	float ratio, scaleRatio;
		    	int width = bitmap.getWidth(), height = bitmap.getHeight();
		    	
		    	if (allowedFractionCentered < 1.0f) {
		    		// crop fraction on each side to keep the centered part
		    		ratio = (1.0f - allowedFractionCentered) / 2.0f;
		    		
			    	int xBegin = (int) (((float)width) * ratio);
			    	int yBegin = (int) (((float)height) * ratio);
		    		int xSize = (int) (width * (1.0f - ratio*2f));
		    		int ySize = (int) (height * (1.0f - ratio*2f));
		        	try {
						bitmapCenter = Bitmap.createBitmap(bitmap, xBegin, yBegin, xSize, ySize);
					} catch (java.lang.OutOfMemoryError e) {
					}
		    	}
	
		    	// The scale and target size come from the uncropped dimensions, so a cropped
		    	// center is stretched to that size. For 1000×500 with maxSize 200 and fraction
		    	// 0.5, the 500×250 crop is scaled to 200×100.
		    	scaleRatio = (float)maxSize / Math.max(width, height);
		    	if (scaleRatio < 1.0f) {
		    		height = (int) (((float)height) * scaleRatio);
		    		width = (int) (((float)width ) * scaleRatio);
		    	}
		    	try {
					// Filtering is off, so scaling uses nearest-neighbour sampling.
					bitmapCopy = Bitmap.createScaledBitmap(bitmapCenter != null ? bitmapCenter : bitmap, width, height, false);
				} catch (java.lang.OutOfMemoryError e) {
				}
		    	if (bitmapCenter != null) {
		    		// The temporary crop is released once the scaled copy exists.
		    		bitmapCenter.recycle();
		    	}
    		}

    		return bitmapCopy;
    	}
    	
    	
    	/**
    	 * Display.getSize is missing on older platform levels; the NoSuchMethodError is caught and
    	 * the older getWidth is used, which is why the NewApi lint warning is suppressed.
    	 */
    	@SuppressLint("NewApi")
		public static int getDisplayWidth(Context context) {
    		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();  
			int widthPixels;
			try {
			 Point outSize = new Point();
			 display.getSize(outSize);
			 widthPixels = outSize.x;	
			}catch (UnsupportedOperationException | NoSuchMethodError e) {
			 widthPixels = display.getWidth();	
			}
    		return widthPixels;
    	}
    	
    	/**
    	 * Mirrors getDisplayWidth for the height, with the same getHeight fallback.
    	 */
    	@SuppressLint("NewApi")
		public static int getDisplayHeight(Context context) {
    		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();  
			int heightPixels;
			try {
			 Point outSize = new Point();
			 display.getSize(outSize);
			 heightPixels = outSize.y;	
			}catch (UnsupportedOperationException | NoSuchMethodError e) {
			 heightPixels = display.getHeight();	
			}
    		return heightPixels;
    	}
}
