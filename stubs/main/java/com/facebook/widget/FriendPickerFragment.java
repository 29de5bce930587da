/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook.widget;

import android.widget.ListView;

import com.facebook.model.GraphUser;

import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

	public FriendPickerFragment() {
		super(GraphUser.class, "me/friends", ListView.CHOICE_MODE_MULTIPLE);
	}

	public List<GraphUser> getSelection() {
		return getSelectedItems();
	}
}
