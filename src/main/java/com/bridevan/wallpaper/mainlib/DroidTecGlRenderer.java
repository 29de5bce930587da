package com.bridevan.wallpaper.mainlib;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.bridevan.wallpaper.mainlib.activity.DrawSurfaceActivity;
import com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings;
import com.bridevan.wallpaper.mainlib.activity.InfoMessageActivity;
import com.bridevan.wallpaper.mainlib.activity.RateDialogActivity;
import com.bridevan.wallpaper.mainlib.activity.TextDisplayDialogActivity;
import com.bridevan.wallpaper.mainlib.glSurfaceView.GLWallpaperService;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer for live wallpapers
 */
public abstract class DroidTecGlRenderer implements GLWallpaperService.Renderer {

    private boolean mIsPreview=false;
    

    
    /**
     * width of the view for which this renderer renders (in pixels, for touch event handling)
     */
    protected int mWidth=1;

    /**
     * height of the view for which this renderer renders (in pixels, for touch event handling)
     */
    protected int mHeight=1;

    /**
     * Detail level of the animation (lower = less memory usage)
     */
    protected int mDetailLevel = 5;

    protected float mOffset=0;//0 to mOffsetMax: Wenn Bild z.B. 100 px breiter als Canvas so scrollt es für 100 Pixel Verschiebung
    
	/**
	 * user test for wallpaper (first text area)
	 */
	protected StandardDrawObject mUserText1=null;
	protected Texture mUserTextTexture1=null;
	protected StandardDrawObject mUserText2=null;
	protected Texture mUserTextTexture2=null;
	/**
	 * text to show instead of background on screenshot
	 */
	protected StandardDrawObject mInfoText=null;
	
    /**
     * List of textures used by this renderer. To make sure release frees all memory
     */
    protected final ArrayList<Texture> mTextureList = new ArrayList<Texture>();
    
    /**
     * Texture for background image
     */
    protected Texture mBackgroundTexture;

    /**
     * background is BlendFunc1 (is important for UserText BlendFunc1-Texture)
     */
    protected StandardDrawObject mBackground;

    /**
     * Texture for blank/standard image if no other is avaliable
     */
    protected Texture mBlank1;

    /**
     * Texture for the nest shown when the rabbit is touched
     */
    protected Texture mNest;
    
    /**
     * antigreen layer drawn above all objects
     */
    protected StandardDrawObject mAntigreen;

    //DRAWING VARIABLES
    protected final Object mDrawLock=new Object();
    protected GL10 mGL=null;
    
    //CURRENT DISPLAY STATE VARIABLES
    //The flower soft animation draw objects. if this is null it is not yet animated
    protected final ArrayList<IFlowerDrawable> mSwayObjects=new ArrayList<IFlowerDrawable>();

    //LIFE CYCLE VARIABLES
    protected boolean mReloadRenderer = false;
    protected boolean mSortZRequest = false;//Indicates the draw objects have to be sorted by z before next draw
	private long mStartTime=0;
	private long mFPSCountStart=-1;
	private int mFPSCount=0;//Counter to see what frame rate we realy have

	private int mFlowerRainObjects=0;//Number of water lilies that fall down
	private long mLastRainStart=0;//Last time an object started fall down
	
    /***
     * target frames per second
     */
    private int mFps=20;

    protected boolean mIsRunning = false; //if the render currently runs

    //RABBIT VARIABLES
    private boolean mRabbitEnabled=false;
    private AnimalObject mRabbitSway1=null;

    /**
     * texture for water lily petals
     */
    protected Texture mPetalMany=null;

    protected SunUpDown2 mSunUpDown=null;
    private int mCurrentSunColor=-1;//Color added to all draw objects according to sun state
    
    private boolean mVisible=true;
    private boolean mBackgroundPermanentlyLoaded=false;//Sometimes we need to prevent reloading the background. In that case this is true.
    
    private long mNextRoutineCheckTime = -1;

    protected int mActBlendFunction=0;//Actually active blend function (speeds up texture handling)
    
    public boolean mScreenshotRequest=false;//Indicates a screnshot is requested
    private boolean mDisplayUserTextStringRequest=true;//Indicates the Text needs to be displayed because new text is set

    protected boolean mFlowersFall=false;//Flowers fall down instead of floating in water (like autumn).
    
    //User text string displayed on screen
    protected String mUserTextString1=null;
    protected String mUserTextString2=null;
    
    protected boolean mDisplayUserTextString=false;//true if userTextString is displayed
    private Typeface mTypeFace=null;//Typeface for displaying userTextString
    
// 	********************* BUTTON VARIABLES ******************************

    private ButtonObject mButton1=null;
    private ButtonObject mButton2=null;
    private ButtonObject mButtonSettings=null;
    private ButtonObject mButtonEdit=null;//Can be null

    private Texture mButtonBackTexture=null;
    private Texture mButtonSettingsTexture=null;
    private Texture mButtonEditTexture=null;

    private boolean mButtonsVisible=false;
	
//  ********************* SUN/MOOD/FLAG VARIABLES ******************************	


    private int mFiveHourTicker=0;//Ticks every hour, used for: check for house ads
    
	private BroadcastReceiver mInternetConnectionReceiver=null;     
//      ******** INFORMATION TEXT VARIABLES **************
    protected int mWaterMove=5;
    protected Texture mInfoTexture=null;
    
//    ******** BRIGHTNESS ADJUST *******************
    private float mBrightnessAdjust=0.5f;
    
   	protected StandardDrawObject mBrightnessAdjustLayer=null;

//	 ********************* EDIT VARIABLES ******************************
    protected ArrayList<UserEditObject> mDrawObjectsList=new ArrayList<UserEditObject>(6);

    protected RenderSupervisor mRenderSu;

    /**
     * the user texts, the info text and the buttons, drawn above the other objects
     */
    protected final ArrayList<IFlowerDrawable> mOverlayObjects=new ArrayList<IFlowerDrawable>();
    
	protected AppDataSource mAppData;
	protected final Context mContext;
	protected final Handler mHandler;
	protected final AlarmManager mAlarmManager;
	protected TiltListener mTiltListener;
	
    private Class<?> mSettingsClass;

	private float mOffsetMax=1; //for enabling a wallpaper to scroll more right than displayArea
	
    private int mMaxAcceptableFrameTimeViolations=0;//this many FRAMETIMES too slow and we reduce the resolution
    private boolean mIgnoreMaxAcceptableFrameTimeViolations=false;//if this is true we will not reduce resolution any more.
    private Boolean mAskReduceDetailLevelDialogForbidden=false;
    
    private int mUserTextColor1;//text color
    private int mUserTextColor2;//text color

    public DroidTecGlRenderer(Context context,AppDataSource appData,RenderSupervisor renderSu,Class<?> settingsClass,
	                          Handler handler,AlarmManager alarmManager,TiltListener tiltListener) {
    	super();
    	
    	mContext=context;
        mAppData = appData;
        mHandler = handler;
        mAlarmManager = alarmManager;
        mTiltListener = tiltListener;
        mSettingsClass = settingsClass;
        mRenderSu=renderSu;
        
        mUserTextColor1=appData().TEXT_USER_COLOR_DEFAULT();
        mUserTextColor2=appData().TEXT_USER_COLOR_DEFAULT();
        String font=appData().FONT_SIGN();
    	if(font!=null)
    		mTypeFace=Typeface.createFromAsset(context.getAssets(), font); 
    }
    
    protected AppBasicData appData(){
    	return AppBasicData.sAppData;
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	mStartTime=SystemClock.elapsedRealtime();
    	mGL=gl;

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glClearColor(0, 0, 0, .5f);
        initRenderer(gl);
    }
    
    
    protected void initRenderer(GL10 gl) {
        initOverlayObjects(gl);
        initDisplayList();
    }

