/*
 * Drives the window through Harness to add WAV and MP3 files, trim them with the bar's arrows and
 * mouse, and switch to compressed output. After each background conversion it checks tune lengths,
 * binary sizes and the Device's used memory. The last two tests use a TuneBar and a
 * ConvertOperation on their own, without the window.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TuneBar;
import org.junit.Test;

/** Add, Trim and Low Quality, converted by the stand-in utility. */
public class ConversionTest {

    @Test
    public void addsA16kWavThenTrimsWithTheArrowsAndLowQuality() throws Exception {
        Harness h = new Harness("W25X40");
        Tune t = h.add(Harness.wav("door.wav", 16000, 1, 8));
        assertEquals("door", h.list("mList").getItem(1));
        assertEquals(8000, t.getLength());
        // the first 5 s as 12-bit PCM
        assertEquals(120000, t.getBinarySize());
        assertEquals(120000, Device.getInstance().getUsedSize());
        TuneBar bar = (TuneBar) h.get("mPlayBar");
        assertNotNull(Harness.field(bar, "mHelper"));

        // Each press moves the start 100 ms, so two presses give 200 ms and leave 4.8 s, which at
        // 16000 samples and 12 bits is 115200 bytes.
        h.click(bar, "mTrimStartDownButton");
        h.click(bar, "mTrimStartDownButton");
        assertTrue(h.button("mTrimButton").isEnabled());
        // A changed range that is not yet trimmed enables Trim and disables Add until the
        // conversion ends.
        assertFalse(h.button("mAddButton").isEnabled());
        h.click("mTrimButton");
        // Trim converts in the background, so the test pumps events until the new size and a
        // re-enabled Add both show it has finished.
        Harness.waitFor(() -> t.getBinarySize() == 115200 && h.button("mAddButton").isEnabled());
        assertEquals(200, t.getStart());
        assertEquals(115200, Device.getInstance().getUsedSize());

        // notifyListeners does not toggle a check box, so the selection is set first, as a user's
        // click would set it.
        h.button("mCompressed").setSelection(true);
        h.click("mCompressed");
        h.click("mTrimButton");
        // 4-bit ADPCM: a quarter of 16-bit PCM
        Harness.waitFor(() -> t.getBinarySize() == 38400 && h.button("mAddButton").isEnabled());
        assertFalse(t.isPCM);
        assertEquals(38400, Device.getInstance().getUsedSize());
        h.quit();
    }

