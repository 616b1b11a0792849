/*
 * Fills a static table of bus peripherals, keyed by address byte, with descriptions of the
 * commands each one accepts and the fields it exchanges. For each device group, init builds a
 * fresh map of CommandInfo nodes keyed by command byte. A node may hold request and response lists
 * of Option field descriptors, a nested map of sub-commands, or, through VariableCommandInfo,
 * several alternative field lists keyed by a byte. Some command ranges come from loops that pack
 * numbers into the command byte and attach anonymous Option subclasses that print those numbers
 * back. Several addresses share one command map object, and init also changes License.salt and
 * License.masterKey at fixed points, so the order of the device blocks matters to those two
 * fields.
 */
package com.telmevo.mdbcontroller.objects.devices;

import com.telmevo.mdbcontroller.License;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo;
import com.telmevo.mdbcontroller.objects.commands.CommandInfo.Option;
import com.telmevo.mdbcontroller.objects.commands.VariableCommandInfo;
import com.telmevo.mdbcontroller.objects.datatypes.HexByte;
import com.telmevo.mdbcontroller.objects.datatypes.HexShort;
import com.telmevo.mdbcontroller.objects.datatypes.None;
import com.telmevo.mdbcontroller.objects.datatypes.SmallByte;
import com.telmevo.mdbcontroller.objects.datatypes.custom.Binary;
import com.telmevo.mdbcontroller.objects.datatypes.custom.Date10Byte;
import com.telmevo.mdbcontroller.objects.datatypes.custom.Date8Byte;
import com.telmevo.mdbcontroller.objects.datatypes.custom.DateInteger;
import com.telmevo.mdbcontroller.objects.datatypes.custom.KeyValueByteArray;
import com.telmevo.mdbcontroller.objects.datatypes.custom.PaymentType;
import com.telmevo.mdbcontroller.objects.datatypes.custom.SetBitBinaryList;
import com.telmevo.mdbcontroller.objects.datatypes.custom.TimeShort;
import com.telmevo.mdbcontroller.objects.datatypes.custom.TwoValueBoolean;
import com.telmevo.mdbcontroller.objects.datatypes.custom.TwoValueByte;
import com.telmevo.mdbcontroller.objects.datatypes.custom.ValueToString;
import com.telmevo.mdbcontroller.objects.datatypes.text.BigLong;
import com.telmevo.mdbcontroller.objects.datatypes.text.BigShort;
import com.telmevo.mdbcontroller.objects.datatypes.text.String10;
import com.telmevo.mdbcontroller.objects.datatypes.text.String20;
import com.telmevo.mdbcontroller.objects.datatypes.text.String6;
import com.telmevo.mdbcontroller.objects.datatypes.text.TwoChar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class has no instance fields and no constructor of its own. All shared state is the static
 * devices map, so callers use it only through its static members and only after init has filled
 * that map.
 */
public class DeviceManager {
	
	/**
	 * Maps a peripheral address byte to its DeviceInfo and stays empty until init runs. Keys are
	 * boxed Byte values, so a lookup must pass a Byte: an int such as 0x40 boxes to Integer, and
	 * HashMap.get then finds nothing. Addresses from 0x80 upward are stored as negative bytes; for
	 * example (byte) 0x80 is -128, and it is the same key however it is written.
	 */
	public static HashMap<Byte, DeviceInfo> devices = new HashMap<Byte, DeviceInfo>();
	
	/**
	 * Builds every device entry in one pass, block by block. Each block points commands at a new
	 * map, fills it, then registers it under one or more addresses with devices.put. put replaces
	 * an entry that has the same key, so a second call rebuilds the same keys with new objects.
	 * The License fields changed inside this method are changed again on every call.
	 */
	public static void init() {
		// Reused for each device group. It is pointed at a new map at the start of every group
		// rather than cleared, because the previous map object has already been passed to
		// DeviceInfo. Reassigning the variable leaves that object untouched.
		HashMap<Byte , CommandInfo> commands;
		{ // Universal satellite device
			// One map serves the whole universal satellite device group. The same object is
			// registered under all three USD addresses at the end of this block.
			commands = new HashMap<Byte , CommandInfo>();
			{ // Reset
				// The four-argument constructor receives null here. The same shape receives a
				// sub-command map for the data transfer response further down, so RESET is
				// registered with no sub-command map and no field lists passed.
				commands.put((byte) 0, new CommandInfo((byte) 0, "RESET", "The RESET command is the vehicle that the VMC should use to instruct the USD to return to its default (power on) operating mode.  The USD should respond to a reset command with an ACK to acknowledge receipt of the reset command.", null));
			}
			{ // Setup
				// Request fields are kept in the order they are added, since ArrayList keeps
				// insertion order; moving a line changes the order in which the fields are listed.
				// The class token gives each field's value type, here boxed Byte and Short.
				List<Option> lstReq = new ArrayList<Option>();
				lstReq.add(new Option(Byte.class, "VMC Feature level", "Indicates current feature level of the VMC. Currently defined level is one."));
				lstReq.add(new Option(Short.class, "Scaling factor", "All transactions with the USD must be evenly divisible by this number."));
				lstReq.add(new Option(Byte.class, "Decimal place", "Indicates the position of the decimal place on the USD’s optional credit display."));
				lstReq.add(new Option(Byte.class, "max. approve/deny time in secs", "VMC maximum approve / deny time in seconds."));

				// The response list holds Byte, Short, Short, Byte, which is one Short more than
				// the request's Byte, Short, Byte, Byte. The two lists are built separately and
				// share no Option objects.
				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(Byte.class, "USD Feature level", "Indicates current feature level of the USD. Currently defined level is one."));
				lstRes.add(new Option(Short.class, "Maximum price on USD", "Indicates the highest priced item on the USD."));
				lstRes.add(new Option(Short.class, "Item number", "Item number, defined by the manufacturer configuration."));
				lstRes.add(new Option(Byte.class, "USD max. app resp. time in secs", "USD maximum application response time in seconds."));

				// This seven-argument form takes a request list, a response list and a pair of
				// ints. The same 0, 1 pair is passed on many entries that carry a response list.
				// Keep it as given when copying this pattern, because how the pair is used is
				// decided inside CommandInfo.
				commands.put((byte) 1, new CommandInfo((byte) 1, "SETUP", "The SETUP command is the vehicle that the VMC should use to configure the USD for feature level, credit scaling factor, display decimal place, and maximum vend approve/deny time.  The USD responds to this command by returning it’s feature level, highest vend price (divided by the scaling factor), selection configuration, and maximum application response time.", lstReq, lstRes, 0, 1));
			}
			{ // POLL
				// Sub-commands of POLL, keyed by byte. Every entry below is put under a key equal
				// to its own first constructor argument, so the key and the stored id agree; keep
				// them equal when adding entries.
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Just reset
					subCmds.put((byte) 0, new CommandInfo((byte) 0, "Just reset", "USD has just been reset, or wishes to be reset by the VMC.", null));
				}
				{ // Vend request
					List<Option> options = new ArrayList<Option>();
					// Vend request has two Short fields, selection first and then price. The entry
					// passes null as its first list and this list as its second, the same two
					// slots that SETUP fills with lstReq and lstRes.
					options.add(new Option(Short.class, "Selection", "Indicates the product to be vended by item number, defined by the manufacturer, as part of a vend request"));
					options.add(new Option(Short.class, "Scaled product price", "Indicates the price of the product to be vended divided by the scaling factor."));

					subCmds.put((byte) 1, new CommandInfo((byte) 1, "Vend request", "Vend request, USD requests approval to vend a specified item from VMC.", null, options));
				}
				{ // Vend or home success
					subCmds.put((byte) 2, new CommandInfo((byte) 2, "Vend or home success", "Indicates that the requested vend or home was successful.", null));
				}
				{ // Vend or home fail
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "USD item number", "USD item number, defined by the manufacturer."));
					{
						// Each field gets a fresh label map. The same five labels are built again
						// for the USD status response and for the VEND request-status reply, and
						// each Binary receives its own map object.
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Selection sold out. ");
						values.put(1, "+Selection motor / actuator jam. ");
						values.put(2, "+Non-existent motor / actuator. ");
						values.put(3, "+Invalid selection range. ");
						values.put(4, "+Health safety error. ");

						// Binary is given Short.class and the label map, so the cause field is
						// typed as a Short with labels keyed 0 to 4. Only keys present in the map
						// have labels.
						options.add(new Option(new Binary(Short.class, values), "Cause", "Indicates the cause of vend or home fail."));
					}