    /**
     * Loads the textures and creates the background, the user texts, the info text and the buttons
     */
    protected void initOverlayObjects(GL10 gl) {
    	setInternetListener();
    	
    	mBackgroundTexture = new Texture(gl);
    	mBackgroundTexture.blendFunc=1;
    	mTextureList.add(mBackgroundTexture);
    	
    	mUserTextTexture1=new Texture(gl);
    	mUserTextTexture1.blendFunc=appData().TEXT_USER_BLEND_FUNC();
    	mTextureList.add(mUserTextTexture1);

    	mUserTextTexture2=new Texture(gl);
    	mUserTextTexture2.blendFunc=appData().TEXT_USER_BLEND_FUNC();
    	mTextureList.add(mUserTextTexture2);


        mButtonBackTexture=initTexture(gl,appData().BUTTON_REGULAR_TEXTURE1());
        mButtonSettingsTexture=initTexture(gl,appData().BUTTON_SETTINGS_TEXTURE1());
        if(appData().EDIT_MODE_ENABLED())
        	mButtonEditTexture=initTexture(gl,appData().BUTTON_GOTO_EDIT_TEXTURE1());
    	
    	//Load application specific textures
    	initTextures(gl);
    	
    	
        mBackground=new StandardDrawObject(mGL, mBackgroundTexture);
        mUserText1=new StandardDrawObject(mGL, mUserTextTexture1);
        mUserText2=new StandardDrawObject(mGL, mUserTextTexture2);
        
    	mUserText1.setRotation(appData().TEXT_USER1_ROTATION());
    	mUserText2.setRotation(appData().TEXT_USER2_ROTATION());
    	
    	/**
		 * text to show instead of background on screenshot
		 */
    	mInfoText=new StandardDrawObject(mGL, mInfoTexture!=null?mInfoTexture:mBlank1,0.1f,.1f,-100f,0.134f){

			@Override
			public void draw(int actWidth,int actHeight, int offsetMoveX,int totalWidth,int totalHeight) {
				if(actWidth>actHeight)
					setXYRelative(0.47f, 0.082f, -100, 0.18f);
				else
					setXYRelative(0.1f, .077f, -100, 0.134f);
					
				super.draw(actWidth, actHeight, offsetMoveX,totalWidth,totalHeight);
			}
    		
    	};
    	mInfoText.setScreenRel(true);
    	
    	int fontColor=appData().BUTTON_TEXT_COLOR();
    	
        mButton1=new ButtonObject(mGL, mButtonBackTexture, mContext.getString(R.string.writeonsandbutton), fontColor, mTypeFace,
        		0.08f, 0.1f,appData().BUTTON_Z(), 0.1f, 0.8f){

			@Override
			protected void onButtonPressed() {
				AnalyticsMaster.trackEventButtonPressed("edit_text_user");
				startEditTextDialog();
				hideButtons();
			}

			@Override
			public void setAddColor(int addColor) {
			}
        };
        mButton1.setScreenRel(true, 0.4f);
        mButton1.setBasicAddColor(appData().BUTTON_ADD_COLOR());
        
        mButton2=new ButtonObject(mGL, mButtonBackTexture, mContext.getString(R.string.sendpostcardbutton), fontColor, mTypeFace,
        		0.08f, 0.22f,appData().BUTTON_Z(), 0.1f, 0.8f){
 
			@Override
			protected void onButtonPressed() {
				AnalyticsMaster.trackEventButtonPressed("send_screenshot");
				hideButtons();
				mScreenshotRequest=true;
			}

			@Override
			public void setAddColor(int addColor) {
			}
        };
        mButton2.setScreenRel(true, 0.4f);
        mButton2.setBasicAddColor(appData().BUTTON_ADD_COLOR());
        
        mButtonSettings=new ButtonObject(mGL, mButtonSettingsTexture, "", Color.RED, mTypeFace,
        		0.8f, 0.1f,appData().BUTTON_Z(),0.1f, 0.8f){

			@Override
			protected void onButtonPressed() {
				AnalyticsMaster.trackEventButtonPressed("settings");
		        StaticUtil.showPreferences(mContext,mSettingsClass);
				hideButtons();
			}

			@Override
			public void setAddColor(int addColor) {
			}
        };
        mButtonSettings.setScreenRel(true, 0.7f);
        mButtonSettings.setBasicAddColor(appData().BUTTON_ADD_COLOR());
        
        if(appData().EDIT_MODE_ENABLED()){
	        mButtonEdit=new ButtonObject(mGL, mButtonEditTexture, "", Color.RED, mTypeFace,
	        		0.8f, 0.22f,appData().BUTTON_Z(),0.1f, 0.8f){
	
				@Override
				protected void onButtonPressed() {
					AnalyticsMaster.trackEventButtonPressed("gotoedit");
					hideButtons();
					showEditScreen(mContext,mDrawObjectsList);
				}
	
				@Override
				public void setAddColor(int addColor) {
				}
	        };
	        mButtonEdit.setScreenRel(true, 0.7f);
	        mButtonEdit.setBasicAddColor(appData().BUTTON_ADD_COLOR());
        }
        hideButtons();
        mOverlayObjects.clear();
        mOverlayObjects.addAll(Arrays.asList(mUserText1, mUserText2, mInfoText, mButton1, mButton2, mButtonSettings));
        if(mButtonEdit!=null)
        	mOverlayObjects.add(mButtonEdit);
    }

    /**
     * Fills the draw list with the objects of initOverlayObjects and the subclass's objects
     */
    private void initDisplayList() {
        
        synchronized (mDrawLock) {
        	mSwayObjects.clear();

        	//This is basically the background
        	mSwayObjects.add(mBackground);
        	mBackground.setZ(0.91f);

        	//the user text to display
        	mSwayObjects.add(mUserText1);
        	mUserText1.setVisible(false);
        	mSwayObjects.add(mUserText2);
        	mUserText2.setVisible(false);
        	//Info text which is only visible in screenshot
        	mSwayObjects.add(mInfoText);
        	mInfoText.setVisible(false);
        	
        	//The various buttons
        	mSwayObjects.add(mButton1);
        	mSwayObjects.add(mButton2);
        	mSwayObjects.add(mButtonSettings);
        	if(mButtonEdit!=null)
        		mSwayObjects.add(mButtonEdit);


        	mSunUpDown = appData().newSunUpDown2(mGL, mBlank1, mHandler, mAlarmManager, mContext,false);

        	if(!appData().isFree())
        		addRemoveFlowersFall(mSwayObjects);
        	buildDisplayObjectList(mSwayObjects);

        }
        
        mIsRunning=true;

        mRenderSu.onRendererStartupComplete(this);
    }

	public void showEditScreen() {
		showEditScreen(mContext,mDrawObjectsList);
	}
	
	
	/**
	 * Display the edit screen
	 * @param activity
	 * @param drawObjParcelList requred. can be a copy.
	 */
	protected void showEditScreen(final Context activity, final ArrayList<UserEditObject> drawObjParcelList) {
		// In preview nothing opens. Otherwise this opens the draw surface, or closes it if one is
		// already open.
		if(!mIsPreview){
			if(DrawSurfaceActivity.sDrawSurfaceActivity==null)
				startDrawSurface(drawObjParcelList);
			else
				DrawSurfaceActivity.sDrawSurfaceActivity.finish();//close again the active DrawSurface
		}
	}

	/**
	 * subroutine for showEditScreen
	 * @param drawObjParcelList
	 */
	protected void startDrawSurface(final ArrayList<UserEditObject> drawObjParcelList) {
		if(isRunning() && mHandler!=null){
	        final Intent drawSurface=new Intent(mContext,appData().DRAW_SURFACE_ACTIVITY_CLASS());
	        drawSurface.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        drawSurface.putParcelableArrayListExtra("de.norlerix.livewallpaper.summercreek.drawobjparcel", drawObjParcelList);
	        // The 160 ms delay lets the button hide first. The visibility check skips the start if
	        // the wallpaper was hidden meanwhile.
	        mHandler.postDelayed(new Runnable() {
	     		
				@Override
	            public void run() {
					if(mVisible){
						if(mIsPreview)
							TextDisplayDialogActivity.sStartFromActivePrefs=true;
						
			            mContext.startActivity(drawSurface);
					}
	            }         
	        }, 160);
		}
	}

