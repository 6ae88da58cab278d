/*
 * Trims a 4 s tone twice and then resets it. It checks the trimmed file's frame count and that
 * resetTrim brings back the earlier range and binary.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class TuneTest {

    @Test
    public void trimWritesTheRangeAndResetRestoresTheLastOne() throws Exception {
        File full = Harness.wav("tunetest.wav", 16000, 1, 4);
        File temp = new File("target/tunetest-temp.wav");
        File trim = new File("target/tunetest-trim.wav");
        Tune tune = new Tune("tunetest.wav", full.getPath(), temp.getPath());
        assertEquals(4000, tune.getLength());

        tune.trim(1000, 2500, trim.getPath());
        // 1.5 s at 16000 frames per second is 24000 frames.
        assertEquals(24000, AudioSystem.getAudioInputStream(trim).getFrameLength());
        assertTrue(temp.exists());

        File bin = new File("target/tunetest.bin");
        Files.write(bin.toPath(), new byte[] { 1, 2, 3 });
        // The binary is 3 bytes when the second trim runs and is rewritten to 1 byte afterwards,
        // so the reset can show that the 3-byte binary came back.
        tune.setBinPath(bin.getPath());
        tune.trim(0, 4000, trim.getPath());
        assertEquals(64000, AudioSystem.getAudioInputStream(trim).getFrameLength());
        Files.write(bin.toPath(), new byte[] { 9 });
        tune.resetTrim();
        assertEquals(1000, tune.getStart());
        assertEquals(2500, tune.getEnd());
        assertEquals(3, tune.getBinarySize());
    }
}
