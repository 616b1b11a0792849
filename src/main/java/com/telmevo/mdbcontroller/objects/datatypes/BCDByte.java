/*
 * Converts between two-digit decimal numbers and packed BCD bytes, which hold the tens digit in
 * the high nibble and the ones digit in the low nibble.
 */
package com.telmevo.mdbcontroller.objects.datatypes;

public class BCDByte {
	byte value; 
	
	public BCDByte(byte value) {
		this.value = value;
	}
	
	/**
	 * For example, 0x47 gives 4*10+7 = 47. Nibbles are not range-checked, so a nibble above 9
	 * still adds its raw value.
	 */
	public static int toNumber(byte bcdEnc) {
		byte amountTens = (byte) ((bcdEnc >> 4) & (byte) 0x0F);
		byte amountOnes = (byte) (bcdEnc & (byte) 0x0F);
		return amountTens*10+amountOnes; 
	}
	
	public static byte bcdEncode(byte left, byte right) {
		left <<= 4;
		return (byte) (left | right);
	}
	
	/**
	 * Expects a value from 0 to 99. For example, 47 splits into 4 and 7 and becomes 0x47.
	 */
	public static byte bcdEncode(byte num) {
		byte left = (byte)Math.floorDiv(num, 10);
		byte right = (byte) (num%10);
		return bcdEncode(left, right);
	}
}
