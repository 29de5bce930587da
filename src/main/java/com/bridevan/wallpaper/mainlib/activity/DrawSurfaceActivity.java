/*
 * Runs the paint editor over the live wallpaper, keeping one active instance in a static field
 * under TextDisplayDialogActivity.sBeachActLock. Touch events and button clicks are forwarded to
 * every engine in the static receiver list, and through each engine's renderer to its user editor
 * when one exists. On a free build where editing is full-version only, a teaser dialog is shown
 * instead, and closing it ends the activity. All exit paths go through shutdownActivity, which
 * notifies the editors, clears the static instance and finishes.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.DroidTecAbstractLiveWallpaper;
import com.bridevan.wallpaper.mainlib.DroidTecGlRenderer;
import com.bridevan.wallpaper.mainlib.IUserEdit;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.StaticUtil;

import java.util.ArrayList;

public class DrawSurfaceActivity extends Activity {

	/**
	 * When set, it suppresses the next non-forced shutdown; shutdownActivity clears it again on
	 * every call.
	 */
	public static boolean sServicePausedOnce = false;
	/**
	 * The one active editor instance; it is read and replaced only while holding sBeachActLock.
	 */
	public static DrawSurfaceActivity sDrawSurfaceActivity = null;
	/**
	 * Engines register here to receive touch, swipe and edit events; every forwarding loop walks
	 * the whole list.
	 */
	public static ArrayList <DroidTecAbstractLiveWallpaper.DroidTecGLEngine> sTouchEventReceiverList = new ArrayList <DroidTecAbstractLiveWallpaper.DroidTecGLEngine>();

	/**
	 * While true, losing window focus closes the activity. It is cleared once the window is set up
	 * in onCreate and set again by shutdownActivity.
	 */
	private boolean mNoDialogOpen = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new instance force-closes any previous one, so at most one editor stays registered.
        synchronized (TextDisplayDialogActivity.sBeachActLock) {
        	if (sDrawSurfaceActivity != null) {
        		sDrawSurfaceActivity.shutdownActivity(true);
        		sDrawSurfaceActivity = null;
        	}
        
        	// Starting is refused when sDoNotStart is set, unless the start came from the active
        	// preferences.
        	if (TextDisplayDialogActivity.sDoNotStart && !TextDisplayDialogActivity.sStartFromActivePrefs) {  
        		shutdownActivity(true);
        		return;
        	} else
        		sDrawSurfaceActivity = this;
        }
		AnalyticsMaster.trackEventStateChange("EditorActivity", (AppBasicData.sAppData.isFree()) ? "open_free" : "open_full");
        AnalyticsMaster.trackActLocation("draw_surface_activity");

		RateDialogActivity.appLaunched(this, AppBasicData.sAppData);

		setContentView(new LinearLayout(this));
        
	    try {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	        mNoDialogOpen = false;
	        
			// Free builds with edit mode locked get only the teaser, and dismissing it closes the
			// editor.
			if (AppBasicData.sAppData.EDIT_MODE_FULLVERSION_ONLY() && AppBasicData.sAppData.isFree()) { 
		    	AlertDialog dialog = 
					StaticUtil.showTeaserTextDialog(this, R.string.teaserdialog_edit_title, AppBasicData.sAppData.TEASER_IMAGE_EDIT(), AppBasicData.sAppData.TEASER_TEXT_EDIT());
		    	dialog.setOnDismissListener(
							new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									shutdownActivity(true);
								}
				        });
			} else {
				// Subclasses may return a ready view; otherwise the layout id is inflated, which
				// by default is the draw surface frame.
				View view = prepareGetLayoutView();
				if (view != null) 
					setContentView(view);
				else
					setContentView(prepareGetLayoutId());
			}

	    } catch (Exception e) {
	    	StaticUtil.Log("DrawSurfaceActivity failed: " + e.getMessage());
	    	e.printStackTrace();
	    	
			shutdownActivity(true);
	    }
    }

	protected View prepareGetLayoutView() {
		return null;
	}

	protected int prepareGetLayoutId() {
		return R.layout.draw_surface_frame;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A focus loss closes the editor non-forced only when mNoDialogOpen is true; the flag is
		// cleared in onCreate, so this applies after a shutdown has set it again.
		if (!hasFocus)
			if (mNoDialogOpen) 
				shutdownActivity(false);

		super.onWindowFocusChanged(hasFocus);
	}

	public void onClickSwipeLeft(View v) {
		for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine engine : sTouchEventReceiverList) {
			engine.swipeFixed(false);
		}
	}

	public void onClickSwipeRight(View v) {
		for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine engine : sTouchEventReceiverList) {
			engine.swipeFixed(true);
		}
	}

	public void onResetPaint(View v) {
		for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList) {
			DroidTecGlRenderer renderer = receiver.getRenderer();
			if (renderer != null) {
				IUserEdit editor = renderer.getUserEditor();
				if (editor != null)
					editor.resetUserPainting();
			}
		}
	}

	public void onRevertPaint(View v) {
		for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList) {
			DroidTecGlRenderer renderer = receiver.getRenderer();
			if (renderer != null) {
				IUserEdit editor = renderer.getUserEditor();
				if (editor != null)
					editor.revertToSaved();
			}
		}
	}

	public void onExitDrawMode(View v) {
		AnalyticsMaster.trackEventButtonPressed("edit_exit");
		shutdownActivity(true);
	}

	public void onPostFacebook(View v) {
		AnalyticsMaster.trackEventButtonPressed("edit_post_facebook");
		gotoFacebookPosting();
	}

	private void sendEditorClosed() {
		for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList) {
			DroidTecGlRenderer renderer = receiver.getRenderer();
			if (renderer != null) {
				IUserEdit editor = renderer.getUserEditor();
				if (editor != null)
					editor.onEditorClosed();
			}
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent e) {
		boolean retVal;
		// In locked free mode touches are not forwarded and not passed to the superclass.
		if (AppBasicData.sAppData.EDIT_MODE_FULLVERSION_ONLY() && AppBasicData.sAppData.isFree()) { 
			retVal = false;
		} else {
			retVal = false;
			synchronized (TextDisplayDialogActivity.sBeachActLock) {
				for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList) {
					// Results are OR-ed, so the event counts as handled if any engine consumed it.
					// The superclass sees it only when none did.
					retVal |= receiver.processTouchEvent(e);
				}
				// Editor actions run for every touch, under the same lock that guards the active
				// instance, whether or not an engine consumed it.
				executeEditAction(e);
			}
			if (!retVal)
				retVal = super.onTouchEvent(e);
		}
		return retVal;
    }

	private void executeEditAction(MotionEvent event) {
		for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList) {
			DroidTecGlRenderer renderer = receiver.getRenderer();
			if (renderer != null) {
				IUserEdit editor = renderer.getUserEditor();
				if (editor != null)
					editor.executeEditAction(event);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		shutdownActivity(true);
		super.onDestroy();
	}

	@Override
    protected void onPause() {
		shutdownActivity(false);
    	super.onPause();
    }

	protected void shutdownActivity(boolean forced) {
		// A forced call always shuts down; a non-forced one is skipped while sServicePausedOnce is
		// set. Either way the flag is reset afterwards, so only one pause is ever skipped.
		if (forced || !sServicePausedOnce) {
			AnalyticsMaster.trackEventStateChange("EditorActivity", (AppBasicData.sAppData.isFree()) ? "close_free" : "close_full");
			sendEditorClosed();
			synchronized (TextDisplayDialogActivity.sBeachActLock) {
				// Only the registered instance clears the static state, so an older instance
				// closing late cannot unregister a newer one.
				if (sDrawSurfaceActivity == this) {
					sDrawSurfaceActivity = null;
					mNoDialogOpen = true;
					TextDisplayDialogActivity.sStartFromActivePrefs = false;
				}
			}
			finish();
		}
		sServicePausedOnce = false;
	}
	
	public void gotoFullversion(View button) {
		StaticUtil.showInMarket(this, 
								getString(R.string.app_package_full_id), 
								AppBasicData.sAppData.MARKET_PREFIX(), 
								AppBasicData.sAppData.REFERRER_PROMO_STD());
	}

	protected void gotoFacebookPosting() {
		DroidTecGlRenderer renderer = null;
		for (DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList) {
			renderer = receiver.getRenderer();
			if (renderer != null)
				break;
		}
		// Only the first engine with a renderer is used. The editor is closed before the
		// screenshot flag is set on that renderer.
		if (renderer != null) {
			shutdownActivity(true);
			renderer.mScreenshotRequest = true;
		}
	}
}
