/*
 * Starts the window with no chime, then simulates plugging and unplugging one by writing and
 * deleting the device file. After each step it checks the device bar, the Add button, the mapping
 * list and the sizes the window shows.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Start, connect and disconnect of the chime, through the stand-in utility. */
public class DeviceTest {

    @Test
    public void startsListingTheReservedTuneUntilAChimeConnects() throws Exception {
        // No flash argument means no device file is written before the window opens.
        Harness h = new Harness(null);
        assertArrayEquals(new String[] { "Ding Dong" }, h.list("mList").getItems());
        Object bar = h.get("mDeviceBar");
        assertEquals("Please insert the USB cable!", Harness.field(bar, "mZeroMsg"));
        assertFalse((Boolean) Harness.field(bar, "mDeviceConnect"));
        assertFalse(h.button("mAddButton").isEnabled());
        assertEquals("1.02", h.get("mUtilVersion"));

        // Writing the file while the window runs is the plug; the window notices it on its own, so
        // the test waits for Add instead of asserting at once.
        Harness.plug("W25X40", Harness.TABLE);
        Harness.waitFor(() -> h.button("mAddButton").isEnabled());
        assertTrue((Boolean) Harness.field(bar, "mDeviceConnect"));
        // The capacity shown is 256 bytes less than the 524288-byte flash, as the W25X80 check
        // below also expects.
        assertEquals(" / " + (524288 - 256), Harness.field(bar, "mPostfixMsg"));
        assertEquals("0001-2026", Device.getInstance().getProduct());
        assertTrue(h.list("mMappingList").isVisible());
        assertEquals(Arrays.asList("Not Map", "1 : Ding Dong [1A2B]", "2 : Ding Dong [2B3C]"),
                Arrays.asList(h.list("mMappingList").getItems()));
        h.quit();
    }

    @Test
    public void unpluggingDisablesAddAndPluggingBackConnects() throws Exception {
        Harness h = new Harness("W25X40");
        // Deleting the device file is the unplug.
        Harness.CHIME.delete();
        Harness.waitFor(() -> !h.button("mAddButton").isEnabled());
        assertFalse(Device.getInstance().isConnected());
        assertFalse(h.list("mMappingList").isVisible());
        assertFalse((Boolean) Harness.field(h.get("mDeviceBar"), "mDeviceConnect"));

        Harness.plug("W25X80", Harness.TABLE);
        Harness.waitFor(() -> h.button("mAddButton").isEnabled());
        assertEquals(1048576 - 256, Device.getInstance().getSize());
        h.quit();
        // the utility has ended on QUIT: commands are no longer written to it
        Harness.waitFor(() -> !(Boolean) Harness.invoke(h.get("mCommand"), "isReady"));
    }
}
