/*
 * Wraps an audio stream and passes on only the bytes between a start and an end time. The times
 * become byte offsets from the wrapped stream's sample rate, sample size and channel count. read
 * then skips up to the start once and cuts the last chunk at the end.
 */
package com.smarthome.chime;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class TrimAIS extends AudioInputStream {

    private final long startByte;
    private final long endByte;
    private final AudioInputStream stream;
    private long t_bytesRead = 0;
    private byte[] tempBuffer;

    public TrimAIS(AudioFormat audioFormat, AudioInputStream audioInputStream, long startMilli, long endMilli) {
        // The base stream is empty with unknown length; the overridden methods read the wrapped
        // stream instead.
        super(new ByteArrayInputStream(new byte[]{}), audioFormat, -1);
        this.stream = audioInputStream;
        // Milliseconds to bytes: 1500 ms at 44100 Hz, 16 bits and 2 channels gives
        // 1.5*44100*16*2/8 = 264600.
        this.startByte = (long) (((startMilli / 1000f) * stream.getFormat().getSampleRate()
                * stream.getFormat().getSampleSizeInBits()
                * stream.getFormat().getChannels()))/8;
        this.endByte = (long) (((endMilli / 1000f) * stream.getFormat().getSampleRate()
                * stream.getFormat().getSampleSizeInBits()
                * stream.getFormat().getChannels()))/8;
    }

    @Override
    public int available() throws IOException {
        // t_bytesRead counts the skipped bytes before startByte too.
        return (int) (endByte - Math.max(startByte, t_bytesRead));
    }

    @Override
    public int	read(byte[] abData, int nOffset, int nLength) throws IOException {
        if (tempBuffer == null || tempBuffer.length < nLength) {
            tempBuffer = new byte[nLength];
        }
        int bytesRead = 0;
        // Skipping stops early if skip returns 0, and reading then starts wherever the stream
        // stands.
        while (t_bytesRead < startByte) {
            bytesRead = (int) stream.skip(startByte - t_bytesRead);
            if (bytesRead == 0){
                break;
            }
            t_bytesRead += bytesRead;
            System.out.println("skipping "+t_bytesRead+",startByte="+startByte+",bytesRead="+bytesRead);
        }
        if (t_bytesRead >= endByte) {
            return -1;
        }
        bytesRead = stream.read(tempBuffer, 0, nLength);
        if (bytesRead == -1) {
            return -1;
        }
        if (bytesRead == 0) {
            return 0;
        }
        t_bytesRead += bytesRead;
        // The chunk that crosses the end is cut. With endByte 1000 and 900 bytes counted, a
        // 200-byte read is returned as 100, and the next call returns -1.
        if (t_bytesRead >= endByte) {
            bytesRead -= (t_bytesRead - endByte);
        }
        System.arraycopy(tempBuffer, 0, abData, nOffset, bytesRead);
        return bytesRead;
    }

}
