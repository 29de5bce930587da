/*
 * The constructor builds the whole dialog: a colour field above three sliders from 0 to 255 that
 * start at the red, green and blue of the given colour. Moving any slider repaints the field from
 * getColor, which reads all three sliders at that moment. OK hands the listener that colour;
 * Cancel, the back key and a touch outside the dialog all call onCancel. Nothing is shown until
 * show is called.
 */
package com.bridevan.wallpaper.mainlib.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker dialog: opens on the given colour, with one slider each for red, green and blue
 * and a field that shows the chosen colour.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog mDialog;
	private final SeekBar[] mChannels = new SeekBar[3];
	private final View mPreview;

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPreview = new View(context);
		layout.addView(mPreview, LinearLayout.LayoutParams.MATCH_PARENT, 60);
		// The alpha of the given colour is not kept; getColor always returns an opaque colour.
		int[] values = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			mChannels[i] = new SeekBar(context);
			mChannels[i].setMax(255);
			mChannels[i].setProgress(values[i]);
			// The listener is set after setProgress, so the starting values do not call it; the
			// field gets its first colour further down.
			mChannels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mPreview.setBackgroundColor(getColor());
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(mChannels[i]);
		}
		// Paints the starting colour, since setting the sliders did not.
		mPreview.setBackgroundColor(getColor());

		mDialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onOk(AmbilWarnaDialog.this, getColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	private int getColor() {
		return Color.rgb(mChannels[0].getProgress(), mChannels[1].getProgress(), mChannels[2].getProgress());
	}

	public void show() {
		mDialog.show();
	}
}
