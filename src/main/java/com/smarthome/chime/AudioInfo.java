package com.smarthome.chime;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * The samples of a PCM stream (8 or 16 bits, either byte order), one array a channel, with the
 * scale factors TuneBar uses to draw them.
 */
public class AudioInfo {
	private int[][] mAudio;
	private int mMax = 0;

	public AudioInfo(AudioInputStream ais) {
		AudioFormat format = ais.getFormat();
		int channels = format.getChannels();
		int bytes = format.getSampleSizeInBits() / 8;
		boolean unsigned = format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED;
		byte[] data;
		try {
			data = ais.readAllBytes();
		} catch (Exception ex) {
			ex.printStackTrace();
			data = new byte[0];
		}
		int frames = data.length / (bytes * channels);
		mAudio = new int[channels][frames];
		int p = 0;
		for (int f = 0; f < frames; f++) {
			for (int c = 0; c < channels; c++, p += bytes) {
				int v;
				if (bytes == 2) {
					v = format.isBigEndian() ? (data[p] << 8) | (data[p + 1] & 0xff)
							: (data[p + 1] << 8) | (data[p] & 0xff);
				} else {
					v = unsigned ? (data[p] & 0xff) - 128 : data[p];
				}
				mAudio[c][f] = v;
				mMax = Math.max(mMax, Math.abs(v));
			}
		}
	}

	public int[] getAudio(int channel) {
		return mAudio[channel];
	}

	/**
	 * Pixels per sample of channel 0.
	 */
	public double getXScaleFactor(int width) {
		return (double) width / Math.max(1, mAudio[0].length);
	}

	/**
	 * Samples per pixel, at least one.
	 */
	public int getIncrement(double xScale) {
		return Math.max(1, (int) Math.ceil(1 / xScale));
	}

	/**
	 * Scales the largest sample to half the height.
	 */
	public double getYScaleFactor(int height) {
		return (height / 2.0) / Math.max(1, mMax);
	}
}
