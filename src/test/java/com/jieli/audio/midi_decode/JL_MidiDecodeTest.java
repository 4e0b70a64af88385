package com.jieli.audio.midi_decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JL_MidiDecodeTest {
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] chunk(String type, int... bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
        for (int b : bytes) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private File write(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    /** Sign changes in samples [from, to): about twice the tone's frequency per second. */
    private static int crossings(short[] s, int from, int to) {
        int n = 0;
        for (int i = from + 1; i < to; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                n++;
            }
        }
        return n;
    }

    private static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void twoNotesBecomeTonesAtTheirTimes() throws Exception {
        // format 1, 480 ticks a quarter; track 0 holds the tempo map: 120 bpm, then 240 bpm at tick 960
        byte[] header = chunk("MThd", 0, 1, 0, 2, 0x01, 0xE0);
        byte[] tempo = chunk("MTrk",
                0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,
                0x87, 0x40, 0xFF, 0x51, 0x03, 0x03, 0xD0, 0x90,
                0x00, 0xFF, 0x2F, 0x00);
        // track 1, channel 2: A4 for 480 ticks (0.5 s), a rest of 480 ticks (0.5 s), A5 for 480
        // ticks at the faster tempo (0.25 s); the notes end by note-on with velocity 0 (running status)
        byte[] notes = chunk("MTrk",
                0x00, 0x92, 69, 100,
                0x83, 0x60, 69, 0,
                0x83, 0x60, 81, 100,
                0x83, 0x60, 81, 0,
                0x00, 0xFF, 0x2F, 0x00);
        File midi = write(header, tempo, notes);
        File wav = new File(tmp.getRoot(), "out.wav");

        JL_MidiDecode decode = new JL_MidiDecode(RuntimeEnvironment.getApplication());
        assertEquals(0, decode.midiToWav(midi.getPath(), wav.getPath(), RATE));

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int samples = RATE * 5 / 4;
        assertEquals(44 + 2 * samples, b.limit());
        assertEquals("RIFF", new String(b.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(36 + 2 * samples, b.getInt(4));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, b.getShort(20));      // PCM
        assertEquals(1, b.getShort(22));      // mono
        assertEquals(RATE, b.getInt(24));
        assertEquals(RATE * 2, b.getInt(28));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(b.array(), 36, 4, StandardCharsets.US_ASCII));
        assertEquals(2 * samples, b.getInt(40));

        short[] pcm = new short[samples];
        b.position(44);
        b.asShortBuffer().get(pcm);
        int half = RATE / 2;
        assertTrue(rms(pcm, 0, half) > 3000);
        assertEquals(0.0, rms(pcm, half, 2 * half), 0.0);
        assertTrue(rms(pcm, 2 * half, samples) > 3000);
        assertEquals(440, crossings(pcm, 0, half), 3);               // 440 Hz for 0.5 s
        assertEquals(440, crossings(pcm, 2 * half, samples), 3);     // 880 Hz for 0.25 s
    }

    @Test
    public void missingOrMalformedFilesFail() throws Exception {
        JL_MidiDecode decode = new JL_MidiDecode(RuntimeEnvironment.getApplication());
        String wav = new File(tmp.getRoot(), "bad.wav").getPath();
        byte[] header = chunk("MThd", 0, 0, 0, 1, 0x01, 0xE0);
        byte[] track = chunk("MTrk", 0x00, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0x00, 0xFF, 0x2F, 0x00);

        assertNotEquals(0, decode.midiToWav(new File(tmp.getRoot(), "none.mid").getPath(), wav, RATE));
        // not a MIDI file
        assertNotEquals(0, decode.midiToWav(write(chunk("RIFF", 0, 0, 0, 0, 0, 0), track).getPath(), wav, RATE));
        // the track is cut short of its declared length
        byte[] cut = java.util.Arrays.copyOf(track, track.length - 3);
        assertNotEquals(0, decode.midiToWav(write(header, cut).getPath(), wav, RATE));
        // a data byte with no status before it
        byte[] noStatus = chunk("MTrk", 0x00, 60, 100, 0x00, 0xFF, 0x2F, 0x00);
        assertNotEquals(0, decode.midiToWav(write(header, noStatus).getPath(), wav, RATE));
        // the same file whole converts
        assertEquals(0, decode.midiToWav(write(header, track).getPath(), wav, RATE));
    }
}
