/*
 * Maps tunes to transmitters through the mapping list and runs Download. It checks the image in
 * the workspace against the one the chime received and checks the table written back to the device
 * file. It also checks that the mapping is read back after a restart and that a smaller flash
 * refuses the download.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Transmitter mapping and Download to the stand-in chime. */
public class DownloadTest {
    /**
     * The downloaded image lands here, next to the device file.
     */
    static final File FLASH = new File(Harness.CHIME.getPath() + ".flash");

    /**
     * Index 0 of the mapping list is "Not Map", so transmitter n is index n; the selection event
     * then maps the tune selected in the tune list.
     */
    static void mapSelectedTune(Harness h, int transmitter) {
        h.list("mMappingList").select(transmitter);
        h.click("mMappingList");
    }

    /**
     * Download runs in the background and is over once the list is enabled again and the bar's
     * mDownloading flag is false.
     */
    static void download(Harness h) {
        Object bar = h.get("mDeviceBar");
        h.click(bar, "mDownloadButton");
        Harness.waitFor(() -> h.list("mList").isEnabled() && !(Boolean) Harness.field(bar, "mDownloading"));
    }

    @Test
    public void choosingATransmitterMapsTheTuneAndClearsTheTuneThatHadIt() throws Exception {
        Harness h = new Harness("W25X40");
        // the chime's table rings the reserved tune on both transmitters; the last one read wins
        assertEquals(2, h.tunes().get(0).mMapping);
        Tune t = h.add(Harness.wav("one.wav", 16000, 1, 6));
        mapSelectedTune(h, 2);
        assertEquals(2, t.mMapping);
        // Each transmitter rings one tune, so mapping the new tune to 2 takes that transmitter
        // from the reserved tune.
        assertEquals(0, h.tunes().get(0).mMapping);
        assertEquals(2, h.list("mMappingList").getSelectionIndex());
        assertEquals("2 : one [2B3C]", h.list("mMappingList").getItem(2));
        h.quit();
    }

    @Test
    public void downloadWritesTheImageAndTableAndATooSmallFlashRefusesIt() throws Exception {
        Harness h = new Harness("W25X40");
        Tune one = h.add(Harness.wav("one.wav", 16000, 1, 6));
        Tune two = h.add(Harness.wav("two.wav", 16000, 1, 6));
        mapSelectedTune(h, 2);
        download(h);

        byte[] image = Files.readAllBytes(new File(h.ws, "temp/temp.bin").toPath());
        assertArrayEquals(image, Files.readAllBytes(FLASH.toPath()));
        assertEquals(3, image[16]);
        int i = 0;
        for (Tune t : new Tune[] { h.tunes().get(0), one, two }) {
            int off = BinaryFileTest.offset(image, i++);
            // Each binary must start on a 16-byte boundary and appear byte for byte at its table
            // offset.
            assertEquals(0, off % 16);
            byte[] bin = Files.readAllBytes(new File(t.mBinPath).toPath());
            assertArrayEquals(bin, Arrays.copyOfRange(image, off, off + bin.length));
        }
        // slot 2 rings list position 2 as type 1, which the chime keeps one lower
        assertTrue(Files.readString(Harness.CHIME.toPath()).contains("eeprom=2B3C01011A2B0000FFFFFFFFFFFFFFFF"));

        h.quit();
        // The reopened window is expected to rebuild the mapping from the chime's table.
        h.reopen();
        Harness.waitFor(() -> h.button("mAddButton").isEnabled());
        assertEquals(2, h.tunes().get(2).mMapping);
        assertEquals("2 : two [2B3C]", h.list("mMappingList").getItem(2));

        // a chime with a smaller flash
        Harness.CHIME.delete();
        Harness.waitFor(() -> !h.button("mAddButton").isEnabled());
        // The old image is deleted so that the check after the refused download can show nothing
        // was written.
        FLASH.delete();
        Harness.plug("W25X10", Harness.TABLE);
        Harness.waitFor(() -> h.button("mAddButton").isEnabled());
        download(h);
        assertFalse(FLASH.exists());
        h.quit();
    }
}
