package com.telmevo.mdbcontroller.dfu;

/** DFU 1.1 GET_STATUS answer: bStatus, bwPollTimeout (3 bytes little-endian), bState, iString. */
public class DfuStatus {

	/** DFU 1.1 device states, in bState order. */
	public enum State {
		APP_IDLE, APP_DETACH, DFU_IDLE, DFU_DOWNLOAD_SYNC, DFU_DOWNLOAD_BUSY, DFU_DOWNLOAD_IDLE, DFU_MANIFEST_SYNC, DFU_MANIFEST, DFU_MANIFEST_WAIT_RESET, DFU_UPLOAD_IDLE, DFU_ERROR
	}

	private final int status;
	private final int pollTimeout;
	private final State state;

	public DfuStatus(byte data[]) {
		status = data[0] & 0xFF;
		pollTimeout = (data[1] & 0xFF) | (data[2] & 0xFF) << 8 | (data[3] & 0xFF) << 16;
		state = State.values()[data[4] & 0xFF];
	}

	/** bStatus 0x00 (OK) */
	public boolean isOK() {
		return status == 0;
	}

	/** Milliseconds to wait before the next GET_STATUS */
	public int getPollTimeout() {
		return pollTimeout;
	}

	public State getState() {
		return state;
	}
}
