/*
 * Gathers every view of a given type in a tree, depth first, for tests that need views without
 * ids.
 */
package com.bridevan.wallpaper.mainlib;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the views of a type in a view tree, in layout order.
 */
public final class Views {
	private Views() {
	}

	public static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(view, type, found);
		return found;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// A matching view is added and its children are not searched.
		if (type.isInstance(view))
			found.add(type.cast(view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}
}
