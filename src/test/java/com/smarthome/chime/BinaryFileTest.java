/*
 * Checks the flash image BinaryFile writes for three tunes: 16 zero bytes, an 8-byte header, one
 * 4-byte table entry per tune, and each binary copied at a 16-byte boundary. It also checks the
 * transmitter entry that a mapped tune sets on the Device singleton.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class BinaryFileTest {

    /**
     * Writes a temporary binary of size bytes, each byte equal to size, so the test can tell which
     * tune's data sits at an offset and where its padding begins.
     */
    static Tune tune(int size, boolean pcm, int repeat, int mapping) throws Exception {
        File bin = File.createTempFile("tune", ".bin");
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) size);
        Files.write(bin.toPath(), data);
        Tune t = new Tune();
        t.setBinPath(bin.getPath());
        t.isPCM = pcm;
        t.mRepeat = repeat;
        t.mMapping = mapping;
        return t;
    }

    /**
     * Reads bytes 1 to 3 of a table entry as a little-endian 24-bit offset; entry 0 starts at byte
     * 24.
     */
    static int offset(byte[] img, int entry) {
        int p = 24 + 4 * entry;
        return (img[p + 1] & 0xff) | (img[p + 2] & 0xff) << 8 | (img[p + 3] & 0xff) << 16;
    }

    @Test
    public void writesHeaderTocAndPaddedBinaries() throws Exception {
        Device.getInstance().setTransmitterId(0, "1A2B");
        File out = File.createTempFile("image", ".bin");
        new BinaryFile(Arrays.asList(tune(5, true, 1, 0), tune(20, false, 2, 1), tune(16, true, 1, 0))).write(out.getPath());
        byte[] img = Files.readAllBytes(out.toPath());

        assertArrayEquals(new byte[16], Arrays.copyOf(img, 16));
        assertArrayEquals(new byte[] { 3, 24, 0, 0, 0, 0, 1, 1 }, Arrays.copyOfRange(img, 16, 24));
        // 3 TOC entries pad the data start from 36 to 48; each binary starts on 16 bytes
        assertEquals((byte) 0x81, img[24]);
        assertEquals(0x02, img[28]);
        assertEquals(48, offset(img, 0));
        assertEquals(64, offset(img, 1));
        assertEquals(96, offset(img, 2));
        // 48 + 5 is padded to 64, 64 + 20 is padded to 96, and 96 + 16 ends the image at 112.
        assertEquals(112, img.length);
        assertEquals(5, img[52]);
        assertEquals(0, img[53]);
        assertEquals(20, img[64 + 19]);
        assertEquals(0, img[64 + 20]);
        // the mapped tune's list position and type 1 go to its transmitter
        assertEquals(1, Device.getInstance().getTransmitterTune(0));
        assertEquals(1, Device.getInstance().getTransmitterTuneType(0));
    }
}
