/*
 * Receives a VIEW intent whose link carries an "imgdata=" payload, extracts that payload and
 * stores it in shared preferences for the wallpaper to pick up. Shortened links are first resolved
 * to their long form over HTTP, and the payload is extracted when the callback returns. When the
 * wallpaper is already active the user confirms in a dialog before the payload is stored;
 * otherwise the wallpaper settings are opened and the payload is stored at once. The activity
 * finishes whenever there is no data, no payload, or the user has answered.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.AppDataSource;
import com.bridevan.wallpaper.mainlib.Callback;
import com.bridevan.wallpaper.mainlib.HttpMaster;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.StaticUtil;

import java.util.List;

public abstract class DesignManageActivity extends Activity implements AppDataSource {

	private static Object sWatcher = new Object();

	/**
	 * The subclass's appData() runs here, before onCreate, so AppBasicData.sAppData is already set
	 * when analytics and the rest of the activity run.
	 */
	public DesignManageActivity() {
		AppBasicData.sAppData = appData();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AnalyticsMaster.trackActLocation("design_manage_activity");
    	
        setContentView(new LinearLayout(this));
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);

        Intent intent = getIntent(); 

        // Only ACTION_VIEW intents are accepted; any other action ends onCreate with an exception
        // instead of finishing quietly.
        if (!intent.getAction().equals(Intent.ACTION_VIEW))
        	throw new RuntimeException("Should not happen");

        Uri data = this.getIntent().getData();
        if (data != null) {
        	boolean isShortened = false;
        	List<String> path = data.getPathSegments();
        	// A path segment containing "appmaker_rnd" marks a shortened link, whose last
        	// segment is sent to the resolver.
        	for (String seg : path)
        		if ((seg != null) && seg.contains("appmaker_rnd")) {
        			isShortened = true;
        			break;
        		}
        	if (isShortened) {
        		// shortened link: resolve the long URL first
        		HttpMaster.getLongUrlIsgd(data.getLastPathSegment(), new Callback() {
					public void call(String data) {
						// A resolved URL that is null or contains "Error:" carries no payload,
						// and the activity then closes.
						if ((data != null) && !data.contains("Error:"))
							DesignManageActivity.this.setUserData(data);
						else
							finish();
					}
				});
        	} else
        		setUserData(data);
        } else
        	finish();
    }
	
	private void setUserData(String data) {
		setUserData(Uri.parse(data));
	}

	private void setUserData(Uri data) {
        String imgDataPayload = null;
        if (data != null) {
        	String dataString = data.toString();
        	if (dataString != null) {
        		// The payload runs from just past "imgdata=" (8 characters) to the next "&" or the
        		// end. For example, "...?imgdata=abcdefghijkl&x=1" yields "abcdefghijkl".
        		int imgdatapayloadstart = dataString.indexOf("imgdata=");
        		if (imgdatapayloadstart >= 0) {
        			imgdatapayloadstart += 8;
        			int imgdatapayloadend = dataString.indexOf("&", imgdatapayloadstart);
        			if (imgdatapayloadend < 0)
        				imgdatapayloadend = dataString.length();
        			imgDataPayload = dataString.substring(imgdatapayloadstart, imgdatapayloadend);
        		}
        	}
        }
        
        if (imgDataPayload != null) {
        	StaticUtil.Log(imgDataPayload);
    		// Without an active wallpaper there is no dialog; the settings screen is opened and
    		// the payload is stored straight away.
    		if (!StaticUtil.checkIsWallpaperSet(this)) {
    			StaticUtil.showStartSettings(this);
    			// retry storing up to three times
    			for (int i = 0; i < 3; ++i)
    				if (setAlternativeUserObjectData(imgDataPayload))
    					break;
    			finish();
    		} else
    			showInfoDialog(imgDataPayload, imgDataPayload.length() / 6);
        } else
        	finish();
	}

	private void showInfoDialog(final String imgDataPayload, int numObjects) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.set_objects));

		alertDialogBuilder.setMessage(getString(R.string.set_received_moving_objects, numObjects)).setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Confirming stores the payload with the same up-to-three-attempt loop;
						// the activity finishes whether or not any attempt succeeded.
						for (int i = 0; i < 3; ++i)
							if (setAlternativeUserObjectData(imgDataPayload)) 
								break;
						finish();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Returns the commit() result, or false when no preferences are available. Each store
	 * overwrites the single "alternative_img_data1" slot and records the current time beside it.
	 */
	private boolean setAlternativeUserObjectData(String imgDataPayload) {
		SharedPreferences prefs = StaticUtil.getPrefs(this);
		return (prefs != null) 
			? prefs.edit().putString("alternative_img_data1", imgDataPayload)
							.putLong("alternative_img_data1_timestamp", System.currentTimeMillis()).commit()
			: false;
	}

    @Override
    protected void onPause() {
    	super.onPause();
    }

    /**
     * Subclasses supply the app data; it is called from the constructor, so it must not depend on
     * state set up in onCreate.
     */
    @Override
    public abstract AppBasicData appData();

}
