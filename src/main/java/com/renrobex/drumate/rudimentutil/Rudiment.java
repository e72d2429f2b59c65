/*
 * Loads a drum rudiment from a raw MIDI resource and holds the user's practice settings for it.
 * The constructor reads the file's resolution and total length in ticks. It takes the first
 * time-signature event of track 0 and the note events of track 1, setting each note to the chosen
 * snare note, and it records the first note's delta and the note count. Each setter raises a
 * shared changed flag only when the value actually differs. setSettings clears that flag and
 * settingsChanged reports it, so a caller can skip rebuilding a sequence when nothing has changed.
 */
package com.renrobex.drumate.rudimentutil;

import android.content.Context;

import com.renrobex.drumate.data.RudimentContract.RudimentEntry;
import com.renrobex.drumate.midi.MidiFile;
import com.renrobex.drumate.midi.MidiTrack;
import com.renrobex.drumate.midi.event.MidiEvent;
import com.renrobex.drumate.midi.event.NoteEvent;
import com.renrobex.drumate.midi.event.meta.TimeSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeSet;

public class Rudiment {

    private static final String TAG = "Rudiment";
    public static final int DEFAULT_METRONOME_VOLUME = 70;
    public static final int DEFAULT_SNARE_VOLUME = 100;
    public static final int DEFAULT_REST_DURATION = 1;

    /**
     * MIDI velocities are 7-bit, so 127 is the largest value and the target of the percentage
     * scaling below.
     */
    static final int MAX_VELOCITY = 127;

    // Flag for whether or not rudiment is in favorites
    private boolean mFavorite;
    // Rudiment settings
    private int mMode;
    private int mTempo;
    private int mLevels;
    private int mDuration;
    private int mMinimum;
    private int mMaximum;
    private int mVariation;
    private int mPlayFor;
    private int mOffset;
    private boolean mRests;
    // Rest settings
    public int mRestLength;
    // Metronome settings
    public int mMetronomeHigh;
    public int mMetronomeLow;
    public int mMetronomeVelocity;
    public boolean mMetronomeEnabled;
    // Snare settings;
    public int mSnare;
    public int mSnareVelocity;
    // Flag for whether or not user has changed settings
    private boolean mSettingsChanged;
    // MIDI file info
    public int mFileResolution;
    public long mLengthInTicks;
    public TimeSignature mTimeSignature;
    public ArrayList<MidiEvent> mSnareEvents;
    /**
     * Kept so the first snare event's delta can be put back after it is overwritten; set once in
     * the constructor.
     */
    public long mOriginalFirstDelta;
    public int mOriginalNumEvents;

