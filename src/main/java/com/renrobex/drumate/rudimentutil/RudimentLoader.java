package com.renrobex.drumate.rudimentutil;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.renrobex.drumate.data.RudimentContract.RudimentEntry;
import com.renrobex.drumate.midi.MidiFile;
import com.renrobex.drumate.midi.MidiTrack;
import com.renrobex.drumate.midi.event.MidiEvent;
import com.renrobex.drumate.midi.event.NoteEvent;
import com.renrobex.drumate.midi.event.meta.Tempo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static com.renrobex.drumate.rudimentutil.Rudiment.MAX_VELOCITY;

/**
 * Builds the practice MIDI file in the background and returns its file name. Mode 3, or any mode
 * not listed, returns null.
 */
public class RudimentLoader extends AsyncTaskLoader<String> {

    private static final String TAG = "RudimentLoader";

    private static final String OUT_FILENAME = "practice.mid";
    private static final int MAX_DURATION_SECONDS = 300;

    private Rudiment mRudiment;

    public RudimentLoader(Context context, Rudiment rudiment) {
        super(context);
        mRudiment = rudiment;
    }

    @Override
    protected void onStartLoading() {
        // Always reloads, but createSnareStepSequence skips regeneration when no setting has
        // changed.
        forceLoad();
    }

    @Override
    public String loadInBackground() {
        // Create step sequence based on mode settings
        String midiFilePath = null;
        switch (mRudiment.getMode()) {
            case RudimentEntry.MODE_CONSTANT:
                // Fixed tempo: a single level makes the sequence fill MAX_DURATION_SECONDS, and
                // playFor sets how many passes happen between tempo events.
                midiFilePath = createSnareStepSequence(mRudiment.getTempo(), mRudiment.getTempo(), 1, mRudiment.getPlayFor(), false, mRudiment.getRests());
                break;
            case RudimentEntry.MODE_STEPS:
                midiFilePath = createSnareStepSequence(mRudiment.getMinimum(), mRudiment.getMaximum(), mRudiment.getLevels(), mRudiment.getDuration(), false, mRudiment.getRests());
                break;
            case RudimentEntry.MODE_UP_DOWN:
                // Levels come from range over variation. For example, 60 to 120 with variation 10
                // gives 6 levels. A variation of 0 throws ArithmeticException.
                int levels = Math.abs(mRudiment.getMaximum() - mRudiment.getMinimum()) / mRudiment.getVariation();
                levels = (levels > 1) ? levels : 1;
                midiFilePath = createSnareStepSequence(mRudiment.getMinimum(), mRudiment.getMaximum(), levels, 1, true, false);
                break;
            case 3:
                break;
        }
        return midiFilePath;
    }

