/*
 * Maps up to 32 named flag bits of an integer, short or byte value to a boolean array and to a
 * string of joined names, and maps a boolean array back to such a value. The constructor scans bit
 * positions 0 to 31 in ascending order and records each named position. This means index i of the
 * boolean array and of the name list refers to the same bit, and both serialize and
 * getCurrentRepresentation rely on that ordering.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;
import com.telmevo.mdbcontroller.objects.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Binary implements OptionType{
	Class<?> type;
	HashMap<Integer, String> values;
	List<String> valuesList;
	List<Integer> valuesIntList;
	
	/**
	 * Keys outside 0 to 31 are ignored. A null map leaves both lists empty.
	 */
	public Binary(Class<?> type, HashMap<Integer, String> values) {
		this.type = type;
		this.values = values;
		valuesList = new ArrayList<String>();
		valuesIntList = new ArrayList<Integer>();
		if(values != null) {
			for(int i = 0; i < 32; i++) {
				String val = values.get(i);
				if(val != null) {
					valuesList.add(val);
					valuesIntList.add(i);
				}
			}
		}
	}
	
	public Class<?> getType() {
		return type;
	}

	@Override
	public String parse(Object input) {
		// Appends the name of each set bit with no separator, in the map's iteration order. For
		// example, if only key 2 is named "B", input 4 yields "B".
		int iInput = ((Number)input).intValue();
		StringBuilder sb = new StringBuilder("");
		
		for(Map.Entry<Integer, String> option : values.entrySet()) {
			if(Utils.getBit(iInput, option.getKey()) == 1) {
				sb.append(option.getValue());
			}
		}
		return sb.toString();
	}
	
	@Override
	public Class<?> getTypeClass() {
		return type;
	}
	@Override	
	public int getByteLength() {
		return -1;
	}
	@Override	
	public Object serialize(Object input) throws OptionSerializeException {
		int integer = 0;
		// Element i sets or clears the bit at the i-th named position, and an array longer than
		// the list of named positions throws. If the named positions are [0, 3], the input {false,
		// true} gives 8.
		boolean[] inputArr = (boolean[])input;
		for(int i = 0; i < inputArr.length; i++) {
			if(i >= valuesIntList.size()) throw new OptionSerializeException();
			int exactBitPos = valuesIntList.get(i);
			if(inputArr[i]) {
				integer = Utils.setBit(integer, exactBitPos, 1);
			}
			else {
				integer = Utils.setBit(integer, exactBitPos, 0);
			}
		}
		// Narrowing keeps only the low bits, so bits above the configured width are dropped.
		if(type.equals(Short.class)) {
			return (short)integer;
		}
		else if(type.equals(Byte.class)) {
			return (byte)integer;
		}
		return integer;
		
	}
	
	@Override
	public Class<?> getInputClass() {
		return boolean[].class;
	}
	@Override	
	public List<String> getStringValues() {
		return valuesList;
	}
	@Override	
	public Object getCurrentRepresentation(Object input) {
		int iInput = ((Number)input).intValue();
		// Entry i reads the bit at the i-th named position, so the array length equals the number
		// of named bits.
		boolean[] result = new boolean[valuesIntList.size()];
		for(int i = 0; i < result.length; i++) {
			int exactBitPos = valuesIntList.get(i);
			if(Utils.getBit(iInput, exactBitPos) == 1) {
				result[i] = true;
			}
			else {
				result[i] = false;
			}
		}
		return result;
	}

}
