/*
 * Shows two lists, each fed by its own cursor loader through the same callbacks, where the loader
 * id picks both the query and the adapter that receives the cursor. Tapping a rudiment starts
 * PracticeActivity with that row's URI as its data. Long-pressing a reminder toggles its selection
 * inside the reminder adapter, which the delete action later reads. Adding a reminder opens a time
 * picker and inserts a row. The adapters are never filled by hand here: every new cursor arrives
 * through onLoadFinished.
 */
package com.renrobex.drumate.activity;

import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.renrobex.drumate.R;
import com.renrobex.drumate.adapter.ReminderCursorAdapter;
import com.renrobex.drumate.adapter.RudimentCursorAdapter;
import com.renrobex.drumate.data.RemindersContract;
import com.renrobex.drumate.data.RudimentContract;
import com.renrobex.drumate.fragment.TimePickerFragment;

/**
 * Start screen: the rudiment list, which opens the practice screen, and the reminders list with
 * actions to add a reminder and delete the long-pressed ones. Both lists reload when the provider
 * reports a change.
 */
public class DrumateMainActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Ids that tell the two loaders apart in the shared callbacks. onCreateLoader and
     * onLoadFinished treat any id other than RUDIMENT_LOADER_ID as the reminder loader, so a third
     * loader needs its own branch in both.
     */
    private static final int RUDIMENT_LOADER_ID = 0;
    private static final int REMINDER_LOADER_ID = 1;

    private RudimentCursorAdapter mRudimentAdapter;
    private ReminderCursorAdapter mReminderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView rudimentList = findViewById(R.id.rudiment_list);
        // The adapter starts with no cursor. Rows appear once onLoadFinished swaps in the rudiment
        // cursor.
        mRudimentAdapter = new RudimentCursorAdapter(this, null);
        rudimentList.setAdapter(mRudimentAdapter);
        rudimentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DrumateMainActivity.this, PracticeActivity.class);
                // The id comes from the adapter's getItemId and is appended to the rudiments URI,
                // so row id 2 gives ".../rudiments/2". PracticeActivity reads that URI as its
                // data.
                intent.setData(ContentUris.withAppendedId(
                        RudimentContract.RudimentEntry.CONTENT_URI, id));
                startActivity(intent);
            }
        });

        ListView reminderList = findViewById(R.id.reminder_list);
        mReminderAdapter = new ReminderCursorAdapter(this, null);
        reminderList.setAdapter(mReminderAdapter);
        reminderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection state lives in the adapter, not in the ListView. Returning true
                // marks the long press as handled.
                mReminderAdapter.toggleSelectedReminderId(view, id);
                return true;
            }
        });

        // initLoader reuses an existing loader with the same id, for example after a configuration
        // change, and hands over its last cursor instead of querying again.
        getLoaderManager().initLoader(RUDIMENT_LOADER_ID, null, this);
        getLoaderManager().initLoader(REMINDER_LOADER_ID, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_reminder:
                TimePickerFragment timePicker = new TimePickerFragment();
                timePicker.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hours, int minutes) {
                        // Stored as "H:mm", the form ReminderCursorAdapter and AlarmHelper read;
                        // every day starts unselected.
                        String minutesString = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                        // Only the time column is set here. The row then reaches the list through
                        // the reminder loader, not through this handler.
                        ContentValues values = new ContentValues();
                        values.put(RemindersContract.ReminderEntry.COLUMN_REMINDER_TIME,
                                hours + ":" + minutesString);
                        getContentResolver().insert(RemindersContract.ReminderEntry.CONTENT_URI, values);
                    }
                });
                // A new fragment is created on every menu tap. The listener is set on that
                // instance before it is shown under the "timePicker" tag.
                timePicker.show(getSupportFragmentManager().beginTransaction(), "timePicker");
                return true;
            case R.id.action_delete_reminders:
                // With nothing selected, the adapter is not called. The item is still reported as
                // handled.
                if (mReminderAdapter.getSelectedRemindersCount() > 0) {
                    mReminderAdapter.deleteSelectedReminders(this);
                }
                return true;
        }
        // Menu items not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both queries fetch every column with no filter and sort by _ID ascending, so rows keep
        // their insertion order.
        if (id == RUDIMENT_LOADER_ID) {
            return new CursorLoader(this, RudimentContract.RudimentEntry.CONTENT_URI,
                    null, null, null, RudimentContract.RudimentEntry._ID);
        }
        return new CursorLoader(this, RemindersContract.ReminderEntry.CONTENT_URI,
                null, null, null, RemindersContract.ReminderEntry._ID);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader id decides which adapter takes the cursor, mirroring the branch in
        // onCreateLoader.
        if (loader.getId() == RUDIMENT_LOADER_ID) {
            mRudimentAdapter.swapCursor(data);
        } else {
            mReminderAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null through the same routing makes the matching adapter drop its cursor before
        // the loader closes it.
        onLoadFinished(loader, null);
    }
}