    /**
     * Subroutine for initRenderer to set InternetListener for Ads check
     */
    private void setInternetListener() {
    	if(DroidTecLiveWallpaperSettings.mShowPromo){

	        IntentFilter filter = new IntentFilter();
	        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	        
	        mInternetConnectionReceiver = new BroadcastReceiver() {
	        	public void onReceive(Context context, Intent intent) {
	        		try{
						synchronized (AdsMaster.getInstance(mAppData).mHouseAdLoadGuardian) {
		        			// House ads are checked at most once per 5 hours of successful checks,
		        			// and only while a network is connected. The success time is set
		        			// before the check.
		        			if(AdsMaster.getInstance(mAppData).getTimeSinceLastSuccessfulHouseAdCheckMillis()>5*60*60*1000){//Only load ad if 5h have passed
		        				boolean doCheck=false;
				                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);        
				                NetworkInfo net = cm.getActiveNetworkInfo();
				                if(net!=null && net.isConnected()){
				                	AdsMaster.getInstance(mAppData).setSuccessHouseAdsMillis();
				                	AdsMaster.getInstance(mAppData).checkUpdateHouseAds(mContext,false);
				                	doCheck=true;
				                }
		        				AnalyticsMaster.trackNewServerAdCheck(doCheck);
		        			}
		        		}
	        		}
	        		catch(Exception e){}
	            }
	        };         
	        mContext.registerReceiver(mInternetConnectionReceiver, filter);
    	}
	}

	@Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	// Height is forced to at least 1, so mHeight never becomes 0 in the later divisions.
    	if (height == 0) { 					//Prevent A Divide By Zero By Making Height Equal One
            height = 1; 
        }
    	mWidth=width;
    	mHeight=height;
    
    	gl.glViewport(0, 0, width, height);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// This must match the glBlendFunc call just above, or the cached setBlendFunc would skip a
		// needed switch.
		mActBlendFunction=0;//Means above blend func is the active state
		
        //Orthographic projection in pixel coordinates
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top and bottom are swapped so that y grows downward, matching the pixel coordinates of
		// touch events.
		gl.glOrthof(0, width, height, 0, 0, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

        //The REAL DIMENSIONS of the Background texture should be now applied (for example both screen orientations)!!!
        
		if(mBackground!=null){
			if(!mBackgroundPermanentlyLoaded){//Load the background fitting the current screen size
	    		// The background is loaded square at the larger screen side, so one texture covers
	    		// both orientations. It is then kept, mBackgroundPermanentlyLoaded, until release.
	    		Bitmap bitmap=BitmapLoader.loadBitmapSafe(appData().BACKGROUND_IMG_ID(), mContext.getResources(), Math.max(width,height),Math.max(width,height), mDetailLevel,appData().BACKGROUND_IMG_CONFIG());
	    		boolean bitmapOk=true;
				if(bitmap==null)
					bitmapOk=false;
				else{
	    			// Usable width and height are scaled by the ratio of the loaded height to the
	    			// original full height. E.g. a 2048 px original loaded at 1024 px gives 0.5,
	    			// so a 1600 px usable width becomes 800.
	    			float ratioChange=(float)bitmap.getHeight()/appData().BACKGROUND_ORG_FULL_HEIGHT();
	    			int ResizedUseWidth=(int)(appData().BACKGROUND_ORG_USE_WIDTH()*ratioChange);
	    			int ResizedUseHeight=(int)(appData().BACKGROUND_ORG_USE_HEIGHT()*ratioChange);
		    		bitmapOk=mBackground.loadTextureBitmap(bitmap, ResizedUseWidth, ResizedUseHeight,appData().BACKGROUND_BLENDFUNC());
		    		float backBitmapRatio= calcBackbitmapRatio(ResizedUseWidth, ResizedUseHeight, width, height);
		    		mBackground.setRatio(backBitmapRatio);
		    		
		    		bitmap.recycle();
				}
	    		// If loading fails, a screen-sized empty bitmap is used. The flag stays false, so
	    		// the next surface change tries to load again.
	    		if(!bitmapOk){
	    			Bitmap blankBack=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    			mBackground.loadTextureBitmap(blankBack, width, height,false);
	    		}
	    		else
	    			mBackgroundPermanentlyLoaded=true;
			}
			else{
				//We already have background. We calculate its new ratio
				int ResizedUseWidth=mBackground.getTextureUseWidth();
				int ResizedUseHeight=mBackground.getTextureUseHeight();
	    		float backBitmapRatio= calcBackbitmapRatio(ResizedUseWidth, ResizedUseHeight, width, height);
	    		mBackground.setRatio(backBitmapRatio);				
			}
		}
		
		IUserEdit userEditor = getUserEditor(true);
		if(userEditor!=null)
			userEditor.onInit();
    	
        mDisplayUserTextStringRequest=true;
	}
    
    
    @Override
    public void onDrawFrame(GL10 gl) {
        if (mReloadRenderer) {
            reloadRenderer(); //start also loads the textures etc.
            mReloadRenderer = false;
        }
        onDrawFrameInitCustom();
    	
      	//Make sure FPS are not higher than mFPS (its only approximate because onDrawFrame is only executed when needing a refresh)
      	int singleRunMinTime = 1000 / mFps;	//This value can be seen as the highest acceptable FRAMETIME
    	// singleRunMinTime is the frame budget at mFps, e.g. 1000/20 = 50 ms. A frame counts as
    	// too slow only beyond the larger of that budget and 111 ms, so a high mFps cannot make
    	// every frame a violation.
    	int singleRunMaxAcceptableTime = Math.max(singleRunMinTime, 111);
        
    	
	    //Maintain here the section which we want to run about once per hour
	  	long actTime=SystemClock.elapsedRealtime();
        // mNextRoutineCheckTime starts at -1, so the first frame always runs this block. The
        // dispatch and ad part is skipped that first time and only runs on later passes.
        if(actTime>mNextRoutineCheckTime){
          	RateDialogActivity.appLaunched(mContext,mAppData.appData(),false);
        	if(mNextRoutineCheckTime>0){
            	AnalyticsMaster.doDispatch();

            	// This adds the extra whole hours that passed while no frames were drawn. E.g. if
            	// the check is 3 h late, 3 is added before the increment below, so the 5-hour
            	// count is reached sooner.
            	mFiveHourTicker+=((actTime-mNextRoutineCheckTime)/(1000*60*60));
            	
            	if(++mFiveHourTicker>=5){//Every 5 hours we check for house ads
                    try{
                        AdsMaster.getInstance(mAppData).checkUpdateHouseAds(mContext,false);
                        AnalyticsMaster.trackNewServerAdCheck(true);
                    } catch(Exception e){}
                    mFiveHourTicker=0;
                }
            }
        	// The interval is 59 rather than 60 minutes, so each pass tends to land a little
        	// before the hour.
        	mNextRoutineCheckTime=actTime+(1000*60*59);//59 minutes interval
        }
        if(AppBasicData.sAppData.doDebug() || AppBasicData.sAppData.doLog()){
	        if(mFPSCountStart<0)
	        	mFPSCountStart=actTime;
	        
			if(actTime>mFPSCountStart+1000){
				// cyclesSpent is whole seconds, at least 1 here. E.g. after 2.4 s with 48 frames
				// it logs 24. The start then advances by 2000 ms, keeping the 0.4 s remainder for
				// the next window.
				int cyclesSpent=(int) ((actTime-mFPSCountStart)/1000);
				Log.i(AppBasicData.sAppData.TAG(),"FPS: "+mFPSCount/cyclesSpent);
				mFPSCount=0;
				mFPSCountStart+=cyclesSpent*1000;
			}
			mFPSCount++;
		}

		// dt is the time since the end of the previous onDrawFrame (mStartTime is reset below, and
		// first set in onSurfaceCreated), so it measures the gap between draws rather than drawing
		// time.
		long dt=actTime-mStartTime;
		// More than 100 slow frames in a row trigger the reduce-detail question. Any frame within
		// the limit resets the count to zero.
		if(dt>singleRunMaxAcceptableTime){
			mMaxAcceptableFrameTimeViolations++;
		}
		else{
			mMaxAcceptableFrameTimeViolations=0;
			if (dt < singleRunMinTime) {
				// to maintain a cap on FPS
				try {
					// Sleeping on the GL thread caps the rate. E.g. at 20 fps with dt = 30 ms the
					// thread sleeps 20 ms.
					Thread.sleep(singleRunMinTime-dt);
				}
				catch (InterruptedException e) {
					// I don't care!
				}
			}
		}
		
		if(mMaxAcceptableFrameTimeViolations>100)//too slow and we reduce the resolution
			askReduceDetailLevel();

        // This is taken after the sleep, so the next dt excludes the time spent sleeping here.
        mStartTime=SystemClock.elapsedRealtime();
        
		//The current gl matrix mode can be changes by a OpenGL texture call
		
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    	gl.glMatrixMode(GL10.GL_MODELVIEW);
    	gl.glLoadIdentity();
        //**************************** DRAW ALL IN SYNCRONIZED AREA **************************************
        synchronized (mDrawLock) {
            //SORT ARRAY
            if(mSortZRequest){
            	sortZ();
            	mSortZRequest=false;
            }

        	int offset=(int) getOffsetMove();
            if(offset<0)
            	offset=0;
            
            int width=mWidth;
            int height=mHeight;

            int backgroundTotalWidth=mBackground!=null?mBackground.getDirectDrawWidth():mWidth;
            int backgroundTotalHeight=mBackground!=null?mBackground.getDirectDrawHeight():mHeight;
            
        	
        	// Buttons are hidden and the info text shown in the same frame that is captured below,
        	// so neither the buttons nor a missing info text end up in the shared image.
        	if(mScreenshotRequest){
        		//hide buttons
        		hideButtons();
        		
        		if(appData().SCREENSHOT_SHOW_INFO_TEXT())
        			mInfoText.setVisible(true);
        	}
            
            
            if(mSunUpDown!=null){
        		mCurrentSunColor=mSunUpDown.getActSunColor();
        		// Rebuilding the colour from its RGB parts drops the alpha channel, leaving it
        		// fully opaque.
        		mCurrentSunColor=Color.rgb(Color.red(mCurrentSunColor), Color.green(mCurrentSunColor), Color.blue(mCurrentSunColor));
        	}

            ArrayList<IFlowerDrawable> removeObjects=null;//Saving new initialization from list
            // The loop walks backwards, so items at high indices draw first. The catch on get
            // covers the list shrinking during the loop. Null or dead entries are only collected
            // here and removed after drawing.
            for(int i=mSwayObjects.size()-1;i>=0;i--){
            	IFlowerDrawable flowerDrawable;
            	try{
            		flowerDrawable=mSwayObjects.get(i);
            	}
            	catch(IndexOutOfBoundsException e){
            		flowerDrawable=null;
            	}
            	if(flowerDrawable!=null && flowerDrawable.isAlive()){
            		
            		int blendFuncTemp = flowerDrawable.getPreferredBlendFuncion();
            		// This calls the static overload, so mActBlendFunction is not updated and the
            		// GL call is issued on every object.
            		setBlendFunc(gl,blendFuncTemp);
					flowerDrawable.setAddColor(mCurrentSunColor);
            		flowerDrawable.draw(width,height,offset,backgroundTotalWidth,backgroundTotalHeight);

            	}else{
            		if(removeObjects==null)
            			removeObjects=new ArrayList<IFlowerDrawable>();
            		removeObjects.add(flowerDrawable);
            	}

            }
            
            
            if(mAntigreen!=null){
            	setBlendFunc(mGL,0);
            	mAntigreen.draw(width,height,offset,backgroundTotalWidth,backgroundTotalHeight);
            }



            // 0.5 means no adjustment. Above 0.5 an additive layer brightens the picture (func 2).
            // Below 0.5 a colour-inverse multiply darkens it (func 3).
            if(mBrightnessAdjust>=0 && mBrightnessAdjustLayer!=null && mBrightnessAdjust!=0.5f){
            	float bright;
            	if(mBrightnessAdjust>0.5f){
            		// The strength maps 0.5..1 or 0.5..0 onto 0..1. E.g. 0.75 gives bright 0.5,
            		// then col = 95. The cap of 191 keeps the layer below full white.
            		bright=(mBrightnessAdjust-0.5f)/0.5f;
            		setBlendFunc(gl,2);
            	}
            	else{
            		bright=1-mBrightnessAdjust/0.5f;
            		setBlendFunc(gl,3);
            	}
            	
            	
            	int col=(int) (bright*191);
            	mBrightnessAdjustLayer.setBasicAddColor(Color.rgb(col,col,col));
            	mBrightnessAdjustLayer.setAlpha(0.5f);
            	mBrightnessAdjustLayer.draw(width,height,offset,backgroundTotalWidth,backgroundTotalHeight);
            }
            
            
            // The screenshot is read back after all layers are drawn but before the buffer swap,
            // so it holds exactly this frame. The info text is shown for this frame only.
            if(mScreenshotRequest){
            	Bitmap bmp=StaticUtil.SavePixels(0,0, width, height, mGL);
            	
           		mInfoText.setVisible(false);
            	mScreenshotRequest=false;
            	AnalyticsMaster.trackActLocation("share_screenshot");
				StaticUtil.shareBitmap(mContext,bmp,appData().POSTCARD_FILENAME(),appData().isFree(),UserEditDraw.createURIString(StaticUtil.getPrefs(mContext)));
	            bmp.recycle();
            }
            

            
            if(removeObjects!=null)
            	doRemoveDrawObjects(removeObjects);
        }
        
    }
    
    
    private void askReduceDetailLevel() {
    	// This locks on a Boolean field that is reassigned inside the block, so later callers may
    	// lock on a different object.
    	synchronized (mAskReduceDetailLevelDialogForbidden) {
    		if(!mAskReduceDetailLevelDialogForbidden && !mIgnoreMaxAcceptableFrameTimeViolations){
    			mAskReduceDetailLevelDialogForbidden=true;
    			InfoMessageActivity.showYesNoMessage(mContext,mContext.getString(R.string.app_name), mContext.getString(R.string.reduce_resolution_question),mContext.getString(R.string.yes),mContext.getString(R.string.no),new Callback() {
					
					@Override
					public void call(boolean result) {

						// At detail level 1 or below, a yes answer is treated like no, and further
						// slow-frame questions are suppressed.
						if(result && mDetailLevel>1)
			    			setResolutionDecrement(true);
						else
							mIgnoreMaxAcceptableFrameTimeViolations=true;

	    				mAskReduceDetailLevelDialogForbidden=false;
	    				mMaxAcceptableFrameTimeViolations=0;
	    				
	    			}
				});
    		}
        }
	}

	/**
	 * Sets the blend function only if it differs from the active one
	 * @param blendFunction
	 */
	public void setBlendFunc(int blendFunction) {
		// mActBlendFunction caches the GL state. Any code that sets the blend func another way
		// must update it, or a real change can be skipped here.
		if(blendFunction!=mActBlendFunction){
			setBlendFunc(mGL,blendFunction);
			mActBlendFunction=blendFunction;
		}
	}
	

	/**
	 * Ids 0 to 4 and 6 are handled. Any other id leaves the current GL blend func unchanged.
	 */
	public static void setBlendFunc(GL10 gl,int blendFunction) {
		switch(blendFunction){
		case 0:
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case 1:
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case 2:
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			break;
		case 3:
			gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_ONE_MINUS_SRC_COLOR);
			break;
		case 4:
			gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case 6:
			gl.glBlendFunc(GL10.GL_ZERO, GL10.GL_SRC_ALPHA);
			break;
		}
	}

    
    /**
     * Loads the user text textures if new text was requested
     */
    protected void onDrawFrameInitCustom(){
    	
    	
        // The flag is checked twice, once outside and once under the lock, so frames that need no
        // text update skip taking the lock.
        if(mDisplayUserTextStringRequest){//Button text is bitmap and needs display
        	synchronized (mDrawLock) {

        		if(mDisplayUserTextStringRequest)
        		{
                	textIsDisplayed((mUserTextString1!=null && mUserTextString1.compareTo("")!=0) || (mUserTextString2!=null && mUserTextString2.compareTo("")!=0  ));
                    boolean success=showUserText(mUserTextString1,mUserText1,mUserTextColor1,appData().TEXT_USER1_X(),appData().TEXT_USER1_Y(),appData().TEXT_USER1_Z(),appData().TEXT_USER1_WIDTH(),appData().TEXT_USER1_HEIGHT(),appData().TEXT_USER_ALPHA());
                	if(success)
                		success=showUserText(mUserTextString2,mUserText2,mUserTextColor2,appData().TEXT_USER2_X(),appData().TEXT_USER2_Y(),appData().TEXT_USER2_Z(),appData().TEXT_USER2_WIDTH(),appData().TEXT_USER2_HEIGHT(),appData().TEXT_USER_ALPHA());
                	// The text is retried on every frame until both textures load, e.g. while the
                	// background has no valid width yet.
                	mDisplayUserTextStringRequest=!success;//If not succesful we wait for next texture call until we try it again
                	mSortZRequest=true;
        		}
        	}
        }
    }
	/**
	 * remove objects from mSwayObjects in a synchronized way
	 * @param removeObjects
	 */
	protected void doRemoveDrawObjects(ArrayList<IFlowerDrawable> removeObjects) {
		synchronized (mDrawLock) {
			mSwayObjects.removeAll(removeObjects);
		}
	}
    /**
     * Will be executed every time a text is displayed (is displayed is either before setting a text OR when new text should be displayed on screen
     * @param isDisplayed
     */
    protected void textIsDisplayed(boolean isDisplayed) {
    	if(mUserText1!=null)
    		mUserText1.setVisible(isDisplayed);
    	if(mUserText2!=null)
    		mUserText2.setVisible(isDisplayed);
    }
    
    
    /**
     * Returns the scale factor that makes the bitmap cover the canvas on both axes. It first
     * stretches to fill width, then height if still too short. If no stretch was needed, it
     * shrinks to the canvas height, then stretches back if the width falls short. E.g. bitmap
     * 800x600 on canvas 480x800 gives 800/600 = 1.333.
     */
    private float calcBackbitmapRatio(int bitmapWidth,int bitmapHeight,int canvasWidth,int canvasHeight){
    	float ratio=1;
		if(bitmapWidth<canvasWidth)
			ratio=(float)canvasWidth/(float)bitmapWidth;//We strech the bitmap according to width
		if(bitmapHeight*ratio<canvasHeight)//if the bitmap now is not from height enough to display, we strech according to height
			ratio=(float)canvasHeight/(float)bitmapHeight;
		if(ratio<=1){//we still have same dimensions % we squeeze the bitmap according to height (we did not need stretch)
			if(bitmapHeight>canvasHeight)
				ratio=(float)canvasHeight/(float)bitmapHeight;
			if(bitmapWidth*ratio<canvasWidth)//if the bitmap now is not from width enough to display, we strech according to width
				ratio=(float)canvasWidth/(float)bitmapWidth;
		}
		return ratio;
    }
    
    /**
     * Will be called by system whenever a window adjusts its offset with regard to its parent
     */
    public void onOffsetsChanged(float xOffset) {
    	// mOffset is clamped to 0..mOffsetMax. mOffsetMax can exceed 1 via allowExtraPixelRight.
    	if (xOffset < 0) {
        	xOffset = 0f;
        } else if (xOffset > mOffsetMax) {
        	xOffset = mOffsetMax;
        }
        mOffset=xOffset;
    }
    
    public void setResolutionDecrement(boolean dontMinimizeSetting) {
    	// There is no lower bound here. askReduceDetailLevel only calls this when the level is
    	// above 1.
    	mDetailLevel--;
    	mReloadRenderer=true;
    	if(dontMinimizeSetting)
    		StaticUtil.getPrefs(mContext).edit().putFloat("resolution", mDetailLevel).commit();
	}

    public void setResolution(int resolution) {
    	setResolution(resolution, false);
	}

    public void setResolution(int resolution,boolean preventPrefsChange) {
    	if(mDetailLevel!=resolution){
    		mDetailLevel=resolution;
    		mReloadRenderer=true;
    		// Despite its name, a true value here stores the new resolution in the preferences.
    		if(preventPrefsChange)//if true the new resolution is stored in the prefs
    			StaticUtil.getPrefs(mContext).edit().putFloat("resolution", resolution).commit();
    	}
	}



	/**
	 * Runs on the GL thread from onDrawFrame when mReloadRenderer is set. The textures are rebuilt
	 * with the new detail level and the current surface size.
	 */
	protected void reloadRenderer() {
		synchronized (mDrawLock) {
			release();
	        initRenderer(mGL);
	    	onSurfaceChanged(mGL, mWidth, mHeight);
	    	onVisibilityChanged(mVisible);
		
		}
	}

	public boolean onTouchMove(final float x, final float y) {
		return false;
	}
	
	
	public boolean onTouchDown(final float x, final float y) {
		testTouchRabbit(x,y);
		return testTouchShowButtons(x,y);
	}
	
	public boolean onTouchDownHit(final float x, final float y) {
		boolean retVal=false;//Control if something was really done
		retVal|=testTouchFlowerFly(x,y);
		return retVal;
	}


	public boolean onTouchEvent(final MotionEvent ev){
		boolean retVal=false;
    	synchronized (mDrawLock) {
	    	// Touch goes to the buttons only while they are shown. The first button that takes the
	    	// event stops the rest.
	    	if(mButtonsVisible && mBackground!=null){//Menu buttons are active
	
		    	if(mButton1.onTouch(ev,mWidth,mHeight,(int) getOffsetMove(),mBackground.getDirectDrawWidth(),mBackground.getDirectDrawHeight()))
		    		retVal=true;
		    	else if(mButton2.onTouch(ev,mWidth,mHeight,(int) getOffsetMove(),mBackground.getDirectDrawWidth(),mBackground.getDirectDrawHeight()))
		    		retVal=true;
		    	else if(mButtonSettings.onTouch(ev,mWidth,mHeight,(int) getOffsetMove(),mBackground.getDirectDrawWidth(),mBackground.getDirectDrawHeight()))
		    		retVal=true;	
		    	else if(mButtonEdit!=null && mButtonEdit.onTouch(ev,mWidth,mHeight,(int) getOffsetMove(),mBackground.getDirectDrawWidth(),mBackground.getDirectDrawHeight()))
		    		retVal=true;
	        }
		}
		return retVal;
	}
	

	/**
	 * subroutine for onTouchDown to hit rabbit if active
	 * @param x
	 * @param y
	 */
	protected void testTouchRabbit(final float x, final float y) {
		if(mRabbitEnabled && mRabbitSway1!=null && mRabbitSway1.isHit(x,y)){
			final SwayObject nest=new SwayObject(mGL, 10000,mNest,
					appData().EGGSIZE(),
					mRabbitSway1.getRelX(),mRabbitSway1.getRelY()-0.01f, 0, 0);
			synchronized (mDrawLock) {
				mSwayObjects.add(nest);
				mSortZRequest=true;
			}     
			
			
			// The nest lives for 1.25 times the rabbit time and is then removed. The tick interval
			// equals the total, so onTick does nothing useful.
			new CountDownTimer(((int) (appData().RABBITTIME()*1.25f)), (int) (appData().RABBITTIME()*1.25f)){
				@Override
				public void onTick(long millisUntilFinished) {
				}
	
				@Override
				public void onFinish() {
					synchronized (mDrawLock) {
						mSwayObjects.remove(nest);
					}
        		}
        	}.start();
		}
	}
	/**
	 * function for onTouchDown to see if buttons will be activated
	 * @param x
	 * @param y
	 * @return
	 */
	protected boolean testTouchShowButtons(final float x, final float y) {
		boolean setVisibleRequest=false;
		if(isRunning() && mBackground!=null && mBackground.getDirectDrawHeight()>0){
	    	float offsetpixels=getOffsetMove();
	   	
	    	float xRel=(x+offsetpixels)/mBackground.getDirectDrawWidth();
	    	float yRel=y/mBackground.getDirectDrawHeight();
	    	
	    	setVisibleRequest=testIsButtonsArea(xRel, yRel,mWidth>mHeight);
		}
		
	    // Buttons toggle: a touch in the area shows them only if hidden and no edit or settings
	    // screen is open. Any other touch hides them.
	    if(setVisibleRequest && !mButtonsVisible && DrawSurfaceActivity.sDrawSurfaceActivity==null && !DroidTecLiveWallpaperSettings.sPrefsActive){
	    	showButtons();
	    }
	    else{
	    	hideButtons();
	    }
	    
	    return setVisibleRequest;
	}

	/**
	 * subroutine of testTouchShowButtons, subclasses define the area whose touch shows the buttons
	 * @param relX
	 * @param relY
	 * @param isLandscape
	 * @return
	 */
    protected boolean testIsButtonsArea(float relX, float relY, boolean isLandscape) {
    	return false;
	}

	public void setDaymoodType(int daymoodType) {

	}
    
	
	public void setMoodColor(int color){
		if(mSunUpDown!=null)
			mSunUpDown.setAddColor(color);
	}
	
	/**
	 * subroutine for onTouchDownHit to show a touch object at the touched position
	 * @param x
	 * @param y
	 * @return
	 */
	protected boolean testTouchFlowerFly(float x, float y) {
	   	boolean retVal=false;
	   	if(AppBasicData.sAppData.isFree() && !AppBasicData.sAppData.SHOW_TOUCH_OBJECTS_FREE()){
	   		//nothing todo
	   	}
	   	else{
		   	if(isRunning() && mBackground!=null && DrawSurfaceActivity.sDrawSurfaceActivity==null && mBackground.getDirectDrawHeight()>0){
		    	float offsetpixels=getOffsetMove();
		   		float xRel=(x+offsetpixels)/mBackground.getDirectDrawWidth();
		    	float yRel=y/mBackground.getDirectDrawHeight();
		    	// Touch objects only appear above the app's maximum relative y.
		    	if(yRel<appData().TOUCH_OBJECTS_MAX_Y()){
		    		showSnowball(mSwayObjects,xRel, yRel);
		    		retVal=true;
		    	}

		   	}
	   	}
		return retVal;
	}
	
	/**
	 * Subroutine to set button visible
	 */
	private void showButtons() {
		if(mButtonSettings!=null){
			AnalyticsMaster.trackActLocation("menu_onscreen");
			synchronized (mDrawLock) {
				mButtonsVisible=true;
				mButton1.setVisible(true);
				mButton2.setVisible(true);
				mButtonSettings.setVisible(true);
				if(mButtonEdit!=null)
					mButtonEdit.setVisible(true);
				mRenderSu.requestRender();
			}
		}
	}

	/**
	 * Subroutine to set buttons invisible
	 */
	private void hideButtons() {
		if(mButtonSettings!=null){
			synchronized (mDrawLock) {
				mButtonsVisible=false;
				mButton1.setVisible(false);
				mButton2.setVisible(false);
				mButtonSettings.setVisible(false);
				if(mButtonEdit!=null)
					mButtonEdit.setVisible(false);
				mRenderSu.requestRender();
			}
		}
	}
    
    
	/**
	 * Subroutine for the text button when starting the activity to edit the text on display
	 */
	protected void startEditTextDialog(){

		if(isRunning() && mHandler!=null){
		        final Intent textDialog=new Intent(mContext,TextDisplayDialogActivity.class);
		        textDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        mHandler.postDelayed(new Runnable() {
		     		
					@Override
		            public void run() {
						if(mVisible){
							if(mIsPreview)
								TextDisplayDialogActivity.sStartFromActivePrefs=true;
							
				        	mContext.startActivity(textDialog);
						}
		            }         
		        }, 160);
		}
	}

	public void showRabbit(boolean open) {
		if(mRabbitEnabled!=open){
			mRabbitEnabled=open;
			addRemoveRabbit();
		}
	}
	/**
	 * subroutine for showRabbit to enable field in subclasses
	 */
	protected void addRemoveRabbit(){}

