package com.renrobex.drumate.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Time picker dialog at the default time, or at the current time when none was set, in the
 * device's 12 or 24 hour form. The picked time goes to the listener.
 */
public class TimePickerFragment extends DialogFragment {

    private final Calendar mDefaultTime = Calendar.getInstance();
    private TimePickerDialog.OnTimeSetListener mOnTimeSetListener;

    public void setDefaultTime(int hours, int minutes) {
        mDefaultTime.set(Calendar.HOUR_OF_DAY, hours);
        mDefaultTime.set(Calendar.MINUTE, minutes);
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        mOnTimeSetListener = onTimeSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), mOnTimeSetListener,
                mDefaultTime.get(Calendar.HOUR_OF_DAY), mDefaultTime.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }
}
