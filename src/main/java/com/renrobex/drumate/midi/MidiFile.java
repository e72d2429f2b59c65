/*
 * Converts between Standard MIDI File bytes and MidiTrack objects. The stream constructor checks
 * the header, then parses each track chunk with readTrack, which walks events at absolute ticks
 * and afterwards recomputes deltas between the events it kept. readTrack also raises the shared
 * mLengthInTicks, so for a file that was read, the length is the maximum over all its tracks.
 * writeToFile goes the other way: it serializes each track into a buffer, with deltas from ticks
 * and an End of Track appended, then writes the buffer length-prefixed. Both directions use the
 * variable-length quantity helpers at the bottom.
 */
package com.renrobex.drumate.midi;

import com.renrobex.drumate.midi.event.MidiEvent;
import com.renrobex.drumate.midi.event.NoteEvent;
import com.renrobex.drumate.midi.event.meta.Tempo;
import com.renrobex.drumate.midi.event.meta.TimeSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A Standard MIDI File. Reading keeps notes, time signatures and tempos; other events are skipped
 * but their time is kept in the deltas. Writing produces a format 1 file.
 */
public class MidiFile {

    /**
     * Chunk ids "MThd" and "MTrk" packed as big-endian ints, the form DataInputStream.readInt
     * returns.
     */
    private static final int MTHD = 0x4D546864;
    private static final int MTRK = 0x4D54726B;

    private int mResolution;
    private ArrayList<MidiTrack> mTracks;
    /**
     * Set only by readTrack, so a file built from tracks in memory reports 0.
     */
    private long mLengthInTicks;

    public MidiFile(int resolution, ArrayList<MidiTrack> tracks) {
        mResolution = resolution;
        mTracks = tracks;
    }