    /**
     * Creates a snare step sequence MIDI file
     * @param min
     * @param max
     * @param levels
     * @param duration
     * @return name of the generated MIDI file
     */
    private String createSnareStepSequence(int min, int max, int levels, int duration, boolean ascendingAndDescending, boolean rests) {
        // When nothing has changed, the file from the previous run is reused and only its name is
        // returned.
        if (mRudiment.settingsChanged()) {
            // Setup track with time signature and tempo information
            MidiTrack tempoTrack = new MidiTrack();

            // Add time signature event
            tempoTrack.insertEvent(mRudiment.mTimeSignature);

            // Add tempo event
            Tempo starterTempo = new Tempo();
            starterTempo.setBpm(min);
            tempoTrack.insertEvent(starterTempo);
            float nextTempo = min;

            // Prepare for creating snare tracks
            int totalLevels;
            float step;
            if (levels <= 1) {
                // Counts the passes that fit in MAX_DURATION_SECONDS, treating one pass as
                // numerator beats at this tempo. In 4/4 at 120 bpm, a pass lasts 240 / 120 = 2 s,
                // giving 150 passes.
                totalLevels = (int) (MAX_DURATION_SECONDS / ((mRudiment.mTimeSignature.getNumerator() * 60) / nextTempo));
                step = 0.0f;
            } else {
                totalLevels = levels * duration;
                // Tempo increment between levels. For example, 60 to 120 over 4 levels gives a
                // step of 20. Up/down climbs from min in levels steps of range over levels, so
                // that the descent starts at max: 60 to 120 over 3 levels gives a step of 20.
                step = (float) (max - min) / (ascendingAndDescending ? levels : levels - 1);
            }
            // The first level plays at min from starterTempo, so nextTempo holds the tempo for the
            // following level.
            nextTempo += step;
            ArrayList<MidiEvent> snareEvents = new ArrayList<>();
            int iterations = (ascendingAndDescending) ? 2 : 1;

            // Start of snare track
            long start = 0;

            // Create metronome track
            MidiTrack metronomeTrack = new MidiTrack();
            long length = 0;

            // Count-in: metronome clicks fill one pattern length before the snare starts. The
            // first snare delta is pushed out by that same length, and counter accents beat 1 of
            // each measure.
            if (levels >= 1) {
                // Insert metronome ticks
                mRudiment.mSnareEvents.get(0).setDelta(mRudiment.mLengthInTicks);
                length = mRudiment.mLengthInTicks;
                int counter = 1;
                long tick = 0;
                while (tick < mRudiment.mLengthInTicks) {
                    int metronomeNote = (counter == 1) ? mRudiment.mMetronomeHigh : mRudiment.mMetronomeLow;
                    counter++;
                    if (counter > mRudiment.mTimeSignature.getNumerator()) {
                        counter = 1;
                    }
                    // Channel 9 is the General MIDI percussion channel. Each click lasts one
                    // resolution, which is one quarter note.
                    metronomeTrack.insertNote(9, metronomeNote, mRudiment.mMetronomeVelocity, tick + mRudiment.getOffset(), mRudiment.mFileResolution);
                    // Ticks per beat. At 480 ticks per quarter, a denominator of 4 gives 480 and a
                    // denominator of 8 gives 240.
                    tick += mRudiment.mFileResolution * 4 / mRudiment.mTimeSignature.getRealDenominator();
                }
            }

            // Create snare track
            int numLevel = 0;
            for (int i = 1; i <= iterations; i++) {
                for (int j = 0; j < totalLevels; j++) {
                    // Create snare track
                    for (int k = 0; k < mRudiment.mOriginalNumEvents; k++) {
                        NoteEvent original = (NoteEvent) mRudiment.mSnareEvents.get(k);
                        // Scales the pattern's own velocity by the snare volume. For example,
                        // original 100 with mSnareVelocity 88 gives 69.
                        float snareVelocity = (float) ((double) mRudiment.mSnareVelocity / MAX_VELOCITY * original.getVelocity());
                        NoteEvent cloned = original.clone();
                        cloned.setVelocity((int) snareVelocity);
                        // Absolute ticks are rebuilt from deltas. start carries over between
                        // passes, so each copy follows the previous one.
                        cloned.setTick(start + cloned.getDelta());
                        snareEvents.add(cloned);
                        start =  cloned.getTick();
                    }

                    // Reset first delta
                    mRudiment.mSnareEvents.get(0).setDelta(mRudiment.mOriginalFirstDelta);

                    // Increment length
                    length += mRudiment.mLengthInTicks;

                    // Increment numLevel
                    numLevel++;

                    // During the pattern every beat clicks with the high note.
                    if (mRudiment.mMetronomeEnabled) {
                        // Add metronome for one measure of sequence
                        long tick = length - mRudiment.mLengthInTicks;
                        while (tick < length) {
                            metronomeTrack.insertNote(9, mRudiment.mMetronomeHigh, mRudiment.mMetronomeVelocity, tick + mRudiment.getOffset(), mRudiment.mFileResolution);
                            tick += mRudiment.mFileResolution * 4 / mRudiment.mTimeSignature.getRealDenominator();
                        }
                    }

                    // Add tempo event if sufficient number of snare tracks have been added
                    if (numLevel == duration) {
                        Tempo tempo = new Tempo();
                        tempo.setBpm(nextTempo);
                        tempo.setTick(length);
                        tempoTrack.insertEvent(tempo);
                        nextTempo += step;

                        // Add metronome indicating rest length
                        if (rests) {
                            // A rest lasts mRestLength pattern lengths. The next pass's first note
                            // is delayed by that amount and metronome clicks fill the gap.
                            long restLength = mRudiment.mRestLength * mRudiment.mLengthInTicks;
                            mRudiment.mSnareEvents.get(0).setDelta(restLength);
                            length += restLength;
                            long tick = (length - (mRudiment.mRestLength * mRudiment.mLengthInTicks));
                            while (tick < length) {
                                metronomeTrack.insertNote(9, mRudiment.mMetronomeHigh, mRudiment.mMetronomeVelocity, tick + mRudiment.getOffset(), mRudiment.mFileResolution);
                                tick += mRudiment.mFileResolution * 4 / mRudiment.mTimeSignature.getRealDenominator();
                            }
                        }

                        numLevel = 0;
                    }
                }

                // Change step to negative so descending pattern follows ascending pattern
                step *= -1;

                // The following pass plays one more level
                if (i == 1) {
                    // The second pass runs one level more than the first, from max down to
                    // min, so the tempo after its first level is one step below max.
                    totalLevels += 1;
                    nextTempo += 2 * step;
                }
            }

            // Add snare events to MIDI track
            MidiTrack snareTrack = new MidiTrack();
            // Events go straight into the track's event set, so their ticks must already be set.
            snareTrack.getEvents().addAll(snareEvents);

            // Create MIDI file
            ArrayList<MidiTrack> tracks = new ArrayList<>();
            // Track order is tempo, metronome, snare.
            tracks.add(tempoTrack);
            tracks.add(metronomeTrack);
            tracks.add(snareTrack);
            MidiFile midiFile = new MidiFile(mRudiment.mFileResolution, tracks);
            try {
                // MODE_PRIVATE replaces the same file in the app's files directory on every
                // regeneration.
                FileOutputStream fos = getContext().openFileOutput(OUT_FILENAME, Context.MODE_PRIVATE);
                midiFile.writeToFile(fos);
            } catch (IOException e) {
                throw new RuntimeException();
            }

            // Mark current settings as applied
            mRudiment.setSettings();
        }

        return OUT_FILENAME;
    }

}
