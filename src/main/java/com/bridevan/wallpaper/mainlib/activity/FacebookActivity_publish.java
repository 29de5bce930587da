/*
 * Shares a captured image through the Facebook SDK, either as a feed post on the user's own wall
 * or as one feed dialog per friend picked in a friend picker. A publish request is recorded in
 * mPendingAction (and mPendingData) and then replayed by handlePendingAction once a session with
 * publish permission exists, the user info arrives, or an asynchronously created short landing
 * link is ready. Publishing first uploads the image from the "image_uri" extra as an album photo
 * and looks up its source URL, which later feed posts and landing links use as their picture.
 * Landing links are shortened over HTTP and cached in a static map, so the first call for a link
 * returns null and the action is retried from the shortening callback.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.LoginButton;
import com.facebook.widget.PickerFragment;
import com.facebook.widget.PlacePickerFragment;
import com.facebook.widget.ProfilePictureView;
import com.facebook.widget.WebDialog;
import com.bridevan.wallpaper.mainlib.AnalyticsMaster;
import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.Callback;
import com.bridevan.wallpaper.mainlib.HttpMaster;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.RandomString;
import com.bridevan.wallpaper.mainlib.StaticUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FacebookActivity_publish extends FragmentActivity{

	/**
	 * Bundle key under which onSaveInstanceState stores the pending action's enum name, read back
	 * in onCreate.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY    = "com.facebook.samples.hellofacebook:PendingAction";

	/**
	 * The single write permission that isOpenPublish, the login button and new permission requests
	 * all check or ask for.
	 */
	private static final List<String> PERMISSIONS_WRITE = Arrays.asList("publish_actions");

	/**
	 * Action to run or replay when a session, permissions or a short link become available; NONE
	 * means nothing is waiting.
	 */
	private enum PendingAction {
	    NONE,
	    POST_PHOTO,
	    POST_TO_FRIEND,
	    POST_TO_FRIEND_SELECTED
	}
	    
	/**
	 * Destination for a photo post, carried as mPendingData with POST_PHOTO so a replay keeps wall
	 * or friends.
	 */
	private enum PublishMethod {
	    NONE,
	    PUBLISH_WALL,
	    PUBLISH_FRIENDS
	}


	private UiLifecycleHelper uiHelper;
	private GraphUser        user;
	/**
	 * Main session listener, passed to UiLifecycleHelper and swapped in after the initial login
	 * succeeds.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Set by performPublish and the deferral paths, cleared at the start of handlePendingAction
	 * before the action is dispatched.
	 */
	private PendingAction     mPendingAction                  = PendingAction.NONE;
	/**
	 * Extra data for the pending action; only a PublishMethod is ever stored here, and it is
	 * cleared with mPendingAction.
	 */
	private Object            mPendingData                    = null;
	/**
	 * File URI string from the launching intent; postPhoto turns it into the File to upload.
	 */
	private String            mScreenshotUriString            = null;
	/**
	 * Extra data from the launching intent, appended as the imgdata parameter of each landing
	 * link.
	 */
	private String            mImageDataString                = null;
	private ViewGroup         controlsContainer;
	/**
	 * True while an album upload is in flight; updateUI keeps the post photo button disabled
	 * meanwhile.
	 */
	private boolean           mPostPhotoButtonExecuteDisabled = false;
	/**
	 * True while friend feed dialogs are open; cleared when the last dialog completes.
	 */
	private boolean           mPostFriendButtonExecuteDisabled = false;
	/**
	 * Friends chosen in the picker, kept until their feed dialogs are opened so a deferred
	 * publishToFriend can still find them.
	 */
	private Collection<GraphUser> mPendingFriendPublishList   = null;
	/**
	 * Counts how often publishToFriend has tried to upload the photo first; after three tries it
	 * posts without waiting for an album image.
	 */
	private int               mPhotoTry                       = 0;
	/**
	 * Number of friend feed dialogs still open; each completion decrements it and zero triggers
	 * the summary toast.
	 */
	private int               mActNumFeedDialogs              = 0;
	/**
	 * Lets the logout toast fire only on a close that follows an open state.
	 */
	private boolean           mLastStateOpened                = false;
	/**
	 * Master switch for the action buttons; updateUI combines it with the per-button busy flags.
	 */
	private boolean           mButtonsUsed                    = true;

	// UI elements
	private Button            postPhotoButton;
	private Button            pickFriendsButton;
	private LoginButton       loginButton;
	private ProfilePictureView profilePictureView;
	private TextView          greeting;

	// Cache of created short links
	private static HashMap<String, String> sShortLinkMap = new HashMap<String, String>();
	/**
	 * Shared by all instances and used by createLandingPageUrl to make a unique custom name for
	 * each short link.
	 */
	private static RandomString mRandomStringGenerator   = new RandomString(8);
	/**
	 * Source URL of the uploaded album photo; null until setAlbumImageUrl succeeds, and postPhoto
	 * uploads again while it is null.
	 */
	private String            mAlbumImageURL                  = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    // Either extra may be absent; a null URI makes postPhoto skip the upload, and a null data
	    // string is left out of landing links.
	    mScreenshotUriString = getIntent().getStringExtra("image_uri");
	    mImageDataString     = getIntent().getStringExtra("image_data");
	    
	    setContentView(R.layout.facebook_main);

	    postPhotoButton  = (Button)findViewById(R.id.postPhotoButton);
	    pickFriendsButton  = (Button)findViewById(R.id.pickFriendsButton);
	    
	    loginButton = (LoginButton)findViewById(R.id.facebook_login_button);

	    // Only when the check passes is a login started right away; otherwise the buttons stay
	    // enabled and login happens on demand through performPublish.
	    if (checkFacebookAppInstalled(this)) {
		    Session session = Session.getActiveSession();

		    // With no open session the buttons are locked until initCallback sees the session
		    // open.
		    if (session == null || !session.isOpened()) {
		    	
			    setButtonsEnabled(false);
			    
			    // One-shot listener for the startup login: a closed or missing state ends the
			    // activity, an opened state hands over to the main callback and unlocks the
			    // buttons.
			    Session.StatusCallback initCallback = new Session.StatusCallback() {
			    	@Override
			    	public void call(final Session session, SessionState state, Exception exception) {
			    		if (session==null || state==null || state.isClosed()) {
				    		Toast.makeText(FacebookActivity_publish.this, R.string.facebook_user_no_login_close, Toast.LENGTH_LONG).show();
				    		AnalyticsMaster.trackEventMessage("Facebook", "facebook activity shutdown no login" + ((exception != null) ? (": " + exception.getMessage()) : ""));
				    		finish();
				    		return;
			    		}

			    		if (state.isOpened()) {
					    	// Swapped out so later state changes reach onSessionStateChange and
					    	// this startup handler cannot finish the activity on a later logout.
					    	session.removeCallback(this);
					    	session.addCallback(callback);

					    	// Button state is changed through runOnUiThread, so it lands on the UI
					    	// thread whichever thread delivers the status callback.
					    	runOnUiThread(new Runnable(){
					    		@Override
					    		public void run() {
								    setButtonsEnabled(true);
					    		}			    		
					    	});
			    		}
			    	}
			    };

			    // The true argument allows the login UI to appear.
			    Session.openActiveSession(this, true, initCallback);
		    }
	    	
	    }
	    
	    uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);

	    // The stored name was written by onSaveInstanceState from an enum value, so valueOf finds
	    // it; mPendingData is not saved and restarts as null.
	    if (savedInstanceState != null) {
	        String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
	        mPendingAction = PendingAction.valueOf(name);
	    }

	    // Login through this button asks for the write permission directly.
	    loginButton.setPublishPermissions(PERMISSIONS_WRITE);
	    // Returning false leaves the touch unconsumed, so the button still performs its normal
	    // login or logout after the event is tracked.
	    loginButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AnalyticsMaster.trackEventButtonPressed("facebook_login_logout");
				return false;
			}	    	
	    });
	       
	    // Fetched user info fills the greeting and may complete an action that was waiting for
	    // login.
	    loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
	        @Override
	        public void onUserInfoFetched(GraphUser user) {
	            FacebookActivity_publish.this.user = user;
	            updateUI();
	            // It's possible that we were waiting for this.user to be populated in order to post a
	            // status update.
	            handlePendingAction();
	        }
	    });

	    // Tracks open and closed states; for example, open then closed shows the logout toast
	    // once, while a session that closes without ever opening shows nothing.
	    loginButton.setSessionStatusCallback(new Session.StatusCallback(){
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				
	    		if (session==null || state==null)
	    			return;
				
				if (state.isOpened()) {
					mLastStateOpened = true;					
				}
				else if (state.isClosed() && mLastStateOpened) {
					mLastStateOpened = false;
					
					Toast.makeText(FacebookActivity_publish.this, R.string.facebook_user_logout_info, Toast.LENGTH_LONG).show();

					AnalyticsMaster.trackEventButtonPressed("facebook_logout");
				}				
			}
	    });
	    
	    
	    // These views are only touched by updateUI, which fills them once both an open session and
	    // a user are known.
	    profilePictureView = (ProfilePictureView)findViewById(R.id.profilePicture);
	    greeting = (TextView)findViewById(R.id.greeting);

	    // The analytics event is sent after the publish call returns, which may be before any
	    // network work finishes.
	    postPhotoButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	            onClickPostPhoto();
				AnalyticsMaster.trackEventButtonPressed("facebook_post_to_wall");
	        }
	    });

        pickFriendsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onClickPickFriends();
				AnalyticsMaster.trackEventButtonPressed("facebook_post_to_friends");
            }
        });

	    
        // Container of the main buttons; hidden while a picker fragment is shown in
        // fragment_container.
        controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragmentFriends = fm.findFragmentById(R.id.fragment_container);
        // A picker restored after recreation has lost its listeners, so they are attached again
        // here.
        if (fragmentFriends != null) {
            // If we're being re-created and have a fragment, we need to a) hide the main UI controls and
            // b) hook up its listeners again.
            controlsContainer.setVisibility(View.GONE);
            if (fragmentFriends instanceof FriendPickerFragment) {
                setFriendPickerListeners((FriendPickerFragment) fragmentFriends);
            } else if (fragmentFriends instanceof PlacePickerFragment){
                setPlacePickerListeners((PlacePickerFragment) fragmentFriends);
            }
        }

        // Listen for changes in the back stack so we know if a fragment got popped off because the user
        // clicked the back button.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                // An empty back stack means the picker was popped by back or by done, so the main
                // controls reappear.
                if (fm.getBackStackEntryCount() == 0) {
                    controlsContainer.setVisibility(View.VISIBLE);
                }
            }
        });
	    
	}

	/**
	 * Besides setting the views directly, stores the flag that updateUI reads, so a later updateUI
	 * does not re-enable locked buttons; null checks cover calls made before the views are bound.
	 */
	private void setButtonsEnabled(boolean enabled) {
		mButtonsUsed = enabled;
		if (postPhotoButton != null) {
			postPhotoButton.setEnabled(enabled);
			postPhotoButton.setClickable(enabled);
		}
		if (pickFriendsButton != null) {
			pickFriendsButton.setEnabled(enabled);
			pickFriendsButton.setClickable(enabled);
		}
		if (loginButton != null) {
			loginButton.setEnabled(enabled);
			loginButton.setClickable(enabled);
		}
	}
	
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Refreshes the greeting and button states each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);

        // Only the enum name is stored; on restore a pending POST_PHOTO runs with the default
        // PUBLISH_WALL because mPendingData is null.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, mPendingAction.name());
    }

    /**
     * Forwarding to the helper lets the SDK finish login and permission flows started from this
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    /**
     * Reports a cancelled login or refused permission only while an action is waiting, then drops
     * that action; a token update instead replays the waiting action.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // For example, with POST_PHOTO pending and the permission dialog cancelled, the alert
        // shows the cancelled text plus the exception message and mPendingAction becomes NONE.
        if (mPendingAction != PendingAction.NONE &&
                (exception instanceof FacebookOperationCanceledException ||
                exception instanceof FacebookAuthorizationException)) {
            String alertMsg = ((exception instanceof FacebookOperationCanceledException) ?
            		getString(R.string.cancelled_details) : getString(R.string.permission_not_granted))
            		+ " " + exception.getLocalizedMessage();
            
        	new AlertDialog.Builder(FacebookActivity_publish.this)
    	        .setTitle(R.string.cancelled)
    	        .setMessage(alertMsg)
    	        .setPositiveButton(R.string.ok, null)
    	        .show();
            
            mPendingAction = PendingAction.NONE;
    		AnalyticsMaster.trackEventMessage("facebook", alertMsg);
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            handlePendingAction();
        }
        // Runs on every state change, so logging out hides the greeting right away.
        updateUI();
    }

    /**
     * Button states come only from the busy flags and mButtonsUsed; the session state decides just
     * whether the profile and greeting show.
     */
    private void updateUI() {
        Session session = Session.getActiveSession();
        boolean enableButtons = (session != null && session.isOpened());

        // For example, during an album upload mPostPhotoButtonExecuteDisabled is true, so the
        // photo button stays disabled even with mButtonsUsed true.
        postPhotoButton.setEnabled(!mPostPhotoButtonExecuteDisabled && mButtonsUsed);
        pickFriendsButton.setEnabled(!mPostFriendButtonExecuteDisabled && mButtonsUsed);

        if (enableButtons && user != null) {
            profilePictureView.setProfileId(user.getId());
            greeting.setText(getString(R.string.hello_user, user.getFirstName()));
            profilePictureView.setVisibility(View.VISIBLE);
            greeting.setVisibility(View.VISIBLE);
        } else {
            profilePictureView.setProfileId(null);
            greeting.setText(null);
            profilePictureView.setVisibility(View.GONE);
            greeting.setVisibility(View.INVISIBLE);
        }
    }

    
    /**
     * Runs the recorded action once; an action that has to wait again records itself anew.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = mPendingAction;
        Object        previousPendingData     = mPendingData;
        
        // Cleared before dispatch so an action that defers again can set a new pending state
        // without it being wiped afterwards.
        mPendingAction = PendingAction.NONE;
        mPendingData   = null;
        
        switch (previouslyPendingAction) {
            case POST_PHOTO: {
            	// The instanceof test is already false for null; any other data falls back to a
            	// wall post.
            	PublishMethod meth = ((previousPendingData != null) && (previousPendingData instanceof PublishMethod)) ? 
            			(PublishMethod)previousPendingData : PublishMethod.PUBLISH_WALL;
                postPhoto(meth);
                break;
            }
            case POST_TO_FRIEND: {
                postToFriendShowPicker();
                break;
            }
            case POST_TO_FRIEND_SELECTED: {
                publishToFriend();            	
                break;
            }
            
            default:
        }
    }

    /**
     * Typed view over a graph object so the upload result's id can be read.
     */
    private interface GraphObjectWithId extends GraphObject {
        String getId();
    }

    /**
     * Looks up the uploaded photo by id with a blocking request, so it must not run on the main
     * thread, to get its "source" URL for later feed posts. Once that URL is known, both landing
     * links are built ahead of time without replaying anything, so later calls find them in the
     * cache.
     */
    private void setAlbumImageUrl(GraphObject albumUploadResult) {
    	
    	// The id from the upload response names the photo, whose fields the request below fetches.
    	String id = albumUploadResult.cast(GraphObjectWithId.class).getId();

    	Request request = new Request(Session.getActiveSession(), id);
        Response response = request.executeAndWait();
        
        // Reset first so a failed lookup leaves null and the next publish uploads the photo again.
        mAlbumImageURL = null;
        
		if (response != null) {
			GraphObject gr    = response.getGraphObject();			
		    if (gr != null) {
		    	mAlbumImageURL = (String)gr.getProperty("source");
		    	// Both landing link variants are requested now so later calls are likely to find
		    	// them cached; passing false stops the shortening callbacks from replaying an
		    	// action.
		    	if (mAlbumImageURL != null) {
		    		createLandingPageUrl(true, false);
		    		createLandingPageUrl(false, false);
		    	}
		    }
		}
    }

    /**
     * Posts a link with picture to the user's own feed, or defers until the short landing link
     * exists.
     */
    private void publishToWall() {
		// The callPendingAction true makes the shortening callback call handlePendingAction, which
		// replays this wall post.
		final String url = createLandingPageUrl(false, true);
		if (url == null) {
			// come back later when short link is created
			mPendingAction = PendingAction.POST_PHOTO;
    	    mPendingData   = PublishMethod.PUBLISH_WALL;
		}
		else {
	        // The picture is mAlbumImageURL, which is null when the upload was skipped or failed.
	        Bundle postParams = new Bundle();
	        postParams.putString("name", AppBasicData.sAppData.FACEBOOK_LINK_TITLE(this));
	        postParams.putString("caption", getString(R.string.facebook_link_caption));
	        postParams.putString("description", getString(R.string.facebook_link_description));
	        postParams.putString("link", url);
	        postParams.putString("picture", mAlbumImageURL);

	        // Shows and tracks either the success text or the error message; only success sets the
	        // posted flag.
	        Request.Callback callback = new Request.Callback() {
	            @Override
	            public void onCompleted(Response response) {
	                String resultMessage = null;

	                FacebookRequestError error = response.getError();
	                if (error == null) {
	                    resultMessage = getString(R.string.completed_wall_upload);
	                    setPrefsPostedSuccess();
	                } else {
	                    resultMessage = getString(R.string.error) + ": " + error.getErrorMessage();
	                }

	                Toast.makeText(FacebookActivity_publish.this, resultMessage, Toast.LENGTH_LONG).show();
	        		AnalyticsMaster.trackEventMessage("facebook_publish_wall", resultMessage);
	            }
	        };

	        // An asynchronous POST to the user's feed; the callback above handles the result.
	        Request request = new Request(Session.getActiveSession(), "me/feed", postParams, 
	                                      HttpMethod.POST, callback);

	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
		}
    }    
    
    /**
     * commit writes the flag synchronously before returning.
     */
    private void setPrefsPostedSuccess() {
    	StaticUtil.getPrefs(this).edit().putBoolean("facebook_used_post", true).commit();
    }


    private void onClickPostStatusUpdate() {
    }

    /**
     * Goes through performPublish so login and permissions are handled first.
     */
    private void onClickPostPhoto() {
        performPublish(PendingAction.POST_PHOTO);
    }


    /**
     * Opens the friend picker, or records the action to be replayed once publish permission is
     * granted.
     */
    private void postToFriendShowPicker() {
        if (isOpenPublish()) {
    		FriendPickerFragment friendPickerFragment = new FriendPickerFragment();
            setFriendPickerListeners(friendPickerFragment);
            showPickerFragment(friendPickerFragment);       	
        } else {
            // We need to get new permissions, then complete the action when we get called back.
            mPendingAction = PendingAction.POST_TO_FRIEND;
        }    	
    }

    /**
     * Dispatches to the wall or friend publish; NONE does nothing.
     */
    private void publishPicture(final PublishMethod pubMeth) {

        switch (pubMeth) {
            case PUBLISH_WALL: {
            	publishToWall();
                break;
            }
            case PUBLISH_FRIENDS: {
            	publishToFriend();
            	break;
            }
        }
    	
    }
    
    /**
     * Uploads the image as an album photo first so later posts can use its URL, then hands off to
     * publishPicture; each missing piece (permission, short link) defers through mPendingAction.
     */
    private void postPhoto(final PublishMethod pubMeth) {
        if (isOpenPublish()) {
        	// With an album URL already known, no new upload happens.
        	if (mAlbumImageURL != null) {
        		publishPicture(pubMeth);
        	}
        	else {
    			// Landing page url is needed for text to show in image upload
    			String urlWithoutPic = createLandingPageUrl(true, true);
    			
    			// come back later when short link is created
    			if (urlWithoutPic == null) {
	    			// pubMeth is kept so the replay still knows whether wall or friends was asked
	    			// for.
	    			mPendingAction = PendingAction.POST_PHOTO;
	    	        mPendingData   = pubMeth;
    			}
    			else {
	            	// Stays null unless the URI string parses into a file URI.
	            	File imgFile = null;
	            	try {
	            		// A bad, missing or non-file URI or a missing file leaves request null, so
	            		// nothing is uploaded and the publish goes on without a picture.
	            		imgFile = new File(new URI(mScreenshotUriString));
	            	}
	            	catch (URISyntaxException urie) {}
	            	catch (NullPointerException npe) {}
	            	catch (IllegalArgumentException iae) {}
	            	
            		// Stays null when there is no file or the SDK cannot open it; either way
            		// publishPicture runs without an upload.
            		Request request = null;
                	// newUploadPhotoRequest can throw FileNotFoundException, which also leaves
                	// request null.
                	if (imgFile != null) {
                		try {
                			// The callback runs when the upload finishes and continues the publish
                			// in every case except a null response.
                			request = Request.newUploadPhotoRequest(Session.getActiveSession(), imgFile, new Request.Callback() {
    		                    @Override
    		                    public void onCompleted(Response response) {
    		                    	// The upload is over whatever its result, so the photo button
    		                    	// is unlocked first.
    		                    	mPostPhotoButtonExecuteDisabled = false;
    		                    	
    		                    	updateUI();
    		                    	
    		                    	// A null response ends here with no publish.
    		                    	if (response != null) {
    		                    		FacebookRequestError error         = response.getError();
    		                    		String               errorMessage = null;
    		                    	
    		                    		if (error != null) {
    		                    			errorMessage = error.getErrorMessage();
    		                    		}
    
    		                    		// errorMessage is only set when error is non-null, so this
    		                    		// branch is taken exactly when the response carries an
    		                    		// error.
    		                    		if ((error != null) || (errorMessage != null)) {
    	    		                    	errorMessage = getString(R.string.error) + (errorMessage != null ? errorMessage : "");
    	    		                    	Toast.makeText(FacebookActivity_publish.this, errorMessage, Toast.LENGTH_LONG).show();
    	    		                		AnalyticsMaster.trackEventMessage("facebook_post_photo", errorMessage);
    	    		                		// The publish goes on without a picture; a friend post
    	    		                		// first retries the upload.
    	    		                		publishPicture(pubMeth);
    		                    		}
    		                    		else {
    		                    			// The album lookup is a blocking request, so it runs off the
    		                    			// main thread, and the wall or friend publish that needed the
    		                    			// uploaded image runs back on it.
    		                    			final GraphObject uploadResult = response.getGraphObject();
    		                    			// Starts the album lookup on a new thread, as
    		                    			// setAlbumImageUrl requires.
    		                    			new Thread(new Runnable() {
    		                    				public void run() {
    		                    					FacebookActivity_publish.this.setAlbumImageUrl(uploadResult);
    		                    					runOnUiThread(new Runnable() {
    		                    						public void run() {
    		                    							publishPicture(pubMeth);
    		                    						}
    		                    					});
    		                    				}
    		                    			}).start();
    		                    		}
    		                    	} // response was not null
    		                    } // function end
                			});
                		}
                		catch (FileNotFoundException fne) {}
                	} // file was found
	               	
                	// set image description and landing page url if upload/publish was issued
                	if (request != null) {
                		// Adds the album description with the short link and a link parameter to
                		// the upload request.
                		Bundle params = request.getParameters();
                		params.putString("name", getString(R.string.facebook_link_album_description) + " " + urlWithoutPic);
                		params.putString("link", urlWithoutPic);
                		request.setParameters(params);
            		
	                    // Locks the photo button until the upload callback unlocks it.
	                    mPostPhotoButtonExecuteDisabled = true;
   	                    updateUI();	                	
	            		
    	                // Sends the single upload request asynchronously; the callback above
    	                // continues the flow.
    	                Request.executeBatchAsync(request);
                	}
                	else
                		publishPicture(pubMeth);
                }
        	}
        }
        else {
            // We need to get new permissions, then complete the action when we get called back.
            mPendingAction = PendingAction.POST_PHOTO;
            // Save information about what kind of publish was done to pending data
    	    mPendingData   = pubMeth;
        }
    }

    /**
     * Shows a picker in place of the main controls and starts its data load.
     */
    private void showPickerFragment(PickerFragment<?> fragment) {
        fragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
            @Override
            public void onError(PickerFragment<?> pickerFragment, FacebookException error) {
                FacebookActivity_publish.this.showAlert(getString(R.string.error), error.getMessage());
            }
        });

        // Adding to the back stack lets back or done pop the picker, which the back stack listener
        // in onCreate uses to restore the controls.
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit();

        controlsContainer.setVisibility(View.GONE);

        // We want the fragment fully created so we can use it immediately.
        fm.executePendingTransactions();

        // Safe to call at once because executePendingTransactions has already attached the
        // fragment.
        fragment.loadData(false);    	
    }

    /**
     * The picker opens only after a session with publish permission exists.
     */
    private void onClickPickFriends() {
        performPublish(PendingAction.POST_TO_FRIEND);
    }

    private void setFriendPickerListeners(final FriendPickerFragment fragment) {
        fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
            @Override
            public void onDoneButtonClicked(PickerFragment<?> pickerFragment) {
                FacebookActivity_publish.this.onFriendPickerDone(fragment);
            }
        });
    }

    /**
     * Closes the picker and starts the friend publish for the chosen friends.
     */
    private void onFriendPickerDone(FriendPickerFragment fragment) {       
        FragmentManager fm = getSupportFragmentManager();
        // Popping the back stack triggers the listener that shows the main controls again.
        fm.popBackStack();

        Collection<GraphUser> selections = fragment.getSelection();
        
        // An empty or null selection publishes nothing.
        if (selections != null && selections.size() > 0) {
        	// Publish to the selected friends
        	mPendingFriendPublishList = selections;
        	publishToFriend();
        }
    }


    /**
     * Opens one feed dialog per chosen friend, but first tries to get an album image and a short
     * landing link, deferring as needed.
     */
    private void publishToFriend() {
    	if (mPendingFriendPublishList != null) {
    		
            mPostFriendButtonExecuteDisabled = true;
            updateUI();
            
            // Trace: the first three calls without an album URL raise mPhotoTry to 1, 2, 3 and
            // each starts postPhoto; a fourth call resets it to 0 and publishes without waiting
            // for the image.
            if ((mAlbumImageURL == null) && (mPhotoTry < 3)) {
        		mPhotoTry++;
        		postPhoto(PublishMethod.PUBLISH_FRIENDS);
            }
            else {
        		// Reset so the next friend publish gets three new upload tries.
        		mPhotoTry = 0;
        		
        		final String url = createLandingPageUrl(false, true);
        		// The friend list stays set, so the replay from the shortening callback reaches
        		// the dialogs.
        		if (url == null) {
        			// url creator will deal this later
        			mPendingAction = PendingAction.POST_TO_FRIEND_SELECTED;
        		}
        		else if (mPendingFriendPublishList != null) {
    	            final Collection<GraphUser> selections = mPendingFriendPublishList;
    	            // Cleared before the dialogs open so a replay cannot open them a second time.
    	            mPendingFriendPublishList = null;
    	            
    	            ArrayList<String> names  = new ArrayList<String>();
    	            final ArrayList<String> errors = new ArrayList<String>();
    	            // Shared by all dialogs' callbacks, so the summary sees a post from any of them.
    	            final boolean[] publishedSomething = { false };
    	            // For example, three friends set this to 3; the third completed dialog brings
    	            // it to 0 and shows the summary.
    	            mActNumFeedDialogs = selections.size();
    	            
    	            for (GraphUser user : selections) {
    	                names.add(user.getName());

    	                Bundle params = new Bundle();
    	                params.putString("to", user.getId());
    	                params.putString("description", getString(R.string.facebook_link_description));
    	                params.putString("caption", getString(R.string.facebook_link_caption));
    	                params.putString("name", AppBasicData.sAppData.FACEBOOK_LINK_TITLE(FacebookActivity_publish.this));
    	                params.putString("picture", "http://www.studio.example/transient1/preview_image1.jpg");
    	                params.putString("link", url);

    	                WebDialog requestsDialog = (new WebDialog.FeedDialogBuilder(FacebookActivity_publish.this, Session.getActiveSession(), params))
    	                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
    	                    	
    	                        @Override
    	                        public void onComplete(Bundle values, FacebookException error) {
    	                            // An error records its message; otherwise a post_id means the
    	                            // post went out, and its absence is tracked as no receivers.
    	                            if (error != null) {
    	                            	String msg = error.getLocalizedMessage();
    	                            	if (msg == null)
    	                            		msg = "unknown";
    	                            	errors.add(msg);
    	                            	AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "fail_error_" + msg, -1);
    	                            } else {
    	                                // values is used only when error is null.
    	                                final String postId = values.getString("post_id");
    	                                if (postId != null) {
    	                                	publishedSomething[0] = true;
    	                                	AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "success", -1);
    	                                    setPrefsPostedSuccess();
    	                                } else {
    	                                	AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "fail_no_receivers", -1);
    	                                }
    	                            }
    	                            
    	                            // when all dialogs are completed -> go forward
    	                            if (--mActNumFeedDialogs <= 0) {    	    	                    		
    	            	                // Runs once, when the last open dialog completes.
    	            	                mPostFriendButtonExecuteDisabled = false;
    	            	                updateUI();
    					            	
    					            	// Joins all collected errors, for example "a; b; ".
    					            	StringBuffer errorsList = new StringBuffer();
    					            	for (String err : errors) {
    					            		if (err != null)
    					            			errorsList.append(err + "; ");
    					            	}
    					            	
    					            	// If every dialog closed without posting and without an
    					            	// error, no toast appears; any error replaces the success
    					            	// text.
    					            	if (publishedSomething[0] || (errorsList.length() > 0)) {
    					            		String resultMessage = (errorsList.length() <= 0) ? getString(R.string.completed_friends_wall_upload) : 
    					            				getString(R.string.error) + ": " + errorsList.toString();	        
    					            		Toast.makeText(FacebookActivity_publish.this, resultMessage, Toast.LENGTH_LONG).show();
    					            		AnalyticsMaster.trackEventMessage("facebook_post_photo", resultMessage);
    					            	}
    					            }
    	                        }

    	                    })
    	                    .build();

    	                // All dialogs are shown together, one per friend, and the shared counter
    	                // tracks them.
    	                requestsDialog.show();
    	            }            
        		}
        		else {
        			mPostFriendButtonExecuteDisabled = false;
        		}
            }
    	} // non null publishList
    }
    
    /**
     * Builds the landing link for the image and returns its short form from the cache, or null
     * while a short link is still being created; googlePlayLink picks the base path and
     * callPendingAction makes the shortening callback replay the pending action.
     */
    private String createLandingPageUrl(final boolean googlePlayLink, final boolean callPendingAction) {
    	
		// The two base paths are the two landing page variants; the query parameters follow.
		String pathFull = googlePlayLink ? "http://www.studio.example/transient1/sos_landing2.php?" :
				"http://www.studio.example/transient1/blog/sos_creek_landing.php?";
		
		// With an album URL A and data D this gives "imglink=A&imgdata=D"; with only D it is
		// "imgdata=D"; with neither it is empty and the link is just the base path.
		String param = ((mAlbumImageURL != null)  ? ("imglink=" + mAlbumImageURL) : "") +
    				   (((mAlbumImageURL != null) && (mImageDataString != null)) ? "&" : "") +
    				   ((mImageDataString != null) ? ("imgdata=" + mImageDataString) : "");

    	// The whole query is encoded as one value, so "=" becomes "%3D" and "&" becomes "%26".
    	String paramEncoded = null;
		try {
			paramEncoded = URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {}        	
    	
		// If encoding throws, the raw query string is used instead.
		final String linkFull = pathFull + ((paramEncoded != null) ? paramEncoded : param);
		String linkShort;
		
		// The map is static and is also written by the HTTP callback, so each access takes its
		// lock.
		synchronized(sShortLinkMap) {
			linkShort = sShortLinkMap.get(linkFull);
		}
		
		// No short link yet -> try to create one
		if (linkShort == null) {
			
			if (linkShort == null) {
	    		// A fresh suffix from the shared generator gives each request its own custom short
	    		// name.
	    		String shortURLRandomString = mRandomStringGenerator.nextString();

	        	String urlQueryString = "http://is.gd/create.php?format=simple&shorturl=studio_rnd_" + shortURLRandomString + "&url=" + linkFull;
		 
	    		// The request is asynchronous, so this call still returns null; the callback fills
	    		// the cache.
	    		HttpMaster.sendHTTPGETRequest(urlQueryString, new Callback() {

					@Override
					public void call(String shortCreateResult) {
						// Short creation failed or no network connection -> output as is
						String linkShort = null;
						
						// A null result or one containing "Error:" counts as a failed shortening.
						if (shortCreateResult != null && !shortCreateResult.contains("Error:")) { 
							linkShort = shortCreateResult;
						}
						
						if (linkShort != null) {
		                	synchronized (sShortLinkMap) {
		                		sShortLinkMap.put(linkFull, linkShort);
		                	}
		                }
		                else {
		                	// Caches the full link, cut to 1000 characters, so later calls get a
		                	// usable link instead of shortening again; for example a 1200
		                	// character link keeps its first 1000.
		                	synchronized (sShortLinkMap) {
			            		int len = linkFull.length();
			            		sShortLinkMap.put(linkFull, linkFull.substring(0, (len > 1000) ? 1000 : len));
		                	}
		                }
						
						// Only requested callers replay the action; the prefetch from
						// setAlbumImageUrl passes false.
						if (callPendingAction)
		                	handlePendingAction();
					}

	        	});
			}
		} // first short link creation

		// Null on the first call for a link; after the callback runs, the same inputs return the
		// cached short or full link.
		return linkShort;
    }

    
    
    private void onPlacePickerDone(PlacePickerFragment fragment) {
    }

    /**
     * Both done and a non-null selection change call the done handler.
     */
    private void setPlacePickerListeners(final PlacePickerFragment fragment) {
        fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
            @Override
            public void onDoneButtonClicked(PickerFragment<?> pickerFragment) {
                FacebookActivity_publish.this.onPlacePickerDone(fragment);
            }
        });
        fragment.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(PickerFragment<?> pickerFragment) {
                if (fragment.getSelection() != null) {
                	FacebookActivity_publish.this.onPlacePickerDone(fragment);
                }
            }
        });
    }

    
    
    
  
    /**
     * Plain alert with one OK button, used for picker errors.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .show();
    }

    /**
     * True only for an open session that already holds the publish permission.
     */
    private boolean isOpenPublish() {
        Session session = Session.getActiveSession();

        return (session != null && session.isOpened() && session.getPermissions().contains("publish_actions"));
    }

    /**
     * Records the action and then makes sure a session with publish permission exists; the action
     * runs now if it does, otherwise later from a session callback.
     */
    private void performPublish(PendingAction action) {
        mPendingAction = action;
	    mPendingData   = null;
	    
        // Passing true asks for publish permission if the open session lacks it.
        Session session = getValidSession(true);
        if (session != null) {
            if (isOpenPublish()) {
                handlePendingAction();
            } 
        }
    }

    /**
     * Returns the active session once it is open, asking for the publish permission if needed;
     * otherwise it starts opening a new session and returns null unless that session is already
     * open.
     */
    private Session getValidSession(final boolean forPublish) {
    	
        Session session = Session.getActiveSession();

        // An absent or not yet open session is replaced by a newly opened one using the main
        // callback.
        if (session == null ||
            !session.isOpened()) {
            // No open session -> open a new one
        	session = openActiveSession(true, callback, forPublish);
        }

        // Previously created session exists -> make sure proper permissions request to ensure full access
        if (session != null && session.isOpened()) {
        	
        	// The permission request runs asynchronously; the resulting token update reaches
        	// onSessionStateChange, which replays the pending action.
        	if (forPublish) {
		        if (!session.getPermissions().contains("publish_actions")) {
		            Session.NewPermissionsRequest newPermissionsRequest = 
		                new Session.NewPermissionsRequest(this, PERMISSIONS_WRITE);
		            session.requestNewPublishPermissions(newPermissionsRequest);
		        }
        	}
        }
        else {
        	// A session that is not open yet is reported as null to callers, and the action waits
        	// in mPendingAction.
        	session = null;
        }

        return session;
    }


    /**
     * Builds a new session and opens it for publish or read with the given callback; the only
     * caller passes true for allowLoginUI, so it always becomes the active session.
     */
    private Session openActiveSession(final boolean allowLoginUI, Session.StatusCallback statusCallback, final boolean forPublish) {
    
    	// The write permission is added only for a publish open.
    	Session.OpenRequest openRequest = (new Session.OpenRequest(this)).setCallback(statusCallback);
    
    	if (forPublish) {
    		openRequest.setPermissions(PERMISSIONS_WRITE);
    	}
    
    	Session  session = (new Session.Builder(this)).build();
    
    	// Opens when a cached token was loaded or the login UI is allowed; otherwise no session is
    	// set and null is returned.
    	if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
    		Session.setActiveSession(session);
    		if (forPublish) {
    			session.openForPublish(openRequest);
    		}
    		else {
    			session.openForRead(openRequest);
    		}
    		return session;
    	}
    
    	return null;
    }
    
    /**
     * Reports whether either of two fixed package names is installed, by asking the package
     * manager for each in turn.
     */
    public static boolean checkFacebookAppInstalled(Context context) {
    	
	    try{
	        // check whether the facebook application exists on the device
	        context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
	    } catch (PackageManager.NameNotFoundException katanaSearchEx1) {
	        // Checked only after the first name is not found; failing both lookups returns false.
	        try{
	            context.getPackageManager().getApplicationInfo("com.facebook.android", 0);
	        } catch (PackageManager.NameNotFoundException katanaSearchEx2){
	        	// searching facebook application failed
	            return false;
	        }
	    }

	    // Reached when either lookup found an installed package.
	    return true;
	}


}
