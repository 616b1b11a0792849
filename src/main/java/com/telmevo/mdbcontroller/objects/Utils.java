/*
 * Static helpers for reading and setting bits, swapping byte order, and converting between bytes
 * and uppercase hex text.
 */
package com.telmevo.mdbcontroller.objects;

public class Utils {

	public static int getBit(int n, int k) {
		return ((n >> k) & 1);
	}
	
	/**
	 * v is shifted in without masking, so it must be 0 or 1. For example, setBit(0b1010, 0, 1)
	 * clears bit 0 and then ORs in 1, giving 0b1011.
	 */
	public static int setBit(int n, int k, int v) {
		int val = v << k;
		n = (n & ~(1 << k)) | val;
		return n;
	}
	
	public static String byteToHex(byte data) {
		return "0x" + String.format("%02X", data);
	}

	public static String byteToHexWithoutPrefix(byte data) {
		return String.format("%02X", data);
	}

	public static String shortToHexWithoutPrefix(short data) {
		return String.format("%04X", data);
	}
	
	/**
	 * Splits the value into the high byte and then the low byte, each with its own prefix: 0x1234
	 * gives "0x12 0x34".
	 */
	public static String shortToHex(short value) {
		byte b1 = (byte)((value >> 8) & 0xFF);
		byte b2 = (byte)(value & 0xFF);
		return "0x" + String.format("%02X", b1) + " 0x" + String.format("%02X", b2);
	}
	
	/**
	 * Reverses the four bytes, so 0x11223344 becomes 0x44332211.
	 */
	public static int flipInt(int i) {
		return ( ( (i>> 24) & 0xff) | // move byte 3 to byte 0
		( (i<< 8) & 0xff0000) | // move byte 1 to byte 2
		( (i>> 8) & 0xff00) | // move byte 2 to byte 1
		( (i<< 24)&0xff000000) // byte 0 to byte 3
	);
	}
	
	/**
	 * Hex digits accepted in either case; the parsers use this string as their validity check.
	 */
	final public static String hexString = "0123456789ABCDEFabcdef";

	public static String byteArrayToString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02X ", data[i]));
		}
		return sb.toString();
	}
	
	public static String byteArrayToStringNoSpace(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}
	
	/**WARNING! Will remove invalid bytes!*/
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[Math.floorDiv(len, 2)];
		int pointer = 0;
		// Reads aligned two-character pairs. A pair containing any non-hex character is dropped
		// whole, and a trailing odd character is ignored, so "0AzZ1F" gives {0x0A, 0x1F}.
		for (int i = 0; i < data.length * 2; i += 2) {
			if (hexString.contains(s.charAt(i) + "") && hexString.contains(s.charAt(i + 1) + "")) {
				data[pointer] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
				pointer++;
			}
		}
		// Trims the buffer to the number of valid pairs.
		byte[] outputData = new byte[pointer];
		System.arraycopy(data, 0, outputData, 0, outputData.length);
		return outputData;
	}
	
	/**
	 * Fills a fixed-size array. Input beyond arrLength bytes is ignored, a short input leaves
	 * trailing zeros, and an invalid pair leaves 0 at its own position instead of shifting the
	 * later bytes.
	 */
	public static byte[] hexStringToByteArray(String s, int arrLength) {
		int len = s.length();
		byte[] data = new byte[arrLength];
		for (int i = 0; i < Math.min(Math.floorDiv(len, 2), arrLength) * 2; i += 2) {
			if (hexString.contains(s.charAt(i) + "") && hexString.contains(s.charAt(i + 1) + "")) {
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
			}
		}
		return data;
	}
	
}
