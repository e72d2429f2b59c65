/*
 * Rebuilds the stored reminder alarms from the reminders table whenever this receiver gets a
 * broadcast. For each reminder row it reads the time and the seven day flags. For every day
 * flagged DAY_SELECTED it calls AlarmHelper.handleDayAlarm in TOGGLE_ALARM mode, which creates
 * that day's PendingIntent and sets the alarm. Days that are not selected are skipped, not
 * cancelled.
 */
package com.renrobex.drumate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.renrobex.drumate.data.RemindersContract;
import com.renrobex.drumate.data.RemindersContract.ReminderEntry;
import com.renrobex.drumate.misc.AlarmHelper;

public class DrumateBootReceiver extends BroadcastReceiver {

    // setting constants
    private static final String TAG = DrumateBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "called onReceive()");

        // Columns to read for each reminder
        String[] projection = {
                "_id",
                "reminderTime",
                "sunday",
                "monday",
                "tuesday",
                "wednesday",
                "thursday",
                "friday",
                "saturday"
        };

        // Reads every row with no selection or sort order; the projection names must match the
        // getColumnIndex lookups below.
        Cursor cursor = context.getContentResolver().query(RemindersContract.ReminderEntry.CONTENT_URI, projection, null, null, null);

        // Loop through all rows in the database
        if (cursor.moveToFirst()) {

            // On an empty table moveToFirst returns false, so nothing is scheduled and the loop
            // never runs.
            do {

                // get the ID of the current reminder
                long reminderID = cursor.getLong(cursor.getColumnIndex("_id"));

                Log.i(TAG, "cursor at id " + reminderID);

                // get the saved time for the current reminder
                String reminderTime = cursor.getString(cursor.getColumnIndex("reminderTime"));

                // check which days have an alarm set
                int sunday = cursor.getInt(cursor.getColumnIndex("sunday"));
                // The day flags are compared against ReminderEntry.DAY_SELECTED below, not treated
                // as booleans.
                int monday = cursor.getInt(cursor.getColumnIndex("monday"));
                int tuesday = cursor.getInt(cursor.getColumnIndex("tuesday"));
                int wednesday = cursor.getInt(cursor.getColumnIndex("wednesday"));
                int thursday = cursor.getInt(cursor.getColumnIndex("thursday"));
                int friday = cursor.getInt(cursor.getColumnIndex("friday"));
                int saturday = cursor.getInt(cursor.getColumnIndex("saturday"));

                // The flag is passed on as dayTriggeredState, so handleDayAlarm sets the alarm
                // rather than cancelling it; for reminder 5 at "07:30", this schedules the action
                // "5sunday" for the next Sunday at 07:30, or one week later if that time has
                // passed.
                if (sunday == ReminderEntry.DAY_SELECTED) AlarmHelper.handleDayAlarm(context, reminderID, reminderTime, "sunday", sunday, AlarmHelper.TOGGLE_ALARM);
                if (monday == ReminderEntry.DAY_SELECTED) AlarmHelper.handleDayAlarm(context, reminderID, reminderTime, "monday", monday, AlarmHelper.TOGGLE_ALARM);
                if (tuesday == ReminderEntry.DAY_SELECTED) AlarmHelper.handleDayAlarm(context, reminderID, reminderTime, "tuesday", tuesday, AlarmHelper.TOGGLE_ALARM);
                if (wednesday == ReminderEntry.DAY_SELECTED) AlarmHelper.handleDayAlarm(context, reminderID, reminderTime, "wednesday", wednesday, AlarmHelper.TOGGLE_ALARM);
                if (thursday == ReminderEntry.DAY_SELECTED) AlarmHelper.handleDayAlarm(context, reminderID, reminderTime, "thursday", thursday, AlarmHelper.TOGGLE_ALARM);
                if (friday == ReminderEntry.DAY_SELECTED) AlarmHelper.handleDayAlarm(context, reminderID, reminderTime, "friday", friday, AlarmHelper.TOGGLE_ALARM);
                if (saturday == ReminderEntry.DAY_SELECTED) AlarmHelper.handleDayAlarm(context, reminderID, reminderTime, "saturday", saturday, AlarmHelper.TOGGLE_ALARM);

            } while (cursor.moveToNext());

        }

        // Closes the cursor only after every row has been handled.
        cursor.close();

    }
}
