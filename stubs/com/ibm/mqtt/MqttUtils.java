/*
 * Stand-in for the MQTT v3 client library's byte helpers (com.ibm.mqtt), written from the older
 * broker's callers: array slices and length-prefixed UTF-8 strings.
 */
package com.ibm.mqtt;

import java.io.UnsupportedEncodingException;

public class MqttUtils {

	/**
	 * @return a copy of <code>len</code> bytes of <code>src</code> from <code>offset</code>
	 */
	public static byte[] SliceByteArray(byte[] src, int offset, int len) {
		byte[] ret = new byte[len];
		System.arraycopy(src, offset, ret, 0, len);
		return ret;
	}

	/**
	 * @return the string whose two-byte length starts at <code>b[0]</code>
	 */
	public static String UTFToString(byte[] b) {
		return UTFToString(b, 0);
	}

	/**
	 * @return the string whose two-byte length starts at <code>b[offset]</code>
	 */
	public static String UTFToString(byte[] b, int offset) {
		int len = ((b[offset] & 0xff) << 8) + (b[offset + 1] & 0xff);
		try {
			return new String(b, offset + 2, len, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b, offset + 2, len);
		}
	}

	/**
	 * @return the string as a two-byte length followed by its UTF-8 bytes
	 */
	public static byte[] StringToUTF(String s) {
		byte[] str;
		try {
			str = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			str = s.getBytes();
		}
		byte[] ret = new byte[str.length + 2];
		ret[0] = (byte) ((str.length >>> 8) & 0xff);
		ret[1] = (byte) (str.length & 0xff);
		System.arraycopy(str, 0, ret, 2, str.length);
		return ret;
	}
}
