/*
 * Describes one command code: its name, its description, and how its request and response bodies
 * break down. Each body is described either as an ordered option list or as a map from a
 * subcommand byte to a nested CommandInfo, and the nesting lets the description form a tree of any
 * depth. Option pairs a display type with a name and renders a parsed value as text according to
 * that type. The constructors differ only in which fields they fill; the fields they skip stay
 * null, zero or false. setSubcommands switches a node from options to response subcommands.
 */
package com.telmevo.mdbcontroller.objects.commands;

import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.datatypes.HexByte;
import com.telmevo.mdbcontroller.objects.datatypes.HexShort;

import java.util.HashMap;
import java.util.List;

public class CommandInfo implements Comparable {

	/**
	 * One field of a request or response body. type is either a Class, which picks a formatting
	 * rule in getValue, or any other object, in which case values are shown with toString.
	 */
	public static class Option {
		public Object type;
		public String name;
		public String description;
		
		public Option(Object type, String name, String description){
			this.type = type;
			this.name = name;
			this.description = description;
		}
		
		/**
		 * obj must match the Class in type, or the cast throws. Integer types print as unsigned
		 * decimal, so a Byte of -1 shows as 255. HexByte and HexShort print as hex, so a Short of
		 * 0x1234 shows as "0x12 0x34". byte[] prints as space-separated hex, and classes not
		 * listed fall back to toString.
		 */
		public String getValue(Object obj) {
			if (!(type instanceof Class)) {
				return obj.toString();
			} else {
				if (type.equals(Byte.class)) {
					Byte b = (Byte)obj;
					return Byte.toUnsignedInt(b) + "";
				} else if (type.equals(HexByte.class)) {
					Byte b = (Byte)obj;
					return Utils.byteToHex(b) + "";
				} else if (type.equals(Short.class)) {
					Short b = (Short)obj;
					return Short.toUnsignedInt(b) + "";
				} else if (type.equals(HexShort.class)) {
					Short b = (Short)obj;
					return Utils.shortToHex(b) + "";
				} else if (type.equals(Integer.class)) {
					Integer b = (Integer)obj;
					return Integer.toUnsignedLong(b) + "";
				} else if (type.equals(Long.class)) {
					Long b = (Long)obj;
					return Long.toUnsignedString(b) + "";
				} else if (type.equals(byte[].class)) {
					byte[] data = (byte[])obj;
					return Utils.byteArrayToString(data);
				}
				return obj.toString();
			}
		}
	}
	
	/**
	 * Byte counts kept per direction; constructors that do not take them leave them at 0.
	 */
	int skipBytesRequest;
	int skipBytesResponse;
	
	public int getSkipBytesRequest() {
		return skipBytesRequest;
	}

	public int getSkipBytesResponse() {
		return skipBytesResponse;
	}

	public void setSkipBytesRequest(int skipBytesRequest) {
		this.skipBytesRequest = skipBytesRequest;
	}

	public void setSkipBytesResponse(int skipBytesResponse) {
		this.skipBytesResponse = skipBytesResponse;
	}

	byte code;
	String name;
	String description;
	List<Option> optionsRequest;
	List<Option> optionsResponse;
	/**
	 * Keyed by subcommand byte; each value describes that subcommand and may hold its own
	 * subcommands.
	 */
	HashMap<Byte, CommandInfo> subcommandsRequest;
	HashMap<Byte, CommandInfo> subcommandsResponse;
	CustomSubcommandParser custSubCmdRespParser;
	/**
	 * Set only by the six-argument constructor or by the setter.
	 */
	boolean cycleTillNoRemaining = false;
	
	/**
	 * Fills the option lists only; the subcommand maps and the parser stay null.
	 */
	public CommandInfo(byte code, String name, String description, List<Option> optionsRequest, List<Option> optionsResponse) {
		this.code = code;
		this.name = name;
		this.description = description;
		this.optionsRequest = optionsRequest;
		this.optionsResponse = optionsResponse;
	}
	
	public CommandInfo(byte code, String name, String description, HashMap<Byte, CommandInfo> subcommandsResponse) {
		this.code = code;
		this.name = name;
		this.description = description;
		this.subcommandsResponse = subcommandsResponse;
	}
	
	/**
	 * The only constructor that sets cycleTillNoRemaining; the trailing boolean is not stored.
	 */
	public CommandInfo(byte code, String name, String description, HashMap<Byte, CommandInfo> subcommandsResponse, boolean cycleTillNoRemaining, boolean b) {
		this.code = code;
		this.name = name;
		this.description = description;
		this.subcommandsResponse = subcommandsResponse;
		this.cycleTillNoRemaining = cycleTillNoRemaining;
	}
			
