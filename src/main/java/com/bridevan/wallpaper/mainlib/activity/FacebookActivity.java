/*
 * Runs a screen where a signed-in user shares one image, named by the "image_uri" and "image_data"
 * intent extras, as a feed post on their own wall or on friends' walls. The next step lives in
 * mSystemState, and systemStateExecute runs it once per state change. Session events, upload
 * results, short-link replies and dialog results each set the following state and call
 * systemStateExecute again. A share goes from an upload state to a publish state (feed request or
 * feed dialogs) and ends in USER_ACTIVITY_COMPLETE, which returns to NONE. Steps lacking an open
 * session or a short link mark themselves suspended, so the next call retries them.
 */
package com.bridevan.wallpaper.mainlib.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

public class FacebookActivity extends FragmentActivity {

  private static final String PERMISSION_MAIN = "";
  private static final List<String> PERMISSIONS_WRITE = Arrays.asList(new String[]{
    ""
  });
  /**
   * Static cache from a full landing URL to its shortened form, or to the capped full URL when
   * shortening failed. It is shared by every instance of the activity, and each access
   * synchronizes on the map itself.
   */
  private static HashMap<String, String> sShortLinkMap = new HashMap<String, String>();
  /**
   * Supplies the random part of each custom short name requested in createLandingPageUrl.
   */
  private static RandomString mRandomStringGenerator = new RandomString(8);
  // Enum to track the next action to be executed in the systemStateExecute() method.
  private enum SystemState {
    NONE,
    UPLOAD_PHOTO_POST_ME,
    UPLOAD_PHOTO_POST_FRIEND,
    PUBLISH_PHOTO_POST_ME,
    PUBLISH_PHOTO_POST_FRIEND,
    PUBLISH_PHOTO_POST_FRIEND_SELECTED,
    USER_ACTIVITY_COMPLETE,
    PUBLISH_PHOTO_POST_ME_DIALOG,
  };
  /**
   * Lock guarding mSystemState, mStateLastExecuted and mStateSuspended, which session, network and
   * UI callbacks all read and change.
   */
  private final Object mSystemStateExecuteSentinel = new Object();
  /**
   * Lock guarding mSpinnerDialog so that start and stop calls never show a second dialog or cancel
   * the same one twice.
   */
  private final Object mSpinnerSentinel = new Object();
  /**
   * Bundle key under which onSaveInstanceState stores the state's enum name, read back with
   * valueOf in onCreate.
   */
  private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:SystemState";
  // Records the next action to execute.
  private SystemState mSystemState = SystemState.NONE;
  /**
   * State that systemStateExecute last dispatched. While it equals mSystemState, the step is not
   * run again unless it was suspended.
   */
  private SystemState mStateLastExecuted = SystemState.NONE;
  // Allows us to track whether we've already suspended the execution of the next
  // action because the session is opening.
  private boolean mStateSuspended = false;
  /**
   * File URI of the image to upload; only file URIs lead to an upload.
   */
  private String mScreenshotUriString = null;
  /**
   * Appended as the "imgdata" query value of the landing page link.
   */
  private String mImageDataString = null;
  /**
   * Hosted image URL. Once set, postPhotoToInternet skips the upload, and the URL becomes the
   * post's picture and the link's "imglink" value.
   */
  private String mAlbumImageURL = null;
  private ProfilePictureView profilePictureView;
  private TextView greeting;
  private Button postPhotoButton;
  private Button pickFriendsButton;
  private LoginButton loginButton;
  private ViewGroup controlsContainer;
  private UiLifecycleHelper uiHelper;
  private GraphUser user;
  /**
   * Routes status changes from UiLifecycleHelper and openActiveSession into onSessionStateChange.
   */
  private Session.StatusCallback callback = new Session.StatusCallback() {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      onSessionStateChange(session, state, exception);
    }
  };
  /**
   * Set by performPublish and cleared by userActivityCompleted, so updateUI keeps both post
   * buttons disabled while a share is in progress.
   */
  private boolean mButtonsExecuteDisabled = false;
  /**
   * Friends chosen in the picker who still wait for their feed dialogs. While it is non-null, the
   * picker step skips straight to the dialogs; publishToFriendShowDialog clears it before opening
   * them.
   */
  private Collection<GraphUser> mPendingFriendPublishList = null;
  /**
   * Number of upload retries made before the friend dialogs. After three retries the dialogs open
   * without a picture.
   */
  private int mPhotoTry = 0;
  /**
   * Friend dialogs still open. Each dialog callback decrements it, and the one that reaches zero
   * reports the result.
   */
  private int mActNumFeedDialogs = 0;
  /**
   * Set when the login button sees an opened session. The logout toast then shows only on a close
   * that follows an open, not on the closed state seen at start.
   */
  private boolean mLastStateOpened = false;
  /**
   * Last value passed to setButtonsEnabled. updateUI combines it with mButtonsExecuteDisabled.
   */
  private boolean mButtonsUsed = true;

  /**
   * The single progress dialog; non-null exactly while it is shown.
   */
  private ProgressDialog mSpinnerDialog = null;

  /**
   * Runs before onCreate, so sAppData is in place by the time the publish steps read
   * FACEBOOK_LINK_TITLE from it.
   */
  public FacebookActivity() {
    // The app's own data, when already set, stays in place
    if (AppBasicData.sAppData == null)
      AppBasicData.sAppData = appData();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    mScreenshotUriString = intent.getStringExtra("image_uri");
    mImageDataString = intent.getStringExtra("image_data");

    setContentView(R.layout.facebook_main);
    postPhotoButton  = (Button)findViewById(R.id.postPhotoButton);
    pickFriendsButton  = (Button)findViewById(R.id.pickFriendsButton);
    loginButton = (LoginButton)findViewById(R.id.facebook_login_button);

    uiHelper = new UiLifecycleHelper(this, callback);
    // Each lifecycle method below forwards to this helper too, so the SDK session follows the
    // activity.
    uiHelper.onCreate(savedInstanceState);

    // The restored state is only recorded here. It runs later, when a session or user-info
    // callback calls systemStateExecute.
    if (savedInstanceState != null) {
      String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
      setSystemState(SystemState.valueOf(name));
    }

    loginButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event to the button's own handling. This runs for every touch
        // event, so a single tap is tracked more than once.
        AnalyticsMaster.trackEventButtonPressed("facebook_login_logout");
        return false;
      }
    });

    loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
      @Override
      public void onUserInfoFetched(GraphUser user) {
        FacebookActivity.this.user = user;
        updateUI();
        systemStateExecute();
        // It's possible that we were waiting for this.user to be populated in order to post a
        // status update.
      }
    });
    loginButton.setSessionStatusCallback(new Session.StatusCallback() {
      @Override
      public void call(Session session, SessionState state, Exception exception) {
        if (session == null || state == null)
          return;

        // The logout toast needs a closed state that follows an opened one; a session that was
        // never open shows nothing.
        if (state.isOpened())
          mLastStateOpened = true;
        else if (state.isClosed() && mLastStateOpened) {
          mLastStateOpened = false;
          Toast.makeText(FacebookActivity.this, R.string.facebook_user_logout_info, Toast.LENGTH_LONG).show();
          AnalyticsMaster.trackEventButtonPressed("facebook_logout");
        }
      }
    });
    profilePictureView = (ProfilePictureView) findViewById(R.id.profilePicture);
    greeting = (TextView) findViewById(R.id.greeting);

    postPhotoButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onClickPostPhoto();
        AnalyticsMaster.trackEventButtonPressed("facebook_post_to_wall");
      }
    });
    pickFriendsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onClickPostToFriends();
        AnalyticsMaster.trackEventButtonPressed("facebook_post_to_friends");
      }
    });
    controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);

    final FragmentManager fm = getSupportFragmentManager();
    Fragment fragment = fm.findFragmentById(R.id.fragment_container);
    // After recreation the picker fragment survives but its listeners do not, so they are attached
    // again.
    if (fragment != null) {
      // If we're being re-created and have a fragment, we need to a) hide the main UI controls and
      // b) hook up its listeners again.
      controlsContainer.setVisibility(View.GONE);
      if (fragment instanceof FriendPickerFragment) {
        setFriendPickerListeners((FriendPickerFragment) fragment);
      }
      else if (fragment instanceof PlacePickerFragment) {
        setPlacePickerListeners((PlacePickerFragment) fragment);
      }
    }

    // Listen for changes in the back stack so we know if a fragment got popped off because the user
    // clicked the back button.
    fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        if (fm.getBackStackEntryCount() == 0) {
          // We need to re-show our UI.
          controlsContainer.setVisibility(View.VISIBLE);
          // onFriendPickerDone changes the state before its queued pop runs. A state still at
          // PUBLISH_PHOTO_POST_FRIEND therefore means the picker was left with Back, and the share
          // ends.
          if(getSystemState() == SystemState.PUBLISH_PHOTO_POST_FRIEND) {
            setSystemState(SystemState.USER_ACTIVITY_COMPLETE);
            systemStateExecute();
          }
        }
      }
    });
  }

  /**
   * Records the flag for updateUI and toggles all three buttons, the login button included.
   */
  private void setButtonsEnabled(boolean bEnabled) {
    mButtonsUsed = bEnabled;

    if(postPhotoButton != null) {
      postPhotoButton.setEnabled(bEnabled);
      postPhotoButton.setClickable(bEnabled);
    }
    if(pickFriendsButton != null) {
      pickFriendsButton.setEnabled(bEnabled);
      pickFriendsButton.setClickable(bEnabled);
    }
    if(loginButton != null) {
      loginButton.setEnabled(bEnabled);
      loginButton.setClickable(bEnabled);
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

    updateUI();
  }

  /**
   * Any exception while saving is logged and swallowed, so a failed save cannot crash the
   * activity. The state name is stored last.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    try {
      super.onSaveInstanceState(outState);
      uiHelper.onSaveInstanceState(outState);

      outState.putString(PENDING_ACTION_BUNDLE_KEY, getSystemState().name());
    } catch(Exception e) {
      StaticUtil.Log("Facebook onSaveInstanceState exception.");
    }
  }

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

  private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    // A cancelled or refused login ends the pending action
    if(getSystemState() != SystemState.NONE && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
      // The message prefix depends on the exception type: cancelled or permission not granted.
      String alertMsg = ((exception instanceof FacebookOperationCanceledException ? getString(R.string.cancelled_details) : getString(R.string.permission_not_granted))+ " " + exception.getLocalizedMessage());
      Toast.makeText(FacebookActivity.this, alertMsg, Toast.LENGTH_LONG).show();
      setSystemState(SystemState.USER_ACTIVITY_COMPLETE);
      systemStateExecute();

      AnalyticsMaster.trackEvent("Facebook", "session_state_change_error", alertMsg, -1);
      AnalyticsMaster.trackEventMessage("Facebook", alertMsg);
    } else if(state == SessionState.OPENED_TOKEN_UPDATED) {
    } else if(state == SessionState.OPENED) {
    }
    // Every session change retries the pending step. The check in systemStateExecute makes this a
    // no-op unless the state changed or a step was suspended waiting for the session.
    systemStateExecute();
    updateUI();
  }

  /**
   * enableButtons only decides whether the profile picture and greeting show, which also needs a
   * fetched user. The post buttons ignore the session and depend on the two flags alone.
   */
  private void updateUI() {
    Session session = Session.getActiveSession();
    boolean enableButtons = (session != null && session.isOpened());

    postPhotoButton.setEnabled(!mButtonsExecuteDisabled && mButtonsUsed);
    pickFriendsButton.setEnabled(!mButtonsExecuteDisabled && mButtonsUsed);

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
   * Example: with the state UPLOAD_PHOTO_POST_ME and the last one NONE, postPhotoToInternet runs.
   * If the session is closed, it suspends, and the next session callback sees mStateSuspended and
   * runs it again. Calling twice with no change in between does nothing. The check and its update
   * share one lock, so only one caller runs a given change.
   */
  private void systemStateExecute() {
    boolean reallyExecute = false;

    // Run only if the state changed since the last run or was suspended
    synchronized(mSystemStateExecuteSentinel) {
      if(mStateSuspended || mStateLastExecuted != mSystemState) {
        reallyExecute = true;
        mStateSuspended = false;
        mStateLastExecuted = mSystemState;
      }
    }
    if(!reallyExecute) {
      return;
    }

    switch (getSystemState()) {
      case UPLOAD_PHOTO_POST_ME:
      case UPLOAD_PHOTO_POST_FRIEND:
        postPhotoToInternet();
        break;
      case PUBLISH_PHOTO_POST_ME_DIALOG:
        publishToMeShowDialog();
        break;
      case PUBLISH_PHOTO_POST_ME:
        publishToMe();
        break;
      case PUBLISH_PHOTO_POST_FRIEND:
        publishToFriendShowPicker();
        break;
      case PUBLISH_PHOTO_POST_FRIEND_SELECTED:
        publishToFriendShowDialog();
        break;
      case USER_ACTIVITY_COMPLETE:
        userActivityCompleted();
        break;
      case NONE:
      default:
        break;
    }
  }

  /**
   * Fallback after the direct wall post fails: opens a feed dialog for the user's own wall.
   * Without a short link yet, it suspends, and the shortener callback, called with
   * bCheckStateExecute true, runs it again.
   */
  private void publishToMeShowDialog() {
    final String url = createLandingPageUrl(false, true);
    if(url == null) {
      setStateSuspended();
      return;
    }

    showFeedPostDialog(
      null,
      url,
      new Callback() {
        @Override
        public void call(String postId, String exceptionMessage) {
          if(exceptionMessage != null) {
            Toast.makeText(FacebookActivity.this, getString(R.string.error) + ": " + exceptionMessage, Toast.LENGTH_LONG).show();
            AnalyticsMaster.trackEvent("Facebook", "post_to_me_dialog", "fail_error_" + exceptionMessage, -1);
          } else if (postId != null) {
            AnalyticsMaster.trackEvent("Facebook", "post_to_me_dialog", "success", -1);
            Toast.makeText(FacebookActivity.this, getString(R.string.completed_wall_upload), Toast.LENGTH_LONG).show();

            setPrefsPostedSuccess();
          } else
            AnalyticsMaster.trackEvent("Facebook", "post_to_me_dialog", "fail_no_receivers", -1);
          // Every outcome ends the share, including a dialog closed with no post id.
          setSystemState(SystemState.USER_ACTIVITY_COMPLETE);
          systemStateExecute();
        }
      }
    );
  }

  /**
   * The final systemStateExecute records NONE as last executed. Without it, mStateLastExecuted
   * would stay USER_ACTIVITY_COMPLETE, and a later switch to USER_ACTIVITY_COMPLETE would not
   * count as a change and would not run.
   */
  private void userActivityCompleted() {
    mButtonsExecuteDisabled = false;
    stopWaitSpinner();
    setSystemState(SystemState.NONE);
    updateUI();
    systemStateExecute();
  }

  /**
   * Called from the upload callback. A non-null value makes later upload states skip straight to
   * publishing; null lets the flow go on without a picture.
   */
  protected void setAlbumImageUrl(String albumUrlString) {
    mAlbumImageURL = albumUrlString;
  }

  /**
   * Issues a blocking graph request for the uploaded photo's node and reads its "source" URL. When
   * one is found, it fills the short-link cache for both landing variants in advance, passing
   * false so that no step reruns.
   */
  private void setAlbumImageUrl(GraphObject albumUploadResult) {
    String albumId = albumUploadResult.cast(GraphObjectWithId.class).getId();
    Request request = new Request(Session.getActiveSession(), albumId);

    Response response = request.executeAndWait();
    mAlbumImageURL = null;
    if(response != null) {
      GraphObject graphObject = response.getGraphObject();
      if(graphObject != null) {
        mAlbumImageURL = (String) graphObject.getProperty("source");
        if(mAlbumImageURL != null) {
          createLandingPageUrl(true, false);
          createLandingPageUrl(false, false);
        }
      }
    }
  }

  /**
   * Blocking lookup returning the uploaded photo's "source" URL. It returns null for a null
   * result, a missing id or a response without a graph object. Whenever an id is present it also
   * clears mAlbumImageURL before the request.
   */
  private String getUrlFromAlbumUploadResult(GraphObject albumUploadResult) {
    if(albumUploadResult != null) {
      String albumId = albumUploadResult.cast(GraphObjectWithId.class).getId();
  
      if(albumId != null) {
        Request request = new Request(Session.getActiveSession(), albumId);
        Response response = request.executeAndWait();
        mAlbumImageURL = null;
      if(response != null) {
        GraphObject graphObject = response.getGraphObject();
        if(graphObject != null) {
          return (String) graphObject.getProperty("source");
        }
      }
    }
  }
  return null;
}

  /**
   * Method that publishes the feed to user's feed
   */
  private void publishToMe() {
    // Without a cached short link the step suspends; it reruns when the shortener reply arrives.
    final String url = createLandingPageUrl(false, true);
    if(url == null) {
      setStateSuspended();
      return;
    }

    Bundle postParams = new Bundle();
    postParams.putString("name", AppBasicData.sAppData.FACEBOOK_LINK_TITLE(this));
    postParams.putString("caption", getString(R.string.facebook_link_caption));
    postParams.putString("description", getString(R.string.facebook_link_description));
    postParams.putString("link", url);
    // The picture value may be null when no upload produced a URL.
    postParams.putString("picture", mAlbumImageURL);

    Request.Callback requestCallback= new Request.Callback() {
      @Override
      public void onCompleted(Response response) {
        FacebookRequestError error = response.getError();

        String exceptionMessage = null;
        // An error without a message still counts as a failure and is reported as "<unknown>".
        if(error != null) {
          exceptionMessage = error.getErrorMessage();
          if(exceptionMessage == null)
            exceptionMessage = "<unknown>";
        }

        String msg = exceptionMessage == null ? getString(R.string.completed_wall_upload) : (getString(R.string.error) + ": " + exceptionMessage);
        AnalyticsMaster.trackEvent("Facebook", "post_to_me", msg, -1);
        AnalyticsMaster.trackEventMessage("facebook_publish_wall", msg);

        stopWaitSpinner();

        if(error == null) {
          Toast.makeText(FacebookActivity.this, msg, Toast.LENGTH_LONG).show();
          setPrefsPostedSuccess();
          setSystemState(SystemState.USER_ACTIVITY_COMPLETE);
        } else
          setSystemState(SystemState.PUBLISH_PHOTO_POST_ME_DIALOG);
        systemStateExecute();
      }
    };
    Request request = new Request(Session.getActiveSession(), "me/feed", postParams, HttpMethod.POST, requestCallback);
    RequestAsyncTask task = new RequestAsyncTask(request);
    // The spinner stops in the request callback, whatever its result.
    startWaitSpinner();
    task.execute();
  }

  private void setPrefsPostedSuccess() {
    // Records that at least one post succeeded; commit writes the preference synchronously.
    StaticUtil.getPrefs(this).edit().putBoolean("facebook_used_post", true).commit();
  }

  private void onClickPostPhoto() {
    performPublish(SystemState.UPLOAD_PHOTO_POST_ME);
  }

  /**
   * With friends already chosen it goes to the dialogs; with an open session it shows the picker;
   * otherwise it suspends until the session opens.
   */
  private void publishToFriendShowPicker() {
    if (mPendingFriendPublishList != null) {
      setSystemState(SystemState.PUBLISH_PHOTO_POST_FRIEND_SELECTED);
      systemStateExecute();
    } else if (isOpenedSession()) {
      FriendPickerFragment fragment = new FriendPickerFragment();
      setFriendPickerListeners(fragment);
      showPickerFragment(fragment);
    } else {
      setStateSuspended();
    }
  }

  private void onClickPostToFriends() {
    performPublish(SystemState.PUBLISH_PHOTO_POST_FRIEND);
  }

  /**
   * The pop is queued, so the state set below is in place before the back-stack listener runs. An
   * empty or null selection ends the share.
   */
  private void onFriendPickerDone(FriendPickerFragment fragment) {
    FragmentManager fm = getSupportFragmentManager();
    fm.popBackStack();

    Collection<GraphUser> selection = fragment.getSelection();
    if (selection != null && selection.size() > 0) {
      // Saving here the selection for publish dialogs later on
      mPendingFriendPublishList = selection;

      // Publish to the selected friends through feed dialogs
      setSystemState(SystemState.PUBLISH_PHOTO_POST_FRIEND_SELECTED);
    } else
      setSystemState(SystemState.USER_ACTIVITY_COMPLETE);

    systemStateExecute();
  }

  /**
   * Turns a finished upload state into its publish state. Any other state stays as it is, and the
   * following call then runs nothing because that state was already executed.
   */
  private void publishPictureToFeed() {
    switch (getSystemState()) {
      case UPLOAD_PHOTO_POST_ME:
        setSystemState(SystemState.PUBLISH_PHOTO_POST_ME);
        break;
      case UPLOAD_PHOTO_POST_FRIEND:
        setSystemState(SystemState.PUBLISH_PHOTO_POST_FRIEND);
        break;
      default:
        break;
    }

    systemStateExecute();
  }

  /**
   * Needs an open session first. It then uses an existing image URL, falls through without a
   * picture, or uploads the file and continues from the callback.
   */
  private void postPhotoToInternet() {
    if (!isOpenedSession()) {
      setStateSuspended();
      return;
    }

    // Skip the upload if the image is already uploaded
    if(mAlbumImageURL != null) {
      publishPictureToFeed();
      return;
    }

    File imgFile = null;
    try {
      // A missing, malformed or non-file image_uri (such as content:) leaves imgFile null.
      imgFile = new File(new URI(mScreenshotUriString));
    } catch (URISyntaxException exc) {
    } catch (NullPointerException exc) {
    } catch (IllegalArgumentException exc) {
    }

    // Without an image file the flow goes on without a picture, as after a failed upload.
    if(imgFile == null) {
      publishPictureToFeed();
      return;
    }

    // The spinner is shown for the whole upload and stopped in the callback.
    startWaitSpinner();
    // The callback gets the URL on an HTTP 200 result with a URL and null on a failure; either way
    // the spinner stops and the flow goes on, without a picture when no URL is set.
    uploadPhotoToAnonFiles(imgFile, new Callback() {
      @Override
      public void call(String anonFileUrl) {
        setAlbumImageUrl(anonFileUrl);
        stopWaitSpinner();
        publishPictureToFeed();
      }
    });
  }

  /**
   * Posts the file through HttpMaster to a public file host's hotlink endpoint. The caller gets
   * the URL only when the result code string is exactly "200" and a URL came back, and null
   * otherwise.
   */
  private void uploadPhotoToAnonFiles(File imgFile, final Callback callback) {
    HttpMaster.postFile(imgFile, "https://anonfiles.com/api/hotlink", new Callback() {
      @Override
      public void call(String urlString, String resultCode) {
        if(urlString == null || resultCode == null || resultCode.compareTo("200") != 0) {
          StaticUtil.Log("AnonUpload failed: " + urlString + " " + resultCode);
          callback.call((String) null);
        } else
          callback.call(urlString);
      }
    });
  }

  /**
   * Uploads the image to the user's photos, with the landing URL as name suffix and link. An error
   * toasts and ends the share. On success the blocking source lookup runs on a new thread, and the
   * URL is handed to the callback on the UI thread.
   */
  private void uploadPhotoToFacebookAlbum(File imgFile, final String urlWithoutPic, final Callback callback) {
    if (!isOpenedSession()) {
      setStateSuspended();
      return;
    }

    Request request = null;

    if (imgFile != null) {
      try {
        request = Request.newUploadPhotoRequest(Session.getActiveSession(), imgFile, new Request.Callback() {
          @Override
          public void onCompleted(Response response) {
            String errorText = null;
            if (response != null) {
              FacebookRequestError error = response.getError();
              if (error != null)
                errorText = error.getErrorMessage();
              if(error != null ||errorText != null) {
                errorText = getString(R.string.error) + (errorText != null ? errorText : "");
                Toast.makeText(FacebookActivity.this, errorText, Toast.LENGTH_LONG).show();
                AnalyticsMaster.trackEventMessage("facebook_post_photo", errorText);
                setSystemState(SystemState.USER_ACTIVITY_COMPLETE);
                systemStateExecute();
                return;
              }

              final GraphObject uploadResult = response.getGraphObject();
              // The album lookup is a blocking request, so it runs off the main thread, and the
              // callback runs back on it.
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
        });
      } catch (FileNotFoundException e) {
      }
    }

    if (request != null) {
      // The upload request's own parameters are extended rather than replaced, so the photo data
      // stays in the bundle.
      Bundle params = request.getParameters();
      params.putString("name", getString(R.string.facebook_link_album_description) + " " + urlWithoutPic);
      params.putString("link", urlWithoutPic);
      request.setParameters(params);
      Request.executeBatchAsync(request);
    }
  }

  private void showAlert(String title, String message) {
    new AlertDialog.Builder(this)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(R.string.ok, null)
      .show();
  }

  /**
   * Replaces the fragment container, adding the change to the back stack so Back pops the picker
   * and the back-stack listener restores the controls. Errors from the picker show as an alert.
   */
  private void showPickerFragment(PickerFragment<?> fragment) {
    fragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
      @Override
      public void onError(PickerFragment<?> pickerFragment, FacebookException error) {
        showAlert(getString(R.string.error), error.getMessage());
      }
    });

    FragmentManager fm = getSupportFragmentManager();
    fm.beginTransaction()
      .replace(R.id.fragment_container, fragment)
      .addToBackStack(null)
      .commit();

    controlsContainer.setVisibility(View.GONE);

    // We want the fragment fully created so we can use it immediately.
    fm.executePendingTransactions();

    // Data loading is started only after executePendingTransactions has attached the fragment.
    fragment.loadData(false);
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
   * Without an image URL it retries the upload up to three times. Each retry goes
   * UPLOAD_PHOTO_POST_FRIEND, then PUBLISH_PHOTO_POST_FRIEND, which sees the pending list and
   * comes back here. On the fourth visit mPhotoTry is 3, so the dialogs open without a picture.
   */
  private void publishToFriendShowDialog() {
    if(mPendingFriendPublishList == null)
      return;

    if(mAlbumImageURL == null) {
      if(mPhotoTry < 3) {
        mPhotoTry ++;
        setSystemState(SystemState.UPLOAD_PHOTO_POST_FRIEND);
        systemStateExecute();
        return;
      }
    }
    // Reset so that the next share again gets three retries.
    mPhotoTry = 0;

    final String url = createLandingPageUrl(false, true);
    if(url == null) {
      setStateSuspended();
      return;
    }

    if(mPendingFriendPublishList != null) {
      final Collection<GraphUser> selection = mPendingFriendPublishList;
      // Cleared before the dialogs open, so a later friend share shows the picker again instead of
      // reusing this selection.
      mPendingFriendPublishList = null;

      ArrayList<String> names = new ArrayList<String>();
      final ArrayList<String> errors = new ArrayList<String>();
      // Shared by all dialogs' callbacks, so the summary sees a post from any of them.
      final boolean[] publishedSomething = { false };

      // Set before any dialog opens. Example: three friends count 3, 2, 1, 0, and only the
      // callback reaching zero shows the summary and ends the share.
      mActNumFeedDialogs = selection.size();

      for (GraphUser user : selection) {
        names.add(user.getName());
        String friendId = user.getId();

        showFeedPostDialog(
          friendId,
          url,
          new Callback() {
            @Override
            public void call(String postId, String exceptionMessage) {
              if(exceptionMessage != null) {
                errors.add(exceptionMessage);
                AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "fail_error_" + exceptionMessage, -1);
              } else if (postId != null) {
                publishedSomething[0] = true;
                AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "success", -1);
                setPrefsPostedSuccess();
              } else
                AnalyticsMaster.trackEvent("Facebook", "post_to_friend", "fail_no_receivers", -1);

              if((--mActNumFeedDialogs) <= 0) {
                StringBuffer errorsStr = new StringBuffer();
                for(String error : errors)
                  if(error != null)
                    errorsStr.append(error + "; ");

                // A toast appears only if something was posted or failed; when every dialog was
                // cancelled, the share ends silently.
                if(publishedSomething[0] || errorsStr.length() > 0) {
                  String completeMessage;
                  if(errorsStr.length() <= 0)
                    completeMessage = getString(R.string.completed_friends_wall_upload);
                  else
                    completeMessage = getString(R.string.error) + ": " + errorsStr.toString();

                  Toast toast = Toast.makeText(FacebookActivity.this, completeMessage, Toast.LENGTH_LONG);
                  toast.show();
                  AnalyticsMaster.trackEvent("Facebook", "post_to_friend_complete_message", completeMessage, -1);
                }
                setSystemState(SystemState.USER_ACTIVITY_COMPLETE);
                systemStateExecute();
              }
            }
          }
        );
      }
    } else {
      setSystemState(SystemState.USER_ACTIVITY_COMPLETE);
      systemStateExecute();
    }
  }

  /**
   * Opens one feed dialog, addressed to friendId when one is given. The picture is always
   * mAlbumImageURL because usePreviewImage is false, and the link is left out when null. The
   * callback gets (postId, null) on success, (null, message) on an exception, and possibly (null,
   * null) when no post id came back.
   */
  private void showFeedPostDialog(String friendId, String url, final Callback callback) {
    Bundle params = new Bundle();
    if (friendId != null)
      params.putString("to", friendId);
    params.putString("description", getString(R.string.facebook_link_description));
    params.putString("caption", getString(R.string.facebook_link_caption));
    params.putString("name", AppBasicData.sAppData.FACEBOOK_LINK_TITLE(this));

    boolean usePreviewImage = false;
    params.putString("picture", usePreviewImage ? "http://www.appmaker.example/transient1/preview_image1.jpg" : mAlbumImageURL);

    if (url != null)
      params.putString("link", url);

    WebDialog requestsDialog = (new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params))
      .setOnCompleteListener(new WebDialog.OnCompleteListener() {
          @Override
          public void onComplete(Bundle values, FacebookException exception) {
            String exceptionMessage = null;
            String postId = null;
            if(exception != null) {
              exceptionMessage = exception.getLocalizedMessage();
                if(exceptionMessage == null)
                  exceptionMessage = "<unknown>";
            } else if (values != null)
              postId = values.getString("post_id");

            callback.call(postId, exceptionMessage);
          }
        }
      )
      .build();
    requestsDialog.show();
  }

  /**
   * Builds the landing URL from the image URL and data, then looks up its short form. On a cache
   * miss it requests a short link and returns null, so the caller suspends. The reply caches the
   * result and, when bCheckStateExecute is true, reruns the suspended step, which now finds the
   * link.
   */
  private String createLandingPageUrl(boolean bGooglePlayForward, final boolean bCheckStateExecute) {
    final String pathFull = (bGooglePlayForward ? appData().FACEBOOK_LINK_GOOGLE_PLAY_FORWARD() : appData().FACEBOOK_LINK_LANDING_PAGE()) + "?";
    // Example: image URL X and data Y give "imglink=X&imgdata=Y". The encoding below applies to
    // this whole string, so '&' and '=' are encoded as well.
    final String queryFull = (mAlbumImageURL == null ? "" : ("imglink=" + mAlbumImageURL)) + (mAlbumImageURL != null && mImageDataString != null ? "&" : "") + (mImageDataString == null ? "" : ("imgdata=" + mImageDataString));
    String linkFullEncoded = null;
    try {
      linkFullEncoded = URLEncoder.encode(queryFull, "utf-8");
    } catch (UnsupportedEncodingException exc) {
    }

    // If UTF-8 encoding throws, the unencoded query is used instead.
    final String linkFull = pathFull + (linkFullEncoded != null ? linkFullEncoded : queryFull);
    String linkShort;

    synchronized(sShortLinkMap) {
      linkShort = sShortLinkMap.get(linkFull);
    }
    if (linkShort == null) {
      if (linkShort == null) {
        String shortURLRandomString = mRandomStringGenerator.nextString();
        // Requests a custom short name made of a fixed prefix and the random string, with the full
        // link appended as it stands.
        String urlQueryString = "http://is.gd/create.php?format=simple&shorturl=appmaker_rnd_" + shortURLRandomString + "&url=" + linkFull;
        Callback callback = new Callback() {
          @Override
          public void call(String shortCreateResult) {
            String linkShort = shortCreateResult;
            if(linkShort != null) {
              // A reply containing "Error:" counts as a failed shortening.
              if (linkShort.contains("Error:"))
                linkShort = null;
            }
            if(linkShort != null) {
              synchronized(sShortLinkMap) {
                sShortLinkMap.put(linkFull, linkShort);
              }
            } else {
              synchronized(sShortLinkMap) {
                // On failure the full link, capped at 1000 characters, is cached, so this link is
                // never requested again and the next call returns it.
                sShortLinkMap.put(linkFull, linkFull.substring(0, linkFull.length() > 1000 ? 1000 : linkFull.length()));
              }
            }
            if(bCheckStateExecute)
              systemStateExecute();
          }
        };
        
        HttpMaster.sendHTTPGETRequest(urlQueryString, callback);
      }
      return null;
    }
    return linkShort;
  }

  private void onPlacePickerDone(PlacePickerFragment fragment) {
  }

  private void setPlacePickerListeners(final PlacePickerFragment fragment) {
    // Both a Done click and any non-null selection change route to onPlacePickerDone.
    fragment.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
      @Override
      public void onDoneButtonClicked(PickerFragment<?> pickerFragment) {
        onPlacePickerDone(fragment);
      }
    });
    fragment.setOnSelectionChangedListener(new PickerFragment.OnSelectionChangedListener() {
      @Override
      public void onSelectionChanged(PickerFragment<?> pickerFragment) {
        if (fragment.getSelection() != null)
          onPlacePickerDone(fragment);
      }
    });
  }

  private boolean isOpenedSession() {
    Session session = Session.getActiveSession();
    return (session !=  null && session.isOpened());
  }

  /**
   * Records the action and disables the post buttons. With an open session the action runs at
   * once; otherwise getValidSession starts a login, and onSessionStateChange runs the pending
   * action once the session opens.
   */
  private void performPublish(SystemState action) {
    setSystemState(action);
    mButtonsExecuteDisabled = true;
    updateUI();

    // Make sure we are already connected to facebook
    Session session = getValidSession();
    if (session != null)
      systemStateExecute();
  }

  /**
   * Calls made while a dialog is already shown are ignored, so nested steps share one spinner.
   */
  private void startWaitSpinner() {
    synchronized(mSpinnerSentinel) {
      if (mSpinnerDialog == null)
        mSpinnerDialog = ProgressDialog.show(FacebookActivity.this,
          "",
          getString(R.string.connecting),
          true
        );
    }
  }
  
  private void stopWaitSpinner() {
    synchronized(mSpinnerSentinel) {
      if(mSpinnerDialog != null) {
        mSpinnerDialog.cancel();
        mSpinnerDialog = null;
      }
    }
  }

  /**
   * Returns the active session if it is open. Otherwise it opens a new one with login UI allowed
   * and returns it only if it is already open when openActiveSession returns.
   */
  private Session getValidSession() {
    Session session = Session.getActiveSession();
    if (session != null && session.isOpened())
      return session;

    session = Session.openActiveSession(this, true, callback);
    if (session != null && session.isOpened())
      return session;
    else
      return null;
  }

  /**
   * Typed view applied with cast so that the "id" property of an upload result can be read.
   */
  private interface GraphObjectWithId extends GraphObject {
    String getId();
  }

  /**
   * True if either of the two checked package names is installed; each miss is detected by
   * NameNotFoundException.
   */
  public static boolean checkFacebookAppInstalled(Context context) {
    boolean app_installed;
    try {
      context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
      app_installed = true;
    }
    catch (PackageManager.NameNotFoundException exc) {
      try {
      context.getPackageManager().getApplicationInfo("com.facebook.android", 0);
      app_installed = true;
    }
    catch (PackageManager.NameNotFoundException exc1) {
      app_installed = false;
    }
  }
    return app_installed;
  }

  /**
   * Returns a new instance on every call. The constructor installs it globally only when none is
   * set, while createLandingPageUrl reads its link bases from a new instance each time.
   */
  public AppBasicData appData() { return new AppBasicData(); }

  /**
   * Suspension is set under the same lock that systemStateExecute uses for its check.
   */
  private void setStateSuspended() { synchronized(mSystemStateExecuteSentinel) { mStateSuspended = true; } }
  private SystemState getSystemState() { synchronized(mSystemStateExecuteSentinel) { return mSystemState; } }
  private void setSystemState(SystemState ss) { synchronized(mSystemStateExecuteSentinel) { mSystemState = ss; } }
}
