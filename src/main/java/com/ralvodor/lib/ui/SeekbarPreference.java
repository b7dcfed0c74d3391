package com.ralvodor.lib.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvodor.lib.R;

/** SeekbarPreference
 *
 * Implement a seekbar preference.
 */
public class SeekbarPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{

	/**
	 * Used when no int is stored under this preference's key.
	 */
	protected static final int DEFAULT_VALUE = 50;
	private static final int MIN = 0;

	private SeekBar mSeekBar;
	private TextView mMonitorBox;
	private int mSeekValue;


	public SeekbarPreference(Context context)
	{
		super(context);
	}


	public SeekbarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public SeekbarPreference(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// The fields stay null until onCreateView has run.
		if (mSeekBar != null ) {
			mSeekBar.setProgress(mSeekValue);
		}
		if ( mMonitorBox != null) {
			mMonitorBox.setText(String.valueOf(mSeekValue) + "%");
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The stored value is re-read each time the view is created, so the bar shows what was
		// last persisted.
		mSeekValue = preferences.getInt(getKey(), DEFAULT_VALUE);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.seekbar_preference, null);

	    TextView title = (TextView)view.findViewById(R.id.seekbar_preference_title);
	    title.setText(getTitle()); // TODO: add description as well??
	    mSeekBar = (SeekBar)view.findViewById(R.id.seekbar_preference_seekbar);
	    // The progress is set before the listener is registered. onProgressChanged uses
	    // mMonitorBox, which is only assigned two lines below.
	    mSeekBar.setProgress(mSeekValue);
	    mSeekBar.setOnSeekBarChangeListener(this);
	    mMonitorBox = (TextView)view.findViewById(R.id.seekbar_preference_monitor);
	    mMonitorBox.setText(String.valueOf(mSeekBar.getProgress()) +"%"); // set seekbar monitor value

		return view;
	}


	/*
	 * SeekBar methods
	 */

	/** When the progress changes update the monitor */
	@Override
	public void onProgressChanged(SeekBar seek, int seekValue, boolean fromTouch)
	{
		// Only the label changes while dragging; the value is saved in onStopTrackingTouch.
		mMonitorBox.setText(String.valueOf(seekValue) + "%");
	}


	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{
		// Don't do anything
	}

	/** When the user stops tracking touches, update the seek bar value
	 * and persist it */
	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{
		mSeekValue = seek.getProgress();

		// Values below MIN are raised to MIN before they are shown or saved.
		if (mSeekValue < MIN) {
			mSeekValue = MIN;
		}

		mMonitorBox.setText(String.valueOf(mSeekValue) + "%");
		updatePreference(mSeekValue);
	}

	private void updatePreference(int newValue) {
		// Commit the preference change.
		mSeekValue = newValue;
		// The value is written straight to the default SharedPreferences under getKey() and also
		// through persistInt.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putInt(getKey(), newValue);
		editor.commit();
		persistInt(newValue);
		// notify listeners the preference has changed so we can do things like refresh user interface
		notifyChanged();
	}

}
