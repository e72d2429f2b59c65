/*
 * Robolectric tests of the reminder receivers, reached by broadcasting intents in the test
 * application as the system would. One test schedules a day alarm through AlarmHelper, broadcasts
 * the intent saved in its PendingIntent, and checks the posted notification, the vibration and the
 * alarm set a week later. The other inserts reminder rows and checks which alarms a boot broadcast
 * sets. Both read the alarms from the shadow of the application's AlarmManager.
 */
package com.renrobex.drumate;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Vibrator;

import com.renrobex.drumate.data.RemindersContract.ReminderEntry;
import com.renrobex.drumate.misc.AlarmHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manifest's receivers, reached by broadcasts as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderReceiversTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Records the alarms set by AlarmHelper and by the receivers alike, since all of them use this
     * one application.
     */
    private final ShadowAlarmManager mAlarms =
            shadowOf((AlarmManager) mContext.getSystemService(AlarmManager.class));

    @Test
    public void dayAlarmNotifiesVibratesAndRepeatsWeekly() {
        AlarmHelper.handleDayAlarm(mContext, 4, "7:05", "monday", 1, AlarmHelper.TOGGLE_ALARM);
        // The saved intent is what the system would deliver when the alarm goes off, so sending it
        // by hand plays that moment.
        Intent fired = shadowOf(mAlarms.getNextScheduledAlarm().operation).getSavedIntent();

        mContext.sendBroadcast(fired);
        // Idles the main looper so the receiver runs.
        shadowOf(getMainLooper()).idle();

        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("reminders_channel", posted.get(0).getChannelId());
        assertEquals(mContext.getString(R.string.notification_title),
                shadowOf(posted.get(0)).getContentTitle());
        assertEquals(mContext.getString(R.string.notification_text),
                shadowOf(posted.get(0)).getContentText());
        // A recorded vibration pattern shows the receiver vibrated.
        assertNotNull(shadowOf(mContext.getSystemService(Vibrator.class)).getPattern());

        List<ScheduledAlarm> alarms = mAlarms.getScheduledAlarms();
        // A single alarm, with action "4monday" built from the id and day passed above, shows the
        // weekly alarm took the place of the one that fired.
        assertEquals(1, alarms.size());
        assertEquals("4monday", MainScreenTest.action(alarms.get(0)));
        // 7 × 86,400,000 ms = 604,800,000 ms ahead; the check allows one minute (60,000 ms) either
        // way for time spent in the test.
        long weekLater = System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY;
        assertTrue(Math.abs(alarms.get(0).getTriggerAtMs() - weekLater) < 60000);
    }

    @Test
    public void bootSchedulesTheStoredDays() {
        long id = insert(true);
        // A second row with no days set, which must add no alarms.
        insert(false);

        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        HashSet<String> actions = new HashSet<>();
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            actions.add(MainScreenTest.action(alarm));
        }
        // Comparing sets ignores order; only the first row's Monday and Friday are expected.
        assertEquals(new HashSet<>(Arrays.asList(id + "monday", id + "friday")), actions);
    }

    /**
     * Inserts a reminder at 7:05, on Monday and Friday when asked and otherwise with no day
     * columns given, and returns the new row id parsed from the inserted URI.
     */
    private long insert(boolean mondayAndFriday) {
        ContentValues values = new ContentValues();
        values.put(ReminderEntry.COLUMN_REMINDER_TIME, "7:05");
        if (mondayAndFriday) {
            values.put(ReminderEntry.COLUMN_MONDAY, 1);
            values.put(ReminderEntry.COLUMN_FRIDAY, 1);
        }
        return ContentUris.parseId(
                mContext.getContentResolver().insert(ReminderEntry.CONTENT_URI, values));
    }
}
