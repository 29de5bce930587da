/*
 * Declares editing hooks: applying touch events, init and editor-closed notifications, and
 * resetting or reverting the user's painting.
 */
package com.bridevan.wallpaper.mainlib;

import android.view.MotionEvent;

public interface IUserEdit {
	public void executeEditAction(MotionEvent e);
	public void executeEditAction(MotionEvent e, int pointerIndex, boolean init);
	public void onInit();
	public void onEditorClosed();
	public void resetUserPainting();
	public void resetUserPainting(boolean isAppMade);
	public void revertToSaved();
}
