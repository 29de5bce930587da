/*
 * Stand-in for the Facebook Android SDK 3.x, which is served only as an Android archive and whose
 * sign-in and Graph calls need Facebook's servers. Only the members this app calls exist. Sign-in
 * opens a session at once for a stand-in user; Graph requests are answered by GraphStore, a small
 * in-memory stand-in of the Graph calls the app makes.
 */
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Graph objects to pick from, with a Done button.
 */
public abstract class PickerFragment<T extends GraphObject> extends Fragment {

	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(PickerFragment<?> fragment);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	private final Class<T> mGraphObjectClass;
	private final String mGraphPath;
	private final int mChoiceMode;
	private final List<T> mItems = new ArrayList<T>();
	private final List<String> mNames = new ArrayList<String>();
	private ListView mListView;
	private OnErrorListener mOnErrorListener;
	private OnSelectionChangedListener mOnSelectionChangedListener;
	private OnDoneButtonClickedListener mOnDoneButtonClickedListener;

	PickerFragment(Class<T> graphObjectClass, String graphPath, int choiceMode) {
		mGraphObjectClass = graphObjectClass;
		mGraphPath = graphPath;
		mChoiceMode = choiceMode;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		mOnSelectionChangedListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		mOnDoneButtonClickedListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		Button done = new Button(getActivity());
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnDoneButtonClickedListener != null)
					mOnDoneButtonClickedListener.onDoneButtonClicked(PickerFragment.this);
			}
		});
		layout.addView(done);
		mListView = new ListView(getActivity());
		mListView.setChoiceMode(mChoiceMode);
		mListView.setAdapter(new ArrayAdapter<String>(getActivity(), mChoiceMode == ListView.CHOICE_MODE_MULTIPLE
				? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, mNames));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnSelectionChangedListener != null)
					mOnSelectionChangedListener.onSelectionChanged(PickerFragment.this);
			}
		});
		layout.addView(mListView);
		return layout;
	}

	/**
	 * Loads the objects of the signed-in user; without an open session the error listener is told.
	 */
	@SuppressWarnings("unchecked")
	public void loadData(boolean forceReload) {
		// Ignores forceReload and loads at once on the calling thread; the SDK loads in the
		// background.
		Response response = new Request(Session.getActiveSession(), mGraphPath).executeAndWait();
		if (response.getError() != null) {
			if (mOnErrorListener != null)
				mOnErrorListener.onError(this, new FacebookException(response.getError().getErrorMessage()));
			return;
		}
		mItems.clear();
		mNames.clear();
		for (GraphObject object : (List<GraphObject>) response.getGraphObject().getProperty("data")) {
			mItems.add(object.cast(mGraphObjectClass));
			mNames.add(String.valueOf(object.getProperty("name")));
		}
		if (mListView != null)
			((ArrayAdapter<?>) mListView.getAdapter()).notifyDataSetChanged();
	}

	List<T> getSelectedItems() {
		List<T> selection = new ArrayList<T>();
		for (int i = 0; mListView != null && i < mItems.size(); i++) {
			if (mListView.isItemChecked(i))
				selection.add(mItems.get(i));
		}
		return selection;
	}
}
