/*
 * Round-trips a short mono WAV through WavDataWrite. The file's bytes are checked directly, and
 * its header is parsed back with the same class's read method. A write to a device that refuses
 * data must reach the caller as a RuntimeException.
 */
package com.obralix.callrecorder.callrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavDataWriteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesHeaderAndSamplesAsValidWav() throws IOException {
        File file = new File(tmp.getRoot(), "call.wav");
        short[] samples = {0, 1000, -1000, Short.MAX_VALUE, Short.MIN_VALUE, 42};
        // As RecAudio: format, channels, rate, bits, nominal size, buffer size, path; then header, data, close.
        WavDataWrite writer = new WavDataWrite();
        writer.setAudioData((short) 1, (short) 1, 22050, (short) 16, 1000000, 64, file.getPath());
        writer.writeHeader();
        // Only the first 4 of the 6 samples go out here and the last two follow in a second call,
        // so the sizes must add up across calls.
        writer.writeData(samples, 4);
        writer.writeData(new short[]{samples[4], samples[5]}, 2);
        writer.closeFile();

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Six 16-bit samples are 12 data bytes after the 44-byte header; the RIFF size at offset 4
        // counts everything after its own 8 bytes, hence 36 + 12.
        assertEquals(44 + 12, b.capacity());
        assertEquals(36 + 12, b.getInt(4));
        assertEquals(12, b.getInt(40));

        WavDataWrite header = new WavDataWrite();
        try (FileInputStream in = new FileInputStream(file)) {
            // read returns the number of header bytes it consumed.
            assertEquals(44, header.read(in));
        }
        assertEquals(1, header.getFormat());
        assertEquals(1, header.getNumChannels());
        assertEquals(22050, header.getSampleRate());
        assertEquals(16, header.getBitsPerSample());
        assertEquals(12, header.getNumBytes());

        short[] read = new short[samples.length];
        b.position(44);
        // Both extremes, Short.MAX_VALUE and Short.MIN_VALUE, must come back unchanged in
        // little-endian order.
        b.asShortBuffer().get(read);
        assertArrayEquals(samples, read);
    }

    @Test(expected = RuntimeException.class)
    public void failedWriteReachesTheCaller() {
        // /dev/full opens but fails every write, as full storage does.
        WavDataWrite writer = new WavDataWrite();
        writer.setAudioData((short) 1, (short) 1, 22050, (short) 16, 1000000, 64, "/dev/full");
        // No header or close is involved, so the expected exception must come from writeData
        // itself.
        writer.writeData(new short[] {1000, -1000}, 2);
    }
}
