/*
 * Turns each row of TUNES into a one-track MIDI sequence and packs them all into /s through
 * GenMaps.write, under a leading count byte. Each sound gets a type byte 0, a short length and the
 * MIDI file bytes. The row order fixes the sound ids.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes /s, the sounds SoundPlayer.load reads: a count, then per sound its type (0, MIDI), length
 * and bytes. Ids 0..2 are music: 0 the results tune, 1 and 2 the stage tunes.
 */
final class GenMusic {
	static final int[][] TUNES = {
		{ 72, 76, 79, 84, 79, 76, 72, 0, 74, 77, 81, 86, 81, 77, 74, 0 },
		{ 60, 64, 67, 64, 62, 65, 69, 65, 60, 64, 67, 72, 67, 64, 60, 0 },
		{ 57, 60, 64, 60, 55, 59, 62, 59, 53, 57, 60, 57, 55, 59, 62, 0 },
	};

	static void write(File out) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(buf);
		d.writeByte(TUNES.length);
		for (int i = 0; i < TUNES.length; i++) {
			// At 4 ticks per quarter, step n starts at tick n * 2 and lasts 2 ticks, so 16 steps
			// span 32 ticks.
			Sequence seq = new Sequence(Sequence.PPQ, 4);
			Track track = seq.createTrack();
			// Set at tick 0, before any note: tune 0 gets program 9 and the others get 80.
			track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, i == 0 ? 9 : 80, 0), 0));
			for (int n = 0; n < TUNES[i].length; n++) {
				// A 0 step writes no events, so it is a rest that still keeps its 2-tick slot. A
				// trailing 0 adds nothing to the track.
				if (TUNES[i][n] > 0) {
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, TUNES[i][n], 90), n * 2));
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, TUNES[i][n], 0), n * 2 + 2));
				}
			}
			ByteArrayOutputStream midi = new ByteArrayOutputStream();
			MidiSystem.write(seq, 0, midi);
			d.writeByte(0);
			// The length goes in a short, so each MIDI file must stay under 65536 bytes.
			d.writeShort(midi.size());
			d.write(midi.toByteArray());
		}
		GenMaps.write(new File(out, "s"), buf.toByteArray());
	}
}