	/**
	 * The same as the five-argument list form, plus the per-direction skip counts.
	 */
	public CommandInfo(byte code, String name, String description, List<Option> optionsRequest, List<Option> optionsResponse, int skipBytesRequest, int skipBytesResponse) {
		this.skipBytesRequest = skipBytesRequest;
		this.skipBytesResponse = skipBytesResponse;
		this.code = code;
		this.name = name;
		this.description = description;
		this.optionsRequest = optionsRequest;
		this.optionsResponse = optionsResponse;
	}
	
	public CommandInfo(byte code, String name, String description, HashMap<Byte, CommandInfo> subcommandsResponse, int skipBytesRequest, int skipBytesResponse) {
		this.skipBytesRequest = skipBytesRequest;
		this.skipBytesResponse = skipBytesResponse;
		this.code = code;
		this.name = name;
		this.description = description;
		this.subcommandsResponse = subcommandsResponse;
	}
	
	public CommandInfo(byte code, String name, String description, List<Option> optionsRequest, HashMap<Byte, CommandInfo> subcommandsResponse, int skipBytesRequest, int skipBytesResponse) {
		this.skipBytesRequest = skipBytesRequest;
		this.skipBytesResponse = skipBytesResponse;
		this.code = code;
		this.name = name;
		this.description = description;
		this.subcommandsResponse = subcommandsResponse;
		this.optionsRequest = optionsRequest;
	}

	/**
	 * Unlike the four-argument form, this one stores the map as request subcommands and leaves the
	 * response side unset; the boolean is not stored.
	 */
	public CommandInfo(byte code, String name, String description, HashMap<Byte, CommandInfo> subcommandsRequest, boolean b) {
		this.code = code;
		this.name = name;
		this.description = description;
		this.subcommandsRequest = subcommandsRequest;
	}
	
	public CommandInfo(byte code, String name, String description, List<Option> optionsRequest, HashMap<Byte, CommandInfo> subcommandsResponse) {
		this.code = code;
		this.name = name;
		this.description = description;
		this.optionsRequest = optionsRequest;
		this.subcommandsResponse = subcommandsResponse;
	}
	
	/**
	 * Pairs a custom response parser with response subcommands; the request side stays unset.
	 */
	public CommandInfo(byte code, String name, String description, CustomSubcommandParser custSubCmdRespParser, HashMap<Byte, CommandInfo> subcommandsResponse) {
		this.code = code;
		this.name = name;
		this.description = description;
		this.custSubCmdRespParser = custSubCmdRespParser;
		this.subcommandsResponse = subcommandsResponse;
	}
	
	public byte getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		// Escapes angle brackets as HTML entities, so "a<b" becomes "a&lt;b". It throws if
		// description is null.
		return description.replace(">", "&gt;").replace("<", "&lt;");
	}

	public List<Option> getOptionsResponse() {
		return optionsResponse;
	}
	
	public List<Option> getOptionsRequest() {
		return optionsRequest;
	}
	
	public HashMap<Byte, CommandInfo> getSubcommandsResponse() {
		return subcommandsResponse;
	}
	
	public HashMap<Byte, CommandInfo> getSubcommandsRequest() {
		return subcommandsRequest;
	}
	
	public void setCode(byte code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOptions(List<Option> optionsRequest, List<Option> optionsResponse) {
		this.optionsRequest = optionsRequest;
		this.optionsResponse = optionsResponse;
	}

	/**
	 * Makes this node parse its response by subcommands: both option lists are cleared, while the
	 * request subcommands are left as they were.
	 */
	public void setSubcommands(HashMap<Byte, CommandInfo> subcommands) {
		subcommandsResponse = subcommands;
		optionsRequest = null;
		optionsResponse = null;
	}
	
	public CustomSubcommandParser getCustSubCmdRespParser() {
		return custSubCmdRespParser;
	}

	public void setCustSubCmdRespParser(CustomSubcommandParser custSubCmdRespParser) {
		this.custSubCmdRespParser = custSubCmdRespParser;
	}
	
	public boolean isCycleTillNoRemaining() {
		return cycleTillNoRemaining;
	}

	public void setCycleTillNoRemaining(boolean cycleTillNoRemaining) {
		this.cycleTillNoRemaining = cycleTillNoRemaining;
	}

	@Override
	public String toString() {
		// Renders as "Name (0x0A)".
		return getName() + " (" + Utils.byteToHex(code) + ")";
	}

	@Override
	public int compareTo(Object o) {
		// An argument that is not a CommandInfo throws ClassCastException.
		CommandInfo inf = (CommandInfo)o;
		// Compares codes as unsigned values, so 0x80 (byte -128) sorts after 0x01: 128 - 1 = 127.
		return Byte.toUnsignedInt(code) - Byte.toUnsignedInt(inf.code);
	}
	
}
