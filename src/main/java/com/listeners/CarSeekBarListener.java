/*
 * Single-method callback; CustomSeekBar passes its stop plus one.
 */
package com.listeners;

/**
 * Told by CustomSeekBar which car category stop is chosen: 1 All, 2 Auto, 3 Hatchback, 4 Sedan,
 * 5 Luxury.
 */
public interface CarSeekBarListener {

	void onValueChanged(int index);
}
