package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;

import java.util.List;

/**
 * In the shown implementations, getCurrentRepresentation returns a value of the shape serialize
 * accepts, so a read value can be edited and written back.
 */
public interface OptionType {
	
	/**
	 * Parses the input and outputs a String representative
	 */
	public String parse(Object input);
	
	/**
	 * Returns the corresponding Java class to extract the data from the MDB readers response
	 */
	public Class<?> getTypeClass();
	
	/**
	 * Returns the byte length to extract
	 * Returns -1 if not needed
	 */
	public int getByteLength();
	
	/**
	 * Parses out the serialized data to the MDB readers request
	 */
	public Object serialize(Object arg) throws OptionSerializeException;
	
	/**
	 * Returns the corresponding Class that is accepted by the serialize method
	 */
	public Class<?> getInputClass();
	
	/**
	 * Returns a list of option names if available
	 * null if not available
	 */
	public List<String> getStringValues();
	
	/**
	 * Returns the current representation whether as a byte[], a in memory array of Strings or any other type of input
	 */
	public Object getCurrentRepresentation(Object input);

}
