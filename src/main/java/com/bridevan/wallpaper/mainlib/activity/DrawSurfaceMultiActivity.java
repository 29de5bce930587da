/*
 * Builds the multi-object edit screen over the live wallpaper: a column of square buttons down the
 * right edge (one per object passed in the intent, then a movement button, then an eraser), a dark
 * strip behind them, and two swipe arrows. Pressing a button stores its index in mActDrawable.
 * Later move and up events on the buttons, and every touch the activity itself receives, go
 * through executeEditAction to the editor of each registered engine's renderer along with that
 * index. In the free version some indices show a teaser dialog instead, and mFreeModeActIgnore
 * blocks further edits until the next button press. Reset, clear and revert apply to every
 * engine's editor, and shutdown returns the swipe position and empties the object list.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.BitmapLoader;
import com.bridevan.wallpaper.mainlib.Callback;
import com.bridevan.wallpaper.mainlib.DroidTecAbstractLiveWallpaper;
import com.bridevan.wallpaper.mainlib.DroidTecGlRenderer;
import com.bridevan.wallpaper.mainlib.IUserEdit;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.StaticUtil;
import com.bridevan.wallpaper.mainlib.UserEditObject;

import java.util.ArrayList;

public class DrawSurfaceMultiActivity extends DrawSurfaceActivity
{
   /**
    * Index of the selected button, where n is the object count: 0 to n-1 are objects, n is the
    * movement button and n+1 the eraser. It is -1 until the first press.
    */
   private int                mActDrawable    = -1;
   /**
    * Side length in pixels of every button square. It is also the width of the right-hand strip
    * that testIsDrawingArea excludes and the step passed to swipeFixed.
    */
   private int                mPixelDim       = 0;
   private ArrayList<Parcelable> mObjectList = null;
   /**
    * Set once a free-mode teaser dialog has been shown for the current press, so the following
    * move and up events neither edit nor reopen the dialog. Each button down clears it.
    */
   private boolean            mFreeModeActIgnore = false;


   @Override
   protected View prepareGetLayoutView()
   {
      // get the list
      mObjectList = getIntent().
                     getParcelableArrayListExtra("de.norlerix.livewallpaper.summercreek.drawobjparcel");

      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      FrameLayout layout = (FrameLayout) inflater.
                               inflate(R.layout.draw_surface_multi_frame, null);

      RelativeLayout buttonParent = (RelativeLayout) layout.findViewById(R.id.draw_select_buttons_layout);

      // Without an object list or a button container the screen gets no buttons at all, only the
      // inflated frame.
      if ( (mObjectList == null) || (buttonParent==null) ) return layout;

      // Id of the previously added button, so each new button can be stacked below it. The first
      // button is pinned to the top instead, so the initial 0 is never used as an anchor.
      int lastId = 0;
      int w = StaticUtil.getDisplayWidth(DrawSurfaceMultiActivity.this);
      int h = StaticUtil.getDisplayHeight(DrawSurfaceMultiActivity.this);
      float minNumIcons;
      if ( w > h )
         minNumIcons = 9.9f;
      else
         minNumIcons = 7.f;
      // Landscape divides by the larger 9.9, so icons get smaller. For example, 1920x1080
      // landscape gives min(1080/9.9, 1920/9.9) = 109 px, and 1080x1920 portrait gives min(1920/7,
      // 1080/7) = 154 px. The cast truncates after the min.
      mPixelDim = (int)Math.min(h/minNumIcons, w/minNumIcons);
      
      // first, just a black square to hide the wallpaper and make selection
      // for the functions better visible.
      ImageButton buttonFill = new ImageButton(this);
      buttonFill.setMaxWidth(mPixelDim);
      buttonFill.setMinimumWidth(mPixelDim);
      RelativeLayout.LayoutParams paramsFill =
                                 new RelativeLayout.LayoutParams(
                                                         RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                         RelativeLayout.LayoutParams.FILL_PARENT);
      paramsFill.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      paramsFill.width = mPixelDim;
      buttonFill.setLayoutParams(paramsFill);
      buttonFill.setPadding(0, 0, 0, 0);
      buttonFill.setClickable(false);
      buttonFill.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
      // Inserted at child index 0 so it is drawn beneath the buttons added later. It spans the
      // full parent height and one button width at the right edge, and it does not take clicks.
      buttonParent.addView(buttonFill, 0);

      Bitmap protext = null;
      Bitmap bonusText = null;
      // The overlay bitmaps are only loaded in the free version. Otherwise both stay null and
      // buttons show their plain images.
      if ( AppBasicData.sAppData.isFree() )
      {
         protext = BitmapLoader.loadBitmapSafe(R.drawable.protext, getResources(), 0, Bitmap.Config.ARGB_4444);
         bonusText = BitmapLoader.loadBitmapSafe(R.drawable.bonustext, getResources(), 0, Bitmap.Config.ARGB_4444);
      }
      // Two extra iterations beyond the object list add the movement button (i == size) and the
      // eraser (i == size + 1).
      for ( int i=0 ; i<mObjectList.size()+2 ; i++) 
      {
         final int index = i;
         ImageButton button = new ImageButton(this)
         {
            @Override
            public void draw(Canvas canvas)
            {
               // The pressed state is recomputed on every draw, so only the button whose index
               // equals mActDrawable looks pressed. This overrides the setPressed(true) below.
               this.setPressed(mActDrawable == index);
               super.draw(canvas);
            }
         };
         // Ids start at 1 so each button has a positive id that the next button's BELOW rule can
         // refer to.
         button.setId(index+1);

         if ( i == mObjectList.size() )
         {
            // add the movement button
            Bitmap bitmap = null;
            if ( AppBasicData.sAppData.isFree() )
            {
               Bitmap moveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tango_arrows_custom);
               // In the free version the movement icon gets the protext overlay. If combining
               // fails, bitmap stays null and the plain icon is set below.
               bitmap = BitmapLoader.combineBitmaps(protext, moveBitmap, true);
               if ( bitmap != null ) // if unsuccessful we show the icon only
                  button.setImageBitmap(bitmap);
            }
            if ( bitmap == null )
               button.setImageResource(R.drawable.tango_arrows_custom );
         }
         else if ( i == mObjectList.size()+1 )
            button.setImageResource(R.drawable.eraser1);
         else
         {
            // add a normal button for an object
            Bitmap bmp = ((UserEditObject)mObjectList.get(i)).bitmapThumb;
            // An overlay is only tried in the free version, and only when there is a thumbnail or
            // a bonus text to combine.
            if ( ((bonusText != null) || (bmp!=null))
                  && (AppBasicData.sAppData.isFree()) )
            {
               // Index 1 gets the bonusText overlay only while facebookDone() is false. Every
               // index above 1 gets protext, and index 0 never gets an overlay. These are the same
               // indices executeEditAction blocks.
               if ( (i>1) || ((i==1) && (!facebookDone())) )
               {
                  // The longer side of the thumbnail, or of bonusText when there is no thumbnail,
                  // is passed as both target dimensions. For example, a 120x80 thumbnail gives 120
                  // by 120.
                  int resultSquare;
                  if ( bmp!=null )
                     resultSquare = Math.max(bmp.getWidth(), bmp.getHeight());
                  else
                     resultSquare = Math.max(bonusText.getWidth(), bonusText.getHeight());
                  Bitmap combinedBmp =

                  BitmapLoader.combineBitmaps(
                                    (i==1 ? bonusText : protext),
                                    bmp,
                                    resultSquare, resultSquare, true);
                  // A null result from combining keeps the original thumbnail.
                  if ( combinedBmp != null )
                     bmp = combinedBmp;
               }
            }
            // A null thumbnail leaves the button without an image.
            if ( bmp != null)
               button.setImageBitmap(bmp);
         }
         button.setAdjustViewBounds(true);
         button.setMaxHeight(mPixelDim);
         button.setMaxWidth(mPixelDim);
         button.setMinimumHeight(mPixelDim);
         button.setMinimumWidth(mPixelDim);
         button.setPressed(true);

         button.setOnTouchListener(new View.OnTouchListener()
         {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
               switch(event.getAction())
               {
                  case MotionEvent.ACTION_DOWN:
                     // react on down - activates current interaction in renderers
                     mActDrawable = index;
                     AnalyticsMaster.trackEventButtonPressed("edit_object_" + Integer.toString(index));
                     // show pressed state
                     ViewGroup parent = (ViewGroup)button.getParent();
                     // Invalidating the parent redraws all sibling buttons, so the previously
                     // selected one loses its pressed look through the draw override.
                     parent.postInvalidate();
                     // A new press lifts any free-mode block left by the previous press.
                     mFreeModeActIgnore = false;
                     break;
                  case MotionEvent.ACTION_UP:
                     executeEditAction(event);
                     break;
                  case MotionEvent.ACTION_MOVE:
                     executeEditAction(event);
                     break;
                  default:
                     break;
               }
               // Returning false leaves the event unconsumed, so the button's own touch handling
               // still runs.
               return false;
            }
         });

         RelativeLayout.LayoutParams params =
                              new RelativeLayout.LayoutParams(
                                                 RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                 RelativeLayout.LayoutParams.WRAP_CONTENT);
         // The first button sits at the top right, and each later one goes directly below the
         // previous one, forming a single column.
         if ( index == 0 )
         {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         }
         else
         {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.BELOW, lastId); 
         }
         params.width  = mPixelDim;
         params.height = mPixelDim;
         button.setLayoutParams(params);
         buttonParent.addView(button);
         // After the loop lastId holds the eraser's id, which anchors the right arrow.
         lastId = button.getId();
      }

      // Add left and right swipe screen buttons
      ImageButton arrowRight = new ImageButton(this);
      arrowRight.setImageResource(R.drawable.arrow_right_60);
      arrowRight.setBackgroundColor(getResources().getColor(android.R.color.transparent));
      RelativeLayout.LayoutParams paramsArrowR =
                                 new RelativeLayout.LayoutParams(
                                                         RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
      paramsArrowR.addRule(RelativeLayout.CENTER_VERTICAL);
      // Placed just left of the last (eraser) button and centred vertically.
      paramsArrowR.addRule(RelativeLayout.LEFT_OF, lastId);
      arrowRight.setLayoutParams(paramsArrowR);
      arrowRight.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Each registered engine swipes in the fixed direction by one button width.
            for ( DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList )
               receiver.swipeFixed(true, mPixelDim);
         }
      });
      buttonParent.addView(arrowRight);

      ImageButton arrowLeft = new ImageButton(this);
      arrowLeft.setImageResource(R.drawable.arrow_left_60);
      arrowLeft.setBackgroundColor(getResources().getColor(android.R.color.transparent));
      RelativeLayout.LayoutParams paramsArrowL =
                                 new RelativeLayout.LayoutParams(
                                                         RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                         RelativeLayout.LayoutParams.WRAP_CONTENT);
      paramsArrowL.addRule(RelativeLayout.CENTER_VERTICAL);
      paramsArrowL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      arrowLeft.setLayoutParams(paramsArrowL);
      arrowLeft.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
               onClickSwipeLeft(v);
         }
      });
      buttonParent.addView(arrowLeft);

      return layout;
   }


   private boolean facebookDone()
   {
      // Reads the "facebook_used_post" flag from the app preferences, which is false when it was
      // never written. The flag decides whether index 1 gets an overlay and is blocked.
      return  ( StaticUtil.getPrefs(this).getBoolean("facebook_used_post", false) );
   }


   private boolean testIsDrawingArea(MotionEvent event)
   {
      int width = StaticUtil.getDisplayWidth(this);

      // Raw X is measured from the screen edge, so it is compared with the display width minus one
      // button column. For example, a width of 1080 and 154 px buttons treat x < 926 as drawing
      // area.
      return (event.getRawX() < width-mPixelDim);
   }

   @Override
   public void onResetPaint(View view)
   {
      AnalyticsMaster.trackEventButtonPressed("edit_reset");
      // Calls resetUserPainting(true) on each engine's editor and skips engines lacking a renderer
      // or editor. onClearPaint does the same with false.
      for ( DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList )
      {
         DroidTecGlRenderer renderer = receiver.getRenderer();
         if ( renderer != null )
         {
            IUserEdit editor = renderer.getUserEditor();
            if ( editor != null )
               editor.resetUserPainting(true);
         }
      }
   }


   public void onClearPaint(View view)
   {
      AnalyticsMaster.trackEventButtonPressed("edit_clear");
      for ( DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList )
      {
         DroidTecGlRenderer renderer = receiver.getRenderer();
         if ( renderer != null )
         {
            IUserEdit editor = renderer.getUserEditor();
            if ( editor != null )
               editor.resetUserPainting(false);
         }
      }
   }


   @Override
   protected void shutdownActivity(boolean forced)
   {
      // The superclass shutdown runs first. Then each engine validates its swipe position and the
      // object list is emptied.
      super.shutdownActivity(forced);

      // Return screen to center swipe position
      for ( DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList )
         receiver.swipeValidate();

      if ( mObjectList != null ) mObjectList.clear();
   }


   @Override
   public void onRevertPaint(View view)
   {
      AnalyticsMaster.trackEventButtonPressed("edit_revert");
      // Reverts each engine's editor to its saved state and skips engines lacking a renderer or
      // editor.
      for ( DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList )
      {
         DroidTecGlRenderer renderer = receiver.getRenderer();
         if ( renderer != null )
         {
            IUserEdit editor = renderer.getUserEditor();
            if ( editor != null )
               editor.revertToSaved();
         }
      }
   }


   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      boolean consumed = false;
      // The shared lock is held while every engine processes the event and the edit action runs,
      // so other code taking the same lock cannot interleave. The method returns true whatever the
      // engines report.
      synchronized(TextDisplayDialogActivity.sBeachActLock)
      {
         for ( DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList )
            consumed |= receiver.processTouchEvent(event);

         executeEditAction(event);
      }
      return true;
   }


   private void executeEditAction(MotionEvent event)
   {
      // If the editor is active and the user clicks onto a picture, we ignore
      // further editing actions until we are sure that he had stopped
      // scrolling

      if ( AppBasicData.sAppData.isFree() )
      {
         // no edit modes are allowed in free version
         if ( AppBasicData.sAppData.EDIT_MODE_FULLVERSION_ONLY() )
            return;
         // If we are free and use a draw function on a pro feature, we display a dialog
         if ( mFreeModeActIgnore )
            return;
         // Blocked indices are 1 while facebookDone() is false, and 2 through n, which includes
         // the movement button at n. Index 0 and the eraser at n+1 always pass. For example, with
         // 5 objects indices 2 to 5 are blocked.
         if (  (  (mActDrawable==1) && (!facebookDone()))
            || ((mActDrawable>1) && (mActDrawable<mObjectList.size()+1))
            )
         {
            // Set before the dialog is shown so the remaining move and up events of this press
            // return early above.
            mFreeModeActIgnore = true;
            // Index 1 offers a dialog whose confirm action calls gotoFacebookPosting(). Every
            // other blocked index shows the pro teaser.
            if ( mActDrawable == 1 )
            {
               // facebook - first
               StaticUtil.showImageTextDialog(this, new Callback()
               {
                  @Override
                  public void call()
                  {
                     AnalyticsMaster.trackEventButtonPressed("edit_post_facebook_teaser");
                     gotoFacebookPosting();
                  }
               }, R.string.teaserdialog_facebook_title,
                     AppBasicData.sAppData.TEASER_IMAGE_FACEBOOK(),
                     R.string.teaserdialog_facebook_text,
                     R.string.teaserfacebookok
                  );
            }
            else
               StaticUtil.showTeaserTextDialog(this,
                     R.string.teaserdialog_title, AppBasicData.sAppData.TEASER_IMAGE_PRO(),
                     AppBasicData.sAppData.TEASER_TEXT_PRO());
            return;
         }
      }

      // Each engine's editor receives the event, the selected index and whether the touch lies
      // left of the button column. Engines without a renderer or editor are skipped.
      for ( DroidTecAbstractLiveWallpaper.DroidTecGLEngine receiver : sTouchEventReceiverList )
      {
         DroidTecGlRenderer renderer = receiver.getRenderer();
         if ( renderer != null )
         {
            IUserEdit editor = renderer.getUserEditor();
            if ( editor != null )
               editor.executeEditAction(event, mActDrawable, testIsDrawingArea(event));
         }
      }
   }
}
