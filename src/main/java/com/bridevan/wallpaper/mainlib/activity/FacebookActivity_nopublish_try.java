/*
 * Lets a signed-in user share a screenshot as a link, either on their own feed or on the feeds of
 * friends they pick. A button click goes through performPublish, which stores the wanted step in
 * mPendingAction and, once a session is open, runs it through handlePendingAction. Posting first
 * uploads the screenshot to an external host to get a picture URL, then builds a shortened
 * landing-page link. The link is shortened asynchronously, so the first call usually records a
 * pending step and returns; the shortener's callback calls handlePendingAction again once the link
 * is cached. mPendingAction, mPendingData, mAlbumImageURL and the static short-link cache are the
 * state these steps share. UiLifecycleHelper must receive each lifecycle call so the SDK session
 * follows the login flow.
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

/**
 * Reads the screenshot URI and image data from the starting intent's "image_uri" and "image_data"
 * extras.
 */
public class FacebookActivity_nopublish_try extends FragmentActivity {
	private static final String PERMISSION_MAIN = "";
	private static final List<String> PERMISSIONS_WRITE = Arrays.asList("");
	
	/**
	 * Shared by every instance and kept for the life of the process. It maps a full landing-page
	 * URL to its short link, or to the full link cut to 1000 characters when shortening failed.
	 * Every read and write synchronizes on the map itself.
	 */
	private static HashMap<String, String> sShortLinkMap = new HashMap<String, String>();
	/**
	 * Supplies the random part of each short-link name requested from the shortener.
	 */
	private static RandomString mRandomStringGenerator = new RandomString(8);
	
	/**
	 * Bundle key under which onSaveInstanceState stores mPendingAction's enum name, for onCreate
	 * to restore.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";

	private Button postPhotoButton;
	private Button pickFriendsButton;

	/**
	 * One-slot queue for the step to run once a session is open or a link is ready.
	 * handlePendingAction clears it before running the step, and the step sets it again if it
	 * still cannot finish.
	 */
	private PendingAction mPendingAction = PendingAction.NONE;
	/**
	 * Extra data for the pending step. Only POST_PHOTO reads it, and only as a PublishMethod; any
	 * other value falls back to PUBLISH_WALL.
	 */
	private Object mPendingData = null;

	private ViewGroup controlsContainer;
	private GraphUser user;

	/**
	 * Expected to be a file URI; postPhotoToFacebook turns it into a File for upload.
	 */
	private String mScreenshotUriString = null;
	private String mImageDataString = null;
	/**
	 * Hosted picture URL. It stays null until an upload succeeds; once set, later posts reuse it
	 * and skip the upload.
	 */
	private String mAlbumImageURL = null;

	
	private LoginButton loginButton;
	private ProfilePictureView profilePictureView;
	private TextView greeting;
	private UiLifecycleHelper uiHelper;

	/**
	 * Passed both to UiLifecycleHelper and to Session.openActiveSession, so every state change
	 * reaches onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session    session,
		        SessionState state,
		        Exception    exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Set while an upload or a round of friend feed dialogs is in flight; updateUI disables the
	 * matching button while it is true.
	 */
	private boolean mPostPhotoButtonExecuteDisabled = false;
	private boolean mPostFriendButtonExecuteDisabled = false;
	
	/**
	 * Friends picked in the friend picker. publishToFriend keeps the list through upload retries
	 * and clears it only when it opens the dialogs.
	 */
	private Collection<GraphUser> mPendingFriendPublishList = null;
	
	/**
	 * Counts upload attempts made by publishToFriend while no picture URL exists; reset to 0 when
	 * it goes on to post.
	 */
	private int mPhotoTry = 0;

	

	private enum PendingAction {
	    NONE,
	    POST_PHOTO,
	    POST_TO_FRIEND,
	    POST_TO_FRIEND_SELECTED
	}

	private enum PublishMethod {
	    NONE,
	    PUBLISH_WALL,
	    PUBLISH_FRIENDS
	}
	
