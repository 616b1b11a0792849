/*
 * Models one captured bus message and converts it between raw bytes and displayable text. A
 * request is decoded from a byte buffer in three steps: read a header byte, look up the device,
 * then walk a tree of command, sub-command and sub-sub-command descriptors that decides which
 * typed options to read. A response is decoded the same way against a device and command the
 * caller supplies. Each decoded option is kept both as display text and as a typed value in two
 * insertion-ordered maps, and bake or bakeResponse then renders HTML labels for device, command
 * and options. Parse problems set bits in a state byte that become HTML error text, and the
 * serialize methods write the typed values or a compact record back out.
 */
package com.telmevo.mdbcontroller.objects.commands;

import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.OptionSerializeException;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo.Option;
import com.telmevo.mdbcontroller.objects.datatypes.HexByte;
import com.telmevo.mdbcontroller.objects.datatypes.HexShort;
import com.telmevo.mdbcontroller.objects.datatypes.None;
import com.telmevo.mdbcontroller.objects.datatypes.SmallByte;
import com.telmevo.mdbcontroller.objects.datatypes.custom.OptionType;
import com.telmevo.mdbcontroller.objects.datatypes.text.BigLong;
import com.telmevo.mdbcontroller.objects.datatypes.text.BigShort;
import com.telmevo.mdbcontroller.objects.datatypes.text.String10;
import com.telmevo.mdbcontroller.objects.datatypes.text.String20;
import com.telmevo.mdbcontroller.objects.datatypes.text.String6;
import com.telmevo.mdbcontroller.objects.datatypes.text.TwoChar;
import com.telmevo.mdbcontroller.objects.devices.DeviceInfo;
import com.telmevo.mdbcontroller.objects.devices.DeviceManager;
import com.telmevo.mdbcontroller.objects.devices.Header;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Ordered by timestamp, with ACK messages placed before others that share the same timestamp; see
 * compareTo.
 */
public class Message implements Comparable<Message>{
	/**
	 * Record type codes written by serialize(DataOutputStream) and read by deserialize: each
	 * handshake kind is stored as its code alone, while NORM is followed by a length and the raw
	 * bytes.
	 */
	public static final byte ACK=0;
	public static final byte RET=1;
	public static final byte NAK=2;
	public static final byte NORM=3;
	public static final byte RESET=4;
	
	/**
	 * DIR_OUT is set by the buffer-only constructor that decodes requests; DIR_IN is set by the
	 * constructor that decodes responses against a known command.
	 */
	public static final byte DIR_IN=0;
	public static final byte DIR_OUT=1;
	
	
	/**
	 * Bit positions inside the state byte, not values; setStateByte turns bits 0, 1, 2 and 5 into
	 * error lines, e.g. formatError sets 1<<5 = 32.
	 */
	public static final byte ERR_MODE=0;
	public static final byte ERR_CHECKSUM=1;
	public static final byte ERR_TIMEOUT=2;
	public static final byte ERR_FRAMING=3;
	public static final byte ERR_COMMAND_FORMAT=5;
	
	/**
	 * Top-level command of the request; for a response it is the cmd argument even when a
	 * sub-command descriptor is used for decoding.
	 */
	CommandInfo masterCmd;
	/**
	 * Payload length that selected a variable option layout, set only when a request is decoded
	 * through a VariableCommandInfo; zero otherwise.
	 */
	int length;
	
	/**
	 * getNiceTimestamp treats this as microseconds, dividing by 1,000,000 for seconds.
	 */
	long timestamp;
	byte direction;
	/**
	 * The buffer constructors keep the buffer's entire backing array, header byte included;
	 * serialize() replaces it with the trimmed encoding.
	 */
	byte[] rawData;
	
	
	/**
	 * Decoded from the first byte of a request; stays null for responses and for messages built by
	 * the field constructor.
	 */
	Header header;
	DeviceInfo device;
	/**
	 * Descriptor used for naming and decoding: in requests the top-level command, in responses the
	 * sub-command when one was passed. A null value makes the response constructor dump the
	 * payload as raw bytes.
	 */
	CommandInfo command;
	CommandInfo subCommand;
	CommandInfo subSubCommand;
	
	/**
	 * Both maps are LinkedHashMaps, so options keep the order they were parsed in; bake uses that
	 * order for display and serialize() for writing. options holds display text ('?' for options
	 * that were not read), optionsObj the typed values.
	 */
	HashMap<Option,String> options=new LinkedHashMap<Option, String>();
	HashMap<Option,Object> optionsObj=new LinkedHashMap<Option, Object>();
	
	
	
	/**
	 * Short labels and tooltip-style descriptions, mostly wrapped in <html> tags by bake,
	 * bakeResponse or the fallback paths.
	 */
	String textDevice;
	String descDevice;
	String textCommand;
	String descCommand;
	String textOptions;
	String descOptions;
	
