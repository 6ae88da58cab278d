package com.smarthome.chime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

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

	/**
	 * The MD5 digest of the string, as lower-case hex.
	 */
	public static String MungPass(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
