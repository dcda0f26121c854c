/*
 * Builds a date-and-time dialog from a fragment manager, a listener and an optional start date,
 * then shows it as a support DialogFragment. The builder only collects the three values and build
 * passes them on unchecked. show stores the start date in the fragment's arguments bundle as a
 * long, so it survives re-creation, while the listener is set on the fragment instance only.
 * Inside the fragment, onCreateDialog fills both pickers from that long, and the OK handler writes
 * them back into the same Calendar. The answered flag lets a cancel be reported only when OK has
 * not already answered.
 */
package com.datetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zalrevik.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog with a date picker above a time picker, both starting at the initial date. OK hands the
 * chosen date and time to the listener's onDateTimeSet; Cancel, Back or a touch outside calls
 * onDateTimeCancel. Seconds and milliseconds are those of the initial date.
 *
 * <pre>
 * new DateTimePickerDialog.DateTimePickerBuilder(getSupportFragmentManager())
 *         .setListener(listener).setInitialDate(date).build().show();
 * </pre>
 */
public class DateTimePickerDialog {

	/**
	 * Also the tag under which the fragment is added to the fragment manager.
	 */
	public static final String TAG = "DateTimePickerDialog";

	private final FragmentManager fragmentManager;
	private final DateTimePickedListener listener;
	private final Date initialDate;

	private DateTimePickerDialog(FragmentManager fragmentManager, DateTimePickedListener listener,
			Date initialDate) {
		this.fragmentManager = fragmentManager;
		this.listener = listener;
		this.initialDate = initialDate;
	}

	public void show() {
		// A null initial date falls back to the current time, so newInstance never receives null;
		// it calls getTime on its argument.
		PickerFragment fragment = PickerFragment.newInstance(initialDate != null ? initialDate : new Date());
		// The listener lives only on this fragment instance and is not written to the arguments
		// bundle.
		fragment.setListener(listener);
		fragment.show(fragmentManager, TAG);
	}

	public static class DateTimePickerBuilder {

		private final FragmentManager fragmentManager;
		private DateTimePickedListener listener;
		private Date initialDate;

		public DateTimePickerBuilder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public DateTimePickerBuilder setListener(DateTimePickedListener listener) {
			this.listener = listener;
			return this;
		}

		public DateTimePickerBuilder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		/**
		 * Nothing is validated here; a null listener is allowed, and the fragment then reports
		 * neither outcome.
		 */
		public DateTimePickerDialog build() {
			return new DateTimePickerDialog(fragmentManager, listener, initialDate);
		}
	}

	/**
	 * The dialog itself. Its listener is not kept across a re-creation of the activity, so a
	 * re-created picker closes itself.
	 */
	public static class PickerFragment extends DialogFragment {

		private static final String ARG_INITIAL_DATE = "initial_date";

		private DateTimePickedListener listener;
		/**
		 * Set by the first outcome; cancelled() reports nothing once it is true.
		 */
		private boolean answered = false;
		/**
		 * True when the fragment was re-created from saved state, which is when the listener set
		 * by show is gone.
		 */
		private boolean restored = false;

		public static PickerFragment newInstance(Date initialDate) {
			PickerFragment fragment = new PickerFragment();
			Bundle args = new Bundle();
			// Kept as epoch milliseconds because a Bundle can hold a long but not a Date.
			args.putLong(ARG_INITIAL_DATE, initialDate.getTime());
			fragment.setArguments(args);
			return fragment;
		}

		void setListener(DateTimePickedListener listener) {
			this.listener = listener;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			restored = savedInstanceState != null;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The same Calendar instance is reused in the OK handler. Calendar.set with five
			// fields leaves seconds and milliseconds alone, so they carry over from the initial
			// date.
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(getArguments().getLong(ARG_INITIAL_DATE));

			View view = getActivity().getLayoutInflater().inflate(R.layout.date_time_picker_dialog, null);
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);

			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			// The 12- or 24-hour layout follows the device's time-format setting.
			timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.date_time_picker_title)
					.setView(view)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing focus makes a picker commit a value still being typed into
							// its text field before the getters read it.
							datePicker.clearFocus();
							timePicker.clearFocus();
							// Months are 0-based in both DatePicker and Calendar, so they pass
							// through unchanged. Example: start 10:15:42.500, user picks 11:30,
							// result 11:30:42.500.
							calendar.set(datePicker.getYear(), datePicker.getMonth(),
									datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
									timePicker.getCurrentMinute());
							// Set before the listener call, so a later cancelled() finds it true
							// and does not also report a cancel.
							answered = true;
							if (listener != null) {
								listener.onDateTimeSet(calendar.getTime());
							}
						}
					})
					.setNegativeButton(R.string.date_time_picker_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The Cancel button shares the one-shot guard with Back and a touch
							// outside.
							cancelled();
						}
					})
					.create();
		}

		@Override
		public void onStart() {
			super.onStart();
			// A restored fragment has no listener and could deliver its result nowhere.
			// dismissAllowingStateLoss does not throw if the activity's state has already been
			// saved.
			if (listener == null && restored) {
				dismissAllowingStateLoss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// onCancel runs for Back and for a touch outside the dialog.
			cancelled();
		}

		private void cancelled() {
			if (!answered) {
				answered = true;
				if (listener != null) {
					listener.onDateTimeCancel();
				}
			}
		}
	}
}
