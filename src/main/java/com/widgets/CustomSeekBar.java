/*
 * Maps progress to five evenly spaced stops through nearestStop and progressOf, and keeps the
 * committed stop in currentStop. While a finger is down, onProgressChanged only swaps the thumb
 * icon; on release, onStopTrackingTouch snaps, commits and reports. Any other progress change is
 * snapped by a setProgress that re-enters onProgressChanged, which then commits and reports only
 * when the stop differs from currentStop.
 */
package com.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.listeners.CarSeekBarListener;
import com.zalrevik.R;

/**
 * The car category slider with five stops: All, Auto, Hatchback, Sedan and Luxury, spread evenly
 * over the progress range. A drag snaps to the nearest stop when the finger lifts. The thumb shows
 * the icon of the stop it is on.
 *
 * The listener receives the 1-based stop (1 All ... 5 Luxury) each time the user lets go of the
 * thumb, and whenever the stop changes in any other way, including a setProgress call from code.
 */
public class CustomSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	private static final int STOP_COUNT = 5;

	/** Thumb icon of each stop, in stop order. */
	private static final int[] STOP_ICONS = { R.mipmap.all, R.mipmap.auto, R.mipmap.silderbutton,
			R.mipmap.sedan_new, R.mipmap.luxury };

	private CarSeekBarListener listener;
	private boolean tracking = false;
	private int currentStop;
	/**
	 * -1 is not a real stop, so the first showStopThumb always sets an icon.
	 */
	private int thumbStop = -1;

	public CustomSeekBar(Context context) {
		super(context);
		init();
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// One key press moves one stop.
		setKeyProgressIncrement(Math.max(1, stepSize()));
		currentStop = nearestStop(getProgress());
		showStopThumb(currentStop);
		// Registered through super, so the bar is its own change listener.
		super.setOnSeekBarChangeListener(this);
	}

	public void setListener(CarSeekBarListener listener) {
		this.listener = listener;
	}

	/** The progress of the stop the bar is on, as setProgress takes it back. */
	public int getProgressValue() {
		return progressOf(currentStop);
	}

	/** The 0-based stop the bar is on: 0 All, 1 Auto, 2 Hatchback, 3 Sedan, 4 Luxury. */
	public int getSelectedCar() {
		return currentStop;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// With max 100, progress 37 gives round(1.48) = 1 (Auto), whose progress is 25.
		int stop = nearestStop(progress);
		showStopThumb(stop);
		if (tracking) {
			// Snapping and reporting wait until the finger lifts.
			return;
		}
		if (progress != progressOf(stop)) {
			// Moved off a stop (keys or code): snapping calls back here with the stop's progress.
			setProgress(progressOf(stop));
			return;
		}
		if (stop != currentStop) {
			currentStop = stop;
			report();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
		// Unlike onProgressChanged, this reports on every release, even when the stop did not
		// change.
		int stop = nearestStop(getProgress());
		currentStop = stop;
		// Re-enters onProgressChanged with tracking off and progress on the stop; the stop already
		// equals currentStop, so no second report follows.
		setProgress(progressOf(stop));
		report();
	}

	private void report() {
		if (listener != null) {
			listener.onValueChanged(currentStop + 1);
		}
	}

	private void showStopThumb(int stop) {
		if (stop != thumbStop) {
			thumbStop = stop;
			setThumb(getResources().getDrawable(STOP_ICONS[stop]));
		}
	}

	private int stepSize() {
		return getMax() / (STOP_COUNT - 1);
	}

	private int progressOf(int stop) {
		// Float division, then rounding: with max 10, stop 1 gives 2.5, rounded to 3, and stop 3
		// gives 7.5, rounded to 8.
		return Math.round(stop * getMax() / (float) (STOP_COUNT - 1));
	}

	private int nearestStop(int progress) {
		int max = getMax();
		// A zero maximum would divide by zero below, so every progress then maps to stop 0.
		if (max <= 0) {
			return 0;
		}
		int stop = Math.round(progress * (STOP_COUNT - 1) / (float) max);
		// Clamped to 0..4, so STOP_ICONS is always indexed in range.
		return Math.max(0, Math.min(STOP_COUNT - 1, stop));
	}
}
