/*
 * Binds each reminder row to its list item and edits the reminders data straight from that row.
 * bindView shows the stored "H:mm" time, in 12-hour form with an AM/PM period when the device is
 * not set to 24-hour time, and shades the seven day circles from their stored flags. Tapping a day
 * flips that day's flag and calls AlarmHelper, and picking a new time rewrites the time and
 * refreshes the alarm for every day. A set of long-pressed reminder ids lives in the adapter
 * across binds; it sets each row's background and drives the bulk delete, which also removes each
 * day's alarm.
 */
package com.renrobex.drumate.adapter;

import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renrobex.drumate.R;
import com.renrobex.drumate.data.RemindersContract;
import com.renrobex.drumate.data.RemindersContract.ReminderEntry;
import com.renrobex.drumate.fragment.TimePickerFragment;
import com.renrobex.drumate.misc.AlarmHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderCursorAdapter extends CursorAdapter {

    private static final String TAG = "ReminderCursorAdapter";

    /**
     * Parses the stored 24-hour time; the print format below gives the 12-hour digits with no
     * period, which bindView works out on its own.
     */
    private static final SimpleDateFormat TIME_READ_FORMAT = new SimpleDateFormat("H:mm");
    private static final SimpleDateFormat TIME_PRINT_FORMAT = new SimpleDateFormat("h:mm");
    /**
     * Day flag column names; loops over this array repeat one AlarmHelper action for each day of a
     * reminder.
     */
    private static final String[] DAY_COLUMNS =
            {
                    "sunday",
                    "monday",
                    "tuesday",
                    "thursday",
                    "wednesday",
                    "friday",
                    "saturday"
            };


    /**
     * Ids of the reminders chosen by long press. They live here and not in the row views, so a
     * choice stays put when rows are recycled and rebound.
     */
    private ArrayList<Long> mSelectedRemindersIds = new ArrayList<>();

    public ReminderCursorAdapter(Context context, Cursor cursor) {
        // Flags of 0 mean the adapter itself does not watch the cursor's data for changes.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_reminder, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // These values are read once per bind and captured by the listeners below, so each
        // listener acts on the row as it was when bound.
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));

        final String timeString = cursor.getString(cursor.getColumnIndex("reminderTime"));
        final int sunSelectedValue = cursor.getInt(cursor.getColumnIndex("sunday"));
        final int monSelectedValue = cursor.getInt(cursor.getColumnIndex("monday"));
        final int tueSelectedValue = cursor.getInt(cursor.getColumnIndex("tuesday"));
        final int wedSelectedValue = cursor.getInt(cursor.getColumnIndex("wednesday"));
        final int thuSelectedValue = cursor.getInt(cursor.getColumnIndex("thursday"));
        final int friSelectedValue = cursor.getInt(cursor.getColumnIndex("friday"));
        final int satSelectedValue = cursor.getInt(cursor.getColumnIndex("saturday"));

        String reminderTime = timeString;
        // In 24-hour mode the stored string is shown unchanged and the period stays empty.
        String period = context.getString(R.string.empty_string);

        // For example, "13:05" prints as "1:05" and gets the PM string because hour 13 is at least
        // 12, while "0:30" prints as "12:30" and gets the AM string.
        if(!DateFormat.is24HourFormat(context)) {
            try {
                Date date = TIME_READ_FORMAT.parse(timeString);
                reminderTime = TIME_PRINT_FORMAT.format(date);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int hoursInt = calendar.get(Calendar.HOUR_OF_DAY);
                if (hoursInt >= 12) {
                    period = context.getString(R.string.pm_period);
                } else {
                    period = context.getString(R.string.am_period);
                }

            } catch (ParseException pe) {
                //Do nothing here, fields are not set
            }
        }

        TextView reminderTimeTextView = view.findViewById(R.id.text_view_time);
        reminderTimeTextView.setText(reminderTime);

        TextView reminderTimePeriodTextView = view.findViewById(R.id.text_view_period);
        reminderTimePeriodTextView.setText(period);

        TextView textViewSunday = view.findViewById(R.id.day_text_sunday);
        TextView textViewMonday = view.findViewById(R.id.day_text_monday);
        TextView textViewTuesday = view.findViewById(R.id.day_text_tuesday);
        TextView textViewWednesday = view.findViewById(R.id.day_text_wednesday);
        TextView textViewThursday = view.findViewById(R.id.day_text_thursday);
        TextView textViewFriday = view.findViewById(R.id.day_text_friday);
        TextView textViewSaturday = view.findViewById(R.id.day_text_saturday);

        formatDayViews(context, view.findViewById(R.id.day_selector_sunday), textViewSunday, sunSelectedValue);
        formatDayViews(context, view.findViewById(R.id.day_selector_monday), textViewMonday, monSelectedValue);
        formatDayViews(context, view.findViewById(R.id.day_selector_tuesday), textViewTuesday, tueSelectedValue);
        formatDayViews(context, view.findViewById(R.id.day_selector_wednesday), textViewWednesday, wedSelectedValue);
        formatDayViews(context, view.findViewById(R.id.day_selector_thursday), textViewThursday, thuSelectedValue);
        formatDayViews(context, view.findViewById(R.id.day_selector_friday), textViewFriday, friSelectedValue);
        formatDayViews(context, view.findViewById(R.id.day_selector_saturday), textViewSaturday, satSelectedValue);

        // One listener serves all seven day labels and picks the day by the clicked view's id.
        View.OnClickListener dayClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Uri uri = ContentUris.withAppendedId(RemindersContract.ReminderEntry.CONTENT_URI, id);

                ContentValues cv = new ContentValues();

                int storeDayState;
                switch(v.getId()) {
                    case R.id.day_text_sunday:
                        // A selected day becomes not selected, and any other stored value becomes
                        // selected. The new value goes both into the row update and to
                        // AlarmHelper.
                        storeDayState = sunSelectedValue == ReminderEntry.DAY_SELECTED
                                ? ReminderEntry.DAY_NOT_SELECTED : ReminderEntry.DAY_SELECTED;

                        cv.put("sunday", storeDayState);

                        //set alarm
                        AlarmHelper.handleDayAlarm(context, id, timeString, "sunday", storeDayState, AlarmHelper.TOGGLE_ALARM);
                        break;
                    case R.id.day_text_monday:
                        storeDayState = monSelectedValue == ReminderEntry.DAY_SELECTED
                                ? ReminderEntry.DAY_NOT_SELECTED : ReminderEntry.DAY_SELECTED;

                        cv.put("monday", storeDayState);

                        //set alarm
                        AlarmHelper.handleDayAlarm(context, id, timeString, "monday", storeDayState, AlarmHelper.TOGGLE_ALARM);
                        break;
                    case R.id.day_text_tuesday:
                        storeDayState = tueSelectedValue == ReminderEntry.DAY_SELECTED
                                ? ReminderEntry.DAY_NOT_SELECTED : ReminderEntry.DAY_SELECTED;

                        cv.put("tuesday", storeDayState);

                        //set alarm
                        AlarmHelper.handleDayAlarm(context, id, timeString, "tuesday", storeDayState, AlarmHelper.TOGGLE_ALARM);
                        break;
                    case R.id.day_text_wednesday:
                        storeDayState = wedSelectedValue == ReminderEntry.DAY_SELECTED
                                ? ReminderEntry.DAY_NOT_SELECTED : ReminderEntry.DAY_SELECTED;

                        cv.put("wednesday", storeDayState);

                        //set alarm
                        AlarmHelper.handleDayAlarm(context, id, timeString, "wednesday", storeDayState, AlarmHelper.TOGGLE_ALARM);
                        break;
                    case R.id.day_text_thursday:
                        storeDayState = thuSelectedValue == ReminderEntry.DAY_SELECTED
                                ? ReminderEntry.DAY_NOT_SELECTED : ReminderEntry.DAY_SELECTED;

                        cv.put("thursday", storeDayState);

                        //set alarm
                        AlarmHelper.handleDayAlarm(context, id, timeString, "thursday", storeDayState, AlarmHelper.TOGGLE_ALARM);
                        break;
                    case R.id.day_text_friday:
                        storeDayState = friSelectedValue == ReminderEntry.DAY_SELECTED
                                ? ReminderEntry.DAY_NOT_SELECTED : ReminderEntry.DAY_SELECTED;

                        cv.put("friday", storeDayState);

                        //set alarm
                        AlarmHelper.handleDayAlarm(context, id, timeString, "friday", storeDayState, AlarmHelper.TOGGLE_ALARM);
                        break;
                    case R.id.day_text_saturday:
                        storeDayState = satSelectedValue == ReminderEntry.DAY_SELECTED
                                ? ReminderEntry.DAY_NOT_SELECTED : ReminderEntry.DAY_SELECTED;

                        cv.put("saturday", storeDayState);

                        //set alarm
                        AlarmHelper.handleDayAlarm(context, id, timeString, "saturday", storeDayState, AlarmHelper.TOGGLE_ALARM);
                        break;
                    // Clicks from any other view write nothing.
                    default:
                        return;
                }

                // The id appended to the content URI limits the update to this one reminder.
                context.getContentResolver().update(uri, cv, null, null);
            }
        };

        view.findViewById(R.id.day_text_sunday).setOnClickListener(dayClickListener);
        view.findViewById(R.id.day_text_monday).setOnClickListener(dayClickListener);
        view.findViewById(R.id.day_text_tuesday).setOnClickListener(dayClickListener);
        view.findViewById(R.id.day_text_wednesday).setOnClickListener(dayClickListener);
        view.findViewById(R.id.day_text_thursday).setOnClickListener(dayClickListener);
        view.findViewById(R.id.day_text_friday).setOnClickListener(dayClickListener);
        view.findViewById(R.id.day_text_saturday).setOnClickListener(dayClickListener);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hours, int minutes) {
                //Minutes always take two digits, matching the "H:mm" format
                String minutesString = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                String time = String.valueOf(hours) + ":" + minutesString;

                // Picking the same time as stored skips both the database write and the alarm
                // refresh.
                if(!time.equals(timeString)) {
                    Uri uri = ContentUris.withAppendedId(RemindersContract.ReminderEntry.CONTENT_URI, id);

                    ContentValues cv = new ContentValues();
                    cv.put("reminderTime", time);

                    context.getContentResolver().update(uri, cv, null, null);

                    //Cancel and set the alarms for all days
                    updateDayAlarms(context, id, time);
                }
            }
        };

        View.OnClickListener timeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment timePicker = new TimePickerFragment();

                // Presets the picker to the stored time. If parsing fails, the picker opens with
                // no default set.
                try {
                    Date date = TIME_READ_FORMAT.parse(timeString);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int hoursInt = calendar.get(Calendar.HOUR_OF_DAY);
                    int minutesInt = calendar.get(Calendar.MINUTE);
                    //Go back to 24 hours format
                    timePicker.setDefaultTime(hoursInt, minutesInt);
                } catch(ParseException pe){
                }

                timePicker.setOnTimeSetListener(timeSetListener);
                // The context given to this adapter must be an AppCompatActivity, or this cast
                // throws.
                timePicker.show(((AppCompatActivity)context).getSupportFragmentManager().beginTransaction(), "timePicker");
            }
        };

        view.findViewById(R.id.linear_layout_reminder_time).setOnClickListener(timeClickListener);

        //Check if the reminder is currently pressed/selected
        updateViewSelection(view, id);
    }

    /**
     * Runs UPDATE_ALARM with the new time for each day column, passing -1 as the day state.
     */
    private void updateDayAlarms(Context context, long id, String time) {
        for(String dayKey : DAY_COLUMNS) {
            AlarmHelper.handleDayAlarm(context, id, time, dayKey, -1, AlarmHelper.UPDATE_ALARM);
        }
    }

    /**
     * Shades a day's circle and label from its flag. A value that is neither selected nor not
     * selected leaves both as they were.
     */
    private void formatDayViews(Context context, View view, TextView textView, int selectedValue) {

        if(selectedValue == ReminderEntry.DAY_NOT_SELECTED) {
            view.setBackgroundResource(R.drawable.reminder_day_circle_border);
            textView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.secondary_text, null));
        } else if(selectedValue == ReminderEntry.DAY_SELECTED) {
            view.setBackgroundResource(R.drawable.reminder_day_circle_fill);
            textView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.selected_item, null));
        }

    }

    /**
     * Adds the id if absent and removes it if present, then repaints the row at once. Because
     * reminderId is a long it is boxed to a Long, so remove takes the matching value out rather
     * than treating it as a list index.
     */
    public void toggleSelectedReminderId(View view, long reminderId) {
        if(mSelectedRemindersIds.contains(reminderId)) {
            //Deselect the reminder
            mSelectedRemindersIds.remove(reminderId);
        }
        else {
            //Select the reminder
            mSelectedRemindersIds.add(reminderId);
        }

        updateViewSelection(view, reminderId);
    }

    private void updateViewSelection(View view, long reminderId) {
        if (mSelectedRemindersIds.contains(reminderId)) {
            view.setBackgroundResource(R.color.long_pressed_reminder);
        } else {
            view.setBackgroundResource(R.color.not_pressed_reminder);
        }
    }

    public int getSelectedRemindersCount() {
        return mSelectedRemindersIds.size();
    }

    /**
     * Deletes each selected reminder by id and runs DELETE_ALARM for every day column, passing a
     * null time and -1 as the state.
     */
    public void deleteSelectedReminders(Context context) {
        for(Long reminderId : mSelectedRemindersIds) {
            Uri uri = ContentUris.withAppendedId(RemindersContract.ReminderEntry.CONTENT_URI, reminderId);
            context.getContentResolver().delete(uri, null, null);

            //Also cancel all alarms for future, removed reminder
            for (String dayKey : DAY_COLUMNS) {
                AlarmHelper.handleDayAlarm(context, reminderId, null, dayKey, -1, AlarmHelper.DELETE_ALARM);
            }
        }

        // The list is replaced after the loop, not cleared inside it, because changing it during
        // the for-each would throw ConcurrentModificationException.
        mSelectedRemindersIds = new ArrayList<>();
    }
}
