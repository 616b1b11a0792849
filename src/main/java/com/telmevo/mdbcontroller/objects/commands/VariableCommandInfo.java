/*
 * CommandInfo subtype whose request and response options are chosen by a key byte instead of one
 * fixed list.
 */
package com.telmevo.mdbcontroller.objects.commands;

import java.util.HashMap;
import java.util.List;

public class VariableCommandInfo extends CommandInfo {
	
	public HashMap<Byte, List<Option>> varOptionsRequest;
	public HashMap<Byte, List<Option>> varOptionsResponse;

	public VariableCommandInfo(byte command_code, String commandName, String description, HashMap<Byte, List<Option>> variableOptionsReq, HashMap<Byte, List<Option>> variableOptionsResp) {
		// Fixed option lists are passed as null; the byte-keyed maps take their place.
		super(command_code, commandName, description, (List<Option>)null, (List<Option>)null);
		varOptionsRequest = variableOptionsReq;
		varOptionsResponse = variableOptionsResp;
	}

	public VariableCommandInfo(byte command_code, String commandName, String description, HashMap<Byte, List<Option>> variableOptionsReq, HashMap<Byte, CommandInfo> subcommandsResponse, boolean subOnly) {
		// Response subcommands keyed by byte go to the superclass, and varOptionsResponse stays
		// null.
		super(command_code, commandName, description, (List<Option>)null, subcommandsResponse);
		varOptionsRequest = variableOptionsReq;
	}

}
