/*
 * Creates and opens the reminders database file drumate_reminders.db, which holds one reminders
 * table whose rows each store a reminder time and a 0/1 flag per weekday.
 */
package com.renrobex.drumate.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrobex.drumate.data.RemindersContract.ReminderEntry;

public class RemindersDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "drumate_reminders.db";
    // Database version, must be incremented when data structure changes take place
    private static final int DATABASE_VERSION = 1;

    public RemindersDBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A new row needs only a reminder time, because every weekday column defaults to
     * DAY_NOT_SELECTED (0); inserting just reminderTime gives a reminder with no days selected.
     * _ID is AUTOINCREMENT, so SQLite does not reuse the ids of deleted reminders.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        //create the SQL Command string and execute
        String SQL_CREATE_REMINDERS_TABLE = "CREATE TABLE "
                + ReminderEntry.TABLE_NAME + "("
                + ReminderEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ReminderEntry.COLUMN_REMINDER_TIME + " TEXT NOT NULL,"
                + ReminderEntry.COLUMN_SUNDAY + " INTEGER DEFAULT " + ReminderEntry.DAY_NOT_SELECTED + ","
                + ReminderEntry.COLUMN_MONDAY + " INTEGER DEFAULT " + ReminderEntry.DAY_NOT_SELECTED + ","
                + ReminderEntry.COLUMN_TUESDAY + " INTEGER DEFAULT " + ReminderEntry.DAY_NOT_SELECTED + ","
                + ReminderEntry.COLUMN_WEDNESDAY + " INTEGER DEFAULT " + ReminderEntry.DAY_NOT_SELECTED + ","
                + ReminderEntry.COLUMN_THURSDAY + " INTEGER DEFAULT " + ReminderEntry.DAY_NOT_SELECTED + ","
                + ReminderEntry.COLUMN_FRIDAY + " INTEGER DEFAULT " + ReminderEntry.DAY_NOT_SELECTED + ","
                + ReminderEntry.COLUMN_SATURDAY + " INTEGER DEFAULT " + ReminderEntry.DAY_NOT_SELECTED + ");";
                db.execSQL(SQL_CREATE_REMINDERS_TABLE);
    }

    /**
     * While DATABASE_VERSION stays at 1 this is not reached; if the version is raised, the
     * existing table is kept as it is, since nothing here alters it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
         //nothing
    }
}
