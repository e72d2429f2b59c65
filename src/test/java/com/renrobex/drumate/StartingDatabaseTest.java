/*
 * Robolectric test of the rudiments provider's bundled starting data. assertBundledRows queries
 * every rudiment ordered by id and checks each row's family and default settings. The test runs
 * that check on the first query, changes row 7 and reads the change back. It then updates the
 * whole rudiments URI with empty values and checks again that the rows were restored.
 */
package com.renrobex.drumate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.renrobex.drumate.data.RudimentContract.RudimentEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The bundled starting database: the first query copies it in, and an update of the whole
 * rudiments URI copies it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartingDatabaseTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The families of rudiments 0 to 38, in the order of the rudiment names. */
    private static final int[] TYPES = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};

    private void assertBundledRows() {
        Cursor cursor = mResolver.query(RudimentEntry.CONTENT_URI, null, null, null, RudimentEntry._ID);
        assertEquals(39, cursor.getCount());
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(RudimentEntry._ID));
            // Each id must equal its cursor position, so the ids run 0 to 38 with no gaps, which
            // also keeps TYPES[id] in range.
            assertEquals(cursor.getPosition(), id);
            assertEquals(TYPES[id], cursor.getInt(cursor.getColumnIndex(RudimentEntry.COLUMN_TYPE)));
            assertEquals(RudimentEntry.NOT_FAVORITE, cursor.getInt(cursor.getColumnIndex(RudimentEntry.COLUMN_FAVORITE)));
            assertEquals(RudimentEntry.MODE_CONSTANT, cursor.getInt(cursor.getColumnIndex(RudimentEntry.COLUMN_MODE)));
            assertEquals(100, cursor.getInt(cursor.getColumnIndex(RudimentEntry.COLUMN_TEMPO)));
            assertEquals(RudimentEntry.RESTS_DISABLED, cursor.getInt(cursor.getColumnIndex(RudimentEntry.COLUMN_RESTS)));
        }
        cursor.close();
    }

    @Test
    public void firstQueryGivesTheBundledRowsAndResetBringsThemBack() {
        assertBundledRows();

        ContentValues values = new ContentValues();
        values.put(RudimentEntry.COLUMN_FAVORITE, RudimentEntry.FAVORITE);
        values.put(RudimentEntry.COLUMN_TEMPO, 150);
        // Exactly one row, rudiment 7, must change.
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(RudimentEntry.CONTENT_URI, 7), values, null, null));
        Cursor changed = mResolver.query(ContentUris.withAppendedId(RudimentEntry.CONTENT_URI, 7), null, null, null, null);
        changed.moveToFirst();
        assertEquals(150, changed.getInt(changed.getColumnIndex(RudimentEntry.COLUMN_TEMPO)));
        changed.close();

        // An update of the whole URI resets the table, even when it carries no values.
        mResolver.update(RudimentEntry.CONTENT_URI, new ContentValues(), null, null);
        assertBundledRows();
    }
}
