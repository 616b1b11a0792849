/*
 * Packs a date into an int as four BCD bytes, ordered from high to low as century, year within
 * century, month and day, and unpacks it again. parse prints the packed bytes in hex, which for
 * BCD shows the decimal digits, and treats four bytes of 0x99 as unknown. serialize reads a
 * java.util.Date through its year, month and day getters. getCurrentRepresentation writes the
 * decoded fields into a new Date.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.OptionSerializeException;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.datatypes.BCDByte;

import java.util.Date;
import java.util.List;

public class DateInteger implements OptionType{

	@Override
	public String parse(Object input) {
		int byteInput = (int)input;
		
		// Splits the int so that byte0 is the highest byte. For example, 0x20240305 gives 0x20,
		// 0x24, 0x03 and 0x05.
		byte byte0 = (byte) ((byteInput >> 24) & 0xFF); 
		byte byte1 = (byte) ((byteInput >> 16) & 0xFF); 
        byte byte2 = (byte) ((byteInput >> 8) & 0xFF); 
        byte byte3 = (byte) (byteInput & 0xFF); 
        
        // All four bytes equal to 0x99 is a sentinel for an unknown date.
        if(byte0 == (byte)0x99 && byte1 == (byte)0x99 && byte2 == (byte)0x99 && byte3 == (byte)0x99)
        	return "Not known";
        
        // The two year bytes are joined together, and the month and day follow after hyphens.
        return Utils.byteToHexWithoutPrefix(byte0)+Utils.byteToHexWithoutPrefix(byte1)+
        		"-"+Utils.byteToHexWithoutPrefix(byte2)+"-"+Utils.byteToHexWithoutPrefix(byte3);
	}

	@Override
	public Class<?> getTypeClass() {
		return Integer.class;
	}

	@Override
	public int getByteLength() {
		return -1;
	}

	@Override
	public Object serialize(Object arg) throws OptionSerializeException {
		Date input = (Date)arg;
		
		// getYear counts from 1900, so adding 1900 gives the full year. For 2024 this splits into
		// 20 and 24.
		int year = input.getYear();
		year += 1900;
		
		Logger.log(4, "DateInteger", "Year: "+year);
		byte year1 = (byte)Math.floorDiv(year,100);
		Logger.log(4, "DateInteger", "Year1: "+year1);
		byte year2 = (byte)(year%100);
		Logger.log(4, "DateInteger", "Year2: "+year2);
		
		// Masking with 0xFF stops a negative byte such as 0x99 from sign-extending into the upper
		// bits.
		int byte0 = ((int)BCDByte.bcdEncode(year1) & 0xFF) << 24;
		int byte1 = ((int)BCDByte.bcdEncode(year2) & 0xFF) << 16;
		// getMonth starts at 0, so 1 is added. getDate is the day of the month.
		int byte2 = (int)BCDByte.bcdEncode((byte)(input.getMonth()+1)) << 8;
		int byte3 = (int)BCDByte.bcdEncode((byte)input.getDate()) & 0xFF;
		
		return byte0 | byte1 | byte2 | byte3;
	}

	@Override
	public Class<?> getInputClass() {
		return Date.class;
	}

	@Override
	public List<String> getStringValues() {
		return null;
	}

	@Override
	public Object getCurrentRepresentation(Object input) {
		int byteInput = (int)input;

		byte byte0 = (byte) ((byteInput >> 24) & 0xFF); 
		byte byte1 = (byte) ((byteInput >> 16) & 0xFF); 
        byte byte2 = (byte) ((byteInput >> 8) & 0xFF); 
        byte byte3 = (byte) (byteInput & 0xFF); 
        
        // The new Date starts at the current time, so only the year, month and day are replaced
        // and the time of day stays from now.
        Date result = new Date();
        
        int year = BCDByte.toNumber(byte0)*100 + BCDByte.toNumber(byte1);
        // A month of 0 maps to January and a day of 0 maps to 1.
        int month = BCDByte.toNumber(byte2) < 1 ? 0 : BCDByte.toNumber(byte2)-1;
        int day = BCDByte.toNumber(byte3) < 1 ?  1 : BCDByte.toNumber(byte3);
        
        result.setYear(year-1900);
        result.setMonth(month);
        result.setDate(day);
        
        return result;
	}

}
