/*
 * Converts between beats per minute and microseconds per quarter note by dividing 60,000,000 by
 * either value, so 100 bpm gives 600000. writeData emits the low three bytes big-endian, the
 * layout MidiFile reads back. At the same tick, a tempo sorts after time signatures and before
 * notes.
 */
package com.renrobex.drumate.midi.event.meta;

import com.renrobex.drumate.midi.event.MidiEvent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Set tempo meta event (FF 51), stored as microseconds per quarter note. Defaults to 120 bpm.
 */
public class Tempo extends MidiEvent {

    private int mMpqn;

    public Tempo() {
        this(0, 0, 500000);
    }

    public Tempo(long tick, long delta, int mpqn) {
        super(tick, delta);
        mMpqn = mpqn;
    }

    public void setBpm(float bpm) {
        mMpqn = Math.round(60000000 / bpm);
    }

    public float getBpm() {
        return 60000000f / mMpqn;
    }

    @Override
    protected int getOrder() {
        return 1;
    }

    @Override
    public void writeData(OutputStream out) throws IOException {
        out.write(new byte[] {(byte) 0xFF, 0x51, 3, (byte) (mMpqn >> 16), (byte) (mMpqn >> 8), (byte) mMpqn});
    }
}