    public MidiFile(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MTHD) {
            throw new IOException("Not a MIDI file");
        }
        // The header length counts the format, track-count and resolution shorts, which take six
        // bytes. Any extra header bytes are read and dropped below.
        int headerLength = data.readInt();
        data.readUnsignedShort(); // format
        int trackCount = data.readUnsignedShort();
        mResolution = data.readUnsignedShort();
        data.readFully(new byte[headerLength - 6]);
        mTracks = new ArrayList<>();
        // Chunks with another id are read fully and discarded without counting toward trackCount.
        // A stream that ends early makes readInt or readFully throw EOFException.
        while (mTracks.size() < trackCount) {
            int id = data.readInt();
            byte[] chunk = new byte[data.readInt()];
            data.readFully(chunk);
            if (id == MTRK) {
                mTracks.add(readTrack(chunk));
            }
        }
    }

    public int getResolution() { return mResolution; }

    public ArrayList<MidiTrack> getTracks() { return mTracks; }

    /**
     * End of the longest track, its End of Track event included.
     */
    public long getLengthInTicks() { return mLengthInTicks; }

    /**
     * Writes the tracks with deltas taken from the event ticks, then closes the stream.
     */
    public void writeToFile(FileOutputStream out) throws IOException {
        try {
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt(MTHD);
            // The header is always six bytes, format 1, with the resolution as given.
            data.writeInt(6);
            data.writeShort(1);
            data.writeShort(mTracks.size());
            data.writeShort(mResolution);
            for (MidiTrack track : mTracks) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Ticks are absolute within each track, so the previous tick restarts at 0 for
                // every track.
                long previous = 0;
                for (MidiEvent event : track.getEvents()) {
                    // The TreeSet iterates in tick order, so each delta is the gap to the event
                    // before it, for example ticks 0 and 480 give deltas 0 and 480.
                    writeVariableLength(bytes, event.getTick() - previous);
                    event.writeData(bytes);
                    previous = event.getTick();
                }
                // End of Track with delta 0, placed at the tick of the last event.
                bytes.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
                data.writeInt(MTRK);
                // The chunk length includes the four End of Track bytes.
                data.writeInt(bytes.size());
                bytes.writeTo(data);
            }
            data.flush();
        } finally {
            // The stream is closed even when writing fails, so the caller must not use it
            // afterwards.
            out.close();
        }
    }

    private MidiTrack readTrack(byte[] chunk) {
        ByteArrayInputStream in = new ByteArrayInputStream(chunk);
        MidiTrack track = new MidiTrack();
        // tick accumulates deltas into an absolute position. status keeps the last channel status
        // byte for running status.
        long tick = 0;
        int status = 0;
        while (in.available() > 0) {
            tick += readVariableLength(in);
            // Raised before the event is parsed, so the tick of End of Track counts as well. The
            // maximum spans every track, because the field is shared.
            mLengthInTicks = Math.max(mLengthInTicks, tick);
            int first = in.read();
            if (first == 0xFF) {
                int type = in.read();
                // The meta body is always read, so unknown meta types are consumed whole and
                // ignored.
                byte[] d = new byte[(int) readVariableLength(in)];
                in.read(d, 0, d.length);
                if (type == 0x58) {
                    // The four bytes are numerator, denominator exponent, meter and division, kept
                    // as unsigned values.
                    track.insertEvent(new TimeSignature(tick, 0, d[0] & 0xFF, d[1] & 0xFF, d[2] & 0xFF, d[3] & 0xFF));
                } else if (type == 0x51) {
                    // Three big-endian bytes give microseconds per quarter note.
                    track.insertEvent(new Tempo(tick, 0, (d[0] & 0xFF) << 16 | (d[1] & 0xFF) << 8 | d[2] & 0xFF));
                } else if (type == 0x2F) {
                    // End of Track stops parsing this chunk. Any bytes after it are ignored.
                    break;
                }
            } else if (first == 0xF0 || first == 0xF7) {
                // A sysex event is skipped by its variable-length size.
                in.skip(readVariableLength(in));
            } else {
                // Running status: a data byte reuses the last channel status
                if (first >= 0x80) {
                    // A status byte updates the running status. The byte after it is the first
                    // data byte.
                    status = first;
                    first = in.read();
                }
                int command = status & 0xF0;
                // Program change and channel pressure carry one data byte, and every other channel
                // command carries two. Reading the wrong count would shift every following event.
                int second = (command == 0xC0 || command == 0xD0) ? 0 : in.read();
                if (command == 0x80 || command == 0x90) {
                    // Whether the event is a note-on comes from the command alone. A 0x90 with
                    // velocity 0 therefore stays a note-on with velocity 0.
                    track.insertEvent(new NoteEvent(tick, 0, status & 0x0F, first, second, command == 0x90));
                }
            }
        }
        // Deltas between kept events, so the time of skipped events is folded in
        long previous = 0;
        for (MidiEvent event : track.getEvents()) {
            // If kept notes sit at ticks 0, 10 and 148, with skipped events at 15 and 20, the
            // deltas become 0, 10 and 138.
            event.setDelta(event.getTick() - previous);
            previous = event.getTick();
        }
        return track;
    }

    /**
     * Each byte adds its low seven bits, and a set high bit means more bytes follow, so 0x81 0x00
     * gives 1 << 7 = 128. At end of data, read returns -1, which ends the loop.
     */
    private static long readVariableLength(ByteArrayInputStream in) {
        long value = 0;
        int b;
        do {
            b = in.read();
            value = (value << 7) | (b & 0x7F);
        } while (b > 0x7F);
        return value;
    }

    /**
     * Emits each nonzero higher seven-bit group, from bit 28 down, with the continuation bit set,
     * then the low seven bits. For example, 128 gives 0x81 then 0x00, and 0 gives a single 0x00.
     */
    private static void writeVariableLength(OutputStream out, long value) throws IOException {
        for (int shift = 28; shift > 0; shift -= 7) {
            if (value >> shift != 0) {
                out.write((int) (value >> shift) & 0x7F | 0x80);
            }
        }
        out.write((int) value & 0x7F);
    }
}
