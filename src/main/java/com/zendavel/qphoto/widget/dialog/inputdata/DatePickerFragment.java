/*
 * Shows the platform date picker dialog inside a support fragment, seeded with a preset date and
 * optional earliest and latest bounds. Callers normally use the static showDialog, which runs
 * setDate, setDateMaxMin and setDateSetListener before show. onCreateDialog reads those fields, so
 * the setters must run before the fragment builds its dialog. In every date field, -1 means unset:
 * the initial date then falls back to today, and the bounds are left off. The two validate helpers
 * are separate from the dialog: they compare a day, 1-based month and year with today and show a
 * toast when they reject it.
 */
package com.zendavel.qphoto.widget.dialog.inputdata;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Passed to the dialog as its date listener; when it is null the fragment itself is passed,
     * and its onDateSet does nothing.
     */
    DatePickerDialog.OnDateSetListener mListener = null;
    /**
     * Each is -1 until set; month is 0-based, as it comes from Calendar.MONTH.
     */
    int year = -1, month = -1, day = -1;
    /**
     * -1 means no bound; both bounds are boxed Longs that are unboxed when compared with -1.
     */
    Long MaxDateMilliSec = -1L;
    Long MinDateMilliSec = -1L;

    public void setDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    /**
     * A negative value clears all three fields to -1. Otherwise the milliseconds are split into
     * year, 0-based month and day in the default time zone. The argument must be non-null, because
     * it is unboxed in the comparison.
     */
    public void setDate(Long milliSec) {
        if (milliSec < 0) {
            year = -1;
            month = -1;
            day = -1;
        } else {
            Calendar c = GregorianCalendar.getInstance();
            c.setTimeInMillis(milliSec);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
    }

    public void setDateMaxMin(Long minDate, Long maxDate) {
        MinDateMilliSec = minDate;
        MaxDateMilliSec = maxDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();

        // Each unset field is filled separately from today's date, so fields that were set in
        // advance keep their values.
        if (year == -1) {
            year = c.get(Calendar.YEAR);
        }
        if (month == -1) {
            month = c.get(Calendar.MONTH);
        }
        if (day == -1) {
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), (mListener == null) ? this : mListener, year, month, day);

        // A bound is applied only when it differs from -1; a null bound would fail when unboxed
        // here.
        if (MaxDateMilliSec != -1) {
            dialog.getDatePicker().setMaxDate(MaxDateMilliSec);
        }
        
        if (MinDateMilliSec != -1) {
            dialog.getDatePicker().setMinDate(MinDateMilliSec);
        }

        return dialog;
    }

    /**
     * Returns null without showing anything unless the activity is an AppCompatActivity, because
     * the support fragment manager is needed. The fragment is added under the tag "datePicker".
     */
    public static DatePickerFragment showDialog(Activity mActivity, Long date, Long minDate, Long maxDate, DatePickerDialog.OnDateSetListener listener) {
        if (mActivity == null || !(mActivity instanceof AppCompatActivity)) {
            return null;
        }

        DatePickerFragment datepicker = new DatePickerFragment();
        datepicker.setDate(date);
        datepicker.setDateMaxMin(minDate, maxDate);
        datepicker.setDateSetListener(listener);

        datepicker.show(((AppCompatActivity) mActivity).getSupportFragmentManager(), "datePicker");
        return datepicker;
    }

    /**
     * Same as the full overload, but passes -1 for both bounds so the picker has no limits.
     */
    public static DatePickerFragment showDialog(Activity mActivity, Long date, DatePickerDialog.OnDateSetListener listener) {
        return showDialog(mActivity, date, (Long) (-1L), (Long) (-1L), listener);
    }

    /**
     * Rejects dates after today; month must be 1-based. The checks run in order: a later day in
     * the current month and year, a later month in the current year, then a later year. For
     * example, if today is day 10, day 12 of the current month gives the "valid date" toast and
     * false.
     */
    public static boolean validatePastDate(Context context, int day, int month, int year) {
        // Validation of Past Date
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so adding 1 lines it up with the 1-based month argument,
        // unlike the 0-based month field set by setDate.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        if (day > calendar.get(Calendar.DATE) && year == currentYear && month == currentMonth) {
            Toast.makeText(context, "Please select valid date", Toast.LENGTH_LONG).show();
            return false;
        } else if (month > currentMonth && year == currentYear) {
            Toast.makeText(context, "Please select valid month", Toast.LENGTH_LONG).show();
            return false;
        } else if (year > currentYear) {
            Toast.makeText(context, "Please select valid year", Toast.LENGTH_LONG).show();
            return false;
        } else {
            // return valid
            return true;
        }

    }

    /**
     * Mirror of validatePastDate that rejects dates before today, checking day, then month, then
     * year in the same order.
     */
    public static boolean validateFutureDate(Context context, int day, int month, int year) {
        // Validation of Future Date
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        if (day < calendar.get(Calendar.DATE) && year == currentYear && month == currentMonth) {
            Toast.makeText(context, "Please select valid date", Toast.LENGTH_LONG).show();
            return false;
        } else if (month < currentMonth && year == currentYear) {
            Toast.makeText(context, "Please select valid month", Toast.LENGTH_LONG).show();
            return false;
        } else if (year < currentYear) {
            Toast.makeText(context, "Please select valid year", Toast.LENGTH_LONG).show();
            return false;
        } else {
            // return valid
            return true;
        }

    }

    /**
     * Only called when no external listener was given, so a date picked in that case has no
     * effect.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

    }

}
