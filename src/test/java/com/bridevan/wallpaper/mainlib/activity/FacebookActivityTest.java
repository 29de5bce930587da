/*
 * Opens the Facebook screen with a small postcard file and image data, signs in, and follows each
 * posting path. It then reads the posts back through Graph requests. The SDK answers without a
 * network, so failed uploads and an unreachable shortener are part of each path. AsyncTask work
 * runs inline, so one click plus a looper idle finishes a whole step.
 */
package com.bridevan.wallpaper.mainlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bridevan.wallpaper.mainlib.AppBasicData;
import com.bridevan.wallpaper.mainlib.R;
import com.bridevan.wallpaper.mainlib.Views;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.FriendPickerFragment;
import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.norlerix.livewallpaper.spacelive.AppData;

/**
 * The postcard's way to Facebook, with the SDK stand-in and no network.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest {
	/**
	 * Built in setUp for each test; the content-URI test replaces it with a screen of its own.
	 */
	private FacebookActivity mActivity;

	@Before
	public void setUp() throws IOException {
		AppBasicData.sAppData = new AppData();
		// No session is active at the start, so each test signs in itself.
		Session.setActiveSession(null);
		// the background part of the screen's requests runs at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Two bytes are enough to take the file-upload path; the content is never checked.
		File postcard = new File(RuntimeEnvironment.getApplication().getFilesDir(), "winter_postcard.jpg");
		try (FileOutputStream out = new FileOutputStream(postcard)) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xd8 });
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class)
				.putExtra("image_uri", postcard.toURI().toString())
				.putExtra("image_data", "1vABC");
		mActivity = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
	}

	/**
	 * Clicks a view by id, then idles the main looper so posted work finishes before the next
	 * assertion.
	 */
	private void click(int id) {
		mActivity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingTheScreenKeepsTheFreeBuildFree() {
		assertTrue(AppBasicData.sAppData instanceof AppData);
		assertTrue(AppBasicData.sAppData.isFree());
	}

	@Test
	public void signInGreetsTheUserAndEnablesTheButtons() {
		click(R.id.facebook_login_button);
		// The greeting text names the signed-in user, and both post buttons are enabled only after
		// sign-in.
		assertTrue(Session.getActiveSession().isOpened());
		TextView greeting = (TextView) mActivity.findViewById(R.id.greeting);
		assertEquals("Hello Robin!", greeting.getText().toString());
		assertTrue(mActivity.findViewById(R.id.postPhotoButton).isEnabled());
		assertTrue(mActivity.findViewById(R.id.pickFriendsButton).isEnabled());
	}

	@Test
	public void postingToFriendsLeadsFromThePickerToTheFeedDialog() {
		click(R.id.facebook_login_button);
		// the upload of the postcard went through
		mActivity.setAlbumImageUrl("file:/postcard.jpg");
		click(R.id.pickFriendsButton);

		// The first ListView in the picker lists the three friends. The main UI is hidden while
		// the picker shows.
		ListView friends = Views.findAll(picker().getView(), ListView.class).get(0);
		assertEquals(3, friends.getCount());
		assertEquals(View.GONE, mActivity.findViewById(R.id.main_ui_container).getVisibility());
		friends.setItemChecked(1, true);
		doneButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Here the feed dialog is a WebDialog that is also an AlertDialog, so its message and
		// buttons are read that way.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		// the shortener can't be reached, so the full link with the postcard's data is posted
		String message = shadowOf((AlertDialog) dialog).getMessage().toString();
		assertTrue(message, message.contains("imgdata%3D1vABC"));
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming shows the friends toast and enables the pick button again.
		assertEquals(mActivity.getString(R.string.completed_friends_wall_upload), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.findViewById(R.id.pickFriendsButton).isEnabled());
	}

	@Test
	public void anEmptySelectionEndsTheFlow() {
		click(R.id.facebook_login_button);
		mActivity.setAlbumImageUrl("file:/postcard.jpg");
		click(R.id.pickFriendsButton);
		doneButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// With no friend checked, no dialog is shown and the main UI comes back.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.main_ui_container).getVisibility());
		assertTrue(mActivity.findViewById(R.id.pickFriendsButton).isEnabled());
	}

	@Test
	public void aFailedUploadStillPostsToTheWallAndToFriends() {
		click(R.id.facebook_login_button);
		// the file host can't be reached, so the wall post goes out without a picture
		click(R.id.postPhotoButton);
		assertEquals(mActivity.getString(R.string.completed_wall_upload), ShadowToast.getTextOfLatestToast());
		// With the upload failed, the wall post has no picture, but its link still carries the
		// image data.
		GraphObject post = latestPost("me/feed");
		assertNull(post.getProperty("picture"));
		assertTrue(post.getProperty("link").toString().contains("imgdata%3D1vABC"));
		assertTrue(mActivity.findViewById(R.id.postPhotoButton).isEnabled());

		click(R.id.pickFriendsButton);
		ListView friends = Views.findAll(picker().getView(), ListView.class).get(0);
		// The first and third friends are checked; the feeds 101 and 103 read below are the ones
		// expected for them.
		friends.setItemChecked(0, true);
		friends.setItemChecked(2, true);
		doneButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// after the upload's retries one feed dialog opens per friend
		List<WebDialog> dialogs = new ArrayList<WebDialog>();
		// Shown dialogs of other types are skipped; only WebDialogs are counted.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof WebDialog)
				dialogs.add((WebDialog) dialog);
		assertEquals(2, dialogs.size());
		for (WebDialog dialog : dialogs)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mActivity.getString(R.string.completed_friends_wall_upload), ShadowToast.getTextOfLatestToast());
		// Neither friend post carries a picture, since the upload never succeeded.
		assertNull(latestPost("101/feed").getProperty("picture"));
		assertNull(latestPost("103/feed").getProperty("picture"));
	}

	@Test
	public void aScreenshotThatIsNoFileIsPostedWithoutAPicture() {
		// A content URI names no file, so the screen posts without a picture, as after a failed
		// upload.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class)
				.putExtra("image_uri", "content://media/external/images/media/7");
		mActivity = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		click(R.id.facebook_login_button);
		click(R.id.postPhotoButton);
		assertEquals(mActivity.getString(R.string.completed_wall_upload), ShadowToast.getTextOfLatestToast());
		assertNull(latestPost("me/feed").getProperty("picture"));
	}

	/**
	 * Runs a synchronous Graph request on the feed and returns its last entry, the latest post. An
	 * empty feed throws IndexOutOfBoundsException.
	 */
	private GraphObject latestPost(String feed) {
		Response response = new Request(Session.getActiveSession(), feed).executeAndWait();
		List<?> posts = (List<?>) response.getGraphObject().getProperty("data");
		return (GraphObject) posts.get(posts.size() - 1);
	}

	private FriendPickerFragment picker() {
		// Null until the pick button has shown the picker.
		return (FriendPickerFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private Button doneButton() {
		// The picker's done button is taken to be its first Button.
		return Views.findAll(picker().getView(), Button.class).get(0);
	}
}
