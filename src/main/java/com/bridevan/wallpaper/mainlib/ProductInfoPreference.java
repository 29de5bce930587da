/*
 * Builds the promotion view for a settings screen. onCreateView either asks the app data for a
 * promo layout fed with the stored house-ad values or returns an empty LinearLayout. setHouseAds
 * replaces those static values under mHouseAdGuard, the same lock onCreateView holds while reading
 * them, so a view never gets a mix of old and new fields. createProductInfoView assembles an
 * optional start text, a row with a clickable image and a market link, and an end text.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings;

public class ProductInfoPreference extends Preference {
	
	private final Context mContext;
	/**
	 * Static lock shared by every instance; it guards the four house-ad fields below.
	 */
	private static Object mHouseAdGuard=new Object();
	private static Bitmap extrapromo_bitmap=null;
	private static String extrapromo_linkid=null;
	private static String extrapromo_starttext=null;
	private static String extrapromo_linktext=null;

	public  ProductInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout;
        // With promotion off, an empty LinearLayout is returned so the preference still has a view
        // to show.
        if(DroidTecLiveWallpaperSettings.mShowPromo) {
        	synchronized(mHouseAdGuard) {
	            layout = AppBasicData.sAppData.createProductInfoPreferenceContents(
	            		mContext
	            		,extrapromo_bitmap
	    				,extrapromo_starttext
	    				,extrapromo_linktext
	    				,extrapromo_linkid
	            		);
        	}
        } else {
	        layout=new LinearLayout(mContext);
        }
        return layout;
    }
    
	public static void setHouseAds(Bitmap promoBitmap,String starttext,String linktext
			,String linkid) {
		synchronized(mHouseAdGuard) {
			// The previous bitmap is recycled before it is replaced, so a caller must not pass the
			// same bitmap again or keep drawing the old one elsewhere.
			if(extrapromo_bitmap!=null) extrapromo_bitmap.recycle();
			extrapromo_bitmap=promoBitmap;
			extrapromo_linkid=linkid;
			extrapromo_linktext=linktext;
			extrapromo_starttext=starttext;
		}
	}

	public static View createProductInfoView(final Context context
			,final AppBasicData appData
			,String promo_starttext 
			,final int image_id
			,Bitmap image_bmp
			,String preLink
			,String linkName
			,String postLink
			,String promoEnd
			,final String appPackageName
			)
	{
		// Padding is in pixels: 14 left and right, 9 top and bottom.
		int extraSpace=14;
				
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(extraSpace, 9, extraSpace, 9);
		
		// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so these params and their
		// weight of 1 are accepted by the LinearLayout parents used here.
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.weight=1;
    	
    	TextView startText=null;
		if(promo_starttext!=null) {
			startText=new TextView(context);
			startText.setText(promo_starttext);
			startText.setTextColor(Color.WHITE);
			startText.setLayoutParams(layoutParams);
		}

		LinearLayout imageRow = new LinearLayout(context);
		imageRow.setOrientation(LinearLayout.HORIZONTAL);
		TableLayout.LayoutParams imageParams = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageParams.weight=1;	
		
		ImageView image=new ImageView(context);
		// A supplied bitmap takes precedence; image_id is only used when image_bmp is null.
		if(image_bmp!=null) {
			image.setImageBitmap(image_bmp);				
		}
        else {
        	image.setImageResource(image_id);
        }
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setAdjustViewBounds(true);
		image.setOnClickListener(new View.OnClickListener() {            	
        	@Override
			public void onClick(View v) {
				AnalyticsMaster.trackEventButtonPressed("product_info_"+appPackageName);
        		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
        				.setData(Uri.parse(StaticUtil.createMarketLink(appPackageName
        						, appData.MARKET_PREFIX()
        						, appData.REFERRER_PROMO_STD())));
                // NO_HISTORY keeps the market activity off the back stack once the user leaves it;
                // if no app can open the link, a toast is shown instead of the exception
                // propagating.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
			      		Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                	context.startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e)
                {
                	Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_LONG).show();
                }
			}
        });
		image.setLayoutParams(imageParams);
        
		TableLayout.LayoutParams textParams = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.weight=1;
        
        TextView linkText=new TextView(context);
        linkText.setText(StaticUtil.createMarketLinkHtmlMarkup(appPackageName, 
				appData.MARKET_PREFIX(), 
				appData.REFERRER_PROMO_STD(), 
				preLink, 
				linkName, 
				postLink));
        linkText.setTextSize(20);
        linkText.setTextColor(Color.WHITE);
        // LinkMovementMethod makes the link inside the generated HTML markup respond to taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        linkText.setLayoutParams(textParams);
		        
		TableLayout.LayoutParams endParams = new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		endParams.weight=1;	
		
        TextView endText=new TextView(context);
        endText.setText(promoEnd);
        endText.setTextColor(Color.WHITE);
        endText.setLayoutParams(endParams);
        
        imageRow.addView(image);
        imageRow.addView(linkText);
		
		// Children are added top to bottom: the start text only if given, then the image-and-link
		// row, then the end text.
		if(startText!=null) layout.addView(startText);
        layout.addView(imageRow);
        layout.addView(endText);
		
	    return layout;
	}

}
