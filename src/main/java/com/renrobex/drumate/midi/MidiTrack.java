package com.renrobex.drumate.midi;

import com.renrobex.drumate.midi.event.MidiEvent;
import com.renrobex.drumate.midi.event.NoteEvent;

import java.util.TreeSet;

/**
 * One track of a MIDI file: its events kept in tick order.
 */
public class MidiTrack {

    private TreeSet<MidiEvent> mEvents = new TreeSet<>();

    public TreeSet<MidiEvent> getEvents() { return mEvents; }

    public void insertEvent(MidiEvent event) {
        mEvents.add(event);
    }

    /**
     * Adds a note-on at tick and its note-off at tick + duration.
     */
    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        mEvents.add(new NoteEvent(tick, 0, channel, pitch, velocity, true));
        mEvents.add(new NoteEvent(tick + duration, 0, channel, pitch, 0, false));
    }
}
