/*
 * Adds two tones after the reserved Ding Dong, then removes one, or moves the last one up and back
 * down. It checks that the widget list, the Tunes model, the selection, the buttons and the
 * Device's used memory stay in step.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import org.junit.Test;

/** Remove, Up and Down on the tune list. */
public class TuneListTest {

    @Test
    public void removeTakesTheSelectedTuneOffTheListAndItsBinaryOffTheMemory() throws Exception {
        Harness h = new Harness("W25X40");
        Tune one = h.add(Harness.wav("one.wav", 16000, 1, 6));
        h.add(Harness.wav("two.wav", 16000, 1, 6));
        // select fires no event, so the click sends the selection the window acts on.
        h.list("mList").select(1);
        h.click("mList");
        int used = Device.getInstance().getUsedSize();
        h.click("mRemoveButton");
        assertArrayEquals(new String[] { "Ding Dong", "two" }, h.list("mList").getItems());
        assertEquals(2, h.tunes().getSize());
        assertFalse(h.tunes().getList().contains(one));
        assertEquals(used - one.getBinarySize(), Device.getInstance().getUsedSize());
        // 120000 of 524032 bytes
        assertEquals(22, Harness.field(h.get("mDeviceBar"), "mPos"));
        h.quit();
    }

    @Test
    public void upSwapsTheLastTuneWithTheOneAboveAndDownMovesItBack() throws Exception {
        Harness h = new Harness("W25X40");
        Tune one = h.add(Harness.wav("one.wav", 16000, 1, 6));
        Tune two = h.add(Harness.wav("two.wav", 16000, 1, 6));
        // Each add leaves the new tune selected, so Down is off for the last row.
        assertEquals(2, h.list("mList").getSelectionIndex());
        assertTrue(h.button("mUpButton").isEnabled());
        assertFalse(h.button("mDownButton").isEnabled());

        h.click("mUpButton");
        assertArrayEquals(new String[] { "Ding Dong", "two", "one" }, h.list("mList").getItems());
        // assertSame checks that the Tune objects themselves moved, not only the names shown.
        assertSame(two, h.tunes().get(1));
        assertSame(one, h.tunes().get(2));
        assertEquals(1, h.list("mList").getSelectionIndex());
        // the first tune below the reserved one
        assertFalse(h.button("mUpButton").isEnabled());
        assertTrue(h.button("mDownButton").isEnabled());

        h.click("mDownButton");
        assertArrayEquals(new String[] { "Ding Dong", "one", "two" }, h.list("mList").getItems());
        assertSame(two, h.tunes().get(2));
        assertEquals(2, h.list("mList").getSelectionIndex());
        h.quit();
    }
}
