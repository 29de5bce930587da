/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook.widget;

import android.widget.ListView;

import com.facebook.model.GraphObject;

import java.util.List;

/**
 * The Graph stand-in stores no places, so loading tells the error listener.
 */
public class PlacePickerFragment extends PickerFragment<GraphObject> {

	public PlacePickerFragment() {
		// The SDK searches places near a location instead.
		super(GraphObject.class, "me/places", ListView.CHOICE_MODE_SINGLE);
	}

	public GraphObject getSelection() {
		List<GraphObject> selection = getSelectedItems();
		return selection.isEmpty() ? null : selection.get(0);
	}
}
