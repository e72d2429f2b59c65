/*
 * Drives DrumateMainActivity under Robolectric through its lists, menu actions and dialogs, then
 * checks what lands in the content resolver and in the shadow AlarmManager. Each user action is
 * followed by idle(), so that provider writes, loader reloads and posted dialog work finish before
 * the assertions run. The helpers build list rows through the adapter, read single columns through
 * row URIs, pick a time in the latest dialog and list the scheduled alarms. Reminders are added
 * either through the menu and picker or inserted directly as "7:05".
 */
package com.renrobex.drumate;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrobex.drumate.activity.DrumateMainActivity;
import com.renrobex.drumate.activity.PracticeActivity;
import com.renrobex.drumate.data.RemindersContract.ReminderEntry;
import com.renrobex.drumate.data.RudimentContract.RudimentEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen's rudiment and reminder lists, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private DrumateMainActivity mActivity;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Loaders query on the main thread, so idling the looper delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // setup() runs onCreate through resume, which starts both loaders. idle() then delivers
        // their cursors to the lists.
        mActivity = Robolectric.buildActivity(DrumateMainActivity.class).setup().get();
        mResolver = mActivity.getContentResolver();
        idle();
    }

    @Test
    public void rudimentsListFavoriteAndPracticeScreen() {
        ListView list = (ListView) mActivity.findViewById(R.id.rudiment_list);
        // The rudiment table holds 39 rows, with fixed first and last names.
        assertEquals(39, list.getAdapter().getCount());
        assertEquals("1. Single Stroke Roll", text(row(list, 0), R.id.rudiment_item_name));
        assertEquals("39. Triple Ratamacue", text(row(list, 38), R.id.rudiment_item_name));

        // row() builds a fresh view on each call, so the star is checked on a newly bound row that
        // reflects the stored favorite.
        row(list, 0).findViewById(R.id.rudiment_item_star_image).performClick();
        idle();
        assertEquals("1", read(RudimentEntry.CONTENT_URI, 0, "favorite"));
        ImageView star = (ImageView) row(list, 0).findViewById(R.id.rudiment_item_star_image);
        assertEquals(R.drawable.ic_yellow_star, shadowOf(star.getDrawable()).getCreatedFromResId());

        // The adapter's id for position 2 becomes the last segment of the practice intent's URI.
        list.performItemClick(row(list, 2), 2, list.getAdapter().getItemId(2));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PracticeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("content://com.renrobex.drumatefree/rudiments/2", intent.getDataString());

        // PracticeActivity is built from the captured intent, so it works on the same rudiment
        // row.
        ActivityController<PracticeActivity> practice =
                Robolectric.buildActivity(PracticeActivity.class, intent).setup();
        practice.get().findViewById(R.id.subtitle_favorite_button).performClick();
        practice.pause().stop();
        // Checked only after pause and stop, so the favorite write may happen at any point up to
        // stopping.
        assertEquals("1", read(RudimentEntry.CONTENT_URI, 2, "favorite"));

        // Robolectric records no activity for Activity.navigateUpTo, so this checks that Up is
        // handled and that the intent it navigates to is the main screen.
        assertTrue(practice.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // NavUtils resolves the declared parent of PracticeActivity, which must be the main
        // screen.
        assertEquals(DrumateMainActivity.class.getName(),
                NavUtils.getParentActivityIntent(practice.get()).getComponent().getClassName());
    }

    @Test
    public void addReminderAndToggleMonday() {
        // The menu handler is called directly with a fake item. pickTime then answers the dialog
        // it shows.
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_reminder));
        pickTime(7, 5);
        ListView list = (ListView) mActivity.findViewById(R.id.reminder_list);
        assertEquals(1, list.getAdapter().getCount());
        long id = list.getAdapter().getItemId(0);
        // The minutes are padded to two digits and the hour is not, so 7 and 5 become "7:05".
        assertEquals("7:05", read(ReminderEntry.CONTENT_URI, id, "reminderTime"));
        assertEquals("7:05", text(row(list, 0), R.id.text_view_time));
        // The period label is empty on a 24-hour device and "AM" otherwise.
        assertEquals(DateFormat.is24HourFormat(mActivity) ? "" : "AM",
                text(row(list, 0), R.id.text_view_period));

        row(list, 0).findViewById(R.id.day_text_monday).performClick();
        idle();
        assertEquals("1", read(ReminderEntry.CONTENT_URI, id, "monday"));
        assertEquals(1, alarms().size());
        // An alarm's action joins the reminder id and the day, so reminder 1 gives "1monday".
        assertEquals(id + "monday", action(alarms().get(0)));
        assertMondayAt(alarms().get(0), 7, 5);

        // A second tap on the same day switches it off and cancels its alarm.
        row(list, 0).findViewById(R.id.day_text_monday).performClick();
        idle();
        assertEquals("0", read(ReminderEntry.CONTENT_URI, id, "monday"));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void changingTimeMovesDayAlarms() {
        // Inserted straight through the resolver, bypassing the picker.
        long id = insertReminder();
        ListView list = (ListView) mActivity.findViewById(R.id.reminder_list);
        row(list, 0).findViewById(R.id.day_text_monday).performClick();
        idle();
        // Friday switched on and off again stays off
        row(list, 0).findViewById(R.id.day_text_friday).performClick();
        idle();
        row(list, 0).findViewById(R.id.day_text_friday).performClick();
        idle();

        // Tapping the time opens a picker preset to the stored 7:05.
        row(list, 0).findViewById(R.id.linear_layout_reminder_time).performClick();
        idle();
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(7, picker.getHourOfDay());
        assertEquals(5, picker.getMinute());
        pickTime(18, 40);

        assertEquals("18:40", read(ReminderEntry.CONTENT_URI, id, "reminderTime"));
        // After the time change only Monday has an alarm, now at 18:40. Friday, switched on and
        // then off, has none.
        assertEquals(1, alarms().size());
        assertEquals(id + "monday", action(alarms().get(0)));
        assertMondayAt(alarms().get(0), 18, 40);
    }

    @Test
    public void deletingSelectedRemindersCancelsTheirAlarms() {
        insertReminder();
        insertReminder();
        ListView list = (ListView) mActivity.findViewById(R.id.reminder_list);
        // Each row gets Monday switched on and is then selected by a long press, giving two alarms
        // and two selected reminders.
        for (int position = 0; position < 2; position++) {
            View row = row(list, position);
            row.findViewById(R.id.day_text_monday).performClick();
            list.getOnItemLongClickListener().onItemLongClick(list, row, position,
                    list.getAdapter().getItemId(position));
        }
        idle();
        assertEquals(2, alarms().size());

        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_reminders));
        idle();
        // Queries the whole table to confirm that both rows are gone.
        Cursor cursor = mResolver.query(ReminderEntry.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertTrue(alarms().isEmpty());
    }

    /** Checks that the alarm fires on the next Monday at hours:minutes, within the coming week. */
    private static void assertMondayAt(ScheduledAlarm alarm, int hours, int minutes) {
        long now = System.currentTimeMillis();
        Calendar fires = Calendar.getInstance();
        fires.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, fires.get(Calendar.DAY_OF_WEEK));
        assertEquals(hours, fires.get(Calendar.HOUR_OF_DAY));
        assertEquals(minutes, fires.get(Calendar.MINUTE));
        // The trigger must fall after one minute before now and no later than seven days ahead.
        assertTrue(alarm.getTriggerAtMs() > now - 60000
                && alarm.getTriggerAtMs() <= now + 7 * AlarmManager.INTERVAL_DAY);
    }

    private void pickTime(int hours, int minutes) {
        // Idling first lets the fragment transaction commit, so the dialog exists.
        idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker, then presses OK so the listener receives these values.
        dialog.updateTime(hours, minutes);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private long insertReminder() {
        ContentValues values = new ContentValues();
        values.put(ReminderEntry.COLUMN_REMINDER_TIME, "7:05");
        // parseId takes the row id from the end of the URI the insert returns.
        long id = ContentUris.parseId(mResolver.insert(ReminderEntry.CONTENT_URI, values));
        idle();
        return id;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) mActivity.getSystemService(AlarmManager.class))
                .getScheduledAlarms();
    }

    static String action(ScheduledAlarm alarm) {
        // The action of the intent stored in the alarm's PendingIntent.
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    /** Reads one column of one row of the table at uri, through the row's own URI. */
    private String read(Uri uri, long id, String column) {
        // Asks for a single column of a single row. getString returns it as text, so flags read as
        // "1" or "0".
        Cursor cursor = mResolver.query(ContentUris.withAppendedId(uri, id), new String[]{column},
                null, null, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate and bind a new row for that position's
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper.
        shadowOf(getMainLooper()).idle();
    }
}
