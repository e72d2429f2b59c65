/*
 * Routes content URIs under the com.renrobex.drumatefree authority to two SQLite databases, the
 * rudiments one opened through RudimentDBHelper and the reminders one through RemindersDBHelper.
 * Each call first maps the URI with sUriMatcher to a whole-table code or a single-row code. For
 * single-row codes, the numeric last segment replaces the caller's selection. Reminders accept
 * query, insert, update and delete, while rudiments accept only query and update, where updating
 * the whole table restores it from the bundled asset. Changes are announced with notifyChange on
 * the request URI, which cursors returned from query watch through setNotificationUri.
 */
package com.renrobex.drumate.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class DrumateProvider extends ContentProvider{

    //tag for log messages
    private static final String TAG = DrumateProvider.class.getSimpleName();

    /**
     * Each helper owns a separate database file, so a rudiment request and a reminder request go
     * to different SQLiteDatabase objects.
     */
    private RudimentDBHelper mRudimentDbHelper;
    private RemindersDBHelper mRemindersDbHelper;
    /** Constant for code for the rudiments table*/
    private static final int RUDIMENTS = 100;

    /** Constant for code for the rudiment "_id" */
    private static final int RUDIMENT_ID = 101;

    /**
     * Constant for code for the reminders table
     */
    private static final int REMINDERS = 200;

    /**
     * Code for a single reminder row addressed by its numeric id.
     */
    private static final int REMINDER_ID = 201;

    // Creating a UriMatcher object.
    // This will help match the request uri to the correct constant (RUDIMENTS or REMINDERS)
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static{
        sUriMatcher.addURI(RudimentContract.CONTENT_AUTHORITY, RudimentContract.PATH_RUDIMENTS, RUDIMENTS);
        sUriMatcher.addURI(RudimentContract.CONTENT_AUTHORITY, RudimentContract.PATH_RUDIMENTS+"/#", RUDIMENT_ID);

        // Both contracts use the same authority string, so the matcher tells the two tables apart
        // by path alone.
        sUriMatcher.addURI(RemindersContract.CONTENT_AUTHORITY, RemindersContract.PATH_REMINDERS, REMINDERS);
        sUriMatcher.addURI(RemindersContract.CONTENT_AUTHORITY, RemindersContract.PATH_REMINDERS+"/#", REMINDER_ID);
    }

    @Override
    public boolean onCreate() {
        // Initialize the rudiment DB helper
        mRudimentDbHelper = new RudimentDBHelper(getContext());
        // Constructing the helpers opens no database; each file is opened, and created or upgraded
        // if needed, on the first getReadableDatabase or getWritableDatabase call below.
        mRemindersDbHelper = new RemindersDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        // match the request uri to a category
        //return cursor with contents of database for the category requested
        int match = sUriMatcher.match(uri);
        switch(match){
            // The caller's projection, selection, arguments and sort order pass through unchanged;
            // no group-by or having clause is used.
            case RUDIMENTS:
                // Do normal query here
                cursor = mRudimentDbHelper.getReadableDatabase().query(
                        RudimentContract.RudimentEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case RUDIMENT_ID:
                // The id from the URI overrides any selection the caller passed, e.g.
                // .../rudiments/7 becomes "_id=?" with the argument "7".
                selection = RudimentContract.RudimentEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = mRudimentDbHelper.getReadableDatabase().query(
                        RudimentContract.RudimentEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case REMINDERS:
                cursor = mRemindersDbHelper.getReadableDatabase().query(
                        RemindersContract.ReminderEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case REMINDER_ID:
                selection = RemindersContract.ReminderEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = mRemindersDbHelper.getReadableDatabase().query(
                        RemindersContract.ReminderEntry.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot match URI " + uri);
        }
        // Watch this URI for changes
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        final int match = sUriMatcher.match(uri);
        Uri returnUri = null;
        switch (match) {
            case REMINDERS:
                // The new row id is appended to the request URI, e.g. id 5 gives .../reminders/5.
                // Rudiment URIs are not insertable and fall to the default branch.
                long id = mRemindersDbHelper.getWritableDatabase().insert(RemindersContract.ReminderEntry.TABLE_NAME, null, contentValues);
                returnUri = ContentUris.withAppendedId(uri, id);
                break;
            default:
                throw new IllegalArgumentException("Insertion failed, unknown URI: " + uri);
        }

        // Notifies observers of the reminders collection URI, which is the URI a cursor from a
        // whole-table query is registered on.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REMINDERS:
                rowsDeleted = mRemindersDbHelper.getWritableDatabase().delete(RemindersContract.ReminderEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case REMINDER_ID:
                // As in query, the URI id replaces the caller's selection and arguments.
                selection = RemindersContract.ReminderEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = mRemindersDbHelper.getWritableDatabase().delete(RemindersContract.ReminderEntry.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
        // Observers are told only when at least one row went away, so a delete that matches
        // nothing sends no notification.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // resetting the whole rudiments table counts as a change
        int rowsUpdated = 1;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case RUDIMENTS:
                // The whole-table case ignores contentValues, selection and selectionArgs. It
                // overwrites the rudiments database file with the asset copy and returns the
                // preset count of 1.
                SQLiteDatabase db = mRudimentDbHelper.getWritableDatabase();
                mRudimentDbHelper.copyDatabaseFromAssets(db);
                break;
            case RUDIMENT_ID:
                // For rudiment_id code extract the out the ID from the URI and apply selections
                selection = RudimentContract.RudimentEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                // Here rowsUpdated takes the real count from SQLite, so updating an id that does
                // not exist returns 0 and sends no notification.
                rowsUpdated = mRudimentDbHelper.getWritableDatabase().update(RudimentContract.RudimentEntry.TABLE_NAME, contentValues, selection, selectionArgs);
                break;
            case REMINDERS:
                rowsUpdated = mRemindersDbHelper.getWritableDatabase().update(RemindersContract.ReminderEntry.TABLE_NAME, contentValues, selection, selectionArgs);
                break;
            case REMINDER_ID:
                selection = RemindersContract.ReminderEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = mRemindersDbHelper.getWritableDatabase().update(RemindersContract.ReminderEntry.TABLE_NAME, contentValues, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Updating failed, unknown URI: " + uri);
        }

        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

}
