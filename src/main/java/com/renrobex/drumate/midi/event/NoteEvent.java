/*
 * Holds channel, note number, velocity and an on/off flag, and writes them as a three-byte channel
 * message with the channel in the low four bits of the status. At the same tick, note-offs sort
 * before note-ons, so a note ending where the same pitch starts again is released first.
 */
package com.renrobex.drumate.midi.event;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A note-on or note-off channel event.
 */
public class NoteEvent extends MidiEvent {

    private int mChannel;
    private int mNoteValue;
    private int mVelocity;
    private boolean mNoteOn;

    public NoteEvent(long tick, long delta, int channel, int noteValue, int velocity, boolean noteOn) {
        super(tick, delta);
        mChannel = channel;
        mNoteValue = noteValue;
        mVelocity = velocity;
        mNoteOn = noteOn;
    }

    public void setNoteValue(int noteValue) { mNoteValue = noteValue; }

    public int getVelocity() { return mVelocity; }

    public void setVelocity(int velocity) { mVelocity = velocity; }

    /**
     * The copy is a new MidiEvent with its own creation id, so it and the original are distinct
     * entries in a track's TreeSet.
     */
    @Override
    public NoteEvent clone() {
        return new NoteEvent(getTick(), getDelta(), mChannel, mNoteValue, mVelocity, mNoteOn);
    }

    @Override
    protected int getOrder() {
        return mNoteOn ? 3 : 2;
    }

    @Override
    public void writeData(OutputStream out) throws IOException {
        out.write((mNoteOn ? 0x90 : 0x80) | mChannel);
        out.write(mNoteValue);
        out.write(mVelocity);
    }
}
