/*
 * Holds an hour and minute as bytes and prints them zero-padded; for example, 9 and 5 give 09:05.
 */
package com.telmevo.mdbcontroller.objects;

public class Time {
	byte hours;
	byte minutes;

	public Time(byte hours, byte minutes) {
		this.hours = hours;
		this.minutes = minutes;
	}

	public byte getHours() {
		return hours;
	}

	public byte getMinutes() {
		return minutes;
	}

	@Override
	public String toString() {
		return String.format("%02d:%02d", hours, minutes);
	}
}
