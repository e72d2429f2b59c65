package com.renrobex.drumate.midi.event;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A MIDI event at an absolute tick, with its delta from the event before it in its track. Events
 * sort by tick, then by kind (time signature, tempo, note-off, note-on), then by creation order,
 * so distinct events never compare as equal.
 */
public abstract class MidiEvent implements Comparable<MidiEvent> {

    private static final AtomicLong sCount = new AtomicLong();

    private final long mId = sCount.getAndIncrement();
    private long mTick;
    private long mDelta;

    protected MidiEvent(long tick, long delta) {
        mTick = tick;
        mDelta = delta;
    }

    public long getTick() { return mTick; }

    public void setTick(long tick) { mTick = tick; }

    public long getDelta() { return mDelta; }

    public void setDelta(long delta) { mDelta = delta; }

    /**
     * Rank among events at the same tick, lower first.
     */
    protected abstract int getOrder();

    /**
     * Writes the event as it appears in a track chunk, without its delta.
     */
    public abstract void writeData(OutputStream out) throws IOException;

    @Override
    public int compareTo(MidiEvent other) {
        if (mTick != other.mTick) {
            return Long.compare(mTick, other.mTick);
        }
        if (getOrder() != other.getOrder()) {
            return Integer.compare(getOrder(), other.getOrder());
        }
        return Long.compare(mId, other.mId);
    }
}
