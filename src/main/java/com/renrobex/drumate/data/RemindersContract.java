package com.renrobex.drumate.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names and content URI for the reminders table, which lives in its own database file.
 */
public class RemindersContract {
    /**
     * Must equal RudimentContract.CONTENT_AUTHORITY, because one provider matches both tables
     * under this single authority.
     */
    public static final String CONTENT_AUTHORITY = "com.renrobex.drumatefree";
    public static final String PATH_REMINDERS = "reminders";
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private RemindersContract() {
    }


    /**
     * Column names and data set for the Reminders table
     */
    public static final class ReminderEntry implements BaseColumns {

        /**
         * Name of the reminders table, this is also the data set
         */
        public final static String TABLE_NAME = "reminders";

        /**
         * The content URI to access the reminder data in the provider
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_REMINDERS);

        /**
         * Column holding the reminder time
         */
        public final static String COLUMN_REMINDER_TIME = "reminderTime";

        /**
         * Columns in the table that will be represented by booleans 1-true 0-false
         */

        public final static String COLUMN_SUNDAY = "sunday";
        //0 stands for false
        public final static int DAY_NOT_SELECTED = 0;

        /**
         * Each day column holds DAY_SELECTED or DAY_NOT_SELECTED, so a reminder can cover any set
         * of the seven days.
         */
        public final static String COLUMN_MONDAY = "monday";

        public final static String COLUMN_TUESDAY = "tuesday";

        public final static String COLUMN_WEDNESDAY = "wednesday";

        public final static String COLUMN_THURSDAY = "thursday";

        public final static String COLUMN_FRIDAY = "friday";

        public final static String COLUMN_SATURDAY = "saturday";
        //1 stands for true
        public final static int DAY_SELECTED = 1;

    }
}
