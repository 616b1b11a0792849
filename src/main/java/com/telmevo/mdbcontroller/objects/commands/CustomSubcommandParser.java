/*
 * Single-method hook that receives a ByteBuffer and string arguments.
 */
package com.telmevo.mdbcontroller.objects.commands;

import java.nio.ByteBuffer;

public interface CustomSubcommandParser {
	void parse(ByteBuffer buf, String[] strings);
}
