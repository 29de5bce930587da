/*
 * Shows a dialog preference with a seek bar for a decimal value between configured limits and
 * stores it as a float. The constructor reads limits, default, decimals and suffix from XML
 * attributes. onCreateDialogView builds the dialog and maps the stored value onto integer seek-bar
 * steps. onProgressChanged converts steps back and updates the label, and onDialogClosed stores
 * the value only when the dialog is confirmed. getSummary formats the stored value into the
 * summary text.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private final String PREFERENCE_NS = "com.bridevan.wallpaper.mainlib";
	private static final String ANDROID_NS="http://schemas.android.com/apk/res/android";

	private static final String ATTR_DEFAULT_VALUE = "defaultValue";
	private static final String ATTR_MAX_VALUE = "maxValue";
	private static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_SUFFIX = "suffix";
	private static final String ATTR_DECIMALS = "decimals";
	
	private static final int DEFAULT_MIN_VALUE = 1;
	private static final int DEFAULT_MAX_VALUE = 10;	
	private static final int DEFAULT_CURRENT_VALUE = 3;
	private float mCurrentValue;
	private static final String DEFAULT_SUFFIX = "";
	private static final int DEFAULT_DECIMALS = 1;
	
	private final Context mContext;

	private SeekBar mSeekBar;
	private TextView mSplashText,mValueText;
	private String mDialogMessage,mSuffix;	

	private final float mMinValue,mMaxValue,mDefaultValue;
	private final int mDecimalMultiplier;

	public SeekBarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		mContext=context;

		mDialogMessage = attrs.getAttributeValue(ANDROID_NS, "dialogMessage");
        // A dialogMessage of the form "@<number>" is treated as a resource id; the text after "@"
        // must be a plain integer, otherwise parseInt throws.
        if(mDialogMessage!=null && mDialogMessage.startsWith("@")) 
        {
        	// resolve resource reference of the form "@<id>"
        	String resIdString=mDialogMessage.substring(1, mDialogMessage.length());
        	int resId=Integer.parseInt(resIdString);
        	mDialogMessage=context.getResources().getString(resId);
        }

		mMinValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
		// The multiplier is 10 to the power of decimals: 1 decimal (the default) gives 10 steps
		// per unit, and 0 decimals gives 1.
		mDecimalMultiplier = (int)Math.pow(10,attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_DECIMALS, DEFAULT_DECIMALS));
		mMaxValue = attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
		mDefaultValue= attrs.getAttributeFloatValue(PREFERENCE_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
		
		mSuffix = attrs.getAttributeValue(PREFERENCE_NS,ATTR_SUFFIX);
		if(mSuffix==null) mSuffix=DEFAULT_SUFFIX;
	}

	@Override 
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params; 
		LinearLayout layout = new LinearLayout(mContext); 
		layout.setOrientation(LinearLayout.VERTICAL); 
		layout.setPadding(6,6,6,6); 

		mSplashText = new TextView(mContext);
		mSplashText.setTextColor(Color.LTGRAY);
		if(mDialogMessage != null) 
			mSplashText.setText(mDialogMessage); 
		layout.addView(mSplashText); 

		mValueText = new TextView(mContext); 
		mValueText.setTextSize(32); 
		mValueText.setTextColor(Color.LTGRAY);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		params = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		params.weight=10;
		params.gravity=Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		mValueText.setLayoutParams(params);

		TextView minValueText = new TextView(mContext); 
		minValueText.setTextSize(16); 
		minValueText.setTextColor(Color.GREEN);
		minValueText.setGravity(Gravity.LEFT);
		params = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		params.weight=1;
		params.gravity=Gravity.BOTTOM | Gravity.LEFT;
		minValueText.setLayoutParams(params);

		TextView maxValueText = new TextView(mContext); 
		maxValueText.setTextSize(16); 
		maxValueText.setTextColor(Color.GREEN);
		maxValueText.setGravity(Gravity.RIGHT);
		params = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		params.weight=1;
		params.gravity=Gravity.BOTTOM | Gravity.RIGHT;
		maxValueText.setLayoutParams(params);

		LinearLayout layoutNumText = new LinearLayout(mContext); 
		layoutNumText.setOrientation(LinearLayout.HORIZONTAL);
		layoutNumText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
		layoutNumText.addView(minValueText); 
		layoutNumText.addView(mValueText); 
		layoutNumText.addView(maxValueText); 
		layout.addView(layoutNumText); 

		params = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		mSeekBar = new SeekBar(mContext); 
		mSeekBar.setOnSeekBarChangeListener(this); 
		layout.addView(mSeekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); 

		// The value is reloaded from storage each time the dialog view is built, so a drag in a
		// cancelled dialog is not kept.
		mCurrentValue = getPersistedFloat(mDefaultValue); 
		// With a multiplier of 1 the limits are shown as integers, otherwise as floats.
		minValueText.setText(mDecimalMultiplier<=1?Integer.toString((int) mMinValue):Float.toString(mMinValue)); 
		maxValueText.setText(mDecimalMultiplier<=1?Integer.toString((int) mMaxValue):Float.toString(mMaxValue)); 
		// Example with min 1, max 10 and multiplier 10: the bar gets (10-1)*10=90 steps, and a
		// stored 3.0 becomes progress (3-1)*10=20.
		mSeekBar.setMax((int) ((mMaxValue-mMinValue)*mDecimalMultiplier)); 
		mSeekBar.setProgress((int) ((mCurrentValue-mMinValue)*mDecimalMultiplier)); 
		mSeekBar.setOnSeekBarChangeListener(this); 

		setCurrentValueText();

		return layout; 
	}

	private void setCurrentValueText() {
		// Rounds to the configured decimals before display: 3.14159 with multiplier 10 becomes
		// round(31.4159)=31, shown as 3.1 plus the suffix.
		float val=(float)Math.round(mCurrentValue * mDecimalMultiplier) / mDecimalMultiplier;
		String valueText=(mDecimalMultiplier<=1?Integer.toString((int) val):Float.toString(val));
		mValueText.setText(valueText+mSuffix); 
	}

	@Override 
	protected void onBindDialogView(View v) { 
		super.onBindDialogView(v); 
	} 

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) { 
		// Only user drags update the value; the setProgress call in onCreateDialogView arrives
		// with fromTouch false and is ignored.
		if(fromTouch) { 
			// Progress 20 with min 1 and multiplier 10 gives ((int)10+20)/10=3.0, the inverse of
			// the mapping in onCreateDialogView.
			mCurrentValue = (float) ((int)(mDecimalMultiplier * mMinValue) + value) / mDecimalMultiplier;
			setCurrentValueText();
			callChangeListener(value); 
		} 
	} 

	public void onStartTrackingTouch(SeekBar seek) {} 
	public void onStopTrackingTouch(SeekBar seek) {}

	@Override 
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult); 

		// A negative result discards mCurrentValue; notifyChanged lets the displayed summary pick
		// up the newly stored value.
		if(positiveResult){ 
			if (shouldPersist()) 
				persistFloat(mCurrentValue); 
			notifyChanged(); 
		} 
	}

	@Override
	public CharSequence getSummary() {
		CharSequence summaryTemplate=super.getSummary();
		if(summaryTemplate==null) return null;
		String summary=summaryTemplate.toString();
		// The summary text is a format template filled with the stored float, so "%.1f s" with 3.0
		// gives "3.0 s"; without a summary, null is returned.
		float value=getPersistedFloat(mDefaultValue);
		return String.format(summary, value);
	}
}
