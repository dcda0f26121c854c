package com.datetimepicker;

import java.util.Date;

/**
 * Receives the outcome of a DateTimePickerDialog: the chosen date and time, or a cancel.
 */
public abstract class DateTimePickedListener {

	/** The user confirmed this date and time. */
	public abstract void onDateTimeSet(Date date);

	/** The user cancelled the picker. Nothing to do by default. */
	public void onDateTimeCancel() {
	}
}
