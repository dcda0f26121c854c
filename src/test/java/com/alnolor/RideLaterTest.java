/*
 * Tests the home screen's Ride Later flow once a pickup and drop-off are set. The button opens a
 * date-and-time dialog that must start a quarter hour ahead. A time less far ahead shows an
 * invalid-time alert and starts nothing. Accepting the offered time starts the ride screen for a
 * result, carrying ride type, minutes ahead, a formatted time, the pickup and the bar's category.
 * A second test checks that the formatted time keeps ASCII digits under a Marathi default locale.
 * The pickerTime overloads reduce a Date, a Calendar or the dialog's pickers to the same
 * minute-precision string so they compare directly.
 */
package com.alnolor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.datetimepicker.DateTimePickerDialog;
import com.utilities.AppUtils;
import com.widgets.CustomSeekBar;
import com.zalrevik.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RideLaterTest extends HomeTestBase {

    @Test
    public void pickerOpensAQuarterHourAheadAndOnlyThatOrALaterTimeOpensTheRideScreen() throws Exception {
        LandingScreenActivity home = openHome();
        waitForPickup(home, HOME + "\n");
        pick(home, 2, "Koramangala");
        slide(home.findViewById(R.id.customSeekBar), 4); // Luxury

        AlertDialog dialog = openPicker(home);
        // pickerTime drops seconds, so only the minute has to agree with the dialog's default.
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.MINUTE, 15);
        assertEquals(pickerTime(ahead), pickerTime(dialog));

        // Five minutes back gives 10 minutes ahead, under the quarter hour the screen requires.
        ahead.add(Calendar.MINUTE, -5);
        choose(dialog, ahead); // 10 min ahead
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid time", shadowOf(invalid).getTitle());
        assertEquals(home.getString(R.string.invalid_time_message), shadowOf(invalid).getMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Reopened to get a fresh dialog whose own default time is accepted as offered.
        AlertDialog offered = openPicker(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the rider reads it, then taps OK
        offered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Request code 3 marks the ride screen, distinct from the picker's 1 and 2.
        assertEquals(3, started.requestCode);
        Intent ride = started.intent;
        assertEquals(RideNowActivity.class.getName(), ride.getComponent().getClassName());
        // RIDE_TYPE "1" marks a later ride, and TIME_DIFFERENCE holds the minutes ahead, 15 for
        // the offered time. A missing int extra would read as the default 0.
        assertEquals("1 15", ride.getStringExtra("RIDE_TYPE") + " " + ride.getIntExtra("TIME_DIFFERENCE", 0));
        // RIDE_TIME is parsed back with the same pattern and cut to the minute, so its seconds do
        // not affect the comparison.
        assertEquals(pickerTime(offered), pickerTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse(ride.getStringExtra("RIDE_TIME"))));
        assertEquals(HOME + "\n", ride.getStringExtra("SOURCE_ADDRESS"));
        // no SELECTED_CAR_TYPE: the ride screen's bar, set to SELECTED_TYPE, reports the category itself
        int[] reported = {1};
        CustomSeekBar rideBar = new CustomSeekBar(home);
        rideBar.setListener(category -> reported[0] = category);
        // SELECTED_TYPE carries the home bar's progress at the Luxury stop, and the ride screen's
        // bar turns it into category 5.
        rideBar.setProgress(ride.getIntExtra("SELECTED_TYPE", 0));
        assertEquals(5, reported[0]);
    }

    @Test
    public void rideTimeKeepsLatinDigitsUnderALanguageWithItsOwnDigits() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("mr")); // as the language screen sets it for Marathi
        AppUtils.savePreference(app, "SELECTED_LANGUAGE", "mr");
        try {
            LandingScreenActivity home = openHome();
            waitForPickup(home, HOME + "\n");
            pick(home, 2, "Koramangala");
            openPicker(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String rideTime = shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("RIDE_TIME");
            // Passing rideTime as the message shows the actual string if digits of another script
            // appear.
            assertTrue(rideTime, rideTime.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"));
        } finally {
            // Restored in finally so later tests in the same JVM keep the original default even
            // when an assertion fails.
            Locale.setDefault(before);
        }
    }

    private static AlertDialog openPicker(LandingScreenActivity home) {
        home.findViewById(R.id.btn_ride_later).performClick();
        // The click only schedules the dialog fragment. Executing pending transactions makes it
        // findable by tag at once.
        home.getSupportFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(DateTimePickerDialog.TAG);
        // The cast requires the fragment's dialog to be an AlertDialog, whose content holds the
        // date and time pickers.
        return (AlertDialog) picker.getDialog();
    }

    private static String pickerTime(java.util.Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return pickerTime(c);
    }

    private static String pickerTime(Calendar c) {
        // Month is zero-based, as Calendar stores it, to line up with DatePicker.getMonth(). No
        // zero padding is added, so both sides must be built by these methods.
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH) + " "
                + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    private static String pickerTime(AlertDialog dialog) {
        DatePicker date = dialog.findViewById(R.id.date_picker);
        TimePicker time = dialog.findViewById(R.id.time_picker);
        return date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth() + " " + time.getHour() + ":"
                + time.getMinute();
    }

    /** The rider sets the date and time and taps OK. */
    private static void choose(AlertDialog dialog, Calendar when) {
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR),
                when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.time_picker);
        time.setHour(when.get(Calendar.HOUR_OF_DAY));
        time.setMinute(when.get(Calendar.MINUTE));
        // Idling the main looper after OK lets the dialog's handling, and any alert or activity
        // start it causes, run before the caller checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