//MATRIX SECTION

    /**
     * Z-Sorting with bubble sort
     */
    public void sortZ(){
    	sortZ(mSwayObjects,false);
    }
    
	/**
	 * This is a bubble sort by ascending z in which always-front objects move to the end, and the
	 * end is drawn first by onDrawFrame. With reverse, each pair is compared and swapped with its
	 * roles flipped.
	 */
	public static void sortZ(ArrayList<IFlowerDrawable> drawObjects,boolean reverse){
	    boolean swapped = true;
	    int i=0;
	    int j = drawObjects.size()-1;
	    IFlowerDrawable obj1;
	    IFlowerDrawable obj2;
	    while (swapped) {
	        swapped = false;
	        i = 0;
	        while (i<j) {
		        	obj1=drawObjects.get(!reverse ? i : i+1);
		        	obj2=drawObjects.get(!reverse ? i+1 : i);
		        	
		        	//Always Front elements are moved behind the others
		        	if(
		        			(!obj1.isAlwaysFront() && obj2.isAlwaysFront()) ||
		        			(obj1.getZ()>obj2.getZ() && (!obj1.isAlwaysFront() || obj2.isAlwaysFront()))
		        	  )
		        {
		            drawObjects.set( (!reverse ? i : i+1) , obj2);
		            drawObjects.set( (!reverse ? i+1 : i) , obj1);
		            swapped = true;
		        }
	        	i++;
	        }
	        j--;
	    }
	}
	
	/**
	 * Initialize an empty texture with standard settings for the renderer
	 * @param gl
	 * @param bitmap
	 * @return
	 */
    public Texture initTexture(GL10 gl,Bitmap bitmap){
    	Texture texture=new Texture(gl);
    	mTextureList.add(texture);
    	if(bitmap!=null){
        	// This overload neither recycles the bitmap nor creates a dummy for null, unlike the
        	// one below.
        	texture.loadBitmap(bitmap,false);
        	texture.isDummy=false;
    	}
    	return texture;
    }

    public Bitmap loadBitmap(int resId, Bitmap.Config config){
    	// The reduction passed to the loader is 5 minus the detail level, so the default of 5
    	// loads at full size.
    	return BitmapLoader.loadBitmapSafe(resId, mContext.getResources(),5-mDetailLevel,config);
    }
    
    public Bitmap loadBitmap(int resId){
    	return loadBitmap(resId, Bitmap.Config.ARGB_8888);
    }
    
	/**
	 * Initialize a texture from a bitmap with standard settings for the renderer
	 * @param gl
	 * @return
	 */
    public Texture initTexture(GL10 gl,Bitmap bitmap,boolean optimizeDiffGraphics){
    	Texture texture=new Texture(gl);
    	mTextureList.add(texture);
    	if(bitmap!=null){
        	texture.loadBitmap(bitmap, optimizeDiffGraphics);
        	bitmap.recycle();
        	texture.isDummy=false;
    	}
    	else{
    		// A 1x1 dummy keeps texture use valid when the bitmap is missing.
    		texture.loadBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444));//creates dummy texture to prevent error
    		texture.isDummy=true;
    	}
    	return texture;
    }

    /**
	 * Initialize an empty texture with standard settings for the renderer
	 * @param gl
	 * @return
	 */
    public Texture initTexture(GL10 gl,int height,int width){
    	Texture texture=new Texture(gl);
    	mTextureList.add(texture);
    	texture.initTexture(height,width);
    	texture.isDummy=false;
    	return texture;
    }
    
    
    

	/**
	 * Initialize TEXTURE FROM BITMAP ID<br>
	 * @param bitmapConfig<br>
	 * Bitmap.Config.ARGB_8888 for high quality<br>
	 * Bitmap.Config.ARGB_4444 for medium quality<br>
	 * 
	 * @param optimizeDiffGraphics<br>
	 * Some textures should get optimized color handling to avoid alpha blending between colors (For example dots or anti aliased border). This slows down the loading
	 */
    public Texture initTexture(GL10 gl,int drawableId,boolean optimizeDiffGraphics, Bitmap.Config bitmapConfig){
    	Texture texture=new Texture(gl);
    	mTextureList.add(texture);
    	
    	Bitmap bitmap=loadBitmap(drawableId,bitmapConfig);
		if(bitmap!=null){
        	texture.loadBitmap(bitmap, optimizeDiffGraphics);
        	bitmap.recycle();
        	texture.isDummy=false;
		}
		else{
			//Here we load a very small Dummy texture
    		texture.loadBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444));
    		texture.isDummy=true;
		}
    	return texture;
		
    }

    /**
	 * Initialize TEXTURE FROM BITMAP ID<br>
	 * DEFAULT CONFIG USED: Bitmap.Config.ARGB_8888, the texture is loaded without color optimization
	 */
    public Texture initTexture(GL10 gl,int drawableId,boolean optimizeDiffGraphics){
    	// The optimizeDiffGraphics argument is ignored here, and false is always passed on.
    	return initTexture(gl, drawableId, false,Bitmap.Config.ARGB_8888);
    }
    
    /**
	 * Initialize TEXTURE FROM BITMAP ID
	 */
    public Texture initTexture(GL10 gl,int drawableId){
    	return initTexture(gl, drawableId, false);
    }
    


	protected abstract void buildDisplayObjectList(ArrayList<IFlowerDrawable> sDrawObjects);
	
	/**
	 * Load application specific textures
	 * @param gl
	 */
	protected abstract void initTextures(GL10 gl);
    

    /**
     * All textures registered through mTextureList are freed. The receiver is unregistered, so
     * initRenderer can register it again.
     */
    public void release(){
    	
    	clearDrawObjectsList();
    	
		if (mTextureList != null) {
			for(int i=0;i<mTextureList.size();i++){
				Texture texture=mTextureList.get(i);
				if(texture!=null){
					texture.release();
				}
			}
	        mTextureList.clear();
		}
        if(mSunUpDown!=null){
    		mSunUpDown.release();
    		mSunUpDown=null;
    	}
        if(mInternetConnectionReceiver!=null){
        	mContext.unregisterReceiver(mInternetConnectionReceiver);
        	mInternetConnectionReceiver=null;
        }
        
        // The background must be reloaded because its texture was just released.
        mBackgroundPermanentlyLoaded=false;//Forcing reloading of background
        mIsRunning=false;
    }


	/**
	 * Starts a rain of falling petals
	 */
	public void doFlowerRain() {
		// There are at most about 100 petals in flight, plus one batch of 6, and at least 70 ms
		// between batches.
		if(mIsRunning && mFlowerRainObjects<=100 && mPetalMany!=null && mLastRainStart+70<SystemClock.elapsedRealtime())
		{//start new round
			int snowFlakeFallTime=appData().SHAKE_OBJECTS_FALL_TIME();
			
			/**
			 * sparksX is x coor of object
			 */
			float[] sparksX={
					0.2f,
					0.25f,
					0.3f,
					
					0.7f,
					0.75f,
					0.8f
			};
			/**
			 * sparksY is y coor of object
			 */
			float[] sparksY={
					-0.2f,
					-0.25f,
					-0.3f,
					-0.225f,
					-0.275f,
					-0.32f
			};
			
			/**
			 * Here the start is shifted not process time of sine curve
			 */
			float[] sparksOffs={
					0,
					0.5f,
					0.0f,
					0,
					0.5f,
					0.0f,
			};
			
			
			/**
			 * Fraction of x movement of each object
			 */
			float[] sparksXFract={
					0.7f,
					0.7f,
					0.3f,
					0.7f,
					0.7f,
					0.3f
			};

			
			int numStormBitmaps=sparksX.length;
    		
			mFlowerRainObjects+=numStormBitmaps;
    		for (int i = 0; i < numStormBitmaps; i++) {
				synchronized (mDrawLock) {
					FallObject fallObject = new FallObject(mGL, snowFlakeFallTime, mPetalMany,0.7f, sparksX[i], sparksY[i], -0.4f, sparksXFract[i],0,sparksOffs[i],appData().OBJECT_RAIN_ALPHA()) {
			
						@Override
						public boolean onCycleComplete() {
							// Each finished petal decrements the counter and removes itself, so
							// the counter stays in step with the petals on screen.
							mFlowerRainObjects--;
							synchronized (mDrawLock) {
								mSwayObjects.remove(this);
							}                    	
							return false;
						}
					};
					fallObject.setAlwaysFront(true);
					fallObject.setAllowFractionExternalAddColor(AppBasicData.sAppData.SHAKE_OBJECTS_COLOR_ADD());
					// New petals are inserted at index 0, which is drawn last by the backward
					// loop.
					mSwayObjects.add(0,fallObject); // Adding on begin always on bottom
				}
    		}
    		mLastRainStart=SystemClock.elapsedRealtime();
		}
	}



	/**
	 * the renderers current framerate
	 * @param value
	 */
	public void setFps(int value) {
		mFps = value;
	}

	public void setSunParams(int sunsetType,int sunsetColor,int sunriseTime,int sunsetTime,boolean useLightAlarm) {
		if(isRunning() && mSunUpDown!=null)
			mSunUpDown.setSunParams(sunsetType,sunsetColor ,sunriseTime,sunsetTime,useLightAlarm,appData().SUN_USECOLOR_FRACTION());
	}

	public void setFlag(boolean enable, int userFlag, int countryFlag) {
	}

	public boolean isRunning(){
		return mIsRunning;
	}

	public void onVisibilityChanged(boolean visible) {
        synchronized (mDrawLock) {
        	mVisible=visible;
			if(visible){
			        if(mSunUpDown!=null)
			        	mSunUpDown.updateSun();
			}
			else{
				if(mSunUpDown!=null)
					mSunUpDown.removeNonAlarmUpdateSun();
				hideButtons();
			}
        }
	}

	public void showRedTulips(boolean b) {
		//placeholder for subclasses
	}
	
	
	

	public void showUserText(String string1,String string2, int col1, int col2, boolean display) {
		if(display){
			// Texts are reloaded only on a change in text, colour or display state, or while an
			// earlier load is still pending. Null stored strings always count as changed.
			if(mDisplayUserTextStringRequest || mDisplayUserTextString!=display || mUserTextString1==null || mUserTextString1.compareTo(string1)!=0 || mUserTextString2==null || mUserTextString2.compareTo(string2)!=0
					|| mUserTextColor1!=col1 || mUserTextColor2!=col2	){
				mUserTextString1=string1;
				mUserTextString2=string2;
				mUserTextColor1=col1;
				mUserTextColor2=col2;
				mDisplayUserTextString=true;
				mDisplayUserTextStringRequest=true;
			}
			else
				mDisplayUserTextStringRequest=false;
		}
		else{
			mDisplayUserTextString=false;
			mUserText1.setVisible(false);
    		mUserText2.setVisible(false);
		}
	}
	
	/**
	 * 
	 * @param text
	 * @param userText
	 * @param userTextColor
	 * @param relX
	 * @param relY
	 * @param relZ
	 * @param relWidth
	 * @param relHeight
	 * @return true if loading was successfull and displaying can start
	 */
    public boolean showUserText(String text,StandardDrawObject userText,int userTextColor, float relX,float relY,float relZ,float relWidth,float relHeight,float alpha){
    	
        boolean success;
        if(mBackground==null)
        	success=false;
        else if(relWidth*mBackground.getDirectDrawWidth()<=0)//We have through rotation no valid width
        	success=false;
        else if(text==null)
        	success=false;
        else{//We have valid data and can display it
        	float allowedWidth=relWidth*mBackground.getDirectDrawWidth();
        	float allowedHeight=relHeight*mBackground.getDirectDrawHeight();
        	Bitmap bmp=StaticUtil.textAsBitmap(text, userTextColor,mTypeFace,allowedWidth);
        	
			if(bmp==null){
				userText.setVisible(false);
				success=true;
			}
        	else{
        		float actRealWidth=bmp.getWidth();
				float actRealHeight=bmp.getHeight();
				// This scales the bitmap height to the allowed width. E.g. 400x100 text into 200
				// px gives 50 px.
				float actResizedHeight=actRealHeight/(actRealWidth/(allowedWidth));

        		float yRelOut=relHeight;
        		// Text that fits keeps its own relative height, so short text is not stretched up
        		// to the full box.
        		if(actResizedHeight<=allowedHeight){//If the text fits into the allowed space we use its RELATIVE size (so it can be positioned properly)
           			yRelOut=actResizedHeight/mBackground.getDirectDrawHeight();
        		}

	    		bmp=StaticUtil.genPowerOfTwoBmp(bmp);
				// The power-of-two bitmap is taller than the text. The height is scaled by the
				// same padding factor so that the text keeps its size on screen.
				float yResize2=yRelOut*(bmp.getHeight()/actRealHeight);

    			// The unused height is split evenly above and below, keeping the text vertically
    			// centred.
    			float spareYtop=(relHeight-yRelOut)/2;//We do this to stay always centered vertically
    			
        		synchronized (mDrawLock) {
		    	    userText.loadTextureBitmap(bmp,bmp.getWidth(),bmp.getHeight(),false);
		    		userText.setXYRelative(relX, relY+spareYtop, relZ, yResize2);
					userText.setAlpha(alpha);
					success=true;
        		}
			}
        }
        return success;
    }

	public void showFalling(boolean falling) {
        if(mFlowersFall!=falling){
	        mFlowersFall=falling;
	    	addRemoveFlowersFall(mSwayObjects);
        }
	}
	
    /**
     * subroutine for showFalling to enable field in subclasses.
     */
    protected abstract void addRemoveFlowersFall(ArrayList<IFlowerDrawable> sswayObjects);

	/**
     * subroutine for testTouchFlowerFly to show an object at the touched position.
	 * @param x
	 * @param y
	 */
	protected abstract void showSnowball(ArrayList<IFlowerDrawable> sswayObjects, float x, float y);


	public float getOffsetMove() {
		// The scroll in pixels is the extra background width times mOffset. E.g. a 1200 px
		// background on a 720 px screen at offset 0.5 gives 240. It returns -1 when no background
		// exists.
		return mBackground!=null?(mBackground.getDirectDrawWidth()-mWidth)*mOffset:-1;
	}
	/**
	 * This is real image xOffset. If you want offsets for new object location use getOffsetMove
	 * @return
	 */
	public float getXOffset() {
		return mOffset;
	}
	


  	
  	
  	public int getDrawWidth() {
  		return mBackground!=null?mBackground.getDirectDrawWidth():-1;
  	}
  	public int getDrawHeight() {
  		return mBackground!=null?mBackground.getDirectDrawHeight():-1;
  	}
  	
  	public void showOrangeGlow(boolean b) {
	}

  	public void setIsPreview(boolean isPreview) {
  		mIsPreview=isPreview;
	}
  	
  	public void setPrefsToggleEvent(final int key, final boolean enabled) {}
	public void setPrefsListEvent(int key, final int value) {}

	/**
	 * Sets the water movement strength (1..9)
	 */
	public void setWaterMove(int waterMove) {
		if(waterMove<1)
			waterMove=1;
		else if(waterMove>9)
			waterMove=9;

		synchronized (mDrawLock) {
			mWaterMove=waterMove;
			setWaterMovementStrength();
		}
	}
	/**
	 * subroutine for setWaterMove to enable speed of droplet update
	 */
	protected void setWaterMovementStrength() {
	}
	
	/**
	 * Sets the global sway strength (1..9)
	 */
	public void setSwayIntense(int swayStrength) {
		if(swayStrength<1)
			swayStrength=1;
		else if(swayStrength>9)
			swayStrength=9;
		// The strength 1..9 maps to a base of 0.5..1.5, raised to the power 4. E.g. 1 gives
		// 0.0625, 5 gives 1, 9 gives about 5.06.
		float normSway=(float)Math.pow(((swayStrength-1)/8f)+0.5f,4.0);
		
        synchronized (mDrawLock) {
        	SwayObject.setGlobalSwayFactor(normSway);
        }
	}
	
    /**
     * Just add another SwayObjects
     * WARNING: OBJECT HAS TO BE HERE TO STAY INTIL RELOAD (we dont store it so cannot re-add it upon reload)
     * @param graphicsObject
     * @param executeSortZ
     */
	public void addGraphicsObject(IFlowerDrawable graphicsObject, boolean executeSortZ) {
		if(graphicsObject!=null){
	        synchronized (mDrawLock) {
				mSwayObjects.add(graphicsObject);
		        if(executeSortZ)
		        	mSortZRequest=true;
	        }
		}
	}

    /**
     * Remove a graphics object from the draw objects
     * @param graphicsObject
     */
	public void removeGraphicsObject(IFlowerDrawable graphicsObject) {
		if(graphicsObject!=null){
	        synchronized (mDrawLock) {
                mSwayObjects.remove(graphicsObject);
            }
		}
	}

		
	/**
	 * returns non-null if we currently support the IUserEdit Interface
	 * @return
	 */
	public IUserEdit getUserEditor() {
		return getUserEditor(false);
	}
	
	/**
	 * 
	 * @param rendererChanged if true the user Editor should be reinitialized because renderer has changed
	 * @return
	 */
	public IUserEdit getUserEditor(boolean rendererChanged) {
		return null;
	}
	
	public int getActWidth(){
		return mWidth;
	}
	
	public int getActHeight(){
		return mHeight;
	}
	
	public void setBrightness(float brightness) {
		mBrightnessAdjust=brightness;
	}
	
	public void postSortZ() {
		mSortZRequest=true;
	}
	
    protected void clearDrawObjectsList(){
    	if(mDrawObjectsList!=null){
    		for(UserEditObject obj:mDrawObjectsList){
    			Bitmap bmp=obj.bitmapThumb;
    			if(bmp!=null)
    				bmp.recycle();
    		}
	    	mDrawObjectsList.clear();
    	}
    }
    
    /**
    * Allows the image to be moved the given number of pixels further to the right
    * Call in onSurfaceChanged or onEvent
    */
   public void allowExtraPixelRight(int extraPixel){
	   // The extra pixels are given as a fraction of the normal scroll range. E.g. 60 extra px
	   // with a 240 px range gives mOffsetMax 1.25. An equal draw width and screen width divides
	   // by zero.
	   float extraFraction=(float)extraPixel/(getDrawWidth()-getActWidth());
	   mOffsetMax=1+extraFraction;
   }
}
