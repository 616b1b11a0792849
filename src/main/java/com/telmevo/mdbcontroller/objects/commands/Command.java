/*
 * A named, stored message with a repeat delay and an active flag, plus a binary form for saving
 * it. serialize writes a presence flag, the message, the name as a length-prefixed byte array in
 * the platform default charset, and then the delay. deserialize reads the fields back in the same
 * order.
 */
package com.telmevo.mdbcontroller.objects.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Command {

	Message msg;
	String name;
	int schedRepDelay;
	boolean schedActive;
	
	public Command(Message msg, String name, int schedRepDelay, boolean schedActive) {
		this.msg = msg;
		this.name = name;
		this.schedRepDelay = schedRepDelay;
		this.schedActive = schedActive;
	}

	public Message getMsg() {
		return msg;
	}

	public String getName() {
		return name;
	}

	public int getSchedRepDelay() {
		return schedRepDelay;
	}

	public boolean isSchedActive() {
		return schedActive;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSchedRepDelay(int schedRepDelay) {
		this.schedRepDelay = schedRepDelay;
	}

	public void setSchedActive(boolean schedActive) {
		this.schedActive = schedActive;
	}
	
	/**
	 * The active flag is not part of the stream, so every loaded command starts inactive. An
	 * absent or null message becomes an empty Message.
	 */
	public static Command deserialize(DataInputStream dis) throws IOException {
		Message mess = null;
		if (dis.readBoolean())
			mess = Message.deserialize(dis);
		if (mess == null)
			mess = new Message();
		int nameL = dis.readInt();
		byte[] nameD = new byte[nameL];
		dis.readFully(nameD);
		String name = new String(nameD);
		int schedDelay = dis.readInt();
		return new Command(mess, name, schedDelay, false);
	}
	
	public void serialize(DataOutputStream out) throws IOException {
		if (msg != null) {
			out.writeBoolean(true);
			msg.serialize(out);
		} else {
			out.writeBoolean(false);
		}
		// Name bytes use the default charset on both the writing and the reading side, so both
		// ends must share the same charset.
		byte[] nameD = name.getBytes();
		out.writeInt(nameD.length);
		out.write(nameD);
		out.writeInt(schedRepDelay);
	}
	
}