	/**
	 * Lets an upload result be read through its id property by casting the GraphObject to this
	 * interface.
	 */
	private interface GraphObjectWithId extends GraphObject {
	    String getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mScreenshotUriString = getIntent().getStringExtra("image_uri");
		mImageDataString = getIntent().getStringExtra("image_data");
		

		setContentView(R.layout.facebook_main);

		
		postPhotoButton = (Button) findViewById(R.id.postPhotoButton);
		pickFriendsButton = (Button) findViewById(R.id.pickFriendsButton);
		loginButton = (LoginButton) findViewById(R.id.facebook_login_button);

		
		// The helper must be created before its onCreate, and must get every later lifecycle call,
		// or the session cannot finish a login.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		
		// Restores the step saved before the activity was re-created, so a step interrupted by the
		// login screen can still run.
		if (savedInstanceState != null) {
	        String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
	        mPendingAction = PendingAction.valueOf(name);
	    }
		
		
	    // Returning false leaves the touch unconsumed, so the login button still handles its own
	    // click after the event is tracked.
	    loginButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AnalyticsMaster.trackEventButtonPressed("facebook_login_logout");
                return false;
			}
		});
	    
	    
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				// The user object gates the profile view in updateUI, and its arrival is one of
				// the points where a step queued during login gets run.
				FacebookActivity_nopublish_try.this.user = user;
				updateUI();
				// It's possible that we were waiting for this.user to be populated in order to post a
				// status update.
				handlePendingAction();
			}
		});
		
		
		loginButton.setSessionStatusCallback(new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// The logout toast shows only on a closed state that follows an open one, tracked
				// by mLastStateOpened, so a session that was never open gives no logout message.
				if(session != null && state != null) {
					if(state.isOpened()) {
						mLastStateOpened = true;
					}
					else 
					if(state.isClosed() && mLastStateOpened) {
						mLastStateOpened = false;
						Toast.makeText(FacebookActivity_nopublish_try.this, R.string.facebook_user_logout_info, Toast.LENGTH_LONG).show();
						AnalyticsMaster.trackEventButtonPressed("facebook_logout");
					}
				}
			}
		});
		
		
		profilePictureView = (ProfilePictureView) findViewById(R.id.profilePicture);
		greeting = (TextView) findViewById(R.id.greeting);

		
		postPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickPostPhoto();
				AnalyticsMaster.trackEventButtonPressed("facebook_post_to_wall");
			}
		});

		
		pickFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickPickFriends();
				AnalyticsMaster.trackEventButtonPressed("facebook_post_to_friends");
			}
		});

		
		controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);
		final FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		// After re-creation the picker fragment survives, but its listeners do not, so they are
		// attached again here.
		if (fragment != null) {
			// If we're being re-created and have a fragment, we need to a) hide the main UI controls and
			// b) hook up its listeners again.
			controlsContainer.setVisibility(View.GONE);
			if (fragment instanceof FriendPickerFragment) {
				setFriendPickerListeners((FriendPickerFragment) fragment);
			} else if (fragment instanceof PlacePickerFragment) {
				setPlacePickerListeners((PlacePickerFragment) fragment);
			}
		}

		// Listen for changes in the back stack so we know if a fragment got popped off because the user
		// clicked the back button.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// An empty back stack means the picker was closed, by Done or by Back, so the
				// hidden controls come back.
				if (fm.getBackStackEntryCount() == 0) {
					// We need to re-show our UI.
					controlsContainer.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Also records the flag in mButtonsUsed, which updateUI reads. This is the only place that
	 * enables or disables the login button.
	 */
	private void setButtonsEnabled(boolean enabled) {
		mButtonsUsed = enabled;
		if(postPhotoButton != null) {
			postPhotoButton.setEnabled(enabled);
			postPhotoButton.setClickable(enabled);
		}
		if(pickFriendsButton != null) {
			pickFriendsButton.setEnabled(enabled);
			pickFriendsButton.setClickable(enabled);
		}
		if(loginButton != null) {
			loginButton.setEnabled(enabled);
			loginButton.setClickable(enabled);
		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		uiHelper.onResume();
		// Refreshes the greeting and buttons in case the session or the disabled flags changed
		// while paused.
		updateUI();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    uiHelper.onSaveInstanceState(outState);
	    
	    // Saved by name so onCreate can turn it back with PendingAction.valueOf.
	    outState.putString(PENDING_ACTION_BUNDLE_KEY, mPendingAction.name());
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result to the helper lets the session finish a login that ran in another
		// activity.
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
	 * A cancelled or refused login shows an alert only when a step was waiting for it, and then
	 * drops that step. For example, tapping post, then cancelling the login, gives a "cancelled"
	 * alert and mPendingAction becomes NONE. A token update instead runs the waiting step.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		
		// Handle possible errors that can occur during login
		// It could be error or user just cancelled it, handle that too
		
	    if (mPendingAction != PendingAction.NONE &&
	            (exception instanceof FacebookOperationCanceledException ||
	            exception instanceof FacebookAuthorizationException)) {
	        String alertMsg = (exception instanceof FacebookOperationCanceledException ?
	        		getString(R.string.cancelled_details) : getString(R.string.permission_not_granted)) +
	        		" " + exception.getLocalizedMessage();
	        new AlertDialog.Builder(this)
	            .setTitle(R.string.cancelled)
	            .setMessage(alertMsg)
	            .setPositiveButton(R.string.ok, null)
	            .show();
	        mPendingAction = PendingAction.NONE;
	        AnalyticsMaster.trackEventMessage("facebook", alertMsg);
	    }
	    else
	    if(state == SessionState.OPENED_TOKEN_UPDATED) 
	    {
	    	handlePendingAction();
	    }

	    updateUI();
		
	}

	/**
	 * Button state depends only on the disabled flags and mButtonsUsed, not on the session. The
	 * profile picture and greeting show only when a session is open and the user has been fetched.
	 */
	private void updateUI() {
		Session session = Session.getActiveSession();
		boolean enableButtons = (session != null && session.isOpened());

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
	 * Clears the pending step before dispatching, so a step that cannot finish can queue itself
	 * again. For example, publishToWall with no short link yet sets POST_PHOTO with PUBLISH_WALL,
	 * and the shortener callback comes back here to retry it.
	 */
	private void handlePendingAction() {

		PendingAction previouslyPendingAction = mPendingAction;
		Object previousPendingData = mPendingData;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		mPendingAction = PendingAction.NONE;
		mPendingData = null;
		
	    switch (previouslyPendingAction) {
	    
	        case POST_PHOTO:
	        	// With no PublishMethod stored, as after performPublish or a restore, a photo post
	        	// goes to the user's own wall.
	        	postPhotoToFacebook( 
	        			(previousPendingData != null && previousPendingData instanceof PublishMethod) ? 
	        					(PublishMethod)previousPendingData : PublishMethod.PUBLISH_WALL);
	            break;
	            
	        case POST_TO_FRIEND:
	        	postToFriendShowPicker();
	        	break;
	        	
	        case POST_TO_FRIEND_SELECTED:
	        	publishToFriend();
	        	break;
	    }
		
	}

	protected void setAlbumImageUrl(String urlString) {
		mAlbumImageURL = urlString;
	}
	
	/**
	 * Fetches the uploaded photo by id with a blocking request, so it must not run on the main
	 * thread. On success it warms the short-link cache for both landing pages without re-running
	 * any pending step.
	 */
	private void setAlbumImageUrl(GraphObject albumUploadResult) {
		String id = albumUploadResult.cast(GraphObjectWithId.class).getId();
		
		Request request = new Request(Session.getActiveSession(), id);
	    Response response = request.executeAndWait();
	    mAlbumImageURL = null;
	    if(response != null) {
	    	GraphObject graphObject = response.getGraphObject();
		    if(graphObject != null) {
		    	mAlbumImageURL = (String)graphObject.getProperty("source");
		    	if(mAlbumImageURL != null) {
		    		createLandingPageUrl(true, false);
		    		createLandingPageUrl(false, false);
		    	}
		    }
	    }
	}
	

	/**
	 * Looks up an upload result by id and returns the photo's "source" URL, or null when the
	 * result, id, response or graph object is missing. When an id is present it also resets
	 * mAlbumImageURL to null.
	 */
	private String getUrlFromAlbumUploadResult(GraphObject albumUploadResult) {
		if(albumUploadResult != null) {
			String id = albumUploadResult.cast(GraphObjectWithId.class).getId();
			if(id != null) {
				Request request = new Request(Session.getActiveSession(), id);
			    Response response = request.executeAndWait();
			    mAlbumImageURL = null;
			    if(response != null) {
			    	GraphObject graphObject = response.getGraphObject();
				    if(graphObject != null) {
				    	return (String)graphObject.getProperty("source");
				    }
			    }
			}
		}
		return null;
	}
	
	
	private void publishToWall() {
		// Passing true makes the shortener callback re-run handlePendingAction, which lands back
		// here once the link is cached.
		String url = createLandingPageUrl(false, true);
		if(url == null) {
			mPendingAction = PendingAction.POST_PHOTO;
			mPendingData = PublishMethod.PUBLISH_WALL;
		}
		else { 
	    	Bundle postParams = new Bundle();
	    	postParams.putString("name", AppBasicData.sAppData.FACEBOOK_LINK_TITLE(this));
	    	postParams.putString("caption", getString(R.string.facebook_link_caption));
	    	postParams.putString("description", getString(R.string.facebook_link_description));
	    	postParams.putString("link", url);
	    	// May be null when no picture was hosted; the link is then posted without a picture.
	    	postParams.putString("picture", mAlbumImageURL);
	    	
	    	Request.Callback callback= new Request.Callback() {
	    	    public void onCompleted(Response response) {
					
	    	    	FacebookRequestError error = response.getError();
	    	    	String message;
	    	    	
	    	        if (error == null) {
	    	            message = getString(R.string.completed_wall_upload);
	    	            setPrefsPostedSuccess();
	    	        }
	    	        else {
	    	        	message = getString(R.string.error) + ": " + error.getErrorMessage();
	    	        } 
	    	        Toast.makeText(FacebookActivity_nopublish_try.this, message, Toast.LENGTH_LONG).show();
	    	        AnalyticsMaster.trackEventMessage("facebook_publish_wall", message);
	    	    }
	    	};
	    	 
	    	// Posts asynchronously to the signed-in user's own feed; only an error-free response
	    	// marks the post as a success.
	    	Request request = new Request(Session.getActiveSession(), "me/feed", postParams, 
	    	                      HttpMethod.POST, callback);
	    	 
	    	RequestAsyncTask task = new RequestAsyncTask(request);
	    	task.execute();
		}
	}
	
	private void setPrefsPostedSuccess() {
		// commit writes the flag synchronously on the calling thread.
		StaticUtil.getPrefs(FacebookActivity_nopublish_try.this).edit().putBoolean("facebook_used_post", true).commit();
	}
	
	private void onClickPostStatusUpdate() {
	}

	private void onClickPostPhoto() {
		performPublish(PendingAction.POST_PHOTO);
	}
	
	private void postToFriendShowPicker() {
		// Opens the picker only with an open session. Otherwise it queues POST_TO_FRIEND, which
		// runs again after login.
		if (isOpenPublish()) {
			FriendPickerFragment fragment = new FriendPickerFragment();
			setFriendPickerListeners(fragment);
			showPickerFragment(fragment);
		}
		else {
			// We need to get new permissions, then complete the action when we get called back.
			mPendingAction = PendingAction.POST_TO_FRIEND;
		}
	}
	
	
	
	private void publishPictureToFeed(PublishMethod publishMethod) {
		// NONE matches no case and does nothing.
		switch(publishMethod) {
		case PUBLISH_WALL:
			publishToWall();
			break;
			
		case PUBLISH_FRIENDS:
			publishToFriend();
			break;
		}
	}
	
	
	/**
	 * Queues the action when no session is open. Publishes directly when the picture URL is known;
	 * otherwise it uploads the screenshot file and publishes from the upload callback. A missing,
	 * malformed or non-file URI leaves imgFile null, and the publish goes on without a picture.
	 */
	private void postPhotoToFacebook(final PublishMethod publishMethod) {
		if (isOpenPublish()) {
			if(mAlbumImageURL != null) {
				publishPictureToFeed(publishMethod);
			}
			else {
				File imgFile = null;
				try { 
					imgFile = new File(new URI(mScreenshotUriString));
				}
				catch(URISyntaxException e) {
				}
				catch(NullPointerException e) {
				}
				catch(IllegalArgumentException e) {
				}
				if(imgFile == null)
					publishPictureToFeed(publishMethod);
				else {
					uploadPhotoToAnonFiles(imgFile, new Callback() {
						@Override
						public void call(String urlString) {
							// urlString is null when hosting failed, so mAlbumImageURL becomes
							// null and the feed step still runs; publishToFriend then retries the
							// upload while its try count allows.
							setAlbumImageUrl(urlString);
							publishPictureToFeed(publishMethod);
						}
					});
				}
			}
		} 
		else {
			mPendingAction = PendingAction.POST_PHOTO;
			mPendingData = null;
		}
	}
	
	
	/**
	 * A non-null body with status "200" reaches the callback as the URL. Any other result is
	 * logged and hands the callback null, so the publish goes on without a picture.
	 */
	private void uploadPhotoToAnonFiles(File imgFile, final Callback callback) {
		HttpMaster.postFile(imgFile, "https://anonfiles.com/api/hotlink", new Callback() {
			@Override
			public void call(String urlString, String statusCode) {
				// The status is compared as a string, so only an exact "200" counts as success.
				if(urlString != null 
						&& statusCode != null
						&& statusCode.compareTo("200") == 0)
				{
					callback.call(urlString);
				}
				else {
					StaticUtil.Log("AnonUpload failed: " + urlString + " " + statusCode);
					callback.call((String) null);
				}
			}
		});
	}
	
	/**
	 * Uploads the image to the user's album with a caption and link. The post button stays
	 * disabled until the upload completes, and on success the callback gets the photo's URL, or
	 * null.
	 */
	private void uploadPhotoToFacebookAlbum(File imgFile, final String urlWithoutPic, final Callback callback) {
		if(isOpenPublish()) {
		
			Request request = null;
			if(imgFile != null) {
				try {
					request = Request.newUploadPhotoRequest(Session.getActiveSession(), imgFile, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							// Re-enabled before the result is checked, so the button comes back on
							// failure as well.
							mPostPhotoButtonExecuteDisabled = false;
							updateUI();
							
							String errorMessage = null;
							if(response != null) {
								FacebookRequestError error = response.getError();
								if (error != null) {
									errorMessage = error.getErrorMessage();
								}
							
								if (error != null || errorMessage != null) {
									errorMessage = getString(R.string.error) + (errorMessage != null ? errorMessage : "");
									Toast.makeText(FacebookActivity_nopublish_try.this, errorMessage, Toast.LENGTH_LONG).show();
									AnalyticsMaster.trackEventMessage("facebook_post_photo", errorMessage);
								}
								else {
									// The upload result is kept as final so the background thread
									// can look up the photo's URL from it.
									final GraphObject uploadResult = response.getGraphObject();
									// The album lookup is a blocking request, so it runs off the main
									// thread, and the callback runs back on it.
									new Thread(new Runnable() {
										public void run() {
											final String urlString = getUrlFromAlbumUploadResult(uploadResult);
											runOnUiThread(new Runnable() {
												public void run() {
													callback.call(urlString);
												}
											});
										}
									}).start();
								}
							}
						}
					
					});
				} 
				catch (FileNotFoundException e) {
				}
			}
			// Stays null when imgFile is null or the file cannot be opened, and then nothing is
			// sent.
			if(request != null) {
			
				Bundle params = request.getParameters();
				// Adds the caption and link to the upload's own parameters; setParameters writes
				// the changed bundle back.
				params.putString("name", getString(R.string.facebook_link_album_description) +
						" " + urlWithoutPic);
				params.putString("link", urlWithoutPic);
				
				request.setParameters(params);
	
				mPostPhotoButtonExecuteDisabled = true;
				updateUI();
				
				Request.executeBatchAsync(request);
			}
		}
		else {
			mPendingAction = PendingAction.POST_PHOTO;
			mPendingData = null;
		}
	}
	
	
	/**
	 * Shows a picker over the main controls and adds it to the back stack, so Back or Done removes
	 * it and the back-stack listener shows the controls again.
	 */
	private void showPickerFragment(PickerFragment<?> fragment) {
		fragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment<?> pickerFragment,
					FacebookException error) {
				showAlert(getString(R.string.error), error.getMessage());
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
		controlsContainer.setVisibility(View.GONE);

		// We want the fragment fully created so we can use it immediately.
		fm.executePendingTransactions();

		fragment.loadData(false);
	}


	private void onClickPickFriends() {
		performPublish(PendingAction.POST_TO_FRIEND);
	}

	
	private void setFriendPickerListeners(final FriendPickerFragment fragment) {
		fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> pickerFragment) {
				onFriendPickerDone(fragment);
			}
		});
	}

	/**
	 * Pops the picker first so the controls return. An empty or null selection posts nothing.
	 */
	private void onFriendPickerDone(FriendPickerFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();

		Collection<GraphUser> selection = fragment.getSelection();
		if (selection != null && selection.size() > 0) {
			mPendingFriendPublishList = selection;

			publishToFriend();
		}
	}
	
	
	/**
	 * Number of feed dialogs still open in the current round. Each completion decrements it, and
	 * the one that brings it to zero shows the summary.
	 */
	private int mActNumFeedDialogs = 0;
	
	
	/**
	 * With no picture URL it uploads first, on up to three tries. Each try re-enters here through
	 * postPhotoToFacebook and publishPictureToFeed with the friend list still kept. For example,
	 * with hosting failing, mPhotoTry goes 1, 2, 3, and the fourth call goes on without a picture.
	 * A missing short link queues POST_TO_FRIEND_SELECTED and keeps the list for the retry.
	 */
	private void publishToFriend() {
		if(mPendingFriendPublishList != null) {
			{
				mPostFriendButtonExecuteDisabled = true;
				updateUI();
				
				if(mAlbumImageURL == null && mPhotoTry < 3) { // 3 retries maximum
					++mPhotoTry;
					postPhotoToFacebook(PublishMethod.PUBLISH_FRIENDS);
				}
				else {
					mPhotoTry = 0;
					String url = createLandingPageUrl(false, true);
					if(url == null) {
						mPendingAction = PendingAction.POST_TO_FRIEND_SELECTED;
					}
					else {
						if(mPendingFriendPublishList != null) {
							Collection<GraphUser> selection = mPendingFriendPublishList;
							mPendingFriendPublishList = null;
							
							ArrayList<String> names = new ArrayList<String>();
							final ArrayList<String> errors = new ArrayList<String>();
							// Shared by all dialogs' callbacks, so the summary sees a post from any of
							// them.
							final boolean[] publishedSomething = { false };
							// Set before any dialog opens, so no completion can reach zero before
							// every dialog has been created.
							mActNumFeedDialogs = selection.size();
			    		    for (GraphUser user : selection) {
								names.add(user.getName());
				
								Bundle params = new Bundle();
							    params.putString("to", user.getId());
							    params.putString("description", getString(R.string.facebook_link_description));
							    params.putString("caption", getString(R.string.facebook_link_caption));
							    params.putString("name", AppBasicData.sAppData.FACEBOOK_LINK_TITLE(this));
							    
							    boolean imageFromFacebook = false;
							    
							    // imageFromFacebook is fixed false here, so each post uses
							    // mAlbumImageURL as its picture.
							    params.putString("picture", (imageFromFacebook ? "http://www.wallpaper-site.example/transient1/preview_image1.jpg" : mAlbumImageURL));
							    params.putString("link", url);
							    
							    // One feed dialog opens per selected friend, each addressed by the
							    // friend's id in "to".
							    WebDialog requestsDialog = (
							        new WebDialog.FeedDialogBuilder(this,
							            Session.getActiveSession(),
							            params))
							            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
							    	@Override
							        public void onComplete(Bundle values, FacebookException error) {
							           
							            if (error != null) {
							            	String msg = error.getLocalizedMessage();
							            	if(msg == null) {
							            		msg = "unknown";
							            	}
							            	errors.add(msg);
							            	AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "fail_error_" + msg, -1);
							            }
							            else {
							            	// A null post_id with no error means the dialog closed
							            	// without posting; this is tracked but not counted as
							            	// an error.
							            	String postId = values.getString("post_id");
							            	if(postId != null) {
								        		publishedSomething[0] = true;
							            		AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "success", -1);
							            		setPrefsPostedSuccess();
							            	}
							            	else {
							            		AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "fail_no_receivers", -1);
							            	}
							            }
							        	--mActNumFeedDialogs;
							        	if(mActNumFeedDialogs <= 0) {
							        		mPostFriendButtonExecuteDisabled = false;
							        		updateUI();
							        		// the only place when we are 100% sure this is last
							        		StringBuffer errorsList = new StringBuffer();
							        		for(String err : errors) {
							        			if(err != null) {
									        		errorsList.append(err + "; ");
							        			}
							        		}
							   	    		// A round where every dialog closed without posting
							   	    		// and without error shows no toast.
							   	    		if(publishedSomething[0] || errorsList.length() > 0) {
							   	    			
									    	    String message;
								    	    	
							   	    			if(errorsList.length() <= 0) {
										            message = getString(R.string.completed_friends_wall_upload);
										        }
										        else {
										        	message = getString(R.string.error) + ": " + errorsList.toString();
										        }
								    	        Toast.makeText(FacebookActivity_nopublish_try.this, message, Toast.LENGTH_LONG).show();
								    	        AnalyticsMaster.trackEventMessage("facebook_post_photo", message);
							   	    		}
							        	}
							        	
							        }
							    })
							    .build();
							    requestsDialog.show();
			    		    }
						}
						else {
							mPostFriendButtonExecuteDisabled = false;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds the landing-page link from imglink and imgdata, joined by "&" only when both are
	 * present. The whole query is encoded as one string, so "=" and "&" are percent-encoded too.
	 * For example, picture "a" and data "b" give "imglink%3Da%26imgdata%3Db". A cached link is
	 * returned at once; otherwise a shortening request starts and null is returned.
	 */
	private String createLandingPageUrl(boolean googlePlayLink, final boolean callPendingAction) {
		final String pathFull = (googlePlayLink ? "http://www.wallpaper-site.example/transient1/sos_landing2.php?" 
				: "http://www.wallpaper-site.example/transient1/blog/sos_creek_landing.php?");
		final String queryFull = ( (mAlbumImageURL != null ? "imglink=" + mAlbumImageURL : "") +
				(mAlbumImageURL != null && mImageDataString != null ? "&" : "") + 
				(mImageDataString != null ? "imgdata=" + mImageDataString : ""));
		
		String queryFullEncoded = null;
		try {
			queryFullEncoded = URLEncoder.encode(queryFull, "utf-8");
		}
		catch(UnsupportedEncodingException e) {
		}

	    // If encoding fails, the raw query is used instead.
	    final String linkFull = pathFull + (queryFullEncoded != null ? queryFullEncoded : queryFull);
	    
		String linkShort = null;
		synchronized(sShortLinkMap) {
			linkShort = sShortLinkMap.get(linkFull);
		}
		if(linkShort == null) {
			if(linkShort == null) {
				String shortURLRandomString = mRandomStringGenerator.nextString();
				
				// Asks the shortener for a name with a random suffix, so links that are alike do
				// not clash.
				final String urlQueryString = "http://is.gd/create.php?format=simple&shorturl=wallpaper_rnd_" + shortURLRandomString + "&url=" + linkFull;
				
				// the short link is filled in asynchronously; callers retry via the pending action
				HttpMaster.sendHTTPGETRequest(urlQueryString, new Callback() {
					@Override
					public void call(String shortCreateResult) {
						String linkShort = null;
						if(shortCreateResult != null) {
							// A reply containing "Error:" is treated as a failed shortening.
							if(!shortCreateResult.contains("Error:")) {
								linkShort = shortCreateResult;
							}
						}
						if(linkShort != null) {
							synchronized(sShortLinkMap) { 
								sShortLinkMap.put(linkFull, linkShort);
							}
						}
						else {
							synchronized(sShortLinkMap) { 
								// The fallback is cached too, so the retried call gets a non-null
								// link and the post goes ahead with the full URL.
								sShortLinkMap.put(linkFull, linkFull.substring(0, linkFull.length() > 1000 ? 1000 : linkFull.length()));
							}
						}
						// Only callers that queued a step ask for it to be retried here.
						if(callPendingAction) {
							handlePendingAction();
						}
					}
				});
			}
			linkShort = null;
		}
		
		return linkShort;

	
	}
	
	
	private void onPlacePickerDone(PlacePickerFragment fragment) {
	}

	/**
	 * Any change that leaves a selection counts as Done, as well as the Done button itself.
	 */
	private void setPlacePickerListeners(final PlacePickerFragment fragment) {
		fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
			@Override
			public void onDoneButtonClicked(PickerFragment<?> pickerFragment) {
				onPlacePickerDone(fragment);
			}
		});
		fragment.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(PickerFragment<?> pickerFragment) {
				if (fragment.getSelection() != null) {
					onPlacePickerDone(fragment);
				}
			}
		});
	}

	private void showAlert(String title, String message) {
		new AlertDialog.Builder(this)
		    .setTitle(title)
		    .setMessage(message)
		    .setPositiveButton(R.string.ok, null)
		    .show();
	}


	/**
	 * Checks only that the active session is open, not which permissions it holds.
	 */
	private boolean isOpenPublish() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	/**
	 * Records the step before touching the session, so a login started by getValidSession can pick
	 * the step up later, when the user info is fetched or the token is updated.
	 */
	private void performPublish(PendingAction action) {
		
		mPendingAction = action;
		mPendingData = null;
		
		Session session = getValidSession();
		if (session != null) {
			handlePendingAction();
		}
	}
	
	
	/**
	 * May open the login UI when no session is open. It returns a session only when one is already
	 * open, so the caller runs the step now or leaves it queued.
	 */
	private Session getValidSession() {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			session = Session.openActiveSession(this, true, callback);
		}

		if (session == null || session.isOpened()) {
			return session;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Returns true when either Facebook package name is installed, and false only when both
	 * lookups fail.
	 */
	public static boolean checkFacebookAppInstalled(Context context) {
		boolean installed = true;
		try {
			context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			try {
				context.getPackageManager().getApplicationInfo("com.facebook.android", 0);
				installed = true;
			}
			catch (PackageManager.NameNotFoundException exc) {
				installed = false;
			}
		}
		return installed;
	}

	
	
	/**
	 * Set when the login button reports an open session, and cleared when it closes, so a logout
	 * message follows only a real login.
	 */
	private boolean mLastStateOpened = false;
	/**
	 * Starts true so updateUI enables the buttons until setButtonsEnabled(false) is called.
	 */
	private boolean mButtonsUsed = true;
	
	
}
