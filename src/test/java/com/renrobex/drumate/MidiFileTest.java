/*
 * Feeds MidiFile hand-built bytes and in-memory tracks, then checks ticks, deltas, velocities and
 * the length after reading. notes() flattens the note events of a track, in set order, to
 * "tick/delta/velocity" strings so that whole tracks compare in one assertion.
 */
package com.renrobex.drumate;

import com.renrobex.drumate.midi.MidiFile;
import com.renrobex.drumate.midi.MidiTrack;
import com.renrobex.drumate.midi.event.MidiEvent;
import com.renrobex.drumate.midi.event.NoteEvent;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Reading and writing rules that the practice file rests on.
 */
public class MidiFileTest {

    private static List<String> notes(MidiTrack track) {
        List<String> notes = new ArrayList<>();
        for (MidiEvent event : track.getEvents()) {
            if (event instanceof NoteEvent) {
                notes.add(event.getTick() + "/" + event.getDelta() + "/" + ((NoteEvent) event).getVelocity());
            }
        }
        return notes;
    }

    @Test
    public void readerFollowsRunningStatusAndCountsTheTimeOfSkippedEvents() throws Exception {
        // The header declares one track at 96 ticks per quarter. The track chunk is 24 bytes,
        // covering the six events listed.
        byte[] bytes = {
                'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 24,
                0, (byte) 0x99, 38, 100,             // note-on at 0
                10, 38, 0,                           // running status: velocity 0 at 10
                5, (byte) 0xC9, 1,                   // program change at 15, skipped
                5, (byte) 0xF0, 2, 0x7E, (byte) 0xF7, // sysex at 20, skipped
                (byte) 0x81, 0x00, (byte) 0x89, 38, 64, // note-off at 148
                0, (byte) 0xFF, 0x2F, 0};
        MidiFile file = new MidiFile(new ByteArrayInputStream(bytes));

        assertEquals(96, file.getResolution());
        // 0 + 10 + 5 + 5 + 128 = 148. The End of Track has delta 0, so the length stops there.
        assertEquals(148, file.getLengthInTicks());
        // The skipped program change and sysex add no events, but their time stays in the delta
        // 148 - 10 = 138.
        assertEquals(List.of("0/0/100", "10/10/0", "148/138/64"), notes(file.getTracks().get(0)));
    }

    @Test
    public void writerKeepsBackToBackNotesOfOnePitchInOrder() throws Exception {
        MidiTrack track = new MidiTrack();
        // Two notes of pitch 31 on channel 9, the second starting at tick 480, where the first
        // ends.
        track.insertNote(9, 31, 88, 0, 480);
        track.insertNote(9, 31, 88, 480, 480);
        ArrayList<MidiTrack> tracks = new ArrayList<>();
        tracks.add(track);
        File out = File.createTempFile("back-to-back", ".mid");
        new MidiFile(480, tracks).writeToFile(new FileOutputStream(out));

        MidiFile read = new MidiFile(new FileInputStream(out));
        // At tick 480 the note-off sorts before the new note-on, which therefore reads back with
        // delta 0.
        assertEquals(List.of("0/0/88", "480/480/0", "480/0/88", "960/480/0"), notes(read.getTracks().get(0)));
        // The last note-off is at 960, and End of Track is written with delta 0 at that same tick.
        assertEquals(960, read.getLengthInTicks());
    }
}
