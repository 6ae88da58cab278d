package com.smarthome.chime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Small static helpers shared by the application, the flash image writer and the widgets.
 */
public class ChimeUtl {

	/**
	 * Four bytes, most significant first.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * Copies a file, replacing the target; a failure is printed, not thrown.
	 */
	public static void copyFile(String from, String to) {
		try {
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Two upper-case hex digits.
	 */
	public static String byteToString(byte b) {
		return String.format("%02X", b & 0xff);
	}

	/**
	 * Milliseconds as minutes, seconds and tenths, for example 65300 gives "1:05.3".
	 */
	public static String lenToMinSec(long ms) {
		return String.format("%d:%02d.%d", ms / 60000, (ms / 1000) % 60, (ms / 100) % 10);
	}
}
