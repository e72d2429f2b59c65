/*
 * Robolectric tests of PracticeActivity on rudiment row 0: open() writes the wanted settings into
 * that row through the content resolver and starts the activity on its URI, and play() presses
 * play and polls until the progress bar is gone. The tests then read practice.mid back and check
 * it track by track: track 0 holds the tempo events, track 1 the clicks and track 2 the snare
 * strokes. passStarts splits the snare strokes into passes, and passTempos finds the tempo in
 * force at each pass. Other tests cover the input errors, the stored settings, the MediaPlayer
 * lifecycle through ShadowMediaPlayer, and the tempo buttons.
 */
package com.renrobex.drumate;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrobex.drumate.activity.PracticeActivity;
import com.renrobex.drumate.data.RudimentContract.RudimentEntry;
import com.renrobex.drumate.midi.MidiFile;
import com.renrobex.drumate.midi.event.MidiEvent;
import com.renrobex.drumate.midi.event.NoteEvent;
import com.renrobex.drumate.midi.event.meta.Tempo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The practice screen: its inputs, the tempo buttons, and the practice file that play writes.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * Row id that open() updates and passes to the activity, and that the stored-settings test
     * reads back.
     */
    private static final int RUDIMENT = 0;
    /** One pattern is one 4/4 bar at 480 ticks per quarter. */
    private static final long BAR = 1920;

    /**
     * The activity uses this same application, so settings written through its resolver reach the
     * activity, and the practice.mid it writes lies under this files folder.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Gives every data source a 1000 ms duration and no preparation delay, so each MediaPlayer
        // the activity makes can be prepared and started; the unplayable-file test replaces this
        // provider.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Takes alternating column names and Integer values: ("mode", 0, "tempo", 120) puts mode=0 and
     * tempo=120. An odd count runs past the array, and a value that is not an Integer fails the
     * cast.
     */
    private PracticeActivity open(Object... columnsAndValues) {
        Uri uri = ContentUris.withAppendedId(RudimentEntry.CONTENT_URI, RUDIMENT);
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], (Integer) columnsAndValues[i + 1]);
        }
        // The row is written before the activity is built, so these are the settings it loads.
        mContext.getContentResolver().update(uri, values, null, null);
        Intent intent = new Intent(mContext, PracticeActivity.class).setData(uri);
        // setup() takes the activity through create, start and resume, and idling the main looper
        // then runs the work those steps posted.
        PracticeActivity activity = Robolectric.buildActivity(PracticeActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Presses play and waits until the loader has handed its file to the screen. */
    private static void play(PracticeActivity activity) throws InterruptedException {
        activity.findViewById(R.id.play_button).performClick();
        awaitLoad(activity);
    }

    /**
     * The loader runs off the main thread, so this polls up to 500 times at 10 ms, about five
     * seconds. It idles the main looper each time so the load result can be delivered, and the
     * final assert fails if the bar is still visible. If the bar was never shown, the loop ends at
     * once.
     */
    private static void awaitLoad(PracticeActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.practice_progress_bar);
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
    }

    private MidiFile practiceFile() throws IOException {
        return new MidiFile(new FileInputStream(new File(mContext.getFilesDir(), "practice.mid")));
    }

    /**
     * Collects the tick of each note-on in one track; a NoteEvent with velocity 0 is a note-off in
     * MIDI and is skipped.
     */
    private static List<Long> noteOnTicks(MidiFile file, int track) {
        List<Long> ticks = new ArrayList<>();
        for (MidiEvent event : file.getTracks().get(track).getEvents()) {
            if (event instanceof NoteEvent && ((NoteEvent) event).getVelocity() > 0) {
                ticks.add(event.getTick());
            }
        }
        return ticks;
    }

    /** The first tick of each pass of the pattern in the snare track (track 2). */
    private List<Long> passStarts(MidiFile file) throws IOException {
        // Strokes per pass are counted from track 1 of the raw file baserud0 and applied to track
        // 2 of the practice file.
        int strokes = noteOnTicks(new MidiFile(mContext.getResources().openRawResource(R.raw.baserud0)), 1).size();
        List<Long> snare = noteOnTicks(file, 2);
        List<Long> starts = new ArrayList<>();
        // Each strokes-th snare note-on opens a pass: with 8 strokes, indices 0, 8, 16 and so on.
        // A trailing partial pass still gets a start.
        for (int i = 0; i < snare.size(); i += strokes) {
            starts.add(snare.get(i));
        }
        return starts;
    }

    /** The tempo in force at the start of each pass, rounded to whole beats per minute. */
    private List<Integer> passTempos(MidiFile file) throws IOException {
        List<Integer> tempos = new ArrayList<>();
        for (long start : passStarts(file)) {
            // Stays 0 if no tempo event lies at or before the start.
            float bpm = 0;
            for (MidiEvent event : file.getTracks().get(0).getEvents()) {
                // The last matching event wins, which is the tempo in force provided track 0 lists
                // its events in tick order.
                if (event instanceof Tempo && event.getTick() <= start) {
                    bpm = ((Tempo) event).getBpm();
                }
            }
            tempos.add(Math.round(bpm));
        }
        return tempos;
    }

    @Test
    public void constantModeWithRestsWritesCountInPassesAndRests() throws Exception {
        // Mode 0 at a fixed 120 bpm, where one 4/4 bar lasts 2 seconds.
        PracticeActivity activity = open("mode", 0, "tempo", 120, "rests", 1, "playfor", 2);
        play(activity);

        MidiFile file = practiceFile();
        // A one-bar count-in clicks each quarter from 0 to 1440, and the next click at BAR is
        // where the first pass begins.
        assertEquals(Arrays.asList(0L, 480L, 960L, 1440L, BAR), noteOnTicks(file, 1).subList(0, 5));
        for (MidiEvent event : file.getTracks().get(0).getEvents()) {
            if (event instanceof Tempo) {
                assertEquals(120f, ((Tempo) event).getBpm(), 0.01f);
            }
        }
        // 300 seconds of 2-second passes; a one-bar rest after every second pass, filled with clicks
        List<Long> starts = passStarts(file);
        assertEquals(150, starts.size());
        // Passes start at BAR and 2×BAR; bar 3 rests; passes resume at 4×BAR and 5×BAR; bar 6
        // rests; the next pass starts at 7×BAR.
        assertEquals(Arrays.asList(BAR, 2 * BAR, 4 * BAR, 5 * BAR, 7 * BAR), starts.subList(0, 5));
        // The rest bar begins at 3×1920 = 5760, and a click on its second beat is at 6240.
        assertTrue(noteOnTicks(file, 1).contains(3 * BAR + 480));
        // The stop icon on the play button shows that playback started.
        assertEquals(R.drawable.stop_button,
                shadowOf(((ImageView) activity.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void invalidTempoShowsItsErrorAndLoadsNothing() throws Exception {
        PracticeActivity activity = open("mode", 0);
        EditText tempo = activity.findViewById(R.id.tempo_edit_text);
        TextView error = activity.findViewById(R.id.tempo_error_text_view);

        // Empty, 30 and 251 each give their own message, which puts the accepted range at 40 to
        // 250.
        tempo.setText("");
        activity.findViewById(R.id.play_button).performClick();
        assertEquals(activity.getString(R.string.empty_error), error.getText().toString());
        tempo.setText("30");
        activity.findViewById(R.id.play_button).performClick();
        assertEquals(activity.getString(R.string.under_value_error, 40), error.getText().toString());
        tempo.setText("251");
        activity.findViewById(R.id.play_button).performClick();
        assertEquals(activity.getString(R.string.over_value_error, 250), error.getText().toString());

        // Lets any load that had been started run; the missing file and the still-enabled field
        // show that none was started.
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(activity.getFilesDir(), "practice.mid").exists());
        assertTrue(tempo.isEnabled());
    }

    @Test
    public void upDownModeClimbsToTheMaximumAndBackToTheMinimum() throws Exception {
        // Mode 2 steps by the variation each pass: up through 60, 80, 100 and 120, then down by 20
        // to 60, seven passes in all.
        play(open("mode", 2, "minimum", 60, "maximum", 120, "variation", 20));

        assertEquals(Arrays.asList(60, 80, 100, 120, 100, 80, 60), passTempos(practiceFile()));
    }

    @Test
    public void stepsModeHoldsEachLevelForItsDuration() throws Exception {
        // Mode 1 spreads 4 levels evenly from 60 to 120, a step of (120 − 60) / (4 − 1) = 20, and
        // holds each level for 2 passes, which gives eight passes.
        play(open("mode", 1, "minimum", 60, "maximum", 120, "levels", 4, "duration", 2));

        assertEquals(Arrays.asList(60, 60, 80, 80, 100, 100, 120, 120), passTempos(practiceFile()));
    }

    @Test
    public void playStoresTheNewModeSettingsBeforeTheLoaderMarksThemUsed() throws Exception {
        // Runs each AsyncTask on the calling thread, so the loader finishes within the click and
        // the row is read afterwards.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The row starts in constant mode with 4 levels and a duration of 4, so the asserts pass
        // only if play stored the values set below.
        PracticeActivity activity = open("mode", 0, "minimum", 70, "maximum", 130, "levels", 4, "duration", 4);
        ((Spinner) activity.findViewById(R.id.mode_spinner)).setSelection(RudimentEntry.MODE_STEPS);
        // Lets the spinner's selection callback run before the fields are filled in.
        shadowOf(getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.levels_edit_text)).setText("3");
        ((EditText) activity.findViewById(R.id.duration_edit_text)).setText("2");
        play(activity);

        Uri uri = ContentUris.withAppendedId(RudimentEntry.CONTENT_URI, RUDIMENT);
        try (Cursor row = mContext.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(RudimentEntry.MODE_STEPS, row.getInt(row.getColumnIndexOrThrow("mode")));
            assertEquals(3, row.getInt(row.getColumnIndexOrThrow("levels")));
            assertEquals(2, row.getInt(row.getColumnIndexOrThrow("duration")));
        }
    }

    @Test
    public void synthPreferenceFallsBackToMediaPlayer() throws Exception {
        // commit() writes the preference synchronously, before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(R.string.use_synth), true).commit();
        PracticeActivity activity = open("mode", 0);
        // With the synth preference on, opening shows the synth-library error toast, and the rest
        // of the test expects playback through MediaPlayer.
        assertEquals(activity.getString(R.string.synth_lib_error), ShadowToast.getTextOfLatestToast());

        play(activity);
        assertTrue(new File(activity.getFilesDir(), "practice.mid").exists());
        // A second press stops a playing MediaPlayer at once and unlocks the inputs
        activity.findViewById(R.id.play_button).performClick();
        assertEquals(R.drawable.play_button,
                shadowOf(((ImageView) activity.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.tempo_edit_text).isEnabled());
    }

    @Test
    public void tempoEditWhilePlayingReleasesThePausedPlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer the activity creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PracticeActivity activity = open("mode", 0, "tempo", 100);
        play(activity);
        activity.findViewById(R.id.increase_tempo_button).performClick();
        // Moves the main looper clock a second ahead so that work the press posted with a delay
        // runs, then waits for the new load.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        awaitLoad(activity);

        // There is one player per load: the first has reached END (released), and the second, for
        // the new file, is STARTED.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void unplayableFileLeavesThePlayIconAndUnlocksTheInputs() throws Exception {
        // With no media info for any source, ShadowMediaPlayer cannot play practice.mid, yet the
        // activity must still restore the play icon and unlock the inputs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        PracticeActivity activity = open("mode", 0);
        play(activity);

        assertEquals(R.drawable.play_button,
                shadowOf(((ImageView) activity.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.tempo_edit_text).isEnabled());
    }

    @Test
    public void tempoButtonsStepTapAndHoldAndStopAtTheMaximum() {
        PracticeActivity activity = open("mode", 0, "tempo", 100);
        EditText tempo = activity.findViewById(R.id.tempo_edit_text);
        View increase = activity.findViewById(R.id.increase_tempo_button);
        View decrease = activity.findViewById(R.id.decrease_tempo_button);

        // A single tap moves the tempo by exactly one bpm each way.
        increase.performClick();
        assertEquals("101", tempo.getText().toString());
        decrease.performClick();
        assertEquals("100", tempo.getText().toString());

        // A long press starts repeated steps, and half a second of looper time lets them run.
        // ACTION_UP ends the hold; MotionEvent.obtain takes down time, event time, action, x, y
        // and meta state.
        increase.performLongClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        increase.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        int held = Integer.parseInt(tempo.getText().toString());
        // More than five steps show that the tempo repeated rather than stepping once.
        assertTrue("held to " + held, held > 105);
        // Another half second changes nothing, so the release stopped the repeats.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(String.valueOf(held), tempo.getText().toString());

        // 250 is the top of the range that the tempo errors report, and a tap there leaves it
        // unchanged.
        tempo.setText("250");
        increase.performClick();
        assertEquals("250", tempo.getText().toString());
    }
}