    /**
     * Constructor
     * @param context
     * @param midiFileId
     * @param restLength
     * @param metronomeVolume
     * @param snareVolume
     * @param metronomeNote
     * @param snareNote
     */
    public Rudiment(Context context, int midiFileId, int restLength, int metronomeVolume, int snareVolume, int metronomeNote, int snareNote) {
        mRestLength = restLength;
        mMetronomeHigh = metronomeNote;
        // High and low metronome notes both start as the same note, so accented and plain clicks
        // sound alike until one field is reassigned.
        mMetronomeLow = metronomeNote;
        mSnare = snareNote;
        mMetronomeEnabled = true;
        // Starts true so the first settingsChanged check reports a change before any sequence has
        // been built.
        mSettingsChanged = true;
        // Percentages become velocities by scaling and truncating: volume 70 gives 0.70 * 127 =
        // 88.9, stored as 88; volume 100 gives 127.
        mMetronomeVelocity = (int) (((float) metronomeVolume / 100) * MAX_VELOCITY);
        mSnareVelocity = (int) (((float) snareVolume / 100) * MAX_VELOCITY);

        InputStream is = context.getResources().openRawResource(midiFileId);
        MidiFile file = null;
        try {
            file = new MidiFile(is);
            is.close();
        } catch(IOException e) {
            // A read failure is rethrown unchecked, so construction fails and no partly filled
            // object is returned.
            throw new RuntimeException();
        }

        mFileResolution = file.getResolution();

        // Get length of MIDI file
        mLengthInTicks = file.getLengthInTicks();

        // Get time signature event from MIDI file
        ArrayList<MidiTrack> tracks = file.getTracks();
        // Only an event whose class is exactly TimeSignature matches, and the first one wins; if
        // track 0 has none, mTimeSignature stays null.
        for (MidiEvent event : tracks.get(0).getEvents()) {
            if (event.getClass().equals(TimeSignature.class)) {
                mTimeSignature = (TimeSignature) event;
                break;
            }
        }

        // Get snare events from MIDI file
        TreeSet<MidiEvent> snareEvents = tracks.get(1).getEvents();
        mSnareEvents = new ArrayList<>();
        for (MidiEvent event : snareEvents) {
            // Non-note events are dropped and note order is kept; each kept note is changed in
            // place to play mSnare.
            if (event instanceof NoteEvent) {
                ((NoteEvent) event).setNoteValue(mSnare);
                mSnareEvents.add(event);
            }
        }

        // Get original first delta and original number of events
        mOriginalFirstDelta = mSnareEvents.get(0).getDelta();
        mOriginalNumEvents = mSnareEvents.size();
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    public boolean getFavorite() { return mFavorite; }

    /**
     * Converts the flag into the stored integer the rudiment contract defines.
     */
    public int getFavoriteInt() {
        return mFavorite ? RudimentEntry.FAVORITE : RudimentEntry.NOT_FAVORITE;
    }

    public void setMode(int mode) {
        // Setting an equal value leaves the changed flag untouched, so repeated identical updates
        // do not force a rebuild; every setter below follows the same rule.
        if (mode != mMode) {
            mSettingsChanged = true;
            mMode = mode;
        }
    }

    public int getMode() { return mMode; }

    public void setTempo(int tempo) {
        if (tempo != mTempo) {
            mSettingsChanged = true;
            mTempo = tempo;
        }
    }

    public int getTempo() { return mTempo; }

    public void setLevels(int levels) {
        if (levels != mLevels) {
            mSettingsChanged = true;
            mLevels = levels;
        }
    }

    public int getLevels() { return mLevels; }

    public void setDuration(int duration) {
        if (duration != mDuration) {
            mSettingsChanged = true;
            mDuration = duration;
        }
    }

    public int getDuration() { return mDuration; }

    public void setMinimum(int min) {
        if (min != mMinimum) {
            mSettingsChanged = true;
            mMinimum = min;
        }
    }

    public int getMinimum() { return mMinimum; }

    public void setMaximum(int max) {
        if (max != mMaximum) {
            mSettingsChanged = true;
            mMaximum = max;
        }
    }

    public int getMaximum() { return mMaximum; }

    public void setVariation(int variation) {
        if (variation != mVariation) {
            mSettingsChanged = true;
            mVariation = variation;
        }
    }

    public int getVariation() { return mVariation; }

    public void setRests(boolean rests) {
        if (rests != mRests) {
            mSettingsChanged = true;
            mRests = rests;
        }
    }

    public boolean getRests() {
        return mRests;
    }

    /**
     * Converts the rests flag into the stored integer the contract defines for rests.
     */
    public int getRestsInt() {
        return mRests ? RudimentEntry.RESTS_ENABLED : RudimentEntry.RESTS_DISABLED;
    }

    public void setPlayFor(int playFor) {
        if (playFor != mPlayFor) {
            mSettingsChanged = true;
            mPlayFor = playFor;
        }
    }

    public int getPlayFor() { return mPlayFor; }

    public void setOffset(int offset) {
        if (offset != mOffset) {
            mSettingsChanged = true;
            mOffset = offset;
        }
    }

    public int getOffset() { return mOffset; }

    /**
     * Call this after a sequence with new settings has been created
     */
    public void setSettings() {
        // Only the changed flag is cleared; all setting values stay as they are.
        mSettingsChanged = false;
    }

    /**
     * Method to indicate whether or not any of the settings have changed
     * @return
     */
    public boolean settingsChanged() {
        return mSettingsChanged;
    }
}
