/*
 * Converts an 8-byte BCD date record to text and to a Calendar, and converts a Calendar back into
 * those 8 bytes. In order, the bytes hold year within the century, month, day, hour, minute,
 * second, weekday 1 to 7 and week of year, each as packed BCD. getCurrentRepresentation reads only
 * the first six bytes and fixes the century at 2000, so the weekday and week are lost on the way
 * back.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;
import com.telmevo.mdbcontroller.objects.datatypes.BCDByte;

import java.util.Calendar;
import java.util.List;

public class Date8Byte implements OptionType{
	/**
	 * Unlike the 10-byte layout, the year shows only its stored digits without padding, so 0x07
	 * appears as "7".
	 */
	static final String format = "YY-MM-DD T HH:mm:ss DO Www";
	
	@Override
	public String parse(Object input) {
		byte[] byteInput = (byte[])input;
		String result = format;
		result = result.replace("YY", BCDByte.toNumber(byteInput[0])+"");
		result = result.replace("MM", BCDByte.toNumber(byteInput[1])+"");
		result = result.replace("DD", BCDByte.toNumber(byteInput[2])+"");
		result = result.replace("HH", BCDByte.toNumber(byteInput[3])+"");
		result = result.replace("mm", BCDByte.toNumber(byteInput[4])+"");
		result = result.replace("ss", BCDByte.toNumber(byteInput[5])+"");
		String day = "Undefined";
		// A weekday code of 1 means Monday and 7 means Sunday. Any other code shows "Undefined".
		switch(BCDByte.toNumber(byteInput[6])) {
			case 1: day = "Monday"; break;
			case 2: day = "Tuesday"; break;
			case 3: day = "Wednesday"; break;
			case 4: day = "Thursday"; break;
			case 5: day = "Friday"; break;
			case 6: day = "Saturday"; break;
			case 7: day = "Sunday"; break;
		}
		result = result.replace("DO", day);
		result = result.replace("ww", BCDByte.toNumber(byteInput[7])+"");
		return result;
	}
	
	@Override
	public Class<?> getTypeClass() {
		return byte[].class;
	}
	@Override	
	public int getByteLength() {
		return 8;
	}
	@Override	
	public Object serialize(Object arg) throws OptionSerializeException {
		byte[] result = new byte[8];
		// Date
		Calendar date = (Calendar)arg;
		int year = date.get(Calendar.YEAR);
		// Only the last two digits are kept, so 2024 becomes 0x24.
		year %= 100;
		byte year0 = (byte)Math.floorDiv(year,10);
		byte year1 = (byte)(year%10);
		result[0] = BCDByte.bcdEncode(year0, year1);
		// Calendar months start at 0, so the stored month is 1 to 12.
		int month = (date.get(Calendar.MONTH)+1);
		byte month0 = (byte)Math.floorDiv(month,10);
		byte month1 = (byte)(month%10);
		result[1] = BCDByte.bcdEncode(month0, month1);
		int day = date.get(Calendar.DAY_OF_MONTH);
		byte day0 = (byte)Math.floorDiv(day,10);
		byte day1 = (byte)(day%10);
		result[2] = BCDByte.bcdEncode(day0, day1);
		
		// Time
		int hour = date.get(Calendar.HOUR_OF_DAY);
		byte hour0 = (byte)Math.floorDiv(hour,10);
		byte hour1 = (byte)(hour%10);
		result[3] = BCDByte.bcdEncode(hour0, hour1);
		int minute = date.get(Calendar.MINUTE);
		byte minute0 = (byte)Math.floorDiv(minute,10);
		byte minute1 = (byte)(minute%10);
		result[4] = BCDByte.bcdEncode(minute0, minute1);
		int second = date.get(Calendar.SECOND);
		byte second0 = (byte)Math.floorDiv(second,10);
		byte second1 = (byte)(second%10);
		result[5] = BCDByte.bcdEncode(second0, second1);
		
		// Misc
		// TODO Fix this. Needs to know the first day of week 
		int dow = date.get(Calendar.DAY_OF_WEEK)-1;
		if(dow == 0) dow = 7;
		byte dow0 = (byte)Math.floorDiv(dow,10);
		byte dow1 = (byte)(dow%10);
		result[6] = BCDByte.bcdEncode(dow0, dow1);
		// The week number follows the Calendar's own week rules.
		int woy = date.get(Calendar.WEEK_OF_YEAR);
		if(woy == 0) woy = 7;
		byte woy0 = (byte)Math.floorDiv(woy,10);
		byte woy1 = (byte)(woy%10);
		result[7] = BCDByte.bcdEncode(woy0, woy1);
		
		return result;
	}
	@Override	
	public Class<?> getInputClass() {
		return Calendar.class;
	}
	@Override	
	public List<String> getStringValues() {
		// This layout has no named options.
		return null;
	}
	@Override	
	public Object getCurrentRepresentation(Object input) {
		byte[] byteInput = (byte[])input;
		
		// A stored month of 1 to 12 becomes 0 to 11, and a stored 0 stays 0. For example, 0x12
		// gives 11, which is December.
		int month = (BCDByte.toNumber(byteInput[1])-1) < 0 ? BCDByte.toNumber(byteInput[1]) : BCDByte.toNumber(byteInput[1])-1;
		// A stored day below 1 is raised to 1.
		int day =  BCDByte.toNumber(byteInput[2]) < 1 ? 1 : BCDByte.toNumber(byteInput[2]);
		// The year is 2000 plus the stored digits. Bytes 6 and 7 are ignored.
		Calendar cal = new Calendar.Builder()
				.set(Calendar.YEAR, 2000 + BCDByte.toNumber(byteInput[0]))
				.set(Calendar.MONTH, month)
				.set(Calendar.DAY_OF_MONTH, day)
				.set(Calendar.HOUR_OF_DAY, BCDByte.toNumber(byteInput[3]))
				.set(Calendar.MINUTE, BCDByte.toNumber(byteInput[4]))
				.set(Calendar.SECOND, BCDByte.toNumber(byteInput[5]))
				.build();
		
		return cal;
	}

}
