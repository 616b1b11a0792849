/*
 * Handles a 16-slot array stored either as 16 bytes or, in short mode, as 32 bytes of big-endian
 * 16-bit values, with optional names for the stored values. The constructor chosen fixes the mode:
 * the map constructor builds alias lookups in both directions, the boolean constructor selects
 * short mode, and the empty constructor gives plain bytes. When getStringValues returns non-null,
 * serialize, getInputClass and getCurrentRepresentation work with name arrays. parse lists the
 * slots as comma-separated index:value pairs.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.OptionSerializeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyValueByteArray implements OptionType{
	
	HashMap<Integer, String> alliases = null;
	HashMap<String, Integer> alliasesRev = null;
	boolean parseShort = false;
	
	public KeyValueByteArray(HashMap<Integer, String> alliases) {
		this.alliases = alliases;
		alliasesRev = new HashMap<String, Integer>();
		// If two codes share a name, the reverse map keeps whichever entry is put last in
		// iteration order.
		for(Map.Entry<Integer, String> entry : alliases.entrySet()) {
			alliasesRev.put(entry.getValue(), entry.getKey());
		}
	}
	
	public KeyValueByteArray(boolean parseShort) {
		this.parseShort = parseShort;
	}
	
	public KeyValueByteArray() {}

	@Override
	public String parse(Object input) {
		byte[] byteInput = (byte[])input;
		StringBuilder sb = new StringBuilder("");
		if(parseShort) {
			// Each pair of bytes is read high byte first and every slot is printed, so 0x01 0x2C
			// gives "0:300".
			for(int i = 0; i < byteInput.length; i+=2) {
				int lsg = (byteInput[i] & 0xFF) << 8;
				if(i+1 > byteInput.length) {
					lsg = 0;
				}
				lsg = lsg | (byteInput[i+1] & 0xFF);
				sb.append(i/2+":"+Integer.toUnsignedLong(lsg)+",");
			}
		}
		else {
			// With aliases, each byte is looked up as a signed int (0xFF as -1) and slots without
			// a name are omitted. Without aliases, zero slots are skipped and the rest are printed
			// unsigned.
			for(int i = 0; i < byteInput.length; i++) {
				if(alliases != null) {
					if(alliases.containsKey((int)byteInput[i])) {
						sb.append(i+":"+alliases.get((int)byteInput[i])+",");
					}
				}
				else {
					if(byteInput[i] != 0) {
						sb.append(i+":"+Byte.toUnsignedInt(byteInput[i])+",");
					}
				}
			}
		}
		String result = sb.toString();
		// Removes the trailing comma. An empty result stays empty.
		if(!result.isEmpty()) result = result.substring(0, result.length()-1);
		
		return result;
	}

	@Override
	public Class<?> getTypeClass() {
		return byte[].class;
	}

	@Override
	public int getByteLength() {
		// 16 slots of 2 bytes each in short mode, or of 1 byte each otherwise.
		if(parseShort) return 32;
		return 16;
	}

	@Override
	public Object serialize(Object input) throws OptionSerializeException {
		// Names are turned into codes through the reverse map. Unknown names leave 0 in their
		// slot.
		if(getStringValues() != null) {
			String[] strArr = (String[])input;
			if(parseShort) {
				input = new short[strArr.length];
				for(int i = 0; i < strArr.length; i++) {
					Integer val = alliasesRev.get(strArr[i]);
					if(val != null) {
						((short[])input)[i] = val.shortValue();
					}
				}	
			}
			else {
				input = new byte[strArr.length];
				for(int i = 0; i < strArr.length; i++) {
					Integer val = alliasesRev.get(strArr[i]);
					if(val != null) {
						((byte[])input)[i] = val.byteValue();
					}
				}	
			}
		}
		if(parseShort) {
			short[] shortArr = (short[])input;
			// Values are written high byte first, so 300 becomes 0x01 then 0x2C. Unused trailing
			// slots stay zero.
			byte[] result = new byte[32];
			for(int i = 0; i < shortArr.length; i++) {
				// require big endian
				result[2*i] = (byte)((shortArr[i] >> 8) & 0xFF);
				result[2*i+1] = (byte)(shortArr[i] & 0xFF);
			}
			return result;
		}
		else {
			byte[] byteArr = (byte[])input;
			// Copies into a fixed 16-byte buffer, so missing trailing slots stay zero.
			byte[] result = new byte[16];
			for(int i = 0; i < byteArr.length; i++) {
				result[i] = byteArr[i];
			}
			return result;
		}
	}

	@Override
	public Class<?> getInputClass() {
		if(getStringValues() != null) return String[].class;
		if(parseShort) return short[].class;
		else return byte[].class;
	}

	@Override
	public List<String> getStringValues() {
		if(alliases == null) return null;
		return new ArrayList<String>(alliases.values());
	}

	@Override
	public Object getCurrentRepresentation(Object input) {
		byte[] byteInput = (byte[])input;
		if(parseShort) {
			short[] result = new short[16];
			for(int i = 0; i < byteInput.length; i+=2) {
				// The high byte is not masked, but the cast to short keeps only the low 16 bits,
				// so sign extension does not change the value.
				int lsg = byteInput[i] << 8;
				if(i+1 > byteInput.length) {
					lsg = 0;
				}
				lsg = lsg | (byteInput[i+1] & 0xFF);
				result[i/2] = (short)lsg;
			}
			if(getStringValues() != null) {
				String[] ret = new String[16];
				for(int i = 0; i < ret.length; i++) {
					// Names are looked up by the signed short value, and a value with no name
					// gives null.
					ret[i] = alliases.get((int)result[i]);
					Logger.log(4, "KeyValueByteArr", ret[i]);
				}
				return ret;
			}
			return result;
		}
		// Copies into 16 slots and zero-fills any slots the input does not reach.
		byte[] result = new byte[16];
		for(int i = 0; i < byteInput.length; i++) {
			result[i] = byteInput[i];
		}
		if(getStringValues() != null) {
			String[] ret = new String[16];
			for(int i = 0; i < ret.length; i++) {
				// Names are looked up by the signed byte value, and a value with no name gives
				// null.
				ret[i] = alliases.get((int)result[i]);
				Logger.log(4, "KeyValueByteArr", ret[i]);
			}
			return ret;
		}
		return result;
	}
}