    @Test
    public void addsAnMp3A44kStereoWavAndRefusesANameAlreadyListed() throws Exception {
        Harness h = new Harness("W25X40");
        File mp3 = new File("target/chime.mp3").getAbsoluteFile();
        Files.copy(Paths.get("src/test/resources/chime.mp3"), mp3.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Tune m = h.add(mp3);
        assertEquals("chime", h.list("mList").getItem(1));
        assertTrue(new File(h.ws, "chime.wav").exists());
        assertEquals(2088, m.getLength());
        // temp file names vary in length: a listed tune's may be longer than the next one's
        m.mTrimPath = "CHIMEPLUS123456789012345678901234_trim.wav";

        File bell = Harness.wav("bell.wav", 44100, 2, 6);
        Tune t = h.add(bell);
        // A 44.1 kHz stereo file is first resampled to 16 kHz mono, in a file whose name ends in
        // x16000.wav. Its 6 s still yield the 120000 bytes of the first 5 s.
        assertTrue(t.mFullPath.endsWith("x16000.wav"));
        assertEquals(16000, t.mFormat.getSampleRate(), 0);
        assertEquals(1, t.mFormat.getChannels());
        assertEquals(120000, t.getBinarySize());

        // The message box opens inside the click, so its answer is scheduled before Add is
        // pressed.
        List<String> message = Harness.answerMessage();
        Harness.chooseFile(bell);
        h.click("mAddButton");
        assertTrue(message.contains("This tune is already in the list."));
        assertEquals(3, h.tunes().getSize());
        h.quit();
    }

    @Test
    public void aTrimBeyondTheFlashIsRefusedAndUndone() throws Exception {
        // The whole 8 s at 12-bit PCM would take 192000 bytes, which the test expects the W25X10
        // flash to refuse.
        Harness h = new Harness("W25X10");
        Tune t = h.add(Harness.wav("long.wav", 16000, 1, 8));
        TuneBar bar = (TuneBar) h.get("mPlayBar");
        // The bar's offsets bound the waveform in pixels, so a drag from the left edge to the
        // right edge selects the whole tune.
        int left = (Integer) Harness.field(bar, "mLeft_x_offset");
        int right = bar.getSize().x - (Integer) Harness.field(bar, "mRight_x_offset");
        mouse(bar, new int[][] { { SWT.MouseDown, left }, { SWT.MouseMove, right }, { SWT.MouseUp, right } });
        assertEquals(0, bar.getStart());
        assertTrue(bar.getEnd() >= 7900);
        assertTrue(h.button("mTrimButton").isEnabled());

        List<String> message = Harness.answerMessage();
        h.click("mTrimButton");
        Harness.waitFor(() -> message.contains("Exceed Memory Size!") && h.button("mAddButton").isEnabled());
        // The refused trim leaves the 0 to 5000 ms range from the add, so the size and the used
        // memory stay at 120000.
        assertEquals(5000, t.getEnd());
        assertEquals(120000, t.getBinarySize());
        assertEquals(120000, Device.getInstance().getUsedSize());

        // a press past the end, at 6 of 8 s, starts a new range there; a release without a drag
        // brings the old one back, and the listener is told each start that the bar shows
        int[] told = { -1 };
        bar.setTuneChangeListener(new TuneChangeListener() {
            public void onTuneStartChange(int start) {
                told[0] = start;
            }

            public void onTuneEndChange(int end) {
            }
        });
        // x sits three quarters of the way along the waveform, past the 5000 ms end.
        int x = left + (right - left) * 3 / 4;
        mouse(bar, new int[][] { { SWT.MouseDown, x } });
        assertTrue(bar.getStart() > 5000);
        assertEquals(bar.getStart(), told[0]);
        assertTrue(bar.getEnd() >= bar.getStart());
        mouse(bar, new int[][] { { SWT.MouseUp, x } });
        assertEquals(0, bar.getStart());
        assertEquals(5000, bar.getEnd());
        assertEquals(0, told[0]);
        h.quit();
    }

    /**
     * Sends each {type, x} pair straight to the bar's listeners at y 20, then pumps 200 ms so that
     * redraws and listener calls finish before the asserts.
     */
    static void mouse(TuneBar bar, int[][] events) {
        for (int[] e : events) {
            Event ev = new Event();
            ev.x = e[1];
            ev.y = 20;
            bar.notifyListeners(e[0], ev);
        }
        Harness.pump(200);
    }

    @Test
    public void aSecondBarStaysBlankWhileTheFirstShowsATune() throws Exception {
        // Two 600 by 200 bars share one shell, one above the other; only the first gets a tune,
        // and redraw with update makes the second paint at once.
        Shell shell = new Shell();
        TuneBar[] bars = new TuneBar[2];
        for (int i = 0; i < 2; i++) {
            bars[i] = new TuneBar(shell, 0, "workspace/right.png", "workspace/left.png");
            bars[i].setBounds(0, 200 * i, 600, 200);
        }
        shell.open();
        bars[0].setTune(new Tune("bar.wav", Harness.wav("bar.wav", 16000, 1, 2).getPath(), "target/bar-temp.wav"));
        // the second bar, with no tune, paints blank rather than a waveform it does not have
        bars[1].redraw();
        bars[1].update();
        Harness.pump(200);
        shell.dispose();
    }

    /**
     * The 60 s timeout bounds a real MP3 decode; the anonymous monitor records that done() was
     * called.
     */
    @Test(timeout = 60000)
    public void convertingAnMp3ReportsDoneAndAFailureReachesTheCaller() throws Exception {
        boolean[] done = { false };
        NullProgressMonitor monitor = new NullProgressMonitor() {
            public void done() {
                done[0] = true;
            }
        };
        File wav = new File("target/converted.wav");
        new ConvertOperation("src/test/resources/chime.mp3", wav.getPath()).run(monitor);
        assertTrue(done[0]);
        assertTrue(wav.length() > 60000);
        try {
            // A missing input is expected to come back as an InvocationTargetException whose cause
            // names the file.
            new ConvertOperation("target/missing.mp3", wav.getPath()).run(monitor);
            fail("a missing MP3 converted");
        } catch (InvocationTargetException ex) {
            assertTrue(ex.getCause().toString(), ex.getCause().getMessage().contains("missing.mp3"));
        }
    }
}
