package com.renrobex.drumate.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrobex.drumate.data.RemindersContract.ReminderEntry;
import com.renrobex.drumate.receiver.DrumateReminderReceiver;

import java.util.Calendar;

/**
 * Keeps one one-shot alarm per reminder and weekday, with the weekday given as its lowercase
 * English name. Weekly repeats come from DrumateReminderReceiver rescheduling itself after each
 * alarm.
 */
public class AlarmHelper {

    private static final String TAG = AlarmHelper.class.getSimpleName();

    public static final int TOGGLE_ALARM = 0;
    public static final int UPDATE_ALARM = 1;
    public static final int DELETE_ALARM = 2;

    public static void handleDayAlarm(Context context, long reminderID, String reminderTime, String day, int dayTriggeredState, int mode) {

        Log.i(TAG, "called handleDayAlarm()");

        // Every PendingIntent here uses request code 0, so this action alone keeps alarms apart.
        // For example, id 12 on "monday" gives "12monday".
        String action = String.valueOf(reminderID) + day;

        // Create intent and set action to trigger the receiver
        Intent intent = new Intent(context, DrumateReminderReceiver.class);
        intent.setAction(action);

        // set pending intent to be that of the DrumateReminderReceiver
        PendingIntent pendingIntent;

        if (mode == TOGGLE_ALARM) {

            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {

            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so updating or
            // deleting an alarm that was never set does nothing.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE); // check for old alarm

            // old pending intent must exist to be updated or deleted
            // return if null is returned for this reason
            if (pendingIntent == null) {
                return;
            }

        }

        // Create calendar object to hold time information
        Calendar calendar = null;

        // only set calendar object if mode isn't set to DELETE_ALARM
        if (mode == TOGGLE_ALARM || mode == UPDATE_ALARM) {

            // Expects "H:MM", e.g. "07:30" gives hour 7 and mins 30. A missing part or a
            // non-number returns before any alarm is touched.
            String[] parts = reminderTime.split(":");

            int hour = 0;
            int mins = 0;

            // Using try catch to prevent a possible crash when the time cannot be parsed
            try {
                // Assign hour and minute to proper ints from time read from db
                hour = Integer.parseInt(parts[0]);
                mins = Integer.parseInt(parts[1]);

                // Catch malformed or incomplete times
            } catch (Exception e) {
                return;
            }


            // Create new instance of calendar object and set time and day depending on which day this function was called for
            // Calendar days are ints from 1–7, in order of the week starting on Sunday
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, mins);

            // set calendar day
            if(day.equals("sunday")) {

                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

            } else if(day.equals("monday")) {

                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            } else if(day.equals("tuesday")) {

                calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);

            } else if(day.equals("wednesday")) {

                calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);

            } else if(day.equals("thursday")) {

                calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);

            } else if(day.equals("friday")) {

                calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);

            } else if(day.equals("saturday")) {

                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

            } else {
                // An unrecognised day name leaves the alarm unchanged. Only set and update modes
                // check the name.
                return;
            }

            // if time is in the past, add one week
            if(calendar.before(Calendar.getInstance())) {
                // DAY_OF_WEEK moves within the current week. On a Wednesday, Monday 08:00 is
                // already past, so it moves to the next Monday.
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
            }

        }


        // Create an instance of the AlarmManager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Use a switch statement to determine whether it's setting, updating or canceling an alarm
        switch (mode) {
            case TOGGLE_ALARM:
                // 0 cancels and 1 sets. Any other state does nothing.
                switch (dayTriggeredState) {

                    // day switched off; the PendingIntent goes too, so a later update, which
                    // looks for it with FLAG_NO_CREATE, leaves the day off
                    case ReminderEntry.DAY_NOT_SELECTED:
                        alarmManager.cancel(pendingIntent);
                        pendingIntent.cancel();
                        break;

                    // day switched on
                    case ReminderEntry.DAY_SELECTED:
                        // Get calendar date set time and set the alarm manager
                        Log.i(TAG, "setting alarm");
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

                        break;
                }
                break;
            case UPDATE_ALARM:
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                break;
            // The calendar is null here, but only cancel is called.
            case DELETE_ALARM:
                alarmManager.cancel(pendingIntent);
                break;
        }

    }

}
