/*
 * Trims a tone to the range 1.0 to 5.0 s, plays it and times how long the Play button stays
 * disabled. It then plays again and stops after one second, to show that Stop ends playback early.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import org.eclipse.swt.widgets.TuneBar;
import org.junit.Test;

/** Play and Stop; the machine needs a sound card (PulseAudio's null sink serves here). */
public class PlayTest {

    @Test
    public void playsTheSelectedRangeAndStopEndsItEarly() throws Exception {
        Harness h = new Harness("W25X40");
        h.add(Harness.wav("play.wav", 16000, 1, 8));
        TuneBar bar = (TuneBar) h.get("mPlayBar");
        // Ten presses of 100 ms each move the start to 1.0 s.
        for (int i = 0; i < 10; i++) {
            h.click(bar, "mTrimStartDownButton");
        }
        h.click("mTrimButton");
        Harness.waitFor(() -> h.button("mAddButton").isEnabled());

        long start = System.currentTimeMillis();
        h.click("mPlayButton");
        assertTrue(h.button("mStopButton").isEnabled());
        Harness.waitFor(() -> h.button("mPlayButton").isEnabled());
        long played = System.currentTimeMillis() - start;
        // the range 1.0 s to 5.0 s, in real time
        assertTrue("played " + played, played > 3900);
        int pos = (Integer) Harness.field(bar, "mPos");
        // mPos, in milliseconds, must end within 100 ms of the 5000 ms end.
        assertTrue("ended at " + pos, pos >= 4900 && pos <= 5000);

        start = System.currentTimeMillis();
        h.click("mPlayButton");
        Harness.pump(1000);
        h.click("mStopButton");
        Harness.waitFor(() -> h.button("mPlayButton").isEnabled());
        long stopped = System.currentTimeMillis() - start;
        // A stopped play must end at least one second sooner than the full play of about 4 s.
        assertTrue("stopped after " + stopped + " of " + played, stopped < played - 1000);
        h.quit();
    }
}
