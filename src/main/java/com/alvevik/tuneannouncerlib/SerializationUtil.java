/*
 * Turns serializable objects into strings of lowercase letters and back. Java serialization
 * produces the bytes, and each byte is written as two letters from a to p, high nibble first. null
 * and the empty string map to each other.
 */
package com.alvevik.tuneannouncerlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtil {
	/**
	 * Read the object from a string of letters, two per byte.
	 */
	public static Object deserialize(String s) throws IOException {
		if (s != null && s.length() != 0) {
			// Any failure, such as malformed letters, a bad stream or an unknown class, is
			// rethrown as IOException with the cause attached.
			try {
				byte[] data = lettersToBytes(s);
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
				return ois.readObject();
			} catch (Exception e) {
				throw new IOException("Deserialization error: " + e.getMessage(), e);
			}

		} else {
			return null;
		}
	}
	/**
	 * Needs an even length, since an odd one makes charAt(i + 1) throw. For example, "dm" gives
	 * 0x3C: ('d' - 'a') << 4 is 48, plus 'm' - 'a' = 12.
	 */
	public static byte[] lettersToBytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			char c = s.charAt(i);
			b[i / 2] = (byte) ((c - 'a') << 4);
			c = s.charAt(i + 1);
			b[i / 2] += (c - 'a');
		}
		return b;
	}

	/**
	 * Write the object to a string of letters, two per byte.
	 */
	public static String serialize(Serializable o) throws IOException {
		if (o == null) {
			return "";
		} else {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(os);
				oos.writeObject(o);
				oos.close();
				return bytesToLetters(os.toByteArray());
			} catch (Exception e) {
				throw new IOException("Serialization error: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Masking with 0xf after the shift keeps sign bits out, so byte -1 (0xFF) becomes "pp".
	 */
	public static String bytesToLetters(byte[] bytes) {
		StringBuffer sb = new StringBuffer();

		for (int j = 0; j < bytes.length; j++) {
			sb.append((char) ('a' + ((bytes[j] >> 4) & 0xf)));
			sb.append((char) ('a' + (bytes[j] & 0xf)));
		}

		return sb.toString();
	}
}