					subCmds.put((byte) 3, new CommandInfo((byte) 3, "Vend or home fail", "Requested vend or home has failed. Reason for failure is returned.", null, options));
				}
				{ // USD config + setup data
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "USD Feature level", "Indicates current feature level of the USD. The currently defined level is one."));
					options.add(new Option(Short.class, "Maximum price on USD", "Indicates the highest priced item on the USD."));
					options.add(new Option(Short.class, "Item number", "Item number, defined by the manufacturer."));
					options.add(new Option(Byte.class, "USD max app response time", "USD maximum application response time in seconds."));

					// This carries the same four fields as the SETUP response, Byte, Short, Short,
					// Byte, rebuilt here as a separate list so the two entries share no Option
					// objects.
					subCmds.put((byte) 4, new CommandInfo((byte) 4, "USD config+setup data", "USD configuration and setup data.", null, options));
				}
				{ // USD item price request
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", "Item number, defined by the manufacturer."));

					// The description string is empty, yet the entry still registers with its
					// single Item number field in the second list slot.
					subCmds.put((byte) 5, new CommandInfo((byte) 5, "USD item price request", "", null, options));
				}
				{ // USD error codes
					List<Option> options = new ArrayList<Option>();
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Health Safety violation. ");
						values.put(1, "+Home or Chute sensor failure. ");
						values.put(2, "+Keypad or Selection switch failure. ");

						options.add(new Option(new Binary(Short.class, values), "USD failure", "USD failure to report to VMC."));
					}

					// Only three labels, keyed 0 to 2, are given for USD failures, against five
					// for vend failures above.
					subCmds.put((byte) 6, new CommandInfo((byte) 6, "USD Error codes", "", null, options));
				}
				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					// The four-field prefix of manufacturer, serial number, model number and
					// software version recurs in most Peripheral ID entries in this file. It is
					// built as new Option objects every time rather than shared.
					options.add(new Option(BigShort.class, "Manufacturer ID Code", ""));
					options.add(new Option(BigLong.class, "Serial Number", ""));
					options.add(new Option(BigLong.class, "Model Number", ""));
					options.add(new Option(HexShort.class, "Software Version", ""));
					// Capabilities gets a Binary with a null label map here. The EXPANSION
					// Peripheral ID further down passes labels for keys 0 to 2 instead.
					options.add(new Option(new Binary(Integer.class, null), "Capabilities", ""));

					subCmds.put((byte) 7, new CommandInfo((byte) 7, "Peripheral ID", "", null, options));
				}
				{ // USD status response
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", "Item number, defined by the manufacturer."));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Selection sold out. ");
						values.put(1, "+Selection motor / actuator jam. ");
						values.put(2, "+Non-existent motor / actuator. ");
						values.put(3, "+Invalid selection range. ");
						values.put(4, "+Health safety error. ");

						options.add(new Option(new Binary(Short.class, values), "Status", "Indicates status of the USD."));
					}

					subCmds.put((byte) 8, new CommandInfo((byte) 8, "USD Status response", "", null, options));
				}
				{ // USD data transfer response
					// This is the third level of the tree: POLL, then data transfer response under
					// key 9, then this map with keys 0 to 2.
					HashMap<Byte , CommandInfo> cmds = new HashMap<Byte , CommandInfo>();
					{ // Data block request
						List<Option> options = new ArrayList<Option>();
						// One Byte names the block number the device wants. It is the only field
						// of this entry.
						options.add(new Option(Byte.class, "Block number", "Block number USD requests to receive."));

						cmds.put((byte) 0, new CommandInfo((byte) 0, "USD data blck req.", "USD requests to receive data block.", null, options));
					}
					{ // Data block send request
						List<Option> options = new ArrayList<Option>();
						// One Byte gives how many blocks will follow. The data itself arrives
						// through the block response entry at key 2.
						options.add(new Option(Byte.class, "Number of blocks", "Number of blocks the USD requests to send."));

						cmds.put((byte) 1, new CommandInfo((byte) 1, "USD data blck send req. ", "USD requests to send data block(s) to VMC.", null, options));
					}
					{ // Data block response
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Block number", "Block number the USD is sending."));
						// byte[].class marks a raw byte-array field. It comes last, after the
						// one-byte block number, so any field added after it would follow a
						// variable-length payload.
						options.add(new Option(byte[].class, "Content", "Contents of data block sent by USD to VMC."));

						cmds.put((byte) 2, new CommandInfo((byte) 2, "USD data block resp.", "USD data block response.", null, options));
					}

					// The four-argument form with a map gives this entry sub-commands instead of
					// field lists; the three entries above are reached only through it.
					subCmds.put((byte) 9, new CommandInfo((byte) 9, "USD data transfer response", "", cmds));
				}
				{ // USD single data transfer response
					List<Option> options = new ArrayList<Option>();
					// The single-transfer reply is one raw byte array with no block number, unlike
					// the block response at key 9 / 2.
					options.add(new Option(byte[].class, "Arbitrary data", "Arbitrary data to be received by the VMC."));

					subCmds.put((byte) 10, new CommandInfo((byte) 10, "USD single data transfer resp.", "USD single data block response", null, options));
				}
				{ /* FTL */
					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						// REQ TO RCV and REQ TO SEND both use the five-field layout of
						// destination, source, file ID, maximum length and control, all single
						// bytes.
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1b, new CommandInfo((byte) 0x1b, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", null, options));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "Retry delay", ""));

						// RETRY / DENY drops file ID, maximum length and control, and keeps the
						// two addresses plus a one-byte retry delay.
						subCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options));
					}
					{ // Send block
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Block number", ""));
						// SEND BLOCK has no source address. It has a destination, a block number
						// and then the raw data as its last field.
						options.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options));
					}
					{ // Ok to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));

						subCmds.put((byte) 0x1e, new CommandInfo((byte) 0x1e, "FTL OK TO SEND", "File Transport Layer(FTL) OK TO SEND command", null, options));
					}
					{ // Request to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1f, new CommandInfo((byte) 0x1f, "FTL REQ TO SEND", "File Transport Layer(FTL) REQ TO SEND command", null, options));
					}
				}
				{ // Diagnostic response
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(byte[].class, "Diagnostic response", ""));

					// (byte) -0x01 and (byte) 0xFF are the same value, -1, so this diagnostic
					// entry sits at the top of the unsigned byte range, above the FTL keys.
					subCmds.put((byte) -0x01, new CommandInfo((byte) -0x01, "USD Diagnostic response", "", null, options));
				}

				// POLL is built with the map-only form. VEND, FUNDS, CONTROL and EXPANSION below
				// each pass an extra true, whose use lies in CommandInfo.
				commands.put((byte) 2, new CommandInfo((byte) 2, "POLL", "The POLL command is used by the VMC to obtain status information from the USD. The same command is used by the USD to indicate a reset, request a vend, indicate vend success, indicate the reason for a vend failure, request the price of an item, send configuration and/or error data, return the USD’s peripheral identification string, control the transmission and reception of data blocks, return a status and/or diagnostic response.", subCmds));
			}
			{ // VEND
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Vend approved
					// Approved and disapproved carry nothing beyond their key and are told apart
					// only by the byte, 0 or 1.
					subCmds.put((byte) 0, new CommandInfo((byte) 0, "Req. vend approved", "Requested vend approved.", null));
				}
				{ // Vend disapproved
					subCmds.put((byte) 1, new CommandInfo((byte) 1, "Req. vend disapproved", "Requested vend disapproved.", null));
				}
				{ // Vend item
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", ""));

					// The cast picks the overload whose last parameter is a second option list.
					// Elsewhere the same position takes a sub-command map, so a bare null there
					// would match both overloads and the code would not compile.
					subCmds.put((byte) 2, new CommandInfo((byte) 2, "Vend item", "Vend specified Item number, defined by the manufacturer.", options, (List<Option>) null));
				}
				{ // Home item
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", ""));

					subCmds.put((byte) 3, new CommandInfo((byte) 3, "Home item", "Home specified Item number, defined by the manufacturer.", options, (List<Option>) null));
				}
				{ // Request status
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", ""));
					// Request status has both lists. The item number goes out, and the reply
					// repeats it, then adds a status field labelled like the POLL status response.
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(Short.class, "Item number", ""));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Selection sold out. ");
						values.put(1, "+Selection motor / actuator jam. ");
						values.put(2, "+Non-existent motor / actuator. ");
						values.put(3, "+Invalid selection range. ");
						values.put(4, "+Health safety error. ");

						optionsResp.add(new Option(new Binary(Short.class, values), "Status", "Indicates status of the item."));
					}

					// With both lists filled, this entry takes the seven-argument form with the 0,
					// 1 pair, like SETUP.
					subCmds.put((byte) 4, new CommandInfo((byte) 4, "Request status", "Request status of specified Item number, defined by the manufacturer. ", options, optionsResp, 0, 1));
				}

				commands.put((byte) 3, new CommandInfo((byte) 3, "VEND", "The VEND command is the vehicle that the VMC uses to signal vend approval or disapproval in response to a USD issued vend request.", subCmds, true));
			}
			{ // FUNDS
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Funds available
					List<Option> options = new ArrayList<Option>();
					// Funds available is request-only; the response slot is an explicit cast null,
					// as in the other VMC-to-device entries.
					options.add(new Option(Short.class, "Funds available, scaled by the coin scaling factor", "Funds available, scaled by the coin scaling factor."));

					subCmds.put((byte) 0, new CommandInfo((byte) 0, "Funds available", "", options, (List<Option>) null));
				}
				{ // Item price response
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", "Item number, defined by the manufacturer."));
					// Item price response sends three Shorts: item number, scaled price and
					// selection identifier.
					options.add(new Option(Short.class, "Price, scaled by the coin scaling factor", "Selection price, scaled by the coin scaling factor"));
					options.add(new Option(Short.class, "Selection identifier", "Selection identifier."));

					subCmds.put((byte) 1, new CommandInfo((byte) 1, "Item price response", "", options, (List<Option>) null));
				}

				commands.put((byte) 4, new CommandInfo((byte) 4, "FUNDS", "The FUNDS command is the vehicle the VMC should use to specify the funds available for vending.", subCmds, true));
			}
			{ // CONTROL
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				// Disable and enable are keyed 0 and 1 with no fields. They pass a bare null
				// through the four-argument form.
				subCmds.put((byte) 0, new CommandInfo((byte) 0, "Disable USD", "", null));
				subCmds.put((byte) 1, new CommandInfo((byte) 1, "Enable USD", "", null));

				commands.put((byte) 5, new CommandInfo((byte) 5, "CONTROL", "This  command  is  the  vehicle  the  VMC  should  use  to  enable  or  disable  the USD.", subCmds, true));
			}
			{ // EXPANSION
				// EXPANSION keys run from 0x00 to 0x05 for the plain entries and from -0x06 to
				// -0x01 for the rest, which is 0xFA to 0xFF as unsigned bytes.
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(BigShort.class, "Manufacturer Code", ""));
					options.add(new Option(BigLong.class, "Serial Number", ""));
					options.add(new Option(BigLong.class, "Model Number", ""));
					options.add(new Option(HexShort.class, "Software version", ""));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Storing and controlling pricing ");
						values.put(1, "+Selecting items to vend ");
						values.put(2, "+Supporting the FTL ");

						options.add(new Option(new Binary(Integer.class, values), "Capabilities", ""));
					}

					// Here the request slot is null and the labelled capabilities list is the
					// response. That is the reverse of Feature enable below, which has only a
					// request.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Peripheral ID", "", null, options, 0, 1));
				}
				{ // Feature enable
					List<Option> options = new ArrayList<Option>();
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Storing and controlling pricing ");
						values.put(1, "+Selecting items to vend ");
						values.put(2, "+Supporting the FTL ");

						// The Enable field uses the three labels of the capabilities field, but in
						// a separate map object built just for it.
						options.add(new Option(new Binary(Integer.class, values), "Enable", ""));
					}

					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Optional features enable", "", options, (List<Option>) null));
				}
				{ // Number of data blocks
					List<Option> options = new ArrayList<Option>();
					// Announces the number of data blocks with one Byte and no response list.
					options.add(new Option(Byte.class, "Data block count", ""));

					subCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "Num of data blocks", "", options, (List<Option>) null));
				}
				{ // Data block transmit
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Data block number", ""));
					// Transmit carries the block number first, then the raw data last.
					options.add(new Option(byte[].class, "Data", ""));

					subCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "Data block transmit", "", options, (List<Option>) null));
				}
				{ // Data block request
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Data block number", ""));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(Byte.class, "Data block number", ""));
					optionsResp.add(new Option(byte[].class, "Data", ""));

					// The request names a block number, and the response repeats it followed by
					// the raw data. The entry carries both lists and the 0, 1 pair.
					subCmds.put((byte) 0x04, new CommandInfo((byte) 0x04, "Data block transmit", "VMC requests USD to send block.", options, optionsResp, 0, 1));
				}
				{ // Single data block transmit
					List<Option> options = new ArrayList<Option>();
					// Single data block transmit is only raw data, with no block number.
					options.add(new Option(byte[].class, "Data", ""));

					subCmds.put((byte) 0x05, new CommandInfo((byte) 0x05, "Single data block transmit", "VMC sends a single block of data.", options, (List<Option>) null));
				}
				{ // Receive data
					List<Option> options = new ArrayList<Option>();
					// In this EXPANSION copy, the five-field FTL request layout describes the
					// command's own addresses rather than those of a response.
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
					options.add(new Option(Byte.class, "File ID", ""));
					options.add(new Option(Byte.class, "Max. length", "Maximum length"));
					options.add(new Option(Byte.class, "Control", ""));

					// A third-level map sits under Receive data, with keys 0x1d and 0x1c. These
					// are the same bytes the POLL table uses for SEND BLOCK and RETRY / DENY.
					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // Send block
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options1.add(new Option(Byte.class, "Block number", ""));
						options1.add(new Option(byte[].class, "Data", ""));

						// The key and the id are both (byte) 0x1d; the extra parentheses around
						// the cast change nothing.
						subSubCmds.put((byte) 0x1d, new CommandInfo(((byte) 0x1d), "SEND BLOCK", "", null, options1));
					}
					{ // Retry/deny
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address"));
						options1.add(new Option(Byte.class, "Retry delay", ""));

						subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY / DENY", "", null, options1));
					}

					// This overload takes a request list and a sub-command map together. The key
					// -0x06 is 0xFA as an unsigned byte.
					subCmds.put((byte) -0x06, new CommandInfo(((byte) -0x06), "Receive data from USD", "The VMC is requesting to receive data from the USD.", options, subSubCmds));
				}
				{ // FTL retry deny
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address"));
					options.add(new Option(Byte.class, "Retry delay", ""));

					// FTL RETRY / DENY at 0xFB is request-only, with the same three fields as the
					// POLL version at 0x1c.
					subCmds.put((byte) -0x05, new CommandInfo(((byte) -0x05), "FTL RETRY / DENY", "Used by the VMC for an FTL RETRY / DENY.", options, (List<Option>) null));
				}
				{ // FTL send block
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Block number", ""));
					options.add(new Option(byte[].class, "Data", ""));

					// -0x04 is 0xFC. SEND BLOCK here is request-only and ends with the raw data.
					subCmds.put((byte) -0x04, new CommandInfo(((byte) -0x04), "FTL SEND BLOCK", "Used by the VMC for an FTL SEND BLOCK.", options, (List<Option>) null));
				}
				{ // FTL OK to send
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address"));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					optionsResp.add(new Option(Byte.class, "Src. addr.", "Source address"));
					optionsResp.add(new Option(byte[].class, "Data", ""));

					// OK TO SEND has a two-field request and a three-field response that adds the
					// raw data, so it takes the seven-argument form.
					subCmds.put((byte) -0x03, new CommandInfo(((byte) -0x03), "FTL OK TO SEND", "Used by the VMC for an FTL OK TO SEND.", options, optionsResp, 0, 1));
				}
				{ // FTL REQ TO SEND
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
					options.add(new Option(Byte.class, "File ID", ""));
					options.add(new Option(Byte.class, "Max. length", "Maximum length"));
					options.add(new Option(Byte.class, "Control", ""));

					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // OK to send
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));

						// OK TO SEND is the reply under key 0x1e, with only the two addresses.
						subSubCmds.put((byte) 0x1e, new CommandInfo(((byte) 0x1e), "OK TO SEND", "", null, options1));
					}
					{ // RETRY / DENY
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
						options1.add(new Option(Byte.class, "Retry delay", ""));

						subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY/DENY", "", null, options1));
					}

					// -0x02 is 0xFE. This entry's sub-map holds the replies 0x1e and 0x1c.
					subCmds.put((byte) -0x02, new CommandInfo(((byte) -0x02), "FTL REQ TO SEND", "Used by the VMC for an FTL REQ TO SEND.", options, subSubCmds));
				}
				{ // Diagnostic
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(byte[].class, "Data", ""));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(byte[].class, "Data", ""));

					// Diagnostic has raw data in both directions and, unlike OK TO SEND just
					// above, no trailing int pair.
					subCmds.put((byte) -0x01, new CommandInfo(((byte) -0x01), "Diagnostic", "", options, optionsResp));
				}

				// EXPANSION goes under command byte 7 in this table, and no entry is made for 6.
				commands.put((byte) 7, new CommandInfo((byte) 7, "EXPANSION", "", subCmds, true));
			}

			// The same commands object is passed for all three addresses, which lie 8 apart: 0x40,
			// 0x48 and 0x50.
			devices.put((byte) 0x40, new DeviceInfo((byte) 0x40, "USD1", "Universal satellite device #1", commands));
			devices.put((byte) 0x48, new DeviceInfo((byte) 0x48, "USD2", "Universal satellite device #2", commands));
			devices.put((byte) 0x50, new DeviceInfo((byte) 0x50, "USD3", "Universal satellite device #3", commands));
		}
		{ // Changer
			// A new map is made for the changer, so the USD map built above keeps exactly the
			// entries it had.
			commands = new HashMap<Byte , CommandInfo>();
			{ // Reset
				commands.put((byte) 0, new CommandInfo((byte) 0, "RESET", "This command is the vehicle that the VMC should use to tell the changer that it should return to its default operating mode..", null));
			}
			{ // Setup
				// The changer SETUP has no request list. It is registered with null first and this
				// response list second.
				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(Byte.class, "Feature level", "Indicates the feature level of the changer."));
				lstRes.add(new Option(HexShort.class, "Country/Currency code", "The packed BCD country / currency code of the changer. ISO 4217"));
				lstRes.add(new Option(Byte.class, "Scaling factor", "All accepted coin values must be evenly divisible by this number."));
				lstRes.add(new Option(Byte.class, "Decimal Places", "Indicates the number of decimal places on a credit display."));
				lstRes.add(new Option(new SetBitBinaryList(Short.class), "Coin type routing", "Indicates what coin types can be routed to the Changer’s tubes."));
				// A key-value field sits last in the list, after the set-bit routing field,
				// because its length depends on how many coin types follow.
				lstRes.add(new Option(new KeyValueByteArray(), "Coin Type Credit", "Indicates the value of coin types. In format: <coinType>:<value divided by coin scaling factor>"));

				commands.put((byte) 1, new CommandInfo((byte) 1, "SETUP", "The SETUP command is the vehicle that the VMC should use to configure the USD for feature level, credit scaling factor, display decimal place, and maximum vend approve/deny time.  The USD responds to this command by returning it’s feature level, highest vend price (divided by the scaling factor), selection configuration, and maximum application response time.", null, lstRes));
			}
			{ // TUBE STATUS
				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(new SetBitBinaryList(Short.class), "Tube full", "Indicates which tubes are full"));
				// TUBE STATUS is a response-only entry with a set-bit field followed by a
				// key-value field, the same pairing as the end of SETUP.
				lstRes.add(new Option(new KeyValueByteArray(), "Tube Status", "Indicates the greatest number of coins that the changer “knows” definitely are present in the coin tubes. In format: <coinType>:<number of coins>"));

				commands.put((byte) 2, new CommandInfo((byte) 2, "TUBE STATUS", "", null, lstRes));
			}
			{ // POLL
				// This POLL map is filled from several sources: five FTL entries, two generated
				// ranges, twelve fixed status codes and a generated slug range. Their key ranges
				// do not overlap, so no put replaces an earlier entry.
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{
					{ /* FTL */
						{ // FTL request to receive
							// The changer repeats the FTL response layouts of the USD POLL table,
							// but as its own Option objects.
							List<Option> options = new ArrayList<Option>();
							options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
							options.add(new Option(Byte.class, "File ID", ""));
							options.add(new Option(Byte.class, "Max. length", "Maximum length."));
							options.add(new Option(Byte.class, "Control", ""));

							subCmds.put((byte) 0x1b, new CommandInfo((byte) 0x1b, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", null, options));
						}
						{ // FTL retry deny
							List<Option> options = new ArrayList<Option>();
							options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
							options.add(new Option(Byte.class, "Retry delay", ""));

							subCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options));
						}
						{ // Send block
							List<Option> options = new ArrayList<Option>();
							options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options.add(new Option(Byte.class, "Block number", ""));
							options.add(new Option(byte[].class, "Data", ""));

							subCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options));
						}
						{ // Ok to send
							List<Option> options = new ArrayList<Option>();
							options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));

							subCmds.put((byte) 0x1e, new CommandInfo((byte) 0x1e, "FTL OK TO SEND", "File Transport Layer(FTL) OK TO SEND command", null, options));
						}
						{ // Request to send
							List<Option> options = new ArrayList<Option>();
							options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
							options.add(new Option(Byte.class, "File ID", ""));
							options.add(new Option(Byte.class, "Max. length", "Maximum length."));
							options.add(new Option(Byte.class, "Control", ""));

							subCmds.put((byte) 0x1f, new CommandInfo((byte) 0x1f, "FTL REQ TO SEND", "File Transport Layer(FTL) REQ TO SEND command", null, options));
						}
					}

					{ // Coins dispensed manually
						// Row counter for the do-while below. It is changed by ++y, so it cannot
						// be captured by the anonymous classes; numCoins takes a copy for that.
						byte y = 0;
						do {

							// x runs from 0 to 15 and fills the low four bits. As a byte it never
							// nears its limit, so the <= 15 test always ends the loop.
							for(byte x = 0; x <= 15; ++x) {
								// Packs y into bits 4 to 6 above the fixed bit 7. Example: y = 2
								// and x = 5 give 0x80 | 0x20 | 0x05 = 0xA5, shown as 2 coins
								// dispensed of type 5.
								byte cmd = (byte) (0x80 | (y<<4) | x);
								// Java lets an anonymous class read only effectively final locals.
								// y and x are both changed by their loops, so fresh final copies
								// are taken on each pass.
								byte numCoins = y;
								byte coinType = x;
								List<Option> options = new ArrayList<Option>();
								// None.class plus an override that ignores obj means the value
								// shown comes from numCoins, fixed when the entry was built, not
								// from any payload.
								options.add(new Option(None.class, "Coins dispensed", "") {
									@Override
									public String getValue(Object obj) {
										// toUnsignedInt keeps the text non-negative. numCoins is
										// at most 7 here, so the output matches the signed value.
										return Byte.toUnsignedInt(numCoins) + "";
									}
								});
								options.add(new Option(None.class, "Coin type", "") {
									@Override
									public String getValue(Object obj) {
										return Byte.toUnsignedInt(coinType) + "";
									}
								});
								// This is the only field read from the payload: a Byte that
								// follows the two values taken from the command byte.
								options.add(new Option(Byte.class, "Number of coins in the tube", ""));
								// The key is the packed cmd. Each of the 128 entries from 0x80 to
								// 0xFF gets its own option list and overrides.
								subCmds.put(cmd, new CommandInfo(cmd, "Coins dispensed manually", "", null, options));
							}
							++y;
						} while(y <= 7);
					}

					{ // Coins deposited
						// Four routing rows, 0 to 3, each with 16 coin types, give 64 entries from
						// 0x40 to 0x7F.
						byte y1 = 0;
						do {

							for(byte x = 0; x <= 15; ++x) {
								// Example: y1 = 1 and x = 3 give 0x40 | 0x10 | 0x03 = 0x53, shown
								// as routing TUBES and coin type 3. y1 = 3 reaches 0x70 | 0x0F =
								// 0x7F, still below the 0x80 range above.
								byte cmd = (byte) (0x40 | (y1<<4) | x);
								byte routing = y1;
								byte coinType = x;
								List<Option> options = new ArrayList<Option>();
								options.add(new Option(None.class, "Routing", "") {
									@Override
									public String getValue(Object obj) {
										// routing is only 0 to 3 here, so all four cases are
										// reachable and the empty default is not.
										switch(routing) {
										case 0: return "CASH BOX";
										case 1: return "TUBES";
										case 2: return "NOT USED";
										case 3: return "REJECT";
										default: return "";
										}
									}
								});
								options.add(new Option(None.class, "Coin type", "") {
									@Override
									public String getValue(Object obj) {
										return Byte.toUnsignedInt(coinType) + "";
									}
								});
								// As in the dispensed range, the tube count is the only value read
								// from the payload; the other two come from the key.
								options.add(new Option(Byte.class, "Number of coins in the tube", ""));
								subCmds.put(cmd, new CommandInfo(cmd, "Coins deposited", "", null, options));
							}
							++y1;
						} while(y1 <= 3);
					}

					{ // Status
						// Status codes 1 to 12 have a name each and no fields. Key 0 is left
						// unassigned in this table.
						subCmds.put((byte) 1, new CommandInfo((byte) 1, "Escrow request", "", null, (List<Option>) null));
						subCmds.put((byte) 2, new CommandInfo((byte) 2, "Changer payout busy", "", null, (List<Option>) null));
						subCmds.put((byte) 3, new CommandInfo((byte) 3, "No credit", "", null, (List<Option>) null));
						subCmds.put((byte) 4, new CommandInfo((byte) 4, "Defective tube sensor", "", null, (List<Option>) null));
						subCmds.put((byte) 5, new CommandInfo((byte) 5, "Double arrival", "", null, (List<Option>) null));
						subCmds.put((byte) 6, new CommandInfo((byte) 6, "Acceptor unplugged", "", null, (List<Option>) null));
						subCmds.put((byte) 7, new CommandInfo((byte) 7, "Tube jam", "", null, (List<Option>) null));
						subCmds.put((byte) 8, new CommandInfo((byte) 8, "ROM checksum error", "", null, (List<Option>) null));
						subCmds.put((byte) 9, new CommandInfo((byte) 9, "Coin routing error", "", null, (List<Option>) null));
						subCmds.put((byte) 10, new CommandInfo((byte) 10, "Changer busy", "", null, (List<Option>) null));
						subCmds.put((byte) 11, new CommandInfo((byte) 11, "Changer was reset", "", null, (List<Option>) null));
						subCmds.put((byte) 12, new CommandInfo((byte) 12, "Possible credited coin removal", "", null, (List<Option>) null));
					}

					{ // Slugs
						// x < 32 fills five low bits, from 0x20 | 0x00 to 0x20 | 0x1F. That gives
						// keys 0x20 to 0x3F, between the status codes and the deposited range.
						for(byte x = 0; x < 32; ++x) {
							byte cmd = (byte) (0x20 | x);
							// Copy of x for the override below, since x changes on each pass.
							byte slugs = x;
							List<Option> options = new ArrayList<Option>();
							options.add(new Option(None.class, "Number of slugs", "") {
								@Override
								public String getValue(Object obj) {
									return Byte.toUnsignedInt(slugs) + "";
								}
							});
							// Example: key 0x27 shows 7 slugs.
							subCmds.put(cmd, new CommandInfo(cmd, "Slug", "Number of slugs since last activity", null, options));
						}
					}
				}

				// This POLL passes two booleans, true and false. The USD POLL passes none and the
				// cashless POLL passes true, true. Their meaning is in CommandInfo, so copy the
				// flags along with the table they belong to.
				commands.put((byte) 3, new CommandInfo((byte) 3, "POLL", "", subCmds, true, false));

			}

			{ // COIN TYPE
				// COIN TYPE is request-only. It holds two set-bit fields: enabled coin types, then
				// dispense-enabled types.
				List<Option> lst = new ArrayList<Option>();
				lst.add(new Option(new SetBitBinaryList(Short.class), "Coins Enabled", "Indicates which coin types are accepted"));
				lst.add(new Option(new SetBitBinaryList(Short.class), "Dispense enable", "Enabled dispensing coin types"));

				commands.put((byte) 4, new CommandInfo((byte) 4, "COIN TYPE", "", lst, (List<Option>) null));
			}
			{ // DISPENSE
				List<Option> lst = new ArrayList<Option>();
				// A single field holds two values, whose own names are Type and Amount, and no
				// response list is given.
				lst.add(new Option(new TwoValueByte("Type", "Amount"), "Type/Amount", "Indicates which type and how many coins will be dispensed. In format <type>:<amount>"));

				commands.put((byte) 5, new CommandInfo((byte) 5, "DISPENSE", "", lst, (List<Option>) null));
			}
			{ // EXPANSION
				HashMap<Byte, CommandInfo> subCmds = new HashMap<Byte, CommandInfo>();

				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(BigShort.class, "Manufacturer Code", ""));
					options.add(new Option(BigLong.class, "Serial Number", ""));
					options.add(new Option(BigLong.class, "Model Number", ""));
					options.add(new Option(HexShort.class, "Software version", ""));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						// The changer's capability labels run from key 0 to 3, one more than the
						// USD's three.
						values.put(0, "+Alternative Payout method ");
						values.put(1, "+Extended Diagnostic command ");
						values.put(2, "+Controlled Manual Fill and Payout ");
						values.put(3, "+FTL supported ");

						options.add(new Option(new Binary(Integer.class, values), "Capabilities", ""));
					}

					// Peripheral ID is response-only here, with null first and no int pair, unlike
					// the USD version.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Peripheral ID","", null, options));
				}
				{ // Feature enable
					List<Option> options = new ArrayList<Option>();
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Alternative Payout method ");
						values.put(1, "+Extended Diagnostic command ");
						values.put(2, "+Controlled Manual Fill and Payout ");
						values.put(3, "+FTL supported ");
						// Feature enable takes the same four labels in a new map.
						options.add(new Option(new Binary(Integer.class, values), "Enable", ""));
					}

					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Optional features enable", "", options, (List<Option>) null));
				}

				{ // Specific
					{ // Payout
						List<Option> options = new ArrayList<Option>();
						// Payout takes one Byte value in the request and has no response list.
						options.add(new Option(Byte.class, "Value", "Value of coins to be paid out"));

						subCmds.put((byte) 0x02, new CommandInfo(((byte) 0x02), "Payout", "", options, (List<Option>) null));
					}
					{ // Payout status
						List<Option> options = new ArrayList<Option>();
						// Payout status is a response-only key-value field.
						options.add(new Option(new KeyValueByteArray(), "Paid out type/amount", "Number of each coin type paid out. In format <type>:<amount>"));

						subCmds.put((byte) 0x03, new CommandInfo(((byte) 0x03), "Payout status", "", null, options));
					}
					{ // Payout value poll
						List<Option> optionsResp = new ArrayList<Option>();
						// Payout value poll has one Byte in its response. The bill validator's
						// entry of the same name uses a Short.
						optionsResp.add(new Option(Byte.class, "Changer payout", "An interval value (scaled) which indicates the amount of paid out change since the previous PAYOUT VALUE POLL"));

						subCmds.put((byte) 0x04, new CommandInfo(((byte) 0x04), "Payout value poll", "", null, optionsResp));
					}
					{ // Send diagnostic status
						List<Option> options = new ArrayList<Option>();
						{ // Diagnostic info
							// Codes are two-byte values from 0x100 to 0x1504. All fit within Short
							// range, which matches the Short.class given to ValueToString below.
							HashMap<Integer, String> values = new HashMap<Integer, String>();
							values.put(0x100, "Powering up");
							values.put(0x200, "Powering down");
							values.put(0x300, "OK");
							values.put(0x400, "Keypad shifted");
							values.put(0x510, "Manual Fill / Payout active");
							values.put(0x520, "New Inventory Information Available");
							values.put(0x600, "Inhibited by VMC");
							values.put(0x1000, "General changer error: Non specific");
							values.put(0x1001, "General changer error: Check sum error #1");
							values.put(0x1002, "General changer error: Check sum error #2");
							values.put(0x1003, "General changer error: Low line voltage detected");
							values.put(0x1100, "Discriminator module error: Non specific error");
							values.put(0x1110, "Discriminator module error: Flight deck open");
							values.put(0x1111, "Discriminator module error: Escrow Return stuck open");
							values.put(0x1130, "Discriminator module error: Coin jam in sensor");
							values.put(0x1141, "Discriminator module error: Discrimination below specified standard");
							values.put(0x1150, "Discriminator module error: Validation sensor A out of range");
							values.put(0x1151, "Discriminator module error: Validation sensor B out of range");
							values.put(0x1152, "Discriminator module error: Validation sensor C out of range");
							values.put(0x1153, "Discriminator module error: Operating temperature exceeded");
							values.put(0x1154, "Discriminator module error: Sizing optics failure");
							values.put(0x1200, "Accept gate module error: Non specific error");
							values.put(0x1230, "Accept gate module error: Coins entered gate, but did not exit");
							values.put(0x1231, "Accept gate module error: Accept gate alarm active");
							values.put(0x1240, "Accept gate module error: Accept gate open, but no coin detected");
							values.put(0x1250, "Accept gate module error: Post gate sensor covered before gate opened");
							values.put(0x1300, "Separator module error: Non specific error");
							values.put(0x1310, "Separator module error: Sort sensor error");
							values.put(0x1400, "Dispenser module error: Non specific error");
							values.put(0x1500, "Coin Cassette / tube module error: Non specific error");
							values.put(0x1502, "Coin Cassette / tube module error: Cassette removed");
							values.put(0x1503, "Coin Cassette / tube module error: Cash box sensor error");
							values.put(0x1504, "Coin Cassette / tube module error: Sunlight on tube sensors");
							
							// ValueToString gets only the type and the map here. The cashless
							// Display type passes two more arguments.
							options.add(new Option(new ValueToString(Short.class, values), "Diagnostic info", "The changer reports its current state of operation."));
						}

						// Send diagnostic status is response-only, with the single labelled Short.
						subCmds.put((byte) 0x05, new CommandInfo(((byte) 0x05), "Send diagnostic status", "This command requests the changer to report its current state of operation.", null, options));
					}

					{ // Manual fill report
						List<Option> options = new ArrayList<Option>();

						// The manual fill and manual payout reports are each a single
						// response-only key-value field.
						options.add(new Option(new KeyValueByteArray(), "Controlled manual fill coins", "Number of controlled manual mode filled coins. In format <type>:<amount>"));

						subCmds.put((byte) 0x06, new CommandInfo(((byte) 0x06), "Manual fill report", "", null, options));
					}
					{ // Manual payout report
						List<Option> options = new ArrayList<Option>();

						options.add(new Option(new KeyValueByteArray(), "Controlled manual dispensed coins", "Number of controlled manual mode dispensed coins. In format <type>:<amount>"));

						subCmds.put((byte) 0x07, new CommandInfo(((byte) 0x07), "Manual payout report", "", null, options));
					}
					{ // Receive data
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length"));
						options.add(new Option(Byte.class, "Control", ""));

						// The sub-map under Receive data holds 0x1d and 0x1c, matching the USD
						// EXPANSION layout.
						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // Send block
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
							options1.add(new Option(Byte.class, "Block number", ""));
							options1.add(new Option(byte[].class, "Data", ""));

							subSubCmds.put((byte) 0x1d, new CommandInfo(((byte) 0x1d), "SEND BLOCK", "", null, options1));
						}

						{ // Retry/deny
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address"));
							options1.add(new Option(Byte.class, "Retry delay", ""));

							subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY / DENY", "", null, options1));
						}

						subCmds.put((byte) -0x06, new CommandInfo(((byte) -0x06), "Receive data from changer", "The VMC is requesting to receive data from the USD.", options, subSubCmds));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address"));
						options.add(new Option(Byte.class, "Retry delay", ""));

						// 0xFB, 0xFC, 0xFD and 0xFE follow in the same order and with the same
						// fields as in the USD EXPANSION table.
						subCmds.put((byte) -0x05, new CommandInfo(((byte) -0x05), "FTL RETRY / DENY", "Used by the VMC for an FTL RETRY / DENY.", options, (List<Option>) null));
					}
					{ // FTL send block
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Block number", ""));
						options.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) -0x04, new CommandInfo(((byte) -0x04), "FTL SEND BLOCK", "Used by the VMC for an FTL SEND BLOCK.", options, (List<Option>) null));
					}
					{ // FTL OK to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address"));
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						optionsResp.add(new Option(Byte.class, "Src. addr.", "Source address"));
						optionsResp.add(new Option(byte[].class, "Data", ""));

						// OK TO SEND again uses the seven-argument form with the 0, 1 pair,
						// because it has both lists.
						subCmds.put((byte) -0x03, new CommandInfo(((byte) -0x03), "FTL OK TO SEND", "Used by the VMC for an FTL OK TO SEND.", options, optionsResp, 0, 1));
					}
					{ // FTL REQ TO SEND
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length"));
						options.add(new Option(Byte.class, "Control", ""));

						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // OK to send
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							
							subSubCmds.put((byte) 0x1e, new CommandInfo(((byte) 0x1e), "OK TO SEND", "", null, options1));
						}
						{ // RETRY / DENY
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							options1.add(new Option(Byte.class, "Retry delay", ""));
							
							subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY/DENY", "", null, options1));
						}
						
						subCmds.put((byte) -0x02, new CommandInfo(((byte) -0x02), "FTL REQ TO SEND", "Used by the VMC for an FTL REQ TO SEND.", options, subSubCmds));
					}
					{ // Diagnostic
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(byte[].class, "Data", ""));
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(byte[].class, "Data", ""));

						// Diagnostic again has raw data in both directions and no int pair.
						subCmds.put((byte) -0x01, new CommandInfo(((byte) -0x01), "Diagnostic", "", options, optionsResp));
					}

				}


				// 0x07 is written in hex here; it is the same command byte as EXPANSION in the USD
				// table.
				commands.put((byte) 0x07, new CommandInfo((byte) 0x07, "EXPANSION", "", subCmds, true));
			}

			// The changer is registered at one address, 0x08.
			devices.put((byte) 0x08, new DeviceInfo((byte) 0x08, "CHNGR", "Changer", commands));
		}
		{ // Cashless
			// A new map is made for the cashless group, so the changer map keeps its entries.
			commands = new HashMap<Byte, CommandInfo>();
			{ // Reset
				commands.put((byte) 0, new CommandInfo((byte) 0, "RESET", "If this command is received by a cashless device it should terminate any ongoing transaction, eject the payment media and go to the Inactive state.", null));
			}
			{ // Setup
				// SETUP for the cashless device is a sub-command table: key 0 for config data and
				// key 1 for the price range.
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();

				// VMC / Reader Config data
				List<Option> lstReq = new ArrayList<Option>();
				lstReq.add(new Option(Byte.class, "VMC Feature level", "Indicates current feature level of the VMC."));
				lstReq.add(new Option(Byte.class, "Columns on Display", "The number of columns on the display."));
				// Display columns and rows are single Bytes, followed by the display type.
				lstReq.add(new Option(Byte.class, "Rows on Display", "The number of rows on the display."));
				{
					HashMap<Integer, String> values = new HashMap<Integer, String>();
					values.put(0, "0-9, A-Z, \" \" and \",\"");
					values.put(1, "Full ASCII");

					// ValueToString here takes an extra fallback string and an int, besides the
					// map with keys 0 and 1.
					lstReq.add(new Option(new ValueToString(Byte.class, values, "Undefined", 2), "Display type", "Display Information"));
				}
				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(Byte.class, "Reader feature level", "Indicates the feature level of the reader."));
				lstRes.add(new Option(HexShort.class, "Country / Currency Code", "The packed BCD currency code. ISO 4217."));
				lstRes.add(new Option(Byte.class, "Scale Factor", "The multiplier used to scale all monetary values transferred between the VMC and the reader."));
				lstRes.add(new Option(Byte.class, "Decimal Places", "The number of decimal places used to communicate monetary values between the VMC and the cashless device."));
				lstRes.add(new Option(Byte.class, "App max. resp. time secs.", "The maximum length of time a reader will require to provide a response to any command from the VMC."));
				{
					HashMap<Integer, String> values = new HashMap<Integer, String>();
					values.put(0, "+Capable of restoring funds ");
					values.put(1, "+Multivend capable ");
					values.put(2, "+Does have its own display ");
					values.put(3, "+Supports the VEND/CASH SALE subcommand ");

					// CommandInfo.Option and the imported Option name the same nested class; this
					// file mixes both spellings.
					lstRes.add(new CommandInfo.Option(new Binary(Byte.class, values), "Options", ""));
				}

				// Config Data has both lists and the 0, 1 pair.
				subCmds.put((byte) 0, new CommandInfo((byte) 0, "Config Data", "VMC is sending its configuration data to reader.", lstReq, lstRes, 0, 1));

				// Max / Min prices
				HashMap<Byte , List<Option>> varReq = new HashMap<Byte , List<Option>>();

				List<Option> lstReq2 = new ArrayList<Option>();
				lstReq2.add(new Option(Short.class, "Max. price scaled", ""));
				lstReq2.add(new Option(Short.class, "Min. price scaled", ""));
				varReq.put((byte) 0x04, lstReq2);

				List<Option> lstReq3 = new ArrayList<Option>();
				lstReq3.add(new Option(Integer.class, "Max. price scaled", ""));
				lstReq3.add(new Option(Integer.class, "Min. price scaled", ""));
				lstReq3.add(new Option(HexShort.class, "Currency Code", ""));
				varReq.put((byte) 0x0a, lstReq3);

				// VariableCommandInfo takes request variants and response variants. null here
				// means this entry has no response variants.
				subCmds.put((byte) 1, new VariableCommandInfo((byte) 1, "Max / Min Prices", "Indicates the VMC is sending the price range to the reader.", varReq, null));

				// Cashless SETUP is registered with its sub-command map and true.
				commands.put((byte) 1, new CommandInfo((byte) 1, "SETUP", "The SETUP command is the vehicle that the VMC should use to configure the USD for feature level, credit scaling factor, display decimal place, and maximum vend approve/deny time.  The USD responds to this command by returning it’s feature level, highest vend price (divided by the scaling factor), selection configuration, and maximum application response time.", subCmds, true));
			}
			{ // Poll
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();

				{ // Just reset
					subCmds.put((byte) 0, new CommandInfo((byte) 0, "Just reset", "Indicates the payment media reader has been reset.", null));
				}
				{ // Reader config info
					// This carries the same six fields as the Config Data response above, rebuilt
					// as a new list.
					List<Option> lstResp = new ArrayList<Option>();
					lstResp.add(new CommandInfo.Option(Byte.class, "Reader feature level", ""));
					lstResp.add(new CommandInfo.Option(HexShort.class, "Country code", ""));
					lstResp.add(new CommandInfo.Option(Byte.class, "Scale factor", ""));
					lstResp.add(new CommandInfo.Option(Byte.class, "Decimal places", ""));
					lstResp.add(new CommandInfo.Option(Byte.class, "App max. resp. time", "Application maximum response time in seconds"));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+Capable of restoring funds ");
						values.put(1, "+Multivend capable ");
						values.put(2, "+Does have its own display ");
						values.put(3, "+Supports the VEND/CASH SALE subcommand ");

						lstResp.add(new CommandInfo.Option(new Binary(Byte.class, values), "Options", ""));
					}


					subCmds.put((byte) 1, new CommandInfo((byte) 1, "Reader Config Info", "", null, lstResp));
				}

				{ // Display request
					List<Option> lstResp = new ArrayList<Option>();
					lstResp.add(new Option(Byte.class, "Display Time", "The requested display time."));
					// The message is a String field placed last, after the one-byte display time.
					lstResp.add(new Option(String.class, "Data", "The message to be displayed."));

					subCmds.put((byte) 2, new CommandInfo((byte) 2, "Display request", "", null, lstResp));
				}

				{ // Begin session
					// Three response layouts for Begin Session, keyed 0x02, 0x09 and 0x10. The
					// 0x02 list is a single Short of 2 bytes, and each larger key adds fields.
					HashMap<Byte , List<Option>> varResp = new HashMap<Byte , List<Option>>();
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(Short.class, "Funds Available - scaled", ""));

						varResp.put((byte) 0x02, lstResp);
					}
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(Short.class, "Funds Available - scaled", ""));
						lstResp.add(new Option(Integer.class, "Payment media ID", ""));
						lstResp.add(new Option(new PaymentType(), "Payment type", ""));

						varResp.put((byte) 0x09, lstResp);
					}
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(Integer.class, "Funds Available - scaled", ""));
						// This override applies to the 0x10 layout only. An Integer of -1, with
						// all bits set, prints as Unknown; any other value falls through to the
						// normal rendering. obj must be an Integer, because it is cast and then
						// unboxed.
						lstResp.add(new Option(Integer.class, "Payment media ID", "") {
							@Override
							public String getValue(Object obj) {
								int i = (Integer) obj;
								if(i == -1) {
									return "Unknown";
								}
								return super.getValue(obj);
							}
						});
						lstResp.add(new Option(new PaymentType(), "Payment type", ""));
						lstResp.add(new Option(TwoChar.class, "User language", "User language to use during this session. ISO 639"));
						lstResp.add(new Option(HexShort.class, "User currency code", "User currency code to use during this session. ISO 4217"));
						{
							HashMap<Integer, String> values = new HashMap<Integer, String>();
							values.put(0, "+Don't display credit ");
							values.put(1, "+Refund capability ");
							values.put(2, "+Has revalue & negative vend ");

							// Card option labels exist only for keys 0 to 2.
							lstResp.add(new CommandInfo.Option(new Binary(Byte.class, values), "Card options", ""));
						}

						varResp.put((byte) 0x10, lstResp);
					}

					// The entry has response variants only; the request side is null.
					subCmds.put((byte) 3, new VariableCommandInfo((byte) 3, "Begin Session", "", null, varResp));
				}
				{ // Session cancel request
					// Session cancel request has neither list. Both slots are null, and the second
					// is cast to pick the list overload.
					subCmds.put((byte) 4, new CommandInfo((byte) 4, "Session cancel request", "The payment media reader is requesting the VMC to cancel the session.", null, (List<Option>) null));
				}

				{ // Vend approved
					HashMap<Byte , List<Option>> varResp = new HashMap<Byte , List<Option>>();
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(Short.class, "Vend Amount - scaled", "This is the amount deducted from the user’s payment media or account."));

						// The vend amount is a Short in the 0x02 layout and becomes an Integer in
						// the 0x04 layout.
						varResp.put((byte) 0x02, lstResp);
					}

					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(Integer.class, "Vend Amount - scaled", "This is the amount deducted from the user’s payment media or account."));

						varResp.put((byte) 0x04, lstResp);
					}

					subCmds.put((byte) 5, new VariableCommandInfo((byte) 5, "Vend approved", "The payment media reader is requesting the VMC to cancel the session.", null, varResp));
				}
				{ // Vend denied
					// Vend denied, end session and cancelled are keyed 6, 7 and 8 and carry no
					// fields.
					subCmds.put((byte) 6, new CommandInfo((byte) 6, "Vend denied", "", null, (List<Option>) null));
				}
				{ // End session
					subCmds.put((byte) 7, new CommandInfo((byte) 7, "End session", "", null, (List<Option>) null));
				}
				{ // Cancelled
					subCmds.put((byte) 8, new CommandInfo((byte) 8, "Cancelled", "", null, (List<Option>) null));
				}

				{ // Peripheral ID
					// Two Peripheral ID layouts. The 0x21 list is the 0x1d list plus a four-byte
					// Integer capabilities field, and 0x21 - 0x1d = 4.
					HashMap<Byte , List<Option>> varResp = new HashMap<Byte , List<Option>>();
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						lstResp.add(new Option(BigLong.class, "Serial Number", "Factory assigned serial number."));
						lstResp.add(new Option(BigLong.class, "Model Number", "Manufacturer assigned model number."));
						lstResp.add(new Option(HexShort.class, "Software Version", "Current software version."));

						varResp.put((byte) 0x1d, lstResp);
					}
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						lstResp.add(new Option(BigLong.class, "Serial Number", "Factory assigned serial number."));
						lstResp.add(new Option(BigLong.class, "Model Number", "Manufacturer assigned model number."));
						lstResp.add(new Option(HexShort.class, "Software Version", "Current software version."));
						{
							HashMap<Integer, String> values = new HashMap<Integer, String>();
							values.put(0, "+File transport layer. ");
							values.put(1, "+32 bit monetary format. ");
							values.put(2, "+Support multi currency. ");
							values.put(3, "+Negative Vend. ");
							values.put(4, "+Data entry. ");
							values.put(5, "+Allow “Always Idle” state. ");

							lstResp.add(new CommandInfo.Option(new Binary(Integer.class, values), "Capabilities", ""));
						}

						varResp.put((byte) 0x21, lstResp);
					}

					// The request side is null, and the two layouts above are response variants.
					subCmds.put((byte) 9, new VariableCommandInfo((byte) 9, "Peripheral ID", "Reader is sending peripheral ID information.", null, varResp));
				}
				{ // Malfunction
					List<Option> lstResp = new ArrayList<Option>();
					// The override splits the single Byte: the high nibble picks the error name,
					// and the low nibble is shown as the subcode.
					lstResp.add(new Option(Byte.class, "Error", "") {
						@Override
						public String getValue(Object obj) {
							// Unboxing the Byte to int sign-extends, so 0xA3 becomes -93.
							int b = (Byte) obj;
							// The & 15 strips the copied sign bits after the shift. Example 0xA3:
							// -93 >> 4 = -6, and -6 & 15 = 10, so case 0xa, Payment media Jammed3.
							// The subcode is 0xA3 & 15 = 3.
							int code = (b >> 4) & 15;
							int subCode = b & 15;

							String str = "";
							switch(code) {
							case 0x0: str = "Payment media Error1"; break;
							case 0x1: str = "Invalid Payment media1"; break;
							case 0x2: str = "Tamper Error1"; break;
							case 0x3: str = "Manufacturer Defined Error1"; break;
							case 0x4: str = "Communications Error2"; break;
							case 0x5: str = "Reader Requires Service2"; break;
							case 0x6: str = "Unassigned2"; break;
							case 0x7: str = "Manufacturer Defined Error2"; break;
							case 0x8: str = "Reader Failure3"; break;
							case 0x9: str = "Communications Error3"; break;
							case 0xa: str = "Payment media Jammed3"; break;
							case 0xb: str = "Manufacturer Defined Error"; break;
							case 0xc: str = "Refund error – internal reader credit lost"; break;
							// Codes 0xd to 0xf fall here as Unassigned.
							default: str = "Unassigned"; break;
							}
							// The subcode is appended for every code, so the result reads, for
							// example, Payment media Jammed3 Manufacturer subcode(3).
							str += " Manufacturer subcode(" + subCode + ")";
							return str;
						}
					});

					// The key is written as decimal 10 and the id as 0x0a; both are the same byte.
					subCmds.put((byte) 10, new CommandInfo((byte) 0x0a, "Malfunction", "The payment media reader is reporting a malfunction or error.", null, lstResp));
				}
				{ // Command out of sequence
					HashMap<Byte , List<Option>> varResp = new HashMap<Byte , List<Option>>();
					{
						// An empty list, not null, is used for the 0x00 variant, because this
						// layout has no fields at all.
						List<Option> lstResp = new ArrayList<Option>();

						varResp.put((byte) 0x00, lstResp);
					}
					{
						List<Option> lstResp = new ArrayList<Option>();
						// The override names reader states 1 to 7. Any other byte, including 0, is
						// left to the HexByte rendering of super.getValue.
						lstResp.add(new Option(HexByte.class, "Status", "The state of the payment media reader.") {
							@Override
							public String getValue(Object obj) {
								int b = (Byte) obj;
								switch(b) {
								case 0x1: return "Inactive state";
								case 0x2: return "Disabled state";
								case 0x3: return "Enabled state";
								case 0x4: return "Session idle state";
								case 0x5: return "Vend state";
								case 0x6: return "Revalue state";
								case 0x7: return "Negative Vend state";
								}
								return super.getValue(obj);
							}
						});

						varResp.put((byte) 0x01, lstResp);
					}

					// Key 0xb with a 0x00 layout that is empty and a 0x01 layout holding the one
					// status byte.
					subCmds.put((byte) 0xb, new VariableCommandInfo((byte) 0x0b, "Command Out of Sequence", "The payment media reader has received a command that is not executable in its current state, or that violates one of the uninterruptable sequences.", null, varResp));

				}
				{ // Revalue approved
					// Key 12 is skipped in this table; revalue approved and denied take 13 and 14.
					subCmds.put((byte) 13, new CommandInfo((byte) 0x0d, "Revalue approved", "", null, (List<Option>) null));
				}
				{ // Revalue denied
					subCmds.put((byte) 14, new CommandInfo((byte) 0x0e, "Revalue denied", "", null, (List<Option>) null));
				}

				{ // Limit amount
					HashMap<Byte , List<Option>> varResp = new HashMap<Byte , List<Option>>();
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(Short.class, "Limit amount - scaled", ""));

						// The limit amount is Short under 0x02 and Integer under 0x04, the same
						// width split as vend approved.
						varResp.put((byte) 0x02, lstResp);
					}
					{
						List<Option> lstResp = new ArrayList<Option>();
						lstResp.add(new Option(Integer.class, "Limit amount - scaled", ""));

						varResp.put((byte) 0x04, lstResp);
					}

					subCmds.put((byte) 15, new VariableCommandInfo((byte) 0x0f, "Limit amount", "", null, varResp));
				}
				{ // User data file
					List<Option> lstResp = new ArrayList<Option>();
					// Number, Length, then raw data: the same three fields as the Read User File
					// reply under EXPANSION.
					lstResp.add(new Option(Byte.class, "Number", ""));
					lstResp.add(new Option(Byte.class, "Length", ""));
					lstResp.add(new Option(byte[].class, "User data", ""));

					subCmds.put((byte) 16, new CommandInfo((byte) 0x10, "User file data", "", null, lstResp));
				}
				{ // Time/Date request
					// The Time/Date request has no fields. Key 17 is the same byte as the id 0x11.
					subCmds.put((byte) 17, new CommandInfo((byte) 0x11, "Time/Date request", "", null, (List<Option>) null));
				}
				{ // Data entry Response
					List<Option> lstResp = new ArrayList<Option>();
					// The override splits the Byte: the low seven bits are the length, and bit 7
					// marks a repeat.
					lstResp.add(new Option(Byte.class, "Request length/type", "") {
						@Override
						public String getValue(Object obj) {
							// Example 0x85: the unboxed b is -123, and b & 127 = 5. Then -123 >> 7
							// = -1 and -1 & 1 = 1, so the result is 5/Repeated. 0x05 gives
							// 5/Initial.
							int b = (Byte) obj;
							int length = (b & 127);
							int repeat = (b >> 7) & 1;
							if(repeat == 1) {
								// length is already 0 to 127, so toUnsignedLong prints the same
								// digits as the int would.
								return Integer.toUnsignedLong(length) + "/Repeated";
							} else {
								return Integer.toUnsignedLong(length) + "/Initial";
							}
						}
					});
					subCmds.put((byte) 18, new CommandInfo((byte) 0x12, "Data Entry Response", "", null, lstResp));
				}
				{ // Data entry cancel
					// Data Entry Cancel at 19 (0x13) carries no fields and closes the run of
					// numbered entries before the FTL block at 0x1b.
					subCmds.put((byte) 19, new CommandInfo((byte) 0x13, "Data Entry Cancel", "The user has pushed the reader’s RETURN button before completing the DATA ENTRY", null, (List<Option>) null));
				}

				{ /* FTL */
					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						// The cashless POLL puts its FTL entries at the same keys, 0x1b to 0x1f,
						// as the other devices' POLL tables.
						subCmds.put((byte) 0x1b, new CommandInfo((byte) 0x1b, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", null, options));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Retry delay", ""));

						subCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options));
					}
					{ // Send block
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Block number", ""));
						options.add(new CommandInfo.Option(byte[].class, "Data", ""));

						subCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options));
					}
					{ // Ok to send
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));

						subCmds.put((byte) 0x1e, new CommandInfo((byte) 0x1e, "FTL OK TO SEND", "File Transport Layer(FTL) OK TO SEND command", null, options));
					}
					{ // Request to send
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1f, new CommandInfo((byte) 0x1f, "FTL REQ TO SEND", "File Transport Layer(FTL) REQ TO SEND command", null, options));
					}

				}

				{ // Diagnostic
					List<Option> options = new ArrayList<Option>();
					options.add(new CommandInfo.Option(byte[].class, "Diagnostic response", ""));

					// Diagnostic response at 0xFF, the same key as in the USD POLL table.
					subCmds.put((byte) -0x01, new CommandInfo((byte) -0x01, "Diagnostic response", "", null, options));
				}

				{ // Error codes
					// Generates 16 entries, keys 0xC0 to 0xCF, with the low nibble taken from b.
					for(byte b = 0; b <= 15; ++b) {
						byte cmd = (byte) (0xc0 | b);
						// The name uses b in decimal, so key 0xCA is named Error code 10.
						subCmds.put(cmd, new CommandInfo(cmd, "Error code " + b, "", (List<Option>) null, (List<Option>) null));
					}
				}

				// The cashless POLL passes true, true, unlike the changer's true, false.
				commands.put((byte) 2, new CommandInfo((byte) 2, "POLL", "The POLL command is used by the VMC to obtain information from the payment media reader.", subCmds, true, true));
			}
			{ // Vend
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();

				{ // Vend request
					// Request layouts for Vend Request: 0x04 is two Shorts, and 0x06 widens the
					// price to an Integer. The keys differ by 2, the extra width of an Integer
					// over a Short.
					HashMap<Byte , List<Option>> varOpts = new HashMap<Byte , List<Option>>();
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Short.class, "Item Price - scaled", "The price of the selected product."));
						options.add(new Option(Short.class, "Item Number", "The item number of the selected product."));

						varOpts.put((byte) 0x04, options);
					}
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Integer.class, "Item Price - scaled", "The price of the selected product."));
						options.add(new Option(Short.class, "Item Number", "The item number of the selected product."));

						varOpts.put((byte) 0x06, options);
					}
					// Replies this request may get: 0x05 approved and 0x06 denied. The approved
					// reply is itself variable by amount width.
					HashMap<Byte, CommandInfo> subCmdsResp = new HashMap<Byte, CommandInfo>();
					{
						HashMap<Byte , List<Option>> varSubOpts = new HashMap<Byte , List<Option>>();

						{
							List<Option> optionsResp = new ArrayList<Option>();
							optionsResp.add(new Option(Short.class, "Vend Amount - scaled", "This is the amount deducted from the user’s payment media or account."));

							varSubOpts.put((byte) 0x02, optionsResp);
						}
						{
							List<Option> optionsResp = new ArrayList<Option>();
							optionsResp.add(new Option(Integer.class, "Vend Amount - scaled", "This is the amount deducted from the user’s payment media or account."));

							varSubOpts.put((byte) 0x04, optionsResp);
						}
						// The approved reply reuses the Short/Integer amount layouts under keys
						// 0x02 and 0x04, like the POLL Vend approved entry.
						subCmdsResp.put((byte) 0x05, new VariableCommandInfo((byte) 0x05, "Vend approved", "Allow the selected product to be dispensed.", null, varSubOpts));
					}
					{
						subCmdsResp.put((byte) 0x06, new CommandInfo((byte) 0x06, "Vend denied", "Approval denied for the patron’s selection. Do not dispense any products.", null, (List<Option>) null));
					}
					// VariableCommandInfo with request variants, a reply map and true.
					subCmds.put((byte) 0x00, new VariableCommandInfo((byte) 0x00, "Vend request", "The patron has made a selection. The VMC is requesting vend approval from the payment media reader before dispensing the product.", varOpts, subCmdsResp, true));
				}
				{ // Vend cancel
					HashMap<Byte, CommandInfo> subCmdsResp = new HashMap<Byte, CommandInfo>();
					subCmdsResp.put((byte) 0x06, new CommandInfo((byte) 0x06, "Vend denied", "Approval denied for the patron’s selection. Do not dispense any products.", null, (List<Option>) null));
					// Vend cancel has no request list (a cast null) and a reply map holding only
					// Vend denied under 0x06.
					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Vend cancel", "This command can be issued by the VMC to cancel a VEND REQUEST command before a VEND APPROVED/DENIED has been sent by the payment media reader.", (List<Option>) null, subCmdsResp));
				}
				{ // Vend success
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", ""));

					// Vend success sends the item number as a Short and expects no response
					// fields.
					subCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "Vend success", "The selected product has been successfully dispensed.", options, (List<Option>) null));
				}
				{ // Vend failure
					subCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "Vend failure", "A vend has been attempted at the VMC but a problem has been detected and the vend has failed.", null, (List<Option>) null));
				}
				{ // Session complete
					HashMap<Byte, CommandInfo> subCmdsResp = new HashMap<Byte, CommandInfo>();
					subCmdsResp.put((byte) 0x07, new CommandInfo((byte) 0x07, "End session", "This command is issued in response to a Session complete command.", null, (List<Option>) null));

					// Session complete expects End session, key 0x07, as its reply.
					subCmds.put((byte) 0x04, new CommandInfo((byte) 0x04, "Session complete", "This tells the payment media reader that the session is complete and to return to the Enabled state.", (List<Option>) null, subCmdsResp));
				}
				{ // Cash sale
					// Cash sale layouts: 0x04 is two Shorts, while 0x08 is an Integer price, a
					// Short item number and a currency code.
					HashMap<Byte , List<Option>> varOpt = new HashMap<Byte , List<Option>>();
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Short.class, "Item Price – scaled", "The price of the selected product or cash portion of the price."));
						options.add(new Option(Short.class, "Item number", "The item number of the selected product."));

						varOpt.put((byte) 0x04, options);
					}
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Integer.class, "Item Price – scaled", "The price of the selected product or cash portion of the price."));
						options.add(new Option(Short.class, "Item number", "The item number of the selected product."));
						options.add(new Option(HexShort.class, "Item Currency", "The currency for the item price used during the vend. ISO 4217"));

						varOpt.put((byte) 0x08, options);
					}

					// Cash sale has request variants only, and null for the response side.
					subCmds.put((byte) 0x05, new VariableCommandInfo((byte) 0x05, "Cash sale", "A cash sale (cash only or cash and cashless) has been successfully completed by the VMC.", varOpt, null));
				}
				{ // Negative vend request
					HashMap<Byte , List<Option>> varOpts = new HashMap<Byte , List<Option>>();
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Short.class, "Item Price - scaled", "The price of the selected product."));
						options.add(new Option(Short.class, "Item Number", "The item number of the selected product."));

						varOpts.put((byte) 0x04, options);
					}
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Integer.class, "Item Price - scaled", "The price of the selected product."));
						options.add(new Option(Short.class, "Item Number", "The item number of the selected product."));

						varOpts.put((byte) 0x06, options);
					}
					HashMap<Byte, CommandInfo> subCmdsResp = new HashMap<Byte, CommandInfo>();
					{
						HashMap<Byte , List<Option>> varSubOpts = new HashMap<Byte , List<Option>>();

						{
							List<Option> optionsResp = new ArrayList<Option>();
							optionsResp.add(new Option(Short.class, "Vend Amount - scaled", "This is the amount deducted from the user’s payment media or account."));

							varSubOpts.put((byte) 0x02, optionsResp);
						}
						{
							List<Option> optionsResp = new ArrayList<Option>();
							optionsResp.add(new Option(Integer.class, "Vend Amount - scaled", "This is the amount deducted from the user’s payment media or account."));

							varSubOpts.put((byte) 0x04, optionsResp);
						}
						subCmdsResp.put((byte) 0x05, new VariableCommandInfo((byte) 0x05, "Vend approved", "Allow the selected product to be dispensed.", null, varSubOpts));
					}
					{
						subCmdsResp.put((byte) 0x06, new CommandInfo((byte) 0x06, "Vend denied", "Approval denied for the patron’s selection. Do not dispense any products.", null, (List<Option>) null));
					}
					// Negative vend request repeats the Vend Request layouts and replies using new
					// objects rather than sharing them.
					subCmds.put((byte) 0x06, new VariableCommandInfo((byte) 0x06, "Negative vend request", "The patron has put a product into the machine. The VMC is requesting approval from the payment media reader to credit its value.", varOpts, subCmdsResp, true));
				}

				commands.put((byte) 3, new CommandInfo((byte) 3, "VEND", "", subCmds, true));
			}
			{ // Reader
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();

				{ // Disable
					// READER sub-commands are keyed 0 to 3. Disable and enable carry no fields.
					subCmds.put((byte) 0, new CommandInfo((byte) 0, "Disable", "This informs the payment media reader that it has been disabled.", null, (List<Option>) null));
				}
				{ // Enable
					subCmds.put((byte) 1, new CommandInfo((byte) 1, "Enable", "This informs the payment media reader that is has been enabled.", null, (List<Option>) null));
				}
				{ // Cancel
					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // Cancelled
						subSubCmds.put((byte) 8, new CommandInfo((byte) 8, "Cancelled", "This is the reader’s response to the READER CANCEL command from the VMC.", null, (List<Option>) null));
					}

					// Cancel expects Cancelled under key 8, the same byte as the POLL entry of
					// that name.
					subCmds.put((byte) 2, new CommandInfo((byte) 2, "Cancel", "This command is issued to abort payment media reader activities which occur in the Enabled state.", (List<Option>) null, subSubCmds));
				}
				{ // Data entry response
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(String.class, "Data entry data", ""));

					// The data entry reply from the VMC carries one String field and no response
					// list.
					subCmds.put((byte) 3, new CommandInfo((byte) 3, "Data entry response", "The VMC is providing a DATA ENTRY RESPONSE to the reader.", options, (List<Option>) null));
				}

				commands.put((byte) 4, new CommandInfo((byte) 4, "READER", "", subCmds, true));
			}
			{ // Revalue
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();

				{ // Revalue request
					// The revalue amount is Short under 0x02 and Integer under 0x04.
					HashMap<Byte , List<Option>> varOpt = new HashMap<Byte , List<Option>>();
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Short.class, "Revalue amount - scaled", ""));

						varOpt.put((byte) 0x02, options);
					}
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Integer.class, "Revalue amount - scaled", ""));

						varOpt.put((byte) 0x04, options);
					}
					// Reply entries 0x0d and 0x0e match the POLL keys 13 and 14 for revalue
					// approved and denied.
					HashMap<Byte , CommandInfo> subSubCmd = new HashMap<Byte , CommandInfo>();
					{
						subSubCmd.put((byte) 0x0d, new CommandInfo((byte) 0x0d, "Revalue approved", "A balance is in the VMC account because coins or bills were accepted or some balance is left after a vend.", null, (List<Option>) null));
					}
					{
						subSubCmd.put((byte) 0x0e, new CommandInfo((byte) 0x0e, "Revalue denied", "A balance is in the VMC account because coins or bills were accepted or some balance is left after a vend.", null, (List<Option>) null));
					}

					// The request variants, reply map and true mirror the Vend request
					// construction.
					subCmds.put((byte) 0x00, new VariableCommandInfo((byte) 0x00, "Revalue request", "A balance in the VMC account because coins or bills were accepted or some balance is left after a vend.", varOpt, subSubCmd, true));
				}
				{ // Revalue limit request
					HashMap<Byte , CommandInfo> subSubCmd = new HashMap<Byte , CommandInfo>();
					HashMap<Byte , List<Option>> varOpt = new HashMap<Byte , List<Option>>();
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Short.class, "Revalue limit amount - scaled", ""));

						varOpt.put((byte) 0x02, options);
					}
					{
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Integer.class, "Revalue limit amount - scaled", ""));

						varOpt.put((byte) 0x04, options);
					}
					// A variable entry one level down: Revalue limit request expects Revalue Limit
					// Amount, 0x0f, in either the Short or the Integer layout.
					subSubCmd.put((byte) 0x0f, new VariableCommandInfo((byte) 0x0f, "Revalue Limit Amount", "The patron intends to revalue the payment media with a bill of some value.", null, varOpt));
					// The four-argument form with a map leaves the request itself without field
					// lists.
					subCmds.put((byte) 1, new CommandInfo((byte) 1, "Revalue limit request", "", subSubCmd));
				}
				commands.put((byte) 5, new CommandInfo((byte) 5, "REVALUE", "", subCmds, true));
			}
			{ // EXPANSION
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Peripheral ID
					// A request list of four fields; the reply is found in subSubCmd rather than
					// in a response list.
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(BigShort.class, "Manufacturer Code", ""));
					options.add(new Option(BigLong.class, "Serial Number", ""));
					options.add(new Option(BigLong.class, "Model Number", ""));
					options.add(new Option(HexShort.class, "Software version", ""));

					HashMap<Byte , CommandInfo> subSubCmd = new HashMap<Byte , CommandInfo>();

					HashMap<Byte , List<Option>> varOpt = new HashMap<Byte , List<Option>>();

					{
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(BigShort.class, "Manufacturer Code", ""));
						optionsResp.add(new Option(BigLong.class, "Serial Number", ""));
						optionsResp.add(new Option(BigLong.class, "Model Number", ""));
						optionsResp.add(new Option(HexShort.class, "Software version", ""));

						varOpt.put((byte) 0x1d, optionsResp);
					}

					{
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(BigShort.class, "Manufacturer Code", ""));
						optionsResp.add(new Option(BigLong.class, "Serial Number", ""));
						optionsResp.add(new Option(BigLong.class, "Model Number", ""));
						optionsResp.add(new Option(HexShort.class, "Software version", ""));
						{
							HashMap<Integer, String> values = new HashMap<Integer, String>();
							values.put(0, "+File transport layer. ");
							values.put(1, "+32 bit monetary format. ");
							values.put(2, "+Support multi currency. ");
							values.put(3, "+Negative Vend. ");
							values.put(4, "+Data entry. ");
							values.put(5, "+Allow “Always Idle” state. ");

							optionsResp.add(new CommandInfo.Option(new Binary(Integer.class, values), "Capabilities", ""));
						}

						varOpt.put((byte) 0x21, optionsResp);
					}
					// The reply is keyed 0x09, with two layouts, 0x1d and 0x21, like the POLL
					// Peripheral ID entry.
					subSubCmd.put((byte) 0x09, new VariableCommandInfo((byte) 0x09, "Reader Config Info", "", null, varOpt));
					// This overload takes a request list, a reply map and the int pair 0, 0,
					// unlike the 0, 1 pair used elsewhere.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0, "Peripheral ID","", options, subSubCmd, 0, 0));
				}
				{ // Read user file
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Number", ""));
					HashMap<Byte , CommandInfo> subSubCmd = new HashMap<Byte , CommandInfo>();

					{
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(Byte.class, "Number", "The File identification number. The number and size of data files are defined by the payment media reader manufacturer."));
						optionsResp.add(new Option(Byte.class, "Length", "The length of the user file."));
						optionsResp.add(new Option(byte[].class, "Data", "Data defined by the VMC manufacturer."));

						// The reply to Read User File is User data file at 0x10, the same byte as
						// the POLL entry of that kind.
						subSubCmd.put((byte) 0x10, new CommandInfo((byte) 0x10, "User data file", "The VMC requires user data and has issued a EXPANSION - READ USER FILE to the payment media reader.", null, optionsResp));
					}
					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Read User File", "The VMC request’s the user file", options, subSubCmd, 0, 0));
				}
				{ // Write user file
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Number", "The File identification number."));
					options.add(new Option(Byte.class, "Length", "The length of the user file."));
					options.add(new Option(byte[].class, "Data", "Data defined by the VMC manufacturer."));

					// Write User File sends number, length and data, with no reply list.
					subCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "Write User File", "The VMC request’s to write the user file.", options, (List<Option>) null));
				}
				{ // Write time/date
					List<Option> options = new ArrayList<Option>();
					// Date10Byte is used here, while the Comms Gateway Time/Date entry uses
					// Date8Byte.
					options.add(new Option(new Date10Byte(), "Date", ""));

					subCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "Write Time/Date File", "The VMC requests to write the Time/Date file.", options, (List<Option>) null));
				}
				{ // Optional feature enable
					List<Option> options = new ArrayList<Option>();
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+File transport layer. ");
						values.put(1, "+32 bit monetary format. ");
						values.put(2, "+Support multi currency. ");
						values.put(3, "+Negative Vend. ");
						values.put(4, "+Data entry. ");
						values.put(5, "+Allow “Always Idle” state. ");
						options.add(new CommandInfo.Option(new Binary(Integer.class, values), "Features", ""));
					}

					// Feature labels for keys 0 to 5, matching the Peripheral ID capabilities of
					// the 0x21 layout.
					subCmds.put((byte) 0x04, new CommandInfo((byte) 0x04, "Optional Feature Enable", "The VMC can enable which level 3 features it desires.", options, (List<Option>) null));
				}
				{ /* FTL */

					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // Send block
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options1.add(new CommandInfo.Option(Byte.class, "Block number", ""));
							options1.add(new CommandInfo.Option(byte[].class, "Data", ""));

							subSubCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options1));
						}
						{ // retry deny
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options1.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
							options1.add(new CommandInfo.Option(Byte.class, "Retry delay", ""));

							subSubCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options1));
						}
						// In this table the FTL request-to-receive entry sits at -0x06 (0xFA) with
						// a reply map. The POLL table puts FTL entries at 0x1b to 0x1f with only a
						// response list.
						subCmds.put((byte) -0x06, new CommandInfo((byte) -0x06, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", options, subSubCmds));
					}
					{ // retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of cmd.", "Destination address of command."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of cmd.", "Source address of command."));
						options.add(new CommandInfo.Option(Byte.class, "Retry delay", ""));

						// RETRY / DENY at 0xFB is request-only. Its fields name the command's own
						// addresses.
						subCmds.put((byte) -0x05, new CommandInfo((byte) -0x05, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", options, (List<Option>) null));
					}
					{ // FTL send block
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Block number", ""));
						options.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) -0x04, new CommandInfo(((byte) -0x04), "FTL SEND BLOCK", "Used by the VMC for an FTL SEND BLOCK.", options, (List<Option>) null));
					}

					{ // FTL OK to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address"));
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						optionsResp.add(new Option(Byte.class, "Src. addr.", "Source address"));
						optionsResp.add(new Option(byte[].class, "Data", ""));

						// OK TO SEND has both lists and the 0, 1 pair, as in the other EXPANSION
						// tables.
						subCmds.put((byte) -0x03, new CommandInfo(((byte) -0x03), "FTL OK TO SEND", "Used by the VMC for an FTL OK TO SEND.", options, optionsResp, 0, 1));
					}
					{ // FTL REQ TO SEND
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length"));
						options.add(new Option(Byte.class, "Control", ""));

						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // OK to send
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							
							subSubCmds.put((byte) 0x1e, new CommandInfo(((byte) 0x1e), "OK TO SEND", "", null, options1));
						}
						{ // RETRY / DENY
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							options1.add(new Option(Byte.class, "Retry delay", ""));
							
							subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY/DENY", "", null, options1));
						}
						
						subCmds.put((byte) -0x02, new CommandInfo(((byte) -0x02), "FTL REQ TO SEND", "Used by the VMC for an FTL REQ TO SEND.", options, subSubCmds));
					}
					{ // Diagnostic
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(byte[].class, "Data", ""));
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(byte[].class, "Data", ""));

						// Unlike the USD and changer copies, this Diagnostic entry adds the 0, 1
						// pair.
						subCmds.put((byte) -0x01, new CommandInfo(((byte) -0x01), "Diagnostic", "", options, optionsResp, 0, 1));
					}

				}
				commands.put((byte) 7, new CommandInfo((byte) 7, "EXPANSION", "", subCmds, true));
			}

			// Both cashless addresses, 0x10 and 0x60, get the same commands map.
			devices.put((byte) 0x10, new DeviceInfo((byte) 0x10, "CASHLESS1", "Cashless device #1", commands));
			devices.put((byte) 0x60, new DeviceInfo((byte) 0x60, "CASHLESS2", "Cashless device #2", commands));
		}
		{ // Comms Gateway
			{
				// Appends a fixed fragment to the static License.salt. It does not touch the
				// command tables, but it runs as part of init, so every call to init appends it
				// again, and the fragments end up in the order the device blocks run.
				String salt = License.salt;
				License.salt = salt + "SALT_PART_1";
			}
			// A new map is made for the Comms Gateway; it is created after the salt change and is
			// independent of it.
			commands = new HashMap<Byte, CommandInfo>();
			{ // RESET
				commands.put((byte) 0, new CommandInfo((byte) 0, "RESET", "This command is the vehicle that the VMC should use to tell the Comms Gateway that it should perform its initialization procedure.", null));
			}
			{ // SETUP
				List<Option> lstReq = new ArrayList<Option>();
				lstReq.add(new Option(Byte.class, "VMC Feature level", "Indicates current feature level of the VMC."));
				lstReq.add(new Option(Byte.class, "Scaling factor", "The multiplier used to scale all monetary values transferred between the VMC and the Comms Gateway."));
				lstReq.add(new Option(Byte.class, "Decimal places", "The number of decimal places used to communicate monetary values between the VMC and the Comms Gateway."));

				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(Byte.class, "Comms Gateway feature level", "The feature level of the Comms Gateway."));
				// The response time is a Short here, where the other devices' SETUP replies use a
				// Byte.
				lstRes.add(new Option(Short.class, "Max. app resp. time in secs", "The maximum length of time, in seconds, that an Comms Gateway may be unable to respond to any commands."));

				commands.put((byte) 1, new CommandInfo((byte) 1, "SETUP", "The SETUP command is the vehicle that the VMC should use to configure the Comms gateway.", lstReq, lstRes, 0, 1));
			}
			{ // POLL
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Just reset
					subCmds.put((byte) 0, new CommandInfo((byte) 0, "Just reset", "Indicates the Comms Gateway has been reset internally or on command from the VMC.", null));
				}
				{ // Configuration	
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Comms Gateway feature level", "The feature level of the Comms Gateway."));
					options.add(new Option(Short.class, "Max. app resp. time in secs", "The maximum length of time, in seconds, that an Comms Gateway may be unable to respond to any commands."));

					// The Configuration reply repeats the two SETUP response fields as a new list.
					subCmds.put((byte) 1, new CommandInfo((byte) 1, "Configuration", "The Comms Gateway is responding to a SETUP command.", null, options));
				}
				{ // Request to transmit
					// Request to transmit and Data transmitted are bare entries built with the
					// four-argument form.
					subCmds.put((byte) 2, new CommandInfo((byte) 2, "Request to transmit", "The Comms Gateway is requesting permission to transmit data to an external collection device.", null));
				}
				{ // Data transmitted
					subCmds.put((byte) 3, new CommandInfo((byte) 3, "Data transmitted", "The Comms Gateway is finished transmitting to an external collect device.", null));
				}
				{ // error
					List<Option> options = new ArrayList<Option>();
					// The error code is a single String field.
					options.add(new Option(String.class, "Error code", "Taken from the EVA DTS Communications fault list."));

					subCmds.put((byte) 4, new CommandInfo((byte) 4, "Error", "The Comms Gateway has developed some type of detectable error.", null, options));
				}
				{ // DTS Event ACK
					subCmds.put((byte) 5, new CommandInfo((byte) 5, "DTS Event Ack", "The Comms Gateway has recognized that a DTS Event has occurred and must act accordingly.", null));
				}
				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(BigShort.class, "Manufacturer Code", ""));
					options.add(new Option(BigLong.class, "Serial Number", ""));
					options.add(new Option(BigLong.class, "Model Number", ""));
					options.add(new Option(HexShort.class, "Software Version", ""));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+File transport layer. ");
						values.put(1, "+Verbose mode. ");
						values.put(2, "+Expansion Time/Date Request command. ");

						options.add(new CommandInfo.Option(new Binary(Integer.class, values), "Capabilities", ""));
					}

					// Capability labels for keys 0 to 2 in this POLL entry.
					subCmds.put((byte) 6, new CommandInfo((byte) 6, "Peripheral ID", "Comms Gateway is sending peripheral ID information. ", null, options));
				}
				{ // Radio signal
					List<Option> options = new ArrayList<Option>();
					// The override appends a percent sign to the normal Byte rendering, for
					// example 57% for 57.
					options.add(new Option(Byte.class, "Signal strength", "The level of radio signal strength detected by the Comms Gateway.") {
						@Override
						public String getValue(Object obj) {
							return super.getValue(obj) + "%";
						}
					});

					subCmds.put((byte) 7, new CommandInfo((byte) 7, "Radio signal", "The Comms Gateway is reporting its signal strength from the network. ", null, options));
				}
				{ // FTL
					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1b, new CommandInfo((byte) 0x1b, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", null, options));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Retry delay", ""));

						subCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options));
					}
					{ // Send block
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Block number", ""));
						options.add(new CommandInfo.Option(byte[].class, "Data", ""));

						subCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options));
					}
					{ // Ok to send
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));

						subCmds.put((byte) 0x1e, new CommandInfo((byte) 0x1e, "FTL OK TO SEND", "File Transport Layer(FTL) OK TO SEND command", null, options));
					}
					{ // Request to send
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1f, new CommandInfo((byte) 0x1f, "FTL REQ TO SEND", "File Transport Layer(FTL) REQ TO SEND command", null, options));
					}

				}
				{ // Diagnostic response
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(byte[].class, "Diagnostic response", ""));
					// Diagnostic response at 0xFF, matching the other POLL tables.
					subCmds.put((byte) -0x01, new CommandInfo((byte) -0x01, "Diagnostic response", "", null, options));
				}

				// Registered without the boolean flags, like the USD POLL.
				commands.put((byte) 2, new CommandInfo((byte) 2, "POLL", "The POLL command is used by the VMC to obtain information from the Comms Gateway.", subCmds));
			}
			{ // REPORT
				HashMap<Byte, CommandInfo> subCmds = new HashMap<Byte, CommandInfo>();
				{ // Transaction
					List<Option> options = new ArrayList<Option>();
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						// Transaction type labels exist for 0x01 to 0x08; 0 has no label.
						values.put(0x01, "Paid Vend");
						values.put(0x02, "Token Vend");
						values.put(0x03, "Free Vend");
						values.put(0x04, "Test Vend");
						values.put(0x05, "Revalue");
						values.put(0x06, "Negative Vend");
						values.put(0x07, "Vendless");
						values.put(0x08, "Manual/Service");

						options.add(new CommandInfo.Option(new ValueToString(Byte.class, values), "Transaction type", ""));
					}
					// Thirteen Short amounts follow the type, then two HexByte fields, date and
					// time, so the record's field count is fixed by this list.
					options.add(new CommandInfo.Option(Short.class, "Item Number", ""));
					options.add(new CommandInfo.Option(Short.class, "Price", ""));
					options.add(new CommandInfo.Option(Short.class, "Cash In, Coin  Tubes", ""));
					options.add(new CommandInfo.Option(Short.class, "Cash In, Cashbox", ""));
					options.add(new CommandInfo.Option(Short.class, "Cash In, Bills", ""));
					options.add(new CommandInfo.Option(Short.class, "Value In, Cashless Device #1", ""));
					options.add(new CommandInfo.Option(Short.class, "Value In, Cashless Device #2", ""));
					options.add(new CommandInfo.Option(Short.class, "Revalue to Cashless Device #1", ""));
					options.add(new CommandInfo.Option(Short.class, "Revalue to Cashless Device #2", ""));
					options.add(new CommandInfo.Option(Short.class, "Cash out", ""));
					options.add(new CommandInfo.Option(Short.class, "Discount amount", ""));
					options.add(new CommandInfo.Option(Short.class, "Surcharge amount", ""));
					options.add(new CommandInfo.Option(HexByte.class, "User group", ""));
					options.add(new CommandInfo.Option(HexByte.class, "Price list", ""));
					options.add(new CommandInfo.Option(new DateInteger(), "Date", ""));
					options.add(new CommandInfo.Option(new TimeShort(), "Time", ""));

					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Transaction", "", options, (List<Option>) null));
				}
				{ // DTS Event
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(String10.class, "DTS Event Code", "The codes are list in the EVA DTS manual."));
					options.add(new Option(new DateInteger(), "Date", ""));
					options.add(new Option(new TimeShort(), "Time", ""));
					options.add(new Option(Integer.class, "Duration in mins", "The duration of the event in total minutes."));
					// TwoValueBoolean gets two labels and a byte. The same type, with other
					// labels, also serves Product ID, the bill validator SETUP escrow field and
					// ESCROW.
					options.add(new Option(new TwoValueBoolean("Inactive", "Active", (byte) 0), "Activity", "The current status of the events activity."));

					subCmds.put(((byte) 0x02), new CommandInfo((byte) 0x02, "DTS Event", "", options, (List<Option>) null));
				}

				{ // Asset ID
					// Asset ID replies pair each kind of equipment. Keys 0x01 to 0x07 carry the
					// four-field identity, and the same number with bit 7 set, 0x81 to 0x87,
					// carries the raw asset number.
					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // AM1 - Audit module / Data carrier device
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						options.add(new CommandInfo.Option(BigLong.class, "Serial number", "Factory assigned serial number."));
						options.add(new CommandInfo.Option(BigLong.class, "Model number", "Manufacturer assigned model number."));
						options.add(new CommandInfo.Option(HexShort.class, "Software version", "Current software version."));

						subSubCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "AM1", "Audit Module/Data Carrier", options, (List<Option>) null));
					}
					{ // AM1 - Audit module / Data carrier device
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(byte[].class, "Asset Number", "The asset number of the equipment."));

						// (byte) 0x81 is -127 as a Java byte. The key and the id both use the
						// cast, so they match.
						subSubCmds.put((byte) 0x81, new CommandInfo((byte) 0x81, "AM1", "Audit Module/Data Carrier", options, (List<Option>) null));
					}
					{ // BA1 - Bill validator
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						options.add(new CommandInfo.Option(BigLong.class, "Serial number", "Factory assigned serial number."));
						options.add(new CommandInfo.Option(BigLong.class, "Model number", "Manufacturer assigned model number."));
						options.add(new CommandInfo.Option(HexShort.class, "Software version", "Current software version."));

						subSubCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "BA1", "Bill Validator", options, (List<Option>) null));
					}
					{ // BA1 - Bill validator
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(byte[].class, "Asset Number", "The asset number of the equipment."));

						subSubCmds.put((byte) 0x82, new CommandInfo((byte) 0x82, "BA1", "Bill Validator", options, (List<Option>) null));
					}
					{ // CA1 - Change Machine
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						options.add(new CommandInfo.Option(BigLong.class, "Serial number", "Factory assigned serial number."));
						options.add(new CommandInfo.Option(BigLong.class, "Model number", "Manufacturer assigned model number."));
						options.add(new CommandInfo.Option(HexShort.class, "Software version", "Current software version."));

						subSubCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "CA1", "Changer", options, (List<Option>) null));
					}
					{ // CA1 - Change Machine
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(byte[].class, "Asset Number", "The asset number of the equipment."));

						subSubCmds.put((byte) 0x83, new CommandInfo((byte) 0x83, "CA1", "Changer", options, (List<Option>) null));
					}
					{ // CB1 - Control Board
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						options.add(new CommandInfo.Option(BigLong.class, "Serial number", "Factory assigned serial number."));
						options.add(new CommandInfo.Option(BigLong.class, "Model number", "Manufacturer assigned model number."));
						options.add(new CommandInfo.Option(HexShort.class, "Software version", "Current software version."));

						subSubCmds.put((byte) 0x04, new CommandInfo((byte) 0x04, "CB1", "Control Board", options, (List<Option>) null));
					}
					{ // CB1 - Control Board
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(byte[].class, "Asset Number", "The asset number of the equipment."));

						subSubCmds.put((byte) 0x84, new CommandInfo((byte) 0x84, "CB1", "Control Board", options, (List<Option>) null));
					}
					{ // DA1 - Cashless module 1
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						options.add(new CommandInfo.Option(BigLong.class, "Serial number", "Factory assigned serial number."));
						options.add(new CommandInfo.Option(BigLong.class, "Model number", "Manufacturer assigned model number."));
						options.add(new CommandInfo.Option(HexShort.class, "Software version", "Current software version."));

						subSubCmds.put((byte) 0x05, new CommandInfo((byte) 0x05, "DA1", "Cashless #1", options, (List<Option>) null));
					}
					{ // DA1 - Cashless Module 1
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(byte[].class, "Asset Number", "The asset number of the equipment."));

						subSubCmds.put((byte) 0x85, new CommandInfo((byte) 0x85, "DA1", "Cashless #1", options, (List<Option>) null));
					}
					{ // DB1 - Cashless module 2
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						options.add(new CommandInfo.Option(BigLong.class, "Serial number", "Factory assigned serial number."));
						options.add(new CommandInfo.Option(BigLong.class, "Model number", "Manufacturer assigned model number."));
						options.add(new CommandInfo.Option(HexShort.class, "Software version", "Current software version."));

						subSubCmds.put((byte) 0x06, new CommandInfo((byte) 0x06, "DB1", "Cashless #2", options, (List<Option>) null));
					}
					{ // DB1 - Cashless Module 2
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(byte[].class, "Asset Number", "The asset number of the equipment."));

						subSubCmds.put((byte) 0x86, new CommandInfo((byte) 0x86, "DB1", "Cashless #2", options, (List<Option>) null));
					}
					{ // ID1 - Machine
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(BigShort.class, "Manufacturer code", "Identification code for the equipment supplier."));
						options.add(new CommandInfo.Option(BigLong.class, "Serial number", "Factory assigned serial number."));
						options.add(new CommandInfo.Option(BigLong.class, "Model number", "Manufacturer assigned model number."));
						options.add(new CommandInfo.Option(HexShort.class, "Software version", "Current software version."));

						subSubCmds.put((byte) 0x07, new CommandInfo((byte) 0x07, "ID1", "Machine", options, (List<Option>) null));
					}
					{ // ID1 - Machine
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(byte[].class, "Asset Number", "The asset number of the equipment."));

						subSubCmds.put((byte) 0x87, new CommandInfo((byte) 0x87, "ID1", "Machine", options, (List<Option>) null));
					}

					// Asset ID holds only a sub-command map plus true, with no fields of its own.
					subCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "Asset ID", "", subSubCmds, true));
				}

				{ // Currency ID
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(HexShort.class, "Country/Currency code", "The packed BCD currency code. ISO 4217"));
					options.add(new Option(Byte.class, "Coin scaling factor", "The multiplier used to scale all monetary values transferred between the VMC and the vending machines monetary system."));
					options.add(new Option(Byte.class, "Decimal point", "The number of digits to the right of the decimal point."));

					// Currency ID is request-only: a currency code, then two Bytes for scaling and
					// decimal point.
					subCmds.put((byte) 0x04, new CommandInfo((byte) 0x04, "Currency ID", "", options, (List<Option>) null));
				}
				{ // Product ID
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Item number", ""));
					// String6 and String20 are used for product number and identification.
					options.add(new Option(String6.class, "Product number", ""));
					options.add(new Option(String20.class, "Product identification", ""));
					options.add(new Option(new TwoValueBoolean("Vend mechanism present", "Vend mechanism not present", (byte) 0), "Selection presence status", ""));

					subCmds.put((byte) 0x05, new CommandInfo((byte) 0x05, "Product ID", "", options, (List<Option>) null));
				}
				// REPORT is keyed 0x03 and its sub-commands 0x01 to 0x05.
				commands.put(((byte) 0x03), new CommandInfo((byte) 0x03, "REPORT", "The REPORT command is used by the VMC to pass activity information to the Comms Gateway.", subCmds, true));
			}
			{ // CONTROL
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Disabled
					// CONTROL sub-commands 0 to 2 have no fields; each key is written in decimal
					// and its id in hex.
					subCmds.put((byte) 0, new CommandInfo((byte) 0x00, "Disabled", "No external transmissions will be granted and no REPORT commands will be sent.", null, (List<Option>) null));
				}
				{ // Enabled
					subCmds.put((byte) 1, new CommandInfo((byte) 0x01, "Enabled", "External transmissions may be requested and REPORT commands will be sent", null, (List<Option>) null));
				}
				{ // Transmit
					subCmds.put((byte) 2, new CommandInfo((byte) 0x02, "Transmit", "Permission to transmit and / or receive data is granted, or a transmission session is requested.", null, (List<Option>) null));
				}

				commands.put(((byte) 0x04), new CommandInfo((byte) 0x04, "CONTROL", "The REPORT command is used by the VMC to pass activity information to the Comms Gateway.", subCmds, true));
			}

			{ // EXPANSION
				HashMap<Byte, CommandInfo> subCmds = new HashMap<Byte, CommandInfo>();

				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					options.add(new CommandInfo.Option(BigShort.class, "Manufacturer Code", ""));
					options.add(new CommandInfo.Option(BigLong.class, "Serial Number", ""));
					options.add(new CommandInfo.Option(BigLong.class, "Model Number", ""));
					options.add(new CommandInfo.Option(HexShort.class, "Software Version", ""));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+File transport layer. ");
						values.put(1, "+Verbose mode. ");

						// Labels for keys 0 and 1 only, one fewer than the POLL Peripheral ID
						// entry.
						options.add(new CommandInfo.Option(new Binary(Integer.class, values), "Capabilities", ""));
					}

					// Response-only, with the 0, 1 pair.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0, "Peripheral ID","The VMC is requesting Comms Gateway identification information for asset tracking and optional feature purposes.", null, options, 0, 1));
				}
				{ // Feature enable
					List<Option> options = new ArrayList<Option>();
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+File transport layer. ");
						values.put(1, "+Verbose mode. ");
						options.add(new Option(new Binary(Integer.class, values), "Capabilities", ""));
					}

					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Feature enable", "This command is used to enable each of the optional features.", options, (List<Option>) null));
				}

				{ // Time/Date
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(new Date8Byte(), "Date", ""));

					// Time/Date is response-only and uses the 0, 1 pair, with an eight-byte-named
					// date type.
					subCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "Time/Date", "This command is used to synchronize the VMC’s real time clock from the Comms Gateway.", null, options, 0, 1));
				}
				{ /* FTL */

					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // Send block
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options1.add(new CommandInfo.Option(Byte.class, "Block number", ""));
							options1.add(new CommandInfo.Option(byte[].class, "Data", ""));

							subSubCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options1));
						}
						{ // retry deny
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
							options1.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
							options1.add(new CommandInfo.Option(Byte.class, "Retry delay", ""));

							subSubCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options1));
						}
						// The Comms Gateway repeats the cashless EXPANSION FTL layout at 0xFA to
						// 0xFE.
						subCmds.put((byte) -0x06, new CommandInfo((byte) -0x06, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", options, subSubCmds));
					}
					{ // retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of cmd.", "Destination address of command."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of cmd.", "Source address of command."));
						options.add(new CommandInfo.Option(Byte.class, "Retry delay", ""));

						subCmds.put((byte) -0x05, new CommandInfo((byte) -0x05, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", options, (List<Option>) null));
					}
					{ // FTL send block
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Block number", ""));
						options.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) -0x04, new CommandInfo(((byte) -0x04), "FTL SEND BLOCK", "Used by the VMC for an FTL SEND BLOCK.", options, (List<Option>) null));
					}

					{ // FTL OK to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address"));
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						optionsResp.add(new Option(Byte.class, "Src. addr.", "Source address"));
						optionsResp.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) -0x03, new CommandInfo(((byte) -0x03), "FTL OK TO SEND", "Used by the VMC for an FTL OK TO SEND.", options, optionsResp, 0, 1));
					}
					{ // FTL REQ TO SEND
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length"));
						options.add(new Option(Byte.class, "Control", ""));

						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // OK to send
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							
							subSubCmds.put((byte) 0x1e, new CommandInfo(((byte) 0x1e), "OK TO SEND", "", null, options1));
						}
						{ // RETRY / DENY
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							options1.add(new Option(Byte.class, "Retry delay", ""));
							
							subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY/DENY", "", null, options1));
						}
						
						subCmds.put((byte) -0x02, new CommandInfo(((byte) -0x02), "FTL REQ TO SEND", "Used by the VMC for an FTL REQ TO SEND.", options, subSubCmds));
					}

				}


				{ // Diagnostic
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(byte[].class, "Data", ""));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(byte[].class, "Data", ""));
					// Diagnostic with the 0, 1 pair, as in the cashless table.
					subCmds.put((byte) -0x01, new CommandInfo((byte) -0x01, "Diagnostic", "", options, optionsResp, 0, 1));
				}

				// EXPANSION at 7 here, after REPORT at 3 and CONTROL at 4.
				commands.put((byte) 7, new CommandInfo((byte) 7, "EXPANSION", "", subCmds, true));
			}

			// The Comms Gateway has one address, 0x18.
			devices.put((byte) 0x18, new DeviceInfo((byte) 0x18, "COMM GATE", "Communication gateway", commands));
		}
		{ // Display
			// Display has an empty command map, so the device is listed but no commands are
			// described.
			commands = new HashMap<Byte, CommandInfo>();
			devices.put((byte) 0x20, new DeviceInfo((byte) 0x20, "DISPLAY", "Display", commands));
		}
		{ // Energy
			commands = new HashMap<Byte, CommandInfo>();
			// Energy is registered the same way, with a new empty map of its own.
			devices.put((byte) 0x28, new DeviceInfo((byte) 0x28, "ENERGY", "Energy Management System", commands));
		}
		{ // Bill validator
			commands = new HashMap<Byte, CommandInfo>();
			{ // RESET
				commands.put((byte) 0, new CommandInfo((byte) 0, "RESET", "This command is the vehicle that the VMC should use to tell the validator that it should return to its default operating mode.", null));
			}
			{ // SETUP
				// Bill validator SETUP is response-only, with eight fields.
				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(Byte.class, "Bill validator feature level", "Indicates current feature level of the bill validator."));
				lstRes.add(new Option(HexShort.class, "Country / Currency Code", "The packed BCD country / currency code of the bill validator."));
				// The scaling factor is a Short here, where the changer SETUP uses a Byte.
				lstRes.add(new Option(Short.class, "Bill Scaling Factor", "All accepted bill values must be evenly divisible by this number."));
				lstRes.add(new Option(Byte.class, "Decimal Places", "Indicates the number of decimal places on a credit display."));
				lstRes.add(new Option(Short.class, "Stacker Capacity", "Indicates the number of bills that the stacker will hold."));
				lstRes.add(new Option(new SetBitBinaryList(Short.class), "High security level bills", "Indicates the bill types whose security level are HIGH."));
				lstRes.add(new Option(new TwoValueBoolean("Yes", "No", (byte) 0), "Escrow capability", "Indicates the escrow capability of the bill validator."));
				lstRes.add(new Option(new KeyValueByteArray(), "Bill type credit", "Indicates the value of the bill types. In format <type>:<value divided by the bill scaling factor>"));

				commands.put((byte) 1, new CommandInfo((byte) 1, "SETUP", "Request for bill validator setup information.", null, lstRes));
			}
			{ // SECURITY
				List<Option> lstReq = new ArrayList<Option>();
				lstReq.add(new Option(new SetBitBinaryList(Short.class), "High security level bills", "Indicates the bill types whose security level are HIGH."));

				// SECURITY is request-only, with one set-bit field.
				commands.put((byte) 2, new CommandInfo((byte) 2, "SECURITY", "Sets Validator Security Mode.", lstReq, (List<Option>) null));
			}
			{ // POLL
				// The bill validator POLL is filled with the FTL entries first and then by a loop
				// over all 256 byte values.
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ /* FTL */
					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1b, new CommandInfo((byte) 0x1b, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", null, options));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "Retry delay", ""));

						subCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options));
					}
					{ // Send block
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Block number", ""));
						options.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options));
					}
					{ // Ok to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));

						subCmds.put((byte) 0x1e, new CommandInfo((byte) 0x1e, "FTL OK TO SEND", "File Transport Layer(FTL) OK TO SEND command", null, options));
					}
					{ // Request to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1f, new CommandInfo((byte) 0x1f, "FTL REQ TO SEND", "File Transport Layer(FTL) REQ TO SEND command", null, options));
					}
				}

				// Visits every byte from 0 to 255 and decides by bit pattern which entries to
				// register; values that match no branch are left out. The FTL keys 0x1b to 0x1f
				// have high nibble 1, which no branch handles, so the loop never replaces them.
				for(int i = 0; i <= 255;++i) {
					// Values for which Utils.getBit(i, 7) returns 1 become bills-accepted entries.
					// The else branch handles the rest by high nibble.
					if(Utils.getBit(i, 7) == 1) { // Bills accepted
						List<Option> options = new ArrayList<Option>();
						// The routing is the three bits above the type. Example: i = 0x93 gives
						// routing (0x93 >> 4) & 7 = 1, ESCROW POSITION, and type 0x93 & 15 = 3.
						byte routing = (byte) ((i >> 4) & 7);
						byte billType = (byte) (i & 15);
						options.add(new Option(None.class, "Routing", "Bill routing") {
							@Override
							public String getValue(Object obj) {
								switch(routing) {
								case 0x0: return "BILL STACKED";
								case 0x1: return "ESCROW POSITION";
								case 0x2: return "BILL RETURNED";
								case 0x3: return "BILL TO RECYCLER";
								case 0x4: return "DISABLED BILL REJECTED";
								case 0x5: return "BILL TO RECYCLER – MANUAL FILL";
								case 0x6: return "MANUAL DISPENSE";
								case 0x7: return "TRANSFERRED FROM RECYCLER TO CASHBOX";
								// routing is masked to 0 to 7, so every value has a case and the
								// default is never reached.
								default: return "Undefined";
								}
							}
						});
						options.add(new Option(None.class, "Type", "Bill type") {
							@Override
							public String getValue(Object obj) {
								// billType is 0 to 15 and is printed in decimal.
								return billType + "";
							}
						});
						// (byte) i turns values from 0x80 up into negative keys, matching how
						// every other key in this file is written.
						subCmds.put((byte) i, new CommandInfo((byte) i, "Bills accepted", "Indicates accepted bills", null, options));
					} else {
						// The high nibble of a value that took the else branch.
						byte shifted = (byte) ((i >> 4) & 15);
						if(shifted == 0x0) { // Status
							List<Option> options = new ArrayList<Option>();
							// cause values 0 and 13 to 15 hit the empty default.
							byte cause = (byte) (i & 15);
							options.add(new Option(None.class, "Status", "Bill validator status") {
								@Override
								public String getValue(Object obj) {
									switch(cause) {
									case 0x01: return "Defective Motor";
									case 0x02: return "Sensor Problem";
									case 0x03: return "Validator Busy";
									case 0x04: return "ROM Checksum Error";
									case 0x05: return "Validator Jammed";
									case 0x06: return "Validator was reset";
									case 0x07: return "Bill Removed";
									case 0x08: return "Cash Box out of position";
									case 0x09: return "Validator Disabled";
									case 0x0a: return "Invalid Escrow request";
									case 0x0b: return "Bill Rejected";
									case 0x0c: return "Possible Credited Bill Removal";
									default: return "";
									}
								}
							});
							// Keys 0x00 to 0x0F all register a Status entry, including 0x00 with
							// an empty label.
							subCmds.put((byte) i, new CommandInfo((byte) i, "Status", "Indicates bill validator's status", null, options));
						} else if(shifted == 0x2) { // Bill dispenser
							List<Option> options = new ArrayList<Option>();
							byte cause = (byte) (i & 15);
							options.add(new Option(None.class, "Status", "Bill recycler status") {
								@Override
								public String getValue(Object obj) {
									// Here every low nibble from 1 to 15 has a case, so only 0
									// reaches the empty default.
									switch(cause) {
									case 0x01: return "Escrow request";
									case 0x02: return "Dispenser Payout Busy";
									case 0x03: return "Dispenser Busy";
									case 0x04: return "Defective Dispenser Sensor";
									case 0x05: return "None";
									case 0x06: return "Dispenser did not start";
									case 0x07: return "Dispenser Jam";
									case 0x08: return "ROM checksum error";
									case 0x09: return "Dispenser disabled";
									case 0x0a: return "Bill waiting";
									case 0x0b: return "None";
									case 0x0c: return "None";
									case 0x0d: return "None";
									case 0x0e: return "None";
									case 0x0f: return "Filled key pressed";
									default: return "";
									}
								}
							});
							// The recycler status range is 0x20 to 0x2F, kept apart from the
							// validator status range by its high nibble.
							subCmds.put((byte) i, new CommandInfo((byte) i, "Status", "Indicates bill recycler's status", null, options));
						}
						else if(shifted == 0x4 || shifted == 0x5) { // Disabled status
							List<Option> options = new ArrayList<Option>();
							// Five bits, so the count can reach 31: 0x45 gives 5, and 0x55 gives
							// 0x15 = 21.
							byte count = (byte) (i & 31);
							options.add(new Option(None.class, "Attempts", "Attempts to input a bill while disabled") {
								@Override
								public String getValue(Object obj) {
									return count + "";
								}
							});
							subCmds.put((byte) i, new CommandInfo((byte) i, "Status", "Indicates bill validator's status", null, options));
						}
					}
				}

				// POLL with a null request list and the sub-command map, using the overload that
				// takes a map.
				commands.put((byte) 3, new CommandInfo((byte) 3, "POLL", "", (List<Option>) null, subCmds));
			}
			{ // BILL TYPE
				List<Option> lst = new ArrayList<Option>();
				// BILL TYPE is request-only, with two set-bit fields, like COIN TYPE in the
				// changer table.
				lst.add(new Option(new SetBitBinaryList(Short.class), "Bills Enabled", "Indicates what type of bills are accepted."));
				lst.add(new Option(new SetBitBinaryList(Short.class), "Escrow Enable", "Enabled escrow bill types"));

				commands.put((byte) 4, new CommandInfo((byte) 4, "BILL TYPE", "", lst, (List<Option>) null));
			}
			{ // ESCROW
				List<Option> lst = new ArrayList<Option>();
				// ESCROW is request-only, with a single two-label field.
				lst.add(new Option(new TwoValueBoolean("Stack the bill", "Return bill", (byte) 0), "Escrow status", ""));

				commands.put((byte) 5, new CommandInfo((byte) 5, "ESCROW", "", lst, (List<Option>) null));
			}
			{ // STACKER
				List<Option> lst = new ArrayList<Option>();
				// The override prints the count from the low 15 bits and marks it FULL when
				// Utils.getBit reports bit 15.
				lst.add(new Option(Short.class, "Bills in the stacker", "Indicates the number of bills in the stacker.") {
					@Override
					public String getValue(Object obj) {
						// The Short unboxes with sign extension, so & 32767 is needed. 0x8064 is
						// -32668 as an int, and -32668 & 32767 = 100, printed as 100(FULL) when
						// the top bit reads as set.
						int s = (Short) obj;
						int amount = s & 32767;
						if(Utils.getBit(s, 15) == 1) {
							return Integer.toUnsignedLong(amount) + "(FULL)";
						} else {
							return Integer.toUnsignedLong(amount) + "";
						}
					}
				});

				// STACKER is response-only, with the single overridden field.
				commands.put((byte) 6, new CommandInfo((byte) 6, "STACKER", "", null, lst));
			}
			{ // EXPANSION
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{
					{ // Peripheral ID
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(BigShort.class, "Manufacturer ID Code", ""));
						options.add(new Option(BigLong.class, "Serial Number", ""));
						options.add(new Option(BigLong.class, "Model Number", ""));
						options.add(new Option(Short.class, "Software version", ""));

						subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Peripheral ID","", null, options));
					}

					{ // Feature enable
						List<Option> options = new ArrayList<Option>();
						{
							HashMap<Integer, String> values = new HashMap<Integer, String>();
							values.put(0, "+FTL supported ");
							values.put(1, "+Bill Recycling supported ");
							// Labels for keys 0 and 1, reused in a new map under the second
							// Peripheral ID.
							options.add(new Option(new Binary(Integer.class, values), "Enable", ""));
						}

						subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Optional features enable", "", options, (List<Option>) null));
					}

					{ // Peripheral ID
						// The second fragment appended to License.salt, after the one in the Comms
						// Gateway block. Moving these blocks changes the order of the fragments.
						String salt = License.salt;
						License.salt = salt + "SALT_PART_2";
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(BigShort.class, "Manufacturer Code", ""));
						options.add(new Option(BigLong.class, "Serial Number", ""));
						options.add(new Option(BigLong.class, "Model Number", ""));
						options.add(new Option(HexShort.class, "Software version", ""));
						{
							HashMap<Integer, String> values = new HashMap<Integer, String>();
							values.put(0, "+FTL supported ");
							values.put(1, "+Bill Recycling supported ");
							options.add(new CommandInfo.Option(new Binary(Integer.class, values), "Optional capabilities", ""));
						}

						// This second Peripheral ID sits at 0x02 with a labelled capabilities
						// field; the one at 0x00 has no capabilities field.
						subCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "Peripheral ID","", null, options));
					}

					{ // Recycler setup
						List<Option> options = new ArrayList<Option>();
						// Recycler setup is response-only, with one set-bit field.
						options.add(new Option(new SetBitBinaryList(Short.class), "Recycler dispenser bill types", "Indicates bill types that can be routed to the Recycler dispenser."));

						subCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "Recycler setup", "", null, options));
					}

					{ // Recycler enable
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(new SetBitBinaryList(Short.class), "Manual dispense enabled", "Indicates bill types that can be manually dispensed."));
						{
							HashMap<Integer, String> values = new HashMap<Integer, String>();
							values.put(0, "DISABLED");
							values.put(1, "HIGH"); 
							values.put(2, "HIGH AND MEDIUM");
							values.put(3, "ALL");

							// KeyValueByteArray is given a label map for values 0 to 3.
							options.add(new Option(new KeyValueByteArray(values), "Accepted bill quality", "Indicates at which quality bills will be routed to the Recycler. In format <type>:<quality>"));
						}

						// Recycler enable is request-only, with a set-bit field followed by the
						// labelled key-value field.
						subCmds.put((byte) 0x04, new CommandInfo((byte) 0x04, "Recycler enable", "", options, (List<Option>) null));
					}
					{ // Bill dispense status
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(new SetBitBinaryList(Short.class), "Full dispensers", "Indicates FULL status of dispenser for bill type."));
						// KeyValueByteArray(true) is used here, while the SETUP list uses the
						// no-argument form.
						optionsResp.add(new Option(new KeyValueByteArray(true), "Bill count", "Indicates the greatest number of bills that the dispenser “knows” definitely are present in the dispenser. In format <type>:<amount>"));
						subCmds.put((byte) 0x05, new CommandInfo((byte) 0x05, "Bill dispense status", "", null, optionsResp));
					}

					{ // Dispense bill
						List<Option> optionsReq = new ArrayList<Option>();
						// SmallByte is used for the bill type and a Short for the count.
						optionsReq.add(new Option(SmallByte.class, "Bill type", "Indicates bill type to be dispensed."));
						optionsReq.add(new Option(Short.class, "Bill count", "Indicates number of bills to be dispensed."));
						subCmds.put((byte) 0x06, new CommandInfo((byte) 0x06, "Dispense bill", "", optionsReq, (List<Option>) null));
					}
					{ // Dispense value
						List<Option> optionsReq = new ArrayList<Option>();
						optionsReq.add(new Option(Short.class, "Value", "This value is expressed as the actual credit value divided by the bill scaling factor."));
						// Dispense value sends one scaled Short and expects no response list.
						subCmds.put((byte) 0x07, new CommandInfo((byte) 0x07, "Dispense value", "", optionsReq, (List<Option>) null));
					}
					{ // Payout status
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(new KeyValueByteArray(true), "Each bill type paid out", "Number of each bill type paid out. In format <type>:<amount>"));

						subCmds.put((byte) 0x08, new CommandInfo((byte) 0x08, "Payout status", "", null, optionsResp));
					}
					{ // Payout value poll
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(Short.class, "Changer payout", "An interval value (scaled) which indicates the amount of paid out change since the previous PAYOUT VALUE POLL"));

						subCmds.put((byte) 0x09, new CommandInfo((byte) 0x09, "Payout value poll", "", null, optionsResp));
					}
					{ // Payout cancel
						// Payout cancel carries no fields in either direction.
						subCmds.put((byte) 0x0a, new CommandInfo((byte) 0x0a, "Payout cancel", "", null, (List<Option>) null));
					}

					{ // RCV
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length"));
						options.add(new Option(Byte.class, "Control", ""));

						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // Send block
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
							options1.add(new Option(Byte.class, "Block number", ""));
							options1.add(new Option(byte[].class, "Data", ""));

							subSubCmds.put((byte) 0x1d, new CommandInfo(((byte) 0x1d), "SEND BLOCK", "", null, options1));
						}

						{ // Retry/deny
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address"));
							options1.add(new Option(Byte.class, "Retry delay", ""));

							subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY / DENY", "", null, options1));
						}

						subCmds.put((byte) -0x06, new CommandInfo(((byte) -0x06), "Receive data from changer", "The VMC is requesting to receive data from the USD.", options, subSubCmds));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address"));
						options.add(new Option(Byte.class, "Retry delay", ""));

						// The FTL entries 0xFB to 0xFF follow the changer EXPANSION layout.
						subCmds.put((byte) -0x05, new CommandInfo(((byte) -0x05), "FTL RETRY / DENY", "Used by the VMC for an FTL RETRY / DENY.", options, (List<Option>) null));
					}
					{ // FTL send block
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Block number", ""));
						options.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) -0x04, new CommandInfo(((byte) -0x04), "FTL SEND BLOCK", "Used by the VMC for an FTL SEND BLOCK.", options, (List<Option>) null));
					}
					{ // FTL OK to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address"));
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						optionsResp.add(new Option(Byte.class, "Src. addr.", "Source address"));
						optionsResp.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) -0x03, new CommandInfo(((byte) -0x03), "FTL OK TO SEND", "Used by the VMC for an FTL OK TO SEND.", options, optionsResp, 0, 1));
					}
					{ // FTL REQ TO SEND
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
						options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length"));
						options.add(new Option(Byte.class, "Control", ""));

						HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
						{ // OK to send
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							
							subSubCmds.put((byte) 0x1e, new CommandInfo(((byte) 0x1e), "OK TO SEND", "", null, options1));
						}
						{ // RETRY / DENY
							List<Option> options1 = new ArrayList<Option>();
							options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
							options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
							options1.add(new Option(Byte.class, "Retry delay", ""));
							
							subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY/DENY", "", null, options1));
						}
						
						subCmds.put((byte) -0x02, new CommandInfo(((byte) -0x02), "FTL REQ TO SEND", "Used by the VMC for an FTL REQ TO SEND.", options, subSubCmds));
					}
					{ // Diagnostic
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(byte[].class, "Data", ""));
						List<Option> optionsResp = new ArrayList<Option>();
						optionsResp.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) -0x01, new CommandInfo(((byte) -0x01), "Diagnostic", "", options, optionsResp));
					}

				}
				// EXPANSION at 0x07, the last command of the bill validator table.
				commands.put((byte) 0x07, new CommandInfo((byte) 0x07, "EXPANSION", "", subCmds, true));
			}

			// The bill validator has one address, 0x30.
			devices.put((byte) 0x30, new DeviceInfo((byte) 0x30, "BILL VALID", "Bill validator", commands));
		}
		{ // Undefined
			// One empty map is shared by all fourteen undefined addresses.
			commands = new HashMap<Byte, CommandInfo>();

			// Together with the other blocks, every multiple of 8 from 0x08 to 0xF8 gets an entry.
			// No key has any of its low three bits set, so a byte with one of those bits set finds
			// nothing in devices.
			devices.put((byte) 0x38, new DeviceInfo((byte) 0x38, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0x78, new DeviceInfo((byte) 0x78, "UNDEFINED", "Future standard peripheral", commands));

			// (byte) 0x80 through (byte) 0xD8 are negative as Java bytes, -128 to -40.
			devices.put((byte) 0x80, new DeviceInfo((byte) 0x80, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0x88, new DeviceInfo((byte) 0x88, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0x90, new DeviceInfo((byte) 0x90, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0x98, new DeviceInfo((byte) 0x98, "UNDEFINED", "Future standard peripheral", commands));

			devices.put((byte) 0xa0, new DeviceInfo((byte) 0xa0, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0xa8, new DeviceInfo((byte) 0xa8, "UNDEFINED", "Future standard peripheral", commands));


			devices.put((byte) 0xb0, new DeviceInfo((byte) 0xb0, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0xb8, new DeviceInfo((byte) 0xb8, "UNDEFINED", "Future standard peripheral", commands));

			devices.put((byte) 0xc0, new DeviceInfo((byte) 0xc0, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0xc8, new DeviceInfo((byte) 0xc8, "UNDEFINED", "Future standard peripheral", commands));

			devices.put((byte) 0xd0, new DeviceInfo((byte) 0xd0, "UNDEFINED", "Future standard peripheral", commands));
			devices.put((byte) 0xd8, new DeviceInfo((byte) 0xd8, "UNDEFINED", "Future standard peripheral", commands));
		}
		{ // Coin dispenser
			// A new map is made for the coin dispenser, so the undefined addresses keep their
			// empty one.
			commands = new HashMap<Byte, CommandInfo>();
			{ // Reset
				commands.put((byte) 0, new CommandInfo((byte) 0, "RESET", "This command is the vehicle that the VMC should use to tell the dispenser that it should return to its default operating mode and initialize internal hardware systems.", null));
			}
			{ // Setup
				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(Byte.class, "Dispenser Feature level", "Indicates the feature level of the dispenser. This will distinguish the dispensers feature level to the VMC."));
				lstRes.add(new Option(HexShort.class, "Country/Currency code", "The packed BCD currency code of the dispenser. ISO 4217"));
				lstRes.add(new Option(Byte.class, "Coin scaling factor", "All dispensed coin values must be evenly divisible by this number."));
				lstRes.add(new Option(Byte.class, "Decimal places", "Indicates the number of decimal places on a credit display."));
				lstRes.add(new Option(Byte.class, "Max. app resp. time in secs", "Maximum application response time in seconds."));
				// Two set-bit fields and a key-value field close the SETUP reply, as in the
				// changer SETUP.
				lstRes.add(new Option(new SetBitBinaryList(Short.class), "Coin types disabled", ""));
				lstRes.add(new Option(new SetBitBinaryList(Short.class), "Coins self filling", ""));
				lstRes.add(new Option(new KeyValueByteArray(), "Coin Type Credit", "Indicates the value of coin types. In format: <coinType>:<value divided by coin scaling factor>"));
				
				commands.put((byte) 1, new CommandInfo((byte) 1, "SETUP", "The SETUP command is the vehicle that the VMC should use to configure the Coin hopper.", null, lstRes));
			}
			{ // Dispenser status
				List<Option> lstRes = new ArrayList<Option>();
				lstRes.add(new Option(new SetBitBinaryList(Short.class), "Dispenser full for coin types", ""));
				// Coin count uses KeyValueByteArray(true), while the SETUP credit list uses the
				// no-argument form.
				lstRes.add(new Option(new KeyValueByteArray(true), "Coin count", "Indicates the amount of coin types. In format: <coinType>:<amount>"));
		
				commands.put((byte) 2, new CommandInfo((byte) 2, "DISPENSER STATUS", "", null, lstRes));
			}
			
			{ // POLL
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				// Three nested loops generate 64 entries from 0x80 to 0xBF: z sets bit 4, y sets
				// bit 5, and x sets the low four bits.
				for(int z = 0; z <= 1;++z) {
					for(int y = 0; y <= 1;++y) {
						for(int x = 0; x <= 15;++x) {
							// typ copies x because x changes on each pass, and the override below
							// may only read an effectively final local.
							int typ = x;
							// Example: y = 1, z = 0 and x = 7 give 0x80 | 0x20 | 0x07 = 0xA7,
							// named Successful automatic dispense with coin type 7.
							byte cmd = (byte) (0x80 | (y<<5) | (z<<4) | x);
							List<Option> options = new ArrayList<Option>();
							options.add(new Option(None.class, "Coin type", "") {
								@Override
								public String getValue(Object obj) {
									return Integer.toUnsignedLong(typ) + "";
								}
							});
							// Two Shorts are read from the payload after the coin type taken from
							// the key.
							options.add(new Option(Short.class, "Coins dispensed", ""));
							options.add(new Option(Short.class, "Coins in the dispenser", ""));
							// The name is built from the two flag bits: y picks Successful or
							// Aborted, and z picks manual or automatic.
							StringBuilder sb = new StringBuilder();
							if(y == 1) {
								sb.append("Successful ");
							} else {
								sb.append("Aborted ");
							}
							if(z == 1) {
								sb.append("manual dispense");
							} else {
								sb.append("automatic dispense");
							}
							subCmds.put(cmd, new CommandInfo(cmd, sb.toString(), "", null, options));
						}
					}
				}
				// Status codes 0x01 to 0x0f each have their own name. The gaps are named
				// Unused(0x..), so every code in the range has an entry.
				subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Escrow request", "", null, (List<Option>) null));
				subCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "Dispenser payout busy", "", null, (List<Option>) null));
				subCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "Unused(0x03)", "", null, (List<Option>) null));
				subCmds.put((byte) 0x04, new CommandInfo((byte) 0x04, "Defective dispenser sensor", "", null, (List<Option>) null));
				subCmds.put((byte) 0x05, new CommandInfo((byte) 0x05, "Unused(0x05)", "", null, (List<Option>) null));
				subCmds.put((byte) 0x06, new CommandInfo((byte) 0x06, "Dispenser did not start", "", null, (List<Option>) null));
				subCmds.put((byte) 0x07, new CommandInfo((byte) 0x07, "Dispenser jam", "", null, (List<Option>) null));
				subCmds.put((byte) 0x08, new CommandInfo((byte) 0x08, "ROM Checksum error", "", null, (List<Option>) null));
				subCmds.put((byte) 0x09, new CommandInfo((byte) 0x09, "Unused(0x09)", "", null, (List<Option>) null));
				subCmds.put((byte) 0x0a, new CommandInfo((byte) 0x0a, "Unused(0x0A)", "", null, (List<Option>) null));
				subCmds.put((byte) 0x0b, new CommandInfo((byte) 0x0b, "Dispenser was \"Just reset\"", "", null, (List<Option>) null));
				subCmds.put((byte) 0x0c, new CommandInfo((byte) 0x0c, "Unused(0x0C)", "", null, (List<Option>) null));
				subCmds.put((byte) 0x0d, new CommandInfo((byte) 0x0d, "Unused(0x0D)", "", null, (List<Option>) null));
				subCmds.put((byte) 0x0e, new CommandInfo((byte) 0x0e, "Unused(0x0E)", "", null, (List<Option>) null));
				subCmds.put((byte) 0x0f, new CommandInfo((byte) 0x0f, "Filled key pressed", "", null, (List<Option>) null));
				
				{// FTL
					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						// FTL keys 0x1b to 0x1f sit between the status codes and the generated
						// 0x80 range, so no put replaces another.
						subCmds.put((byte) 0x1b, new CommandInfo((byte) 0x1b, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", null, options));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Retry delay", ""));

						subCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options));
					}
					{ // Send block
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Block number", ""));
						options.add(new CommandInfo.Option(byte[].class, "Data", ""));

						subCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options));
					}
					{ // Ok to send
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));

						subCmds.put((byte) 0x1e, new CommandInfo((byte) 0x1e, "FTL OK TO SEND", "File Transport Layer(FTL) OK TO SEND command", null, options));
					}
					{ // Request to send
						List<Option> options = new ArrayList<Option>();
						options.add(new CommandInfo.Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new CommandInfo.Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new CommandInfo.Option(Byte.class, "File ID", ""));
						options.add(new CommandInfo.Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new CommandInfo.Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1f, new CommandInfo((byte) 0x1f, "FTL REQ TO SEND", "File Transport Layer(FTL) REQ TO SEND command", null, options));
					}

				}

				// The dispenser POLL passes true, true, the same flags as the cashless POLL.
				commands.put((byte) 3, new CommandInfo((byte) 3, "POLL", "", subCmds, true, true));
			}
			{ // Manual dispense enable
				List<Option> options = new ArrayList<Option>();
				options.add(new CommandInfo.Option(new SetBitBinaryList(Short.class), "Coin types", "Indicates what coin types will have manual dispense enabled."));
				// MANUAL DISP. ENABLE is request-only, with one set-bit field.
				commands.put((byte) 4, new CommandInfo((byte) 4, "MANUAL DISP. ENABLE", "Enables manual dispense for specific coin types.", options, (List<Option>) null));
			}
			{ // Dispense
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Coin dispense
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(SmallByte.class, "Coin type", "Indicate coin type to be dispensed."));
					options.add(new Option(Short.class, "Amount", "Number of coins to be dispensed."));
					// Dispense coins sends a SmallByte type and a Short count, the same pair as
					// the bill validator's Dispense bill.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Dispense coins", "", options, (List<Option>) null));
				}
				{ // Dispense value
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Value - scaled", "Value of coins to be paid out - scaled."));
					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Dispense value", "", options, (List<Option>) null));				
				}
				// DISPENSE at 5 holds sub-commands 0x00 and 0x01 and passes true.
				commands.put((byte) 5, new CommandInfo((byte) 5, "DISPENSE", "", subCmds, true));
			}
			{ // Payout
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Status
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(new KeyValueByteArray(true), "Coins paid out", "Amount of each coin type paid out. In format <type>:<amount>"));
					// Payout status and value poll are response-only; the status uses the flagged
					// key-value form.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Status", "", null, options));
				}
				{ // Value poll
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Short.class, "Interval value - scaled", "An interval value (scaled) which indicates the amount of paid out change since the previous PAYOUT Value poll."));
					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Value poll", "", null, options));				
				}
				commands.put((byte) 6, new CommandInfo((byte) 6, "PAYOUT", "", subCmds, true));
			}
			{ // EXPANSION
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					options.add(new CommandInfo.Option(BigShort.class, "Manufacturer ID Code", ""));
					options.add(new CommandInfo.Option(BigLong.class, "Serial Number", ""));
					options.add(new CommandInfo.Option(BigLong.class, "Model Number", ""));
					options.add(new CommandInfo.Option(HexShort.class, "Software version", ""));
					// Labels exist only for key 0.
					HashMap<Integer, String> values = new HashMap<Integer, String>();
					values.put(0, "+FTL supported ");
					options.add(new CommandInfo.Option(new Binary(Integer.class, values), "Optional capabilities", ""));
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0, "Peripheral ID","", null, options));
				}

				{ // Feature enable
					List<Option> options = new ArrayList<Option>();
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+FTL supported ");
						options.add(new Option(new Binary(Integer.class, values), "Enable", ""));
					}

					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Optional features enable", "", options, (List<Option>) null));
				}

				// Keeps the first 8 characters of License.masterKey and appends a fixed string.
				// substring(0, 8) throws StringIndexOutOfBoundsException if masterKey is shorter
				// than 8. Like the salt lines, this runs on every call to init, and the
				// Experimental block below depends on the length it leaves.
				License.masterKey = License.masterKey.substring(0, 8) + "MASTER_KEY_PART_1";

				{ // RCV
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
					options.add(new Option(Byte.class, "File ID", ""));
					options.add(new Option(Byte.class, "Max. length", "Maximum length"));
					options.add(new Option(Byte.class, "Control", ""));

					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // Send block
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options1.add(new Option(Byte.class, "Block number", ""));
						options1.add(new Option(byte[].class, "Data", ""));

						subSubCmds.put((byte) 0x1d, new CommandInfo(((byte) 0x1d), "SEND BLOCK", "", null, options1));
					}

					{ // Retry/deny
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address"));
						options1.add(new Option(Byte.class, "Retry delay", ""));

						subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY / DENY", "", null, options1));
					}

					// The receive entry at 0xFA uses the same layout as the bill validator's.
					subCmds.put((byte) -0x06, new CommandInfo(((byte) -0x06), "Receive data from changer", "The VMC is requesting to receive data from the USD.", options, subSubCmds));
				}
				{ // FTL retry deny
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address"));
					options.add(new Option(Byte.class, "Retry delay", ""));

					subCmds.put((byte) -0x05, new CommandInfo(((byte) -0x05), "FTL RETRY / DENY", "Used by the VMC for an FTL RETRY / DENY.", options, (List<Option>) null));
				}
				{ // FTL send block
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Block number", ""));
					options.add(new Option(byte[].class, "Data", ""));

					subCmds.put((byte) -0x04, new CommandInfo(((byte) -0x04), "FTL SEND BLOCK", "Used by the VMC for an FTL SEND BLOCK.", options, (List<Option>) null));
				}
				{ // FTL OK to send
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address"));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					optionsResp.add(new Option(Byte.class, "Src. addr.", "Source address"));
					optionsResp.add(new Option(byte[].class, "Data", ""));

					subCmds.put((byte) -0x03, new CommandInfo(((byte) -0x03), "FTL OK TO SEND", "Used by the VMC for an FTL OK TO SEND.", options, optionsResp, 0, 1));
				}
				{ // FTL REQ TO SEND
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
					options.add(new Option(Byte.class, "File ID", ""));
					options.add(new Option(Byte.class, "Max. length", "Maximum length"));
					options.add(new Option(Byte.class, "Control", ""));

					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // OK to send
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
						
						subSubCmds.put((byte) 0x1e, new CommandInfo(((byte) 0x1e), "OK TO SEND", "", null, options1));
					}
					{ // RETRY / DENY
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
						options1.add(new Option(Byte.class, "Retry delay", ""));
						
						subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY/DENY", "", null, options1));
					}
					
					subCmds.put((byte) -0x02, new CommandInfo(((byte) -0x02), "FTL REQ TO SEND", "Used by the VMC for an FTL REQ TO SEND.", options, subSubCmds));
				}

				{ // Diagnostic
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(byte[].class, "Data", ""));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(byte[].class, "Data", ""));

					// Diagnostic without the int pair, as in the bill validator table.
					subCmds.put((byte) -0x01, new CommandInfo(((byte) -0x01), "Diagnostic", "", options, optionsResp));
				}

				// EXPANSION at 0x07 closes the dispenser table.
				commands.put((byte) 0x07, new CommandInfo((byte) 0x07, "EXPANSION", "", subCmds, true));
			}
			// Both dispenser addresses, 0x58 and 0x70, get the same commands map.
			devices.put((byte) 0x58, new DeviceInfo((byte) 0x58, "DISPENSER1", "Coin hopper or tube - dispenser #1", commands));
			devices.put((byte) 0x70, new DeviceInfo((byte) 0x70, "DISPENSER2", "Coin hopper or tube - dispenser #2", commands));
		}
		{ // Age verification
			commands = new HashMap<Byte, CommandInfo>();
			{ // Reset
				// Age verification RESET uses the four-argument form, as the other devices' RESET
				// entries do.
				commands.put((byte) 0, new CommandInfo((byte) 0, "RESET", "The RESET command is the vehicle that the VMC should use to instruct the Age verification device to return to its default (power on) operating mode.", null));
			}
			{ // SETUP
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();

				{ // Config data
					List<Option> lstReq = new ArrayList<Option>();
					lstReq.add(new Option(Byte.class, "VMC Feature level", "Indicates current feature level of the VMC."));
					lstReq.add(new Option(Byte.class, "Display columns", "The number of columns on the display."));
					lstReq.add(new Option(Byte.class, "Display rows", "The number of rows on the display."));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "0-9, A-Z, \" \" and \",\"");
						values.put(1, "Full ASCII");

						// The display type uses the same fallback string and int as the cashless
						// Config Data.
						lstReq.add(new Option(new ValueToString(Byte.class, values, "Undefined", 2), "Display type", ""));
					}
					List<Option> lstRes = new ArrayList<Option>();
					lstRes.add(new Option(Byte.class, "Reader feature level", "Indicates current feature level of the Age verification device."));
					lstRes.add(new Option(HexShort.class, "Country/Currency code", "The packed BCD country / currency code of the reader. ISO 4217"));
					lstRes.add(new Option(Byte.class, "Scale factor", "The multiplier used to scale all monetary values transferred between the VMC and the reader."));
					lstRes.add(new Option(Byte.class, "Decimal places", "The number of decimal places used to communicate monetary values between the VMC and the age verification device."));
					lstRes.add(new Option(Byte.class, "App max. resp. time secs.", "The maximum length of time a reader will require to provide a response to any command from the VMC."));
					// Additional options is a single HexByte, with no label map.
					lstRes.add(new Option(HexByte.class, "Additional options", ""));

					// Config data has both lists and the 0, 1 pair.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Config data", "VMC is sending its configuration data to reader", lstReq, lstRes, 0, 1));
				}

				// SETUP is registered with its sub-command map and true.
				commands.put((byte) 1, new CommandInfo((byte) 1, "SETUP", "The SETUP command is the vehicle that the VMC should use to configure the Age verification device.", subCmds, true));
			}
			{ // POLL
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();

				{ // Just reset
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Just reset", "Device has just been reset, or wishes to be reset by the VMC.", null));
				}
				{ // Send config info
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Reader feature level", "Indicates current feature level of the Age verification device."));
					options.add(new Option(HexShort.class, "Country/Currency code", "The packed BCD country / currency code of the reader. ISO 4217"));
					options.add(new Option(Byte.class, "Scale factor", "The multiplier used to scale all monetary values transferred between the VMC and the reader."));
					options.add(new Option(Byte.class, "Decimal places", "The number of decimal places used to communicate monetary values between the VMC and the age verification device."));
					options.add(new Option(Byte.class, "App max. resp. time secs.", "The maximum length of time a reader will require to provide a response to any command from the VMC."));
					options.add(new Option(HexByte.class, "Capabilities", ""));

					// The Config info reply repeats the six response fields of Config data as a
					// new list.
					subCmds.put((byte) 0x01, new CommandInfo((byte) 0x01, "Config info", "Reader config info", null, options));
				}
				{ // Display data
					List<Option> options = new ArrayList<Option>();
					// Display time comes before the String data, as in the cashless Display
					// request.
					options.add(new Option(Byte.class, "Display time", "Display time in 1/10 seconds"));
					options.add(new Option(String.class, "Display data", "Data to be displayed on the display"));

					subCmds.put((byte) 0x02, new CommandInfo((byte) 0x02, "Display request", "The Age Verification Device is requesting a message to be displayed on the VMC’s display.", null, options));
				}
				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(BigShort.class, "Manufacturer Code", ""));
					options.add(new Option(BigLong.class, "Serial Number", ""));
					options.add(new Option(BigLong.class, "Model Number", ""));
					options.add(new Option(HexShort.class, "Software Version", ""));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+File transport layer. ");

						options.add(new Option(new Binary(Integer.class, values), "Capabilities", ""));
					}

					// Peripheral ID at 0x09, with labels only for key 0.
					subCmds.put((byte) 0x09, new CommandInfo((byte) 0x09, "Peripheral ID", "", null, options));
				}
				{ // Malfunction
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(HexByte.class, "Error code", ""));

					// Malfunction is one HexByte, with no nibble split, unlike the cashless
					// Malfunction.
					subCmds.put((byte) 0x0a, new CommandInfo((byte) 0x0a, "Malfunction", "", null, options));
				}
				{ // Time/date request
					subCmds.put((byte) 0x11, new CommandInfo((byte) 0x11, "Time/Date request", "", null, (List<Option>) null));
				}
				{ // FTL
					{ // FTL request to receive
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1b, new CommandInfo((byte) 0x1b, "FTL REQ TO RCV", "File Transport Layer(FTL) REQ TO RCV command", null, options));
					}
					{ // FTL retry deny
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "Retry delay", ""));

						subCmds.put((byte) 0x1c, new CommandInfo((byte) 0x1c, "FTL RETRY / DENY", "File Transport Layer(FTL) RETRY / DENY command", null, options));
					}
					{
						// The third salt fragment, appended after those in the Comms Gateway and
						// bill validator blocks. It sits among the FTL entries but does not affect
						// them.
						String salt = License.salt;
						License.salt = salt + "SALT_PART_3";
					}
					{ // Send block
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Block number", ""));
						options.add(new Option(byte[].class, "Data", ""));

						subCmds.put((byte) 0x1d, new CommandInfo((byte) 0x1d, "FTL SEND BLOCK", "File Transport Layer(FTL) SEND BLOCK command", null, options));
					}
					{ // Ok to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));

						subCmds.put((byte) 0x1e, new CommandInfo((byte) 0x1e, "FTL OK TO SEND", "File Transport Layer(FTL) OK TO SEND command", null, options));
					}
					{ // Request to send
						List<Option> options = new ArrayList<Option>();
						options.add(new Option(Byte.class, "Dest. addr. of resp.", "Destination address of response."));
						options.add(new Option(Byte.class, "Src addr. of resp.", "Source address of response."));
						options.add(new Option(Byte.class, "File ID", ""));
						options.add(new Option(Byte.class, "Max. length", "Maximum length."));
						options.add(new Option(Byte.class, "Control", ""));

						subCmds.put((byte) 0x1f, new CommandInfo((byte) 0x1f, "FTL REQ TO SEND", "File Transport Layer(FTL) REQ TO SEND command", null, options));
					}

				}
				{ // Diagnostic response
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(byte[].class, "Diagnostic response", ""));

					subCmds.put((byte) -0x01, new CommandInfo((byte) -0x01, "USD Diagnostic response", "", null, options));
				}

				// POLL is registered without the boolean flags.
				commands.put((byte) 2, new CommandInfo((byte) 2, "POLL", "The POLL command is used by the VMC to obtain information from the verification device.", subCmds));
			}

			{ // EXPANSION
				HashMap<Byte , CommandInfo> subCmds = new HashMap<Byte , CommandInfo>();
				{ // Peripheral ID
					List<Option> options = new ArrayList<Option>();
					options.add(new CommandInfo.Option(BigShort.class, "Manufacturer Code", ""));
					options.add(new CommandInfo.Option(BigLong.class, "Serial Number", ""));
					options.add(new CommandInfo.Option(BigLong.class, "Model Number", ""));
					options.add(new CommandInfo.Option(HexShort.class, "Software version", ""));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new CommandInfo.Option(BigShort.class, "Manufacturer Code", ""));
					optionsResp.add(new CommandInfo.Option(BigLong.class, "Serial Number", ""));
					optionsResp.add(new CommandInfo.Option(BigLong.class, "Model Number", ""));
					optionsResp.add(new CommandInfo.Option(HexShort.class, "Software version", ""));
					{
						HashMap<Integer, String> values = new HashMap<Integer, String>();
						values.put(0, "+File transport layer. ");
						optionsResp.add(new Option(new Binary(Integer.class, values), "Capabilities", ""));
					}

					// Peripheral ID has a four-field request and a five-field response that adds
					// capabilities.
					subCmds.put((byte) 0x00, new CommandInfo((byte) 0x00, "Peripheral ID", "", options, optionsResp, 0, 1));
				}
				{ // Write time/date
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(new Date10Byte(), "Date", ""));

					// Date10Byte is used here, as in the cashless EXPANSION Write Time/Date entry.
					subCmds.put((byte) 0x03, new CommandInfo((byte) 0x03, "Write Time/Date File", "The VMC requests to write the Time/Date file.", options, (List<Option>) null));
				}

				{ // RCV
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
					options.add(new Option(Byte.class, "File ID", ""));
					options.add(new Option(Byte.class, "Max. length", "Maximum length"));
					options.add(new Option(Byte.class, "Control", ""));

					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // Send block
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options1.add(new Option(Byte.class, "Block number", ""));
						options1.add(new Option(byte[].class, "Data", ""));

						subSubCmds.put((byte) 0x1d, new CommandInfo(((byte) 0x1d), "SEND BLOCK", "", null, options1));
					}

					{ // Retry/deny
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address"));
						options1.add(new Option(Byte.class, "Retry delay", ""));

						subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY / DENY", "", null, options1));
					}

					subCmds.put((byte) -0x06, new CommandInfo(((byte) -0x06), "Receive data from USD", "The VMC is requesting to receive data from the USD.", options, subSubCmds));
				}
				{ // FTL retry deny
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address"));
					options.add(new Option(Byte.class, "Retry delay", ""));

					subCmds.put((byte) -0x05, new CommandInfo(((byte) -0x05), "FTL RETRY / DENY", "Used by the VMC for an FTL RETRY / DENY.", options, (List<Option>) null));
				}
				{ // FTL send block
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Block number", ""));
					options.add(new Option(byte[].class, "Data", ""));

					subCmds.put((byte) -0x04, new CommandInfo(((byte) -0x04), "FTL SEND BLOCK", "Used by the VMC for an FTL SEND BLOCK.", options, (List<Option>) null));
				}
				{ // FTL OK to send
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address"));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(Byte.class, "Dest. addr.", "Destination address"));
					optionsResp.add(new Option(Byte.class, "Src. addr.", "Source address"));
					optionsResp.add(new Option(byte[].class, "Data", ""));

					// OK TO SEND again has both lists and the 0, 1 pair.
					subCmds.put((byte) -0x03, new CommandInfo(((byte) -0x03), "FTL OK TO SEND", "Used by the VMC for an FTL OK TO SEND.", options, optionsResp, 0, 1));
				}
				{ // FTL REQ TO SEND
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(Byte.class, "Dest. addr.", "Destination address of command"));
					options.add(new Option(Byte.class, "Src. addr.", "Source address of command"));
					options.add(new Option(Byte.class, "File ID", ""));
					options.add(new Option(Byte.class, "Max. length", "Maximum length"));
					options.add(new Option(Byte.class, "Control", ""));

					HashMap<Byte , CommandInfo> subSubCmds = new HashMap<Byte , CommandInfo>();
					{ // OK to send
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
						
						subSubCmds.put((byte) 0x1e, new CommandInfo(((byte) 0x1e), "OK TO SEND", "", null, options1));
					}
					{ // RETRY / DENY
						List<Option> options1 = new ArrayList<Option>();
						options1.add(new Option(Byte.class, "Dest. addr.", "Destination address of response"));
						options1.add(new Option(Byte.class, "Src. addr.", "Source address of reponse"));
						options1.add(new Option(Byte.class, "Retry delay", ""));
						
						subSubCmds.put((byte) 0x1c, new CommandInfo(((byte) 0x1c), "RETRY/DENY", "", null, options1));
					}
					
					subCmds.put((byte) -0x02, new CommandInfo(((byte) -0x02), "FTL REQ TO SEND", "Used by the VMC for an FTL REQ TO SEND.", options, subSubCmds));
				}
				{ // Diagnostic
					List<Option> options = new ArrayList<Option>();
					options.add(new Option(byte[].class, "Data", ""));
					List<Option> optionsResp = new ArrayList<Option>();
					optionsResp.add(new Option(byte[].class, "Data", ""));
					subCmds.put((byte) -0x01, new CommandInfo((byte) -0x01, "Diagnostic", "", options, optionsResp));
				}
				// EXPANSION at 7 closes the age verification table.
				commands.put((byte) 7, new CommandInfo((byte) 7, "EXPANSION", "", subCmds, true));
			}
			// Age verification is registered at 0x68.
			devices.put((byte) 0x68, new DeviceInfo((byte) 0x68, "AGE VERI", "Age verification device", commands));
		}
		{ // Experimental
			commands = new HashMap<Byte, CommandInfo>();
			// Keeps the first 12 characters: the 8 kept at the coin dispenser step plus the first
			// 4 of the string appended there, which is long enough that this substring stays in
			// range once that step has run. Another fixed string is then appended.
			License.masterKey = License.masterKey.substring(0, 12) + "MASTER_KEY_PART_2";
			// Experimental peripherals at 0xE0 and 0xE8 share one empty map.
			devices.put((byte) 0xe0, new DeviceInfo((byte) 0xe0, "EXPERIMENTAL1", "Experimental peripheral #1", commands));
			devices.put((byte) 0xe8, new DeviceInfo((byte) 0xe8, "EXPERIMENTAL2", "Experimental peripheral #2", commands));
		}
		{ // Vending machine specific
			// A new empty map serves the two vending-machine-specific addresses.
			commands = new HashMap<Byte, CommandInfo>();
			// 0xF0 and 0xF8 are the highest keys placed in devices.
			devices.put((byte) 0xf0, new DeviceInfo((byte) 0xf0, "SPECIFIC1", "Vending machine specific peripheral #1", commands));
			devices.put((byte) 0xf8, new DeviceInfo((byte) 0xf8, "SPECIFIC2", "Vending machine specific peripheral #2", commands));
		}
	}
}