	/**
	 * HTML list of error names built from state; null while no reported bit is set.
	 */
	String error;
	byte state=0;
	public String getError() {
		return error;
	}
	/**
	 * The new bits are ORed into the existing state, so flags only accumulate, and error is
	 * rebuilt from scratch on each call. Example: with state 2 (checksum), formatError passes
	 * 32|2, giving state 34 and error '<html>Checksum ERROR<br>Command format ERROR</html>'.
	 */
	public void setStateByte(byte state) {
		state|=this.state;
		error=null;
		this.state = state;
		// Each check tests one bit; the first match opens the <html> tag and later matches are
		// separated by <br>, in the order mode, checksum, timeout, command format.
		if(((state>>ERR_MODE)&0x1)==1){
			if(error==null)error="<html>";
			else error+="<br>";
			error+="Mode ERROR";
		}
		if(((state>>ERR_CHECKSUM)&0x1)==1){
			if(error==null)error="<html>";
			else error+="<br>";
			error+="Checksum ERROR";
		}
		if(((state>>ERR_TIMEOUT)&0x1)==1){
			if(error==null)error="<html>";
			else error+="<br>";
			error+="Timeout ERROR";
		}
		if(((state>>ERR_COMMAND_FORMAT)&0x1)==1){
			if(error==null)error="<html>";
			else error+="<br>";
			error+="Command format ERROR";
		}
		if(error!=null){
			error+="</html>";
		}
	}
	/**
	 * Builds a message from parts that are already known, with no byte decoding. bake() then fills
	 * the device and command labels and overwrites textOptions, so the textOptions argument is
	 * replaced. A null options map is accepted because bake checks for it; optionsObj stays empty.
	 */
	public Message(long timestamp, byte direction, byte[] rawData,
			CommandInfo masterCmd, CommandInfo command, CommandInfo subCommand,
			HashMap<Option, String> options, String textOptions,
			DeviceInfo dev) {
		this.timestamp = timestamp;
		this.direction = direction;
		this.rawData = rawData;
		this.command = command;
		this.masterCmd = masterCmd;
		this.subCommand = subCommand;
		this.options = options;
		this.textOptions = textOptions;
		device = dev;
		bake();
	}
	/**
	 * Empty message whose fields are set through the setters; serialize() reads device and
	 * command, so both must be set before calling it.
	 */
	public Message() {
		super();
	}
	/**
	 * Marks the message as malformed by setting bit ERR_COMMAND_FORMAT. It is called for unknown
	 * sub-command codes, options that fail to parse, leftover bytes and payload lengths that match
	 * no variable layout.
	 */
	public void formatError(){
		setStateByte((byte)(state|(1<<ERR_COMMAND_FORMAT)));
	}
	/**
	 * Decodes a request. The first byte is the header, which gives the device and command codes.
	 * At each descriptor level, skipBytesRequest bytes are skipped first. Then the level picks an
	 * option list by payload length (VariableCommandInfo), reads a fixed option list, reads one
	 * more byte as a sub-command code, or expects no more data. Bytes left after the chosen layout
	 * flag a command format error. Unknown devices or commands keep their hex codes and show the
	 * rest of the buffer as raw text.
	 */
	public Message(long timestamp, ByteBuffer buf){
		this.timestamp = timestamp;
		this.direction = DIR_OUT;
		// buf.array() requires an array-backed buffer and returns the whole backing array, not
		// only the bytes from the current position.
		rawData=buf.array();
		header=new Header(buf.get());
		// Device lookup by the code taken from the header; a miss leads to the raw-dump branch
		// below.
		device=DeviceManager.devices.get(header.device);
		try{
			if(device==null){
				textDevice=Utils.byteToHex(header.device);
				descDevice="Undefined device";
				textCommand=Utils.byteToHex(header.command);
				descCommand="Undefined command";
				// Copies everything after the header so the undecoded payload is still shown.
				byte raw[]=new byte[buf.remaining()];
				buf.get(raw);
				textOptions="Raw data="+Utils.byteArrayToString(raw);
					
			}else{
				textDevice=device.getName();
				descDevice=device.getDescription();
				command=device.getCommands().get(header.command);
				// Logs at level 3 the command code and the resolved descriptor, which is null when
				// the code is unknown.
				Logger.log(3, "Message-Parsing", "Command "+header.command+" "+command);
				if(command!=null){
					masterCmd=command;
					// Skips the bytes the descriptor does not decode before its options start.
					buf.position(buf.position()+command.skipBytesRequest);
					if(command instanceof VariableCommandInfo){
						VariableCommandInfo vrci = (VariableCommandInfo) command;
						// Variable layouts are keyed by payload length. The search starts at the
						// number of bytes left and steps down until a key matches, so the longest
						// layout that fits is chosen. Example: with 5 bytes left and keys 3 and 6,
						// it tries 5, 4, then 3 and takes the 3-byte list. Any bytes its options
						// leave unread then flag a format error. The count is cast to byte, so 128
						// or more bytes wraps negative and goes straight to the hint.
						byte i=(byte) buf.remaining();
						List<Option> options;
						while(true){
							// No layout at or below the available length: flag the error and show
							// every known layout with '?' values in place of options.
							if(i<0){
								formatError();
								bakeMultipleRequestHint(vrci.varOptionsRequest);
								return;

							}
							options=vrci.varOptionsRequest.get(i);
							i--;
							if(options!=null)break;
						}
						// i was decremented once past the matching key, so i+1 restores that key.
						length=i+1;
						// After the first option fails, the remaining options are only listed as
						// '?' and are not read, so only one format error is raised and no further
						// bytes are consumed.
						boolean error=false;
						for(Option o:options){
							if(error){
								this.options.put(o, "?");
								continue;
							}
							if(!parseOption(o, buf)){
								this.options.put(o, "?");
								formatError();
								error=true;
							}
						}
						// Bytes not consumed by the layout mean the frame does not match the
						// descriptor.
						if(buf.remaining()>0){
							formatError();
						}
						bake();
						return;
					}else
					if(command.optionsRequest!=null){
						boolean error=false;
						for(Option o:command.optionsRequest){
							if(error){
								this.options.put(o, "?");
								continue;
							}
							if(!parseOption(o, buf)){
								this.options.put(o, "?");
								formatError();
								error=true;
							}
						}
						if(buf.remaining()>0){
							formatError();
						}
						bake();
						return;
					}else
					if(command.subcommandsRequest!=null){
						subCommand=command.subcommandsRequest.get(buf.get());
						if(subCommand==null){
							formatError();
							bake();
							return;
						}
						// The sub-command level repeats the four choices of the top level, using
						// its own skip count.
						buf.position(buf.position()+subCommand.skipBytesRequest);
						if(subCommand instanceof VariableCommandInfo){
							VariableCommandInfo vrci = (VariableCommandInfo) subCommand;
							byte i=(byte) buf.remaining();
							List<Option> options;
							while(true){
								if(i<0){
									formatError();
									bakeMultipleRequestHint(vrci.varOptionsRequest);
									return;
								}
								options=vrci.varOptionsRequest.get(i);
								i--;
								if(options!=null)break;
							}
							length=i+1;
							boolean error=false;
							for(Option o:options){
								if(error){
									this.options.put(o, "?");
									continue;
								}
								if(!parseOption(o, buf)){
									this.options.put(o, "?");
									formatError();
									error=true;
								}
							}
							if(buf.remaining()>0){
								formatError();
							}
							bake();
							return;
						}else
						if(subCommand.optionsRequest!=null){

							boolean error=false;
							for(Option o:subCommand.optionsRequest){
								if(error){
									this.options.put(o, "?");
									continue;
								}
								if(!parseOption(o, buf)){
									this.options.put(o, "?");
									formatError();
									error=true;
								}
							}
							if(buf.remaining()>0){
								formatError();
							}
							bake();
							return;
						}else
						if(subCommand.subcommandsRequest!=null){
							subSubCommand=subCommand.subcommandsRequest.get(buf.get());
							if(subSubCommand==null){
								formatError();
								bake();
								return;
							}
							buf.position(buf.position()+subSubCommand.skipBytesRequest);
							if(subSubCommand instanceof VariableCommandInfo){
								VariableCommandInfo vrci = (VariableCommandInfo) subSubCommand;
								byte i=(byte) buf.remaining();
								List<Option> options;
								while(true){
									if(i<0){
										formatError();
										bakeMultipleRequestHint(vrci.varOptionsRequest);
										return;
									}
									options=vrci.varOptionsRequest.get(i);
									i--;
									if(options!=null)break;
								}
								length=i+1;
								boolean error=false;
								for(Option o:options){
									if(error){
										this.options.put(o, "?");
										continue;
									}
									if(!parseOption(o, buf)){
										this.options.put(o, "?");
										formatError();
										error=true;
									}
								}
								if(buf.remaining()>0){
									formatError();
								}
								bake();
								return;
							}else
							if(subSubCommand.optionsRequest!=null){
								boolean error=false;
								for(Option o:subSubCommand.optionsRequest){
									if(error){
										this.options.put(o, "?");
										continue;
									}
									if(!parseOption(o, buf)){
										this.options.put(o, "?");
										formatError();
										error=true;
									}
								}
								if(buf.remaining()>0){
									formatError();
								}
								bake();
								return;
							}else{
								if(buf.remaining()>0){
									formatError();
								}
								bake();
								return;
							}
						}else{
							if(buf.remaining()>0){
								formatError();
							}
							bake();
							return;
						}
					}else{
						// Command with no request options and no sub-commands: any payload byte is
						// a format error.
						if(buf.remaining()>0){
							formatError();
						}
						bake();
						return;
					}
				}else{
					// Known device but unknown command code: the same raw dump as for an unknown
					// device, with the device labels already set.
					textCommand=Utils.byteToHex(header.command);
					descCommand="Undefined command";
					byte raw[]=new byte[buf.remaining()];
					buf.get(raw);
					textOptions="Raw data="+Utils.byteArrayToString(raw);
				}
			}
		}catch(Exception e){
			// Any exception during decoding lands here, for example a buffer underflow from
			// buf.get. The labels are rebuilt from whatever was resolved, and the unread rest of
			// the buffer is shown raw.
			e.printStackTrace();
			if(getDevice()==null){
				textDevice=Utils.byteToHex(header.device);
				descDevice="Undefined device";
			}else{
				textDevice=device.getName();
				descDevice=device.getDescription();
			}
			if(getCommand()==null){
				textCommand=Utils.byteToHex(header.command);
				descCommand="Undefined command";
			}else{
				// Builds the same 'name | name' text and HTML name-description lines as bake, but
				// without word wrapping.
				textCommand="";
				descCommand="<html>";
				if(getCommand()!=null){
					textCommand+=getCommand().getName();
					descCommand+=getCommand().getName()+" - "+ getCommand().getDescription();
				}
				if(getSubCommand()!=null){
					textCommand+=" | "+getSubCommand().getName();
					descCommand+="<br>"+getSubCommand().getName()+" - "+getSubCommand().getDescription();
				}
				if(getSubSubCommand()!=null){
					textCommand+=" | "+getSubSubCommand().getName();
					descCommand+="<br>"+getSubSubCommand().getName()+" - "+getSubSubCommand().getDescription();	
				}
				descCommand+="</html>";
			}
			// Reads only from the current position, so bytes already consumed by parsed options
			// are not repeated.
			byte raw[]=new byte[buf.remaining()];
			buf.get(raw);
			textOptions="Raw data="+Utils.byteArrayToString(raw);
		}
	}
	/**
	 * Decodes a response to an earlier request whose device and command are passed in; no header
	 * byte is read. When subCmd is given it becomes the descriptor. The same variable, fixed and
	 * nested sub-command choices are then made using the response tables and skipBytesResponse,
	 * and leftover bytes are not checked. A custom parser can fill the labels instead. A
	 * descriptor with none of these is treated as ACK-only.
	 */
	public Message(DeviceInfo dev, CommandInfo cmd, CommandInfo subCmd, long timestamp, ByteBuffer buf){
		this.timestamp = timestamp;
		this.direction = DIR_IN;
		rawData=buf.array();
		device=dev;
		masterCmd=cmd;
		try{
			// command holds the most specific known descriptor; masterCmd keeps the top-level one.
			if(subCmd!=null)command=subCmd;
			else command=cmd;
			buf.position(buf.position()+command.skipBytesResponse);
			// A VariableCommandInfo without varOptionsResponse falls through to the fixed, nested
			// and custom checks below.
			if(command instanceof VariableCommandInfo && ((VariableCommandInfo) command).varOptionsResponse!=null){
				VariableCommandInfo vrci = (VariableCommandInfo) command;
				// The same longest-fitting-length search as in the request constructor, but length
				// is not recorded.
				byte i=(byte) buf.remaining();
				List<Option> options;
				while(true){
					if(i<0){
						formatError();
						bakeMultipleResponseHint(vrci.varOptionsResponse);
						return;

					}
					options=vrci.varOptionsResponse.get(i);
					i--;
					if(options!=null)break;
				}
				boolean error=false;
				for(Option o:options){
					if(error){
						this.options.put(o, "?");
						continue;
					}
					if(!parseOption(o, buf)){
						this.options.put(o, "?");
						formatError();
						error=true;
					}
				}
				bakeResponse();
				return;
			}else
			if(command.optionsResponse!=null){
				boolean error=false;
				for(Option o:command.optionsResponse){
					if(error){
						this.options.put(o, "?");
						continue;
					}
					if(!parseOption(o, buf)){
						this.options.put(o, "?");
						formatError();
						error=true;
					}
				}
				bakeResponse();
				return;
			}else
			if(command.subcommandsResponse!=null){
				// In a response, the sub-command code is the first byte after skipBytesResponse.
				subCommand=command.subcommandsResponse.get(buf.get());
				// Unknown sub-command code: the error is flagged and the method returns without
				// baking, so the command and option labels stay null.
				if(subCommand==null){
					formatError();
					return;
				}
				buf.position(buf.position()+subCommand.skipBytesResponse);
				if(subCommand instanceof VariableCommandInfo){
					VariableCommandInfo vrci = (VariableCommandInfo) subCommand;
					byte i=(byte) buf.remaining();
					List<Option> options;
					while(true){
						if(i<0){
							formatError();
							bakeMultipleResponseHint(vrci.varOptionsResponse);
							return;
						}
						options=vrci.varOptionsResponse.get(i);
						i--;
						if(options!=null)break;
					}
					boolean error=false;
					for(Option o:options){
						if(error){
							this.options.put(o, "?");
							continue;
						}
						if(!parseOption(o, buf)){
							this.options.put(o, "?");
							formatError();
							error=true;
						}
					}
					bakeResponse();
					return;
				}else
				if(subCommand.optionsResponse!=null){
					// This level stops at the first failed option and does not fill the remaining
					// options with '?'.
					for(Option o:subCommand.optionsResponse){
						if(!parseOption(o, buf)){
							formatError();
							break;
						}
					}
					bakeResponse();
					return;
				}else
				if(subCommand.subcommandsResponse!=null){
					subSubCommand=subCommand.subcommandsResponse.get(buf.get());
					if(subSubCommand==null){
						formatError();
						return;
					}
					buf.position(buf.position()+subSubCommand.skipBytesResponse);
					if(subSubCommand instanceof VariableCommandInfo){
						VariableCommandInfo vrci = (VariableCommandInfo) subSubCommand;
						byte i=(byte) buf.remaining();
						List<Option> options;
						while(true){
							if(i<0){
								formatError();
								bakeMultipleResponseHint(vrci.varOptionsResponse);
								return;
							}
							options=vrci.varOptionsResponse.get(i);
							i--;
							if(options!=null)break;
						}
						boolean error=false;
						for(Option o:options){
							if(error){
								this.options.put(o, "?");
								continue;
							}
							if(!parseOption(o, buf)){
								this.options.put(o, "?");
								formatError();
								error=true;
							}
						}
						bakeResponse();
						return;
					}else
					if(subSubCommand.optionsResponse!=null){
						boolean error=false;
						for(Option o:subSubCommand.optionsResponse){
							if(error){
								this.options.put(o, "?");
								continue;
							}
							if(!parseOption(o, buf)){
								this.options.put(o, "?");
								formatError();
								error=true;
							}
						}
						bakeResponse();
						return;
					}else{
						bakeResponse();
						return;
					}
				}else{
					bakeResponse();
					return;
				}
			}else
			if(command.custSubCmdRespParser !=null){
				String data[] = new String[4];
				command.custSubCmdRespParser.parse(buf,data);
				this.textOptions = data[0];
				this.descOptions = data[1];
				this.textCommand = data[2];
				this.descCommand = data[3];
				if(buf.hasRemaining() &&
						command.subcommandsResponse!=null && 
						subCommand.optionsResponse!=null){
					for(Option o:subCommand.optionsResponse){
						parseOption(o, buf);
					}
					bakeResponse();
					return;
				}
			}else{
				// No response table, parser or sub-commands. The message is flagged and explained
				// in the option labels, and command is nulled so the block after the try appends
				// the payload as raw data.
				formatError();
				textOptions="<html>⚠ ACK only command | </html>";
				descOptions="<html>Previous command should only be <b>ACK</b>ed, it doesn't support any other responses</html>";
				command=null;
			}
		}catch(Exception e){
			// Exceptions raised before a command is resolved are left to the raw dump below.
			if(command!=null){
				e.printStackTrace();
				formatError();
				bakeResponse();
			}
		}
		// Runs for unresolved or ACK-only responses; the raw text is appended to any hint already
		// set, such as the ACK-only label.
		if(getCommand()==null){
			byte raw[]=new byte[buf.remaining()];
			buf.get(raw);
			if(textOptions==null)textOptions="Raw data="+Utils.byteArrayToString(raw);
			else textOptions+="Raw data="+Utils.byteArrayToString(raw);
		}
	}
	/**
	 * Lists every candidate variable layout when the payload length matched none. Keys are probed
	 * from 0 to 37 in ascending order, with the byte counter boxed to Byte to match the map keys.
	 * A map {2:[a], 4:[b,c]} gives 'Command length=2' with a=?, then 'Command length=4' with b=?
	 * and c=?. bake runs first so the command labels are set; both option labels are then
	 * overwritten.
	 */
	public void bakeMultipleRequestHint(
			HashMap<Byte, List<Option>> opts) {
		bake();
		textOptions="<html>⚠ Multiple formats</html>";
		descOptions="<html>";
		for(byte e=0;e<38;e++){
			if(opts.containsKey(e)){
				List<Option> options = opts.get(e);
				descOptions+="<i>Command length="+e+"</i>";
				for(Option opt:options){
					descOptions+="<br>"+"  "+"<b>"+opt.name+"</b>=?";
				}
				descOptions+="<br>";
			}
		}
		descOptions+="</html>";
	}
	/**
	 * Response counterpart that bakes with bakeResponse, so sub-command naming follows the
	 * response rules.
	 */
	public void bakeMultipleResponseHint(
			HashMap<Byte, List<Option>> opts) {
		bakeResponse();
		textOptions="<html>⚠ Multiple formats</html>";
		descOptions="<html>";
		for(byte e=0;e<38;e++){
			if(opts.containsKey(e)){
				List<Option> options = opts.get(e);
				descOptions+="<i>Command length="+e+"</i>";
				for(Option opt:options){
					descOptions+="<br>"+"  "+"<b>"+opt.name+"</b>=?";
				}
				descOptions+="<br>";
			}
		}
		descOptions+="</html>";
	}
	/**
	 * Encodes the message: a header from the device address and command code, then the sub-command
	 * and sub-sub-command codes when set, then every typed value in optionsObj in insertion order.
	 * The work buffer is 35 bytes, and ByteBuffer.put throws BufferOverflowException beyond that;
	 * rawData receives only the written prefix.
	 */
	public void serialize() throws UnsupportedEncodingException, OptionSerializeException{
		byte[] data=new byte[35];
		ByteBuffer buff=ByteBuffer.wrap(data);
		buff.put(new Header(getDevice().getAddress(), getCommand().getCode()).data);
		if(getSubCommand()!=null){
			buff.put(getSubCommand().getCode());
			if(getSubSubCommand()!=null){
				buff.put(getSubSubCommand().getCode());
				for(Entry<Option, Object> entry:getOptionsObj().entrySet()){
					Option o=entry.getKey();
					Object val=entry.getValue();
					serializeOption(o, val, buff);
				}
			}else{
				for(Entry<Option, Object> entry:getOptionsObj().entrySet()){
					Option o=entry.getKey();
					Object val=entry.getValue();
					serializeOption(o, val, buff);
				}
			}
		}else{
			for(Entry<Option, Object> entry:getOptionsObj().entrySet()){
				Option o=entry.getKey();
				Object val=entry.getValue();
				serializeOption(o, val, buff);
			}
		}
		// position() equals the number of bytes written, so the copy holds exactly the encoded
		// message.
		byte[] trueData = new byte[buff.position()];
		System.arraycopy(data, 0, trueData, 0, trueData.length);
		this.rawData=trueData;
	}
	/**
	 * Writes one value in the width its type declares; multi-byte numbers use the wrapped buffer's
	 * default big-endian order. Fixed-size text types are ASCII, cut or zero-padded to 3, 12, 6,
	 * 10 or 20 bytes, so 'AB' as String6 becomes A, B and four zero bytes. String and byte[] write
	 * their full length with no prefix. Types not matched here, such as None, write nothing.
	 */
	public void serializeOption(Option o, Object val, ByteBuffer buff)
			throws UnsupportedEncodingException, OptionSerializeException {
		if(o.type instanceof Class){
			if(o.type.equals(Byte.class)||o.type.equals(SmallByte.class)){
				buff.put(((Number)val).byteValue());
			}
			if(o.type.equals(HexByte.class)){
				buff.put(((Number)val).byteValue());
			}
			if(o.type.equals(Short.class)){
				buff.putShort(((Number)val).shortValue());
			}
			if(o.type.equals(HexShort.class)){
				buff.putShort(((Number)val).shortValue());
			}
			if(o.type.equals(TwoChar.class)){
				// putChar stores each character as two bytes, matching the getChar reads in
				// parseOption.
				buff.putChar(((TwoChar)val).value.charAt(0));
				buff.putChar(((TwoChar)val).value.charAt(1));
			}
			if(o.type.equals(Integer.class)){
				buff.putInt(((Number)val).intValue());
			}
			if(o.type.equals(Long.class)){
				buff.putLong(((Number)val).longValue());
			}
			if(o.type.equals(BigShort.class)){
				byte[] bytes=new byte[3];
				String str = (String)val;
				byte[] strBytes=str.getBytes("ASCII");
				System.arraycopy(strBytes, 0, bytes, 0, Math.min(strBytes.length, bytes.length));
				buff.put(bytes);
			}
			if(o.type.equals(BigLong.class)){
				byte[] bytes=new byte[12];
				String str = (String)val;
				byte[] strBytes=str.getBytes("ASCII");
				System.arraycopy(strBytes, 0, bytes, 0, Math.min(strBytes.length, bytes.length));
				buff.put(bytes);
			}					
			if(o.type.equals(byte[].class)){
				buff.put((byte[])val);
			}
			if(o.type.equals(String.class)){
				buff.put(((String)val).getBytes("ASCII"));
			}
			if(o.type.equals(String6.class)){
				byte[] bytes=new byte[6];
				String str = (String)val;
				byte[] strBytes=str.getBytes("ASCII");
				System.arraycopy(strBytes, 0, bytes, 0, Math.min(strBytes.length, bytes.length));
				buff.put(bytes);
			}
			if(o.type.equals(String10.class)){
				byte[] bytes=new byte[10];
				String str = (String)val;
				byte[] strBytes=str.getBytes("ASCII");
				System.arraycopy(strBytes, 0, bytes, 0, Math.min(strBytes.length, bytes.length));
				buff.put(bytes);
			}
			if(o.type.equals(String20.class)){
				byte[] bytes=new byte[20];
				String str = (String)val;
				byte[] strBytes=str.getBytes("ASCII");
				System.arraycopy(strBytes, 0, bytes, 0, Math.min(strBytes.length, bytes.length));
				buff.put(bytes);
			}
		}else if(o.type instanceof OptionType){
			OptionType ot = (OptionType) o.type;
			Class<?> type = ot.getTypeClass();
			if(type.equals(Byte.class)){
				byte b=(byte) ot.serialize(val);
				buff.put(b);
			}
			if(type.equals(HexByte.class)){
				byte b=(byte) ot.serialize(val);
				buff.put(b);
			}
			if(type.equals(Short.class)){
				short b=(short) ot.serialize(val);
				buff.putShort(b);
			}
			if(type.equals(HexShort.class)){
				short b=(short) ot.serialize(val);
				buff.putShort(b);
			}
			if(type.equals(Integer.class)){
				int b=(int) ot.serialize(val);
				buff.putInt(b);
			}
			if(type.equals(Long.class)){
				long b=(long) ot.serialize(val);
				buff.putLong(b);
			}
			if(type.equals(byte[].class)){
				byte[] bytes=(byte[]) ot.serialize(val);
				buff.put(bytes);
			}
		}
	}
	/**
	 * Reads one option at the buffer's position and stores it in both maps: optionsObj gets the
	 * typed value, options gets the text from o.getValue or the custom type's parse. When reading
	 * throws, such as BufferUnderflowException on a short frame, it prints the stack trace and
	 * returns false, and this call adds no entry. byte[] and String options consume everything
	 * left, so any option after them finds the buffer empty.
	 */
	public boolean parseOption(Option o, ByteBuffer buf) {
		try{
			if(o.type instanceof Class){
				if(o.type.equals(Byte.class)||o.type.equals(SmallByte.class)){
					byte b=buf.get();
					optionsObj.put(o, b);
					options.put(o, o.getValue(b));
				}
				if(o.type.equals(HexByte.class)){
					byte b=buf.get();
					optionsObj.put(o, b);
					options.put(o, o.getValue(b));
				}
				if(o.type.equals(Short.class)){
					short s=buf.getShort();
					optionsObj.put(o, s);
					options.put(o, o.getValue(s));
				}
				if(o.type.equals(HexShort.class)){
					short s=buf.getShort();
					optionsObj.put(o, s);
					options.put(o, o.getValue(s));
				}
				if(o.type.equals(TwoChar.class)){
					char c1 = buf.getChar();
					char c2 = buf.getChar();
					optionsObj.put(o, new TwoChar(""+c1+c2));
					options.put(o, o.getValue(""+c1+c2));
				}
				if(o.type.equals(Integer.class)){
					int i=buf.getInt();
					optionsObj.put(o, i);
					options.put(o, o.getValue(i));
				}
				if(o.type.equals(Long.class)){
					long l=buf.getLong();
					optionsObj.put(o, l);
					options.put(o, o.getValue(l));
				}
				if(o.type.equals(BigShort.class)){
					byte[] bytes=new byte[3];
					buf.get(bytes);
					// new String(bytes) decodes with the platform default charset, and NUL padding
					// is stripped, so 'AB' followed by a zero byte reads as 'AB'.
					String str =new String(bytes);
					str=str.replace("\0", "");
					optionsObj.put(o, str);
					options.put(o, str);
				}
				if(o.type.equals(BigLong.class)){
					byte[] bytes=new byte[12];
					buf.get(bytes);
					String str =new String(bytes);
					str=str.replace("\0", "");
					optionsObj.put(o, str);
					options.put(o, str);
				}
				if(o.type.equals(byte[].class)){
					byte[] data=new byte[buf.remaining()];
					buf.get(data);
					optionsObj.put(o, data);
					options.put(o, o.getValue(data));
				}
				if(o.type.equals(String.class)){
					byte[] data=new byte[buf.remaining()];
					buf.get(data);
					String str=new String(data);
					str=str.replace("\0", "");
					optionsObj.put(o, str);
					options.put(o, o.getValue(str));
				}
				if(o.type.equals(String6.class)){
					byte[] data=new byte[6];
					buf.get(data);
					String str=new String(data);
					str=str.replace("\0", "");
					optionsObj.put(o, str);
					options.put(o, o.getValue(str));
				}
				if(o.type.equals(String10.class)){
					byte[] data=new byte[10];
					buf.get(data);
					String str=new String(data);
					str=str.replace("\0", "");
					optionsObj.put(o, str);
					options.put(o, o.getValue(str));
				}
				if(o.type.equals(String20.class)){
					byte[] data=new byte[20];
					buf.get(data);
					String str=new String(data);
					str=str.replace("\0", "");
					optionsObj.put(o, str);
					options.put(o, o.getValue(str));
				}
				// None consumes no bytes and stores a null value.
				if(o.type.equals(None.class)){
					optionsObj.put(o, null);
					options.put(o, o.getValue(null));
				}
			}else if(o.type instanceof OptionType){
				OptionType ot = (OptionType) o.type;
				Class<?> type = ot.getTypeClass();
				if(type.equals(Byte.class)){
					byte b=buf.get();
					options.put(o, ot.parse(b));
					optionsObj.put(o, ot.getCurrentRepresentation(b));
				}
				if(type.equals(HexByte.class)){
					byte b=buf.get();
					options.put(o, ot.parse(b));
					optionsObj.put(o, ot.getCurrentRepresentation(b));
				}
				if(type.equals(Short.class)){
					short b=buf.getShort();
					options.put(o, ot.parse(b));
					optionsObj.put(o, ot.getCurrentRepresentation(b));
				}
				if(type.equals(HexShort.class)){
					short b=buf.getShort();
					options.put(o, ot.parse(b));
					optionsObj.put(o, ot.getCurrentRepresentation(b));
				}
				if(type.equals(Integer.class)){
					int b=buf.getInt();
					options.put(o, ot.parse(b));
					optionsObj.put(o, ot.getCurrentRepresentation(b));
				}
				if(type.equals(Long.class)){
					long b=buf.getLong();
					options.put(o, ot.parse(b));
					optionsObj.put(o, ot.getCurrentRepresentation(b));
				}
				if(type.equals(BigShort.class)){
					byte bytes[]=new byte[3];
					buf.get(bytes);
					options.put(o, ot.parse(new BigShort(bytes)));
					optionsObj.put(o, ot.getCurrentRepresentation(new BigShort(bytes)));
				}
				if(type.equals(BigLong.class)){
					byte bytes[]=new byte[12];
					buf.get(bytes);
					options.put(o, ot.parse(new BigLong(bytes)));
					optionsObj.put(o, ot.getCurrentRepresentation(new BigLong(bytes)));					
				}
				if(type.equals(byte[].class)){
					// Reads up to getByteLength bytes but accepts a shorter tail; with 3 bytes
					// left and a length of 8 it reads 3.
					int toRead = Math.min(buf.remaining(), ot.getByteLength());
					byte bytes[]=new byte[toRead];
					buf.get(bytes);
					options.put(o, ot.parse(bytes));
					optionsObj.put(o, ot.getCurrentRepresentation(bytes));
				}
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Renders the labels for a response. Options become 'name=value' lines joined by <br>. When a
	 * sub-command is set, the command text is 'sub | subsub' without the top command. Otherwise
	 * command, sub-command and sub-sub-command are joined with ' | '. Descriptions are wrapped at
	 * 50 columns by WordUtils.wrap, and its newlines become <br>.
	 */
	public void bakeResponse() {
		if(device!=null){
			textDevice=device.getName();
			descDevice=device.getDescription();
		}
		textOptions="<html>";
		descOptions="<html>";
		if(options!=null){
			for(Entry<Option, String> entry: options.entrySet()){
				Option o= entry.getKey();
				String s= entry.getValue();
				textOptions+=o.name+"="+s+"<br>";
				if(o.description.isEmpty()){
					descOptions+="<b>"+o.name+"</b>="+s+"<br>";
				}else{
					descOptions+="<b>"+o.name+"</b>="+s+" - <i>"+o.description+"</i><br>";
				}
			}
		}
		// Drops the trailing '<br>' only when something follows '<html>' (6 characters).
		// '<html>a=1<br>' is 13 characters long and loses 4 to give '<html>a=1', then '</html>' is
		// appended. With no options the result stays '<html></html>'.
		if(textOptions.length()>6)textOptions=textOptions.substring(0, textOptions.length()-4);
		if(descOptions.length()>6)descOptions=descOptions.substring(0, descOptions.length()-4);
		descOptions+="</html>";
		textOptions+="</html>";
		textCommand="";
		descCommand="<html>";
		if(getSubCommand()!=null){
			textCommand+=getSubCommand().getName();
			if(getSubCommand().getDescription().isEmpty()){
				descCommand+="<br><b>"+getSubCommand().getName()+"</b>";
			}else{
				descCommand+=WordUtils.wrap("<br><b>"+getSubCommand().getName()+"</b> - "+getSubCommand().getDescription(), 50).replace("\n", "<br>");
			}
			if(getSubSubCommand()!=null){
				textCommand+=" | "+getSubSubCommand().getName();
				if(getSubSubCommand().getDescription().isEmpty()){
					descCommand+="<br><b>"+getSubSubCommand().getName()+"</b>";
				}else{
					descCommand+=WordUtils.wrap("<br><b>"+getSubSubCommand().getName()+"</b> - "+getSubSubCommand().getDescription(), 50).replace("\n", "<br>");
				}
			}
		}else{
			if(getCommand()!=null){
				textCommand+=getCommand().getName();
				if(getCommand().getDescription().isEmpty()){
					descCommand+="<b>"+getCommand().getName()+"</b>";
				}else{
					descCommand+=WordUtils.wrap("<b>"+getCommand().getName()+"</b> - "+getCommand().getDescription(), 50).replace("\n", "<br>");
				}	
			}
			if(getSubCommand()!=null){
				textCommand+=" | "+getSubCommand().getName();
				if(getSubCommand().getDescription().isEmpty()){
					descCommand+="<br><b>"+getSubCommand().getName()+"</b>";
				}else{
					descCommand+=WordUtils.wrap("<br><b>"+getSubCommand().getName()+"</b> - "+getSubCommand().getDescription(), 50).replace("\n", "<br>");
				}	
			}
			if(getSubSubCommand()!=null){
				textCommand+=" | "+getSubSubCommand().getName();
				if(getSubSubCommand().getDescription().isEmpty()){
					descCommand+="<br><b>"+getSubSubCommand().getName()+"</b>";
				}else{
					descCommand+=WordUtils.wrap("<br><b>"+getSubSubCommand().getName()+"</b> - "+getSubSubCommand().getDescription(), 50).replace("\n", "<br>");
				}	
			}
		}
		descCommand+="</html>";

	}
	/**
	 * Renders the labels for a request with the same option rendering as bakeResponse. The command
	 * text always starts with command and appends the sub-command and sub-sub-command, so names A
	 * and B give 'A | B'. With no device, textDevice and descDevice keep their previous values.
	 */
	public void bake(){
		if(device!=null){
			textDevice=device.getName();
			descDevice=device.getDescription();
		}
		textOptions="<html>";
		descOptions="<html>";
		if(options!=null){
			for(Entry<Option, String> entry: options.entrySet()){
				Option o= entry.getKey();
				String s= entry.getValue();
				textOptions+=o.name+"="+s+"<br>";
				if(o.description.isEmpty()){
					descOptions+="<b>"+o.name+"</b>="+s+"<br>";
				}else{
					descOptions+="<b>"+o.name+"</b>="+s+" - <i>"+o.description+"</i><br>";
				}
			}
		}
		if(textOptions.length()>6)textOptions=textOptions.substring(0, textOptions.length()-4);
		if(descOptions.length()>6)descOptions=descOptions.substring(0, descOptions.length()-4);
		descOptions+="</html>";
		textOptions+="</html>";
		textCommand="";
		descCommand="<html>";
		if(getCommand()!=null){
			textCommand+=getCommand().getName();
			if(getCommand().getDescription().isEmpty()){
				descCommand+="<b>"+getCommand().getName()+"</b>";
			}else{
				descCommand+=WordUtils.wrap("<b>"+getCommand().getName()+"</b> - "+getCommand().getDescription(), 50).replace("\n", "<br>");
			}	
		}
		if(getSubCommand()!=null){
			textCommand+=" | "+getSubCommand().getName();
			if(getSubCommand().getDescription().isEmpty()){
				descCommand+="<br><b>"+getSubCommand().getName()+"</b>";
			}else{
				descCommand+=WordUtils.wrap("<br><b>"+getSubCommand().getName()+"</b> - "+getSubCommand().getDescription(), 50).replace("\n", "<br>");
			}	
		}
		if(getSubSubCommand()!=null){
			textCommand+=" | "+getSubSubCommand().getName();
			if(getSubSubCommand().getDescription().isEmpty()){
				descCommand+="<br><b>"+getSubSubCommand().getName()+"</b>";
			}else{
				descCommand+=WordUtils.wrap("<br><b>"+getSubSubCommand().getName()+"</b> - "+getSubSubCommand().getDescription(), 50).replace("\n", "<br>");
			}	
		}
		descCommand+="</html>";
	}

	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * Formats a microsecond count as seconds'milliseconds.tenths. Example: 12345678 gives 12
	 * seconds, 345 millis and 678 micros, shown as '000012'345.6ms'. The micro part is truncated
	 * to one digit.
	 */
	public String getNiceTimestamp(){
		long seconds=timestamp/1000000;
		long millis=timestamp/1000%1000;
		long micros=timestamp%1000;
		String Sseconds=String.format("%06d", (int)seconds);
		String Smillis=String.format("%03d", (int)millis);
		String Smicros=String.format("%01d", (int)(micros/100));
		return Sseconds+"'"+Smillis+"."+Smicros+"ms";
	}
	public byte getDirection() {
		return direction;
	}
	/**
	 * Returns the stored array itself, so changes made by the caller affect this message.
	 */
	public byte[] getRawData() {
		return rawData;
	}
	public CommandInfo getCommand() {
		return command;
	}
	public CommandInfo getSubCommand() {
		return subCommand;
	}
	/**
	 * May be null when the field constructor was given a null map.
	 */
	public HashMap<Option, String> getOptions() {
		return options;
	}
	public String getTextOptions() {
		return textOptions;
	}
	/**
	 * Strips the HTML wrapper and turns line breaks into ' | ', so '<html>a=1<br>b=2</html>'
	 * becomes 'a=1 | b=2'; returns an empty string when no labels were built.
	 */
	public String getPlainTextOptions() {
		if(textOptions==null)return "";
		return textOptions.replace("<br>", " | ").replace("<html>", "").replace("</html>", "");
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public void setDirection(byte direction) {
		this.direction = direction;
	}
	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}
	public void setCommand(CommandInfo command) {
		this.command = command;
	}
	public void setSubCommand(CommandInfo subCommand) {
		this.subCommand = subCommand;
	}
	public void setOptions(HashMap<Option, String> options) {
		this.options = options;
	}
	public void setTextOptions(String textOptions) {
		this.textOptions = textOptions;
	}
	public CommandInfo getSubSubCommand() {
		return subSubCommand;
	}
	public void setSubSubCommand(CommandInfo subSubCommand) {
		this.subSubCommand = subSubCommand;
	}
	public String getTextCommand() {
		return textCommand;
	}
	public int getLength() {
		return length;
	}

	public String getDescCommand() {
		return descCommand;
	}
	public String getDescOptions() {
		return descOptions;
	}
	public void setTextCommand(String textCommand) {
		this.textCommand = textCommand;
	}
	public void setDescCommand(String descCommand) {
		this.descCommand = descCommand;
	}
	public void setDescOptions(String descOptions) {
		this.descOptions = descOptions;
	}
	public Header getHeader() {
		return header;
	}
	public DeviceInfo getDevice() {
		return device;
	}
	public void setHeader(Header header) {
		this.header = header;
	}
	public void setDevice(DeviceInfo device) {
		this.device = device;
	}
	public String getTextDevice() {
		return textDevice;
	}
	public String getDescDevice() {
		return descDevice;
	}
	public void setTextDevice(String textDevice) {
		this.textDevice = textDevice;
	}
	public void setDescDevice(String descDevice) {
		this.descDevice = descDevice;
	}

	/**
	 * Handshake factories. command is the shared CommandManager descriptor, which
	 * serialize(DataOutputStream) recognises by identity and compareTo by equals; no payload or
	 * options are stored.
	 */
	public static Message getAckMessage(byte direction,long timestamp, CommandInfo lastMasterCmd, DeviceInfo lastDevice) {
		return new Message(timestamp,direction,null,lastMasterCmd,CommandManager.ACK,null,null,"",lastDevice);
	}
	public static Message getRetMessage(byte direction,long timestamp, CommandInfo lastMasterCmd, DeviceInfo lastDevice) {
		return new Message(timestamp,direction,null,lastMasterCmd,CommandManager.RET,null,null,"",lastDevice);
	}
	public static Message getNakMessage(byte direction,long timestamp, CommandInfo lastMasterCmd, DeviceInfo lastDevice) {
		return new Message(timestamp,direction,null,lastMasterCmd,CommandManager.NAK,null,null,"",lastDevice);
	}
	/**
	 * RESET carries no device or master command.
	 */
	public static Message getResetMessage(byte direction,long timestamp) {
		return new Message(timestamp,direction,null,null,CommandManager.RESET,null,null,"",null);
	}
	/**
	 * Reads the record written by serialize(DataOutputStream): timestamp, direction, type code
	 * and, for NORM, a length byte plus that many bytes. Only outgoing NORM records are rebuilt,
	 * by decoding the bytes as a request. Incoming NORM records return null after their bytes are
	 * consumed, and unknown type codes return null.
	 */
	public static Message deserialize(DataInputStream dis) throws IOException {
		long timestamp = dis.readLong();
		byte direction = dis.readByte();
		byte type = dis.readByte();
		if(type == NORM){
			// The length is a signed byte, so a record holds at most 127 payload bytes.
			byte length = dis.readByte();
			byte data[] = new byte[length];
			dis.readFully(data);
			if(direction==DIR_OUT){
				return new Message(timestamp,ByteBuffer.wrap(data));
			}else{
				return null;
			}
			
		}else if (type == ACK){
			return getAckMessage(direction,timestamp,null,null);
		}else if (type == NAK){
			return getNakMessage(direction,timestamp,null,null);
		}else if (type == RET){
			return getRetMessage(direction,timestamp,null,null);
		}else if (type == RESET){
			return getResetMessage(direction,timestamp);
		}
		return null;
	}
	/**
	 * Writes timestamp, direction and a type code. Handshake messages are recognised by identity
	 * with the CommandManager descriptors and write nothing more. Other messages write NORM, a
	 * length byte and rawData, or a zero length when rawData is null; writeByte keeps only the low
	 * 8 bits of the length.
	 */
	public void serialize(DataOutputStream stream) throws IOException {
		stream.writeLong(timestamp);
		stream.writeByte(direction);
		if(command==CommandManager.ACK){
			stream.writeByte(ACK);
		}else if(command==CommandManager.NAK){
			stream.writeByte(NAK);
		}else if(command==CommandManager.RET){
			stream.writeByte(RET);
		}else if(command==CommandManager.RESET){
			stream.writeByte(RESET);
		}else{
			stream.writeByte(NORM);
			if(rawData==null){
				stream.writeByte(0);
			}else{
				stream.writeByte(rawData.length);
				stream.write(rawData);
			}
		}
	
	}
	/**
	 * Typed values in parse order; serialize() writes exactly these entries.
	 */
	public HashMap<Option, Object> getOptionsObj() {
		return optionsObj;
	}
	public CommandInfo getMasterCmd() {
		return masterCmd;
	}
	/**
	 * Sorts by timestamp. At equal timestamps an ACK comes before a non-ACK, and two ACKs or two
	 * non-ACKs compare equal. A null argument also compares as equal.
	 */
	public int compareTo(Message msg) {
		if(msg==null)return 0;
		if(timestamp==msg.timestamp){
			if(command!=null&&command.equals(CommandManager.ACK)) return msg.command!=null&&msg.command.equals(CommandManager.ACK) ? 0 : -1;
			else return msg.command!=null&&msg.command.equals(CommandManager.ACK) ? 1 : 0;
		}
		return Long.compare(timestamp, msg.timestamp);
	}
	
}
