/*
 * Holds one timestamped message frame with a direction, a type byte, a payload and an optional
 * state byte, and orders such frames by device time for delayed handling. The shared static
 * last-message fields anchor an estimate of the current device time. getDelay compares that
 * estimate against each pack's timestamp plus timeout.
 */
package com.telmevo.mdbcontroller.objects;

import com.telmevo.mdbcontroller.objects.commands.Message;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DataPack implements Delayed {

	public static final long timeout = 100000;
	public static long lastMessageTimestamp = 0; // In us
	public static long lastMessageInternalTimestamp = 0; // In nanoseconds
	
	public byte type;
	public byte direction;
	public long timestamp; // In microseconds
	public long internalTimestamp;
	public byte[] data;
	public byte state;
	public boolean hasState;
	
	public DataPack(byte direction, byte type, long timestamp, byte[] data) {
		this.type = type;
		this.direction = direction;
		this.timestamp = timestamp;
		this.data = data;
		this.hasState = false;
		// Records the local monotonic arrival time, which is independent of the device timestamp.
		this.internalTimestamp = System.nanoTime();
	}
	
	public DataPack(byte direction, byte type, long timestamp, byte[] data, byte state, boolean hasState) {
		this.type = type;
		this.direction = direction;
		this.timestamp = timestamp;
		this.data = data;
		this.state = state;
		this.hasState = hasState;
		this.internalTimestamp = System.nanoTime();
	}
	
	@Override
	public int compareTo(Delayed o) {
		if (o instanceof DataPack) {
			DataPack pack = (DataPack)o;
			// On equal timestamps an ACK sorts before a non-ACK: Boolean.compare(true, false) is
			// positive, so when only the other pack is an ACK, this pack sorts later.
			if (this.timestamp == pack.timestamp) {
				return Boolean.compare(pack.type == Message.ACK, this.type == Message.ACK); // On equal timestamps, ACKs are ordered first
			} else {
				return (int)(this.timestamp - pack.timestamp);
			}
		}
		return 0;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		if (unit == TimeUnit.NANOSECONDS) {
			// The delay is the pack's deadline minus the estimated device time now, in
			// microseconds. With timestamp 500, last device time 1000 and 2,000,000 ns elapsed
			// since then, now is 3000, so the delay is 100500 - 3000 = 97500.
			return ((this.timestamp + timeout) - (lastMessageTimestamp + ((System.nanoTime() - lastMessageInternalTimestamp) / 1000)));
		}
		// Any other unit yields 0, which reports the pack as due at once.
		return 0;
	}
	
}
