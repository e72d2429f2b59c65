/*
 * Keeps the four data bytes of the meta event as given and writes them back unchanged.
 * getRealDenominator turns the stored exponent into the note value: an exponent of 3 gives 8, as
 * in 6/8. Order 0 sorts a time signature ahead of every other event at its tick.
 */
package com.renrobex.drumate.midi.event.meta;

import com.renrobex.drumate.midi.event.MidiEvent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Time signature meta event (FF 58). The denominator is stored as a power of two.
 */
public class TimeSignature extends MidiEvent {

    private int mNumerator;
    private int mDenominator;
    private int mMeter;
    private int mDivision;

    public TimeSignature(long tick, long delta, int numerator, int denominator, int meter, int division) {
        super(tick, delta);
        mNumerator = numerator;
        mDenominator = denominator;
        mMeter = meter;
        mDivision = division;
    }

    public int getNumerator() { return mNumerator; }

    public int getRealDenominator() { return 1 << mDenominator; }

    @Override
    protected int getOrder() {
        return 0;
    }

    @Override
    public void writeData(OutputStream out) throws IOException {
        out.write(new byte[] {(byte) 0xFF, 0x58, 4, (byte) mNumerator, (byte) mDenominator, (byte) mMeter, (byte) mDivision});
    }
}
