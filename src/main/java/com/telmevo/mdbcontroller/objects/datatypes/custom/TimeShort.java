/*
 * Stores a time of day as a Short whose high byte holds BCD hours and whose low byte holds BCD
 * minutes. It converts that Short to display text, to a Time object, and back from a Time.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;
import com.telmevo.mdbcontroller.objects.Time;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.datatypes.BCDByte;

import java.util.List;

public class TimeShort implements OptionType {

    @Override
    public String parse(Object obj) {
        Short input = (Short) obj;
        int val = input.intValue();

        byte msb = (byte) ((val >> 8) & 0xff);
        byte lsb = (byte) (val & 0xff);

        // 0x9999 stands for an unset time. Any other value prints each byte by its hex digits,
        // which for a BCD byte are its decimal digits, e.g. hours 0x09 and minutes 0x30.
        if(msb == (byte) 0x99 && lsb == (byte) 0x99) {
            return "Not known";
        } else {
            return Utils.byteToHexWithoutPrefix(msb)+":"+Utils.byteToHexWithoutPrefix(lsb);
        }
    }

    @Override
    public Class<?> getTypeClass() {
        return Short.class;
    }

    @Override
    public int getByteLength() {
        return -1;
    }

    @Override
    public Object serialize(Object obj) throws OptionSerializeException {
        Time t = (Time)obj;

        int msb = BCDByte.bcdEncode(t.getHours());
        int lsb = BCDByte.bcdEncode(t.getMinutes());

        // Example: 14:05 encodes to bytes 0x14 and 0x05, packed as 0x1405.
        return (short) ((msb << 8) | lsb);
    }

    @Override
    public Class<?> getInputClass() {
        return Time.class;
    }

    @Override
    public List<String> getStringValues() {
        return null;
    }

    @Override
    public Object getCurrentRepresentation(Object value) {
        Short input = (Short) value;
        int val = input.intValue();

        byte msb = (byte) ((val >> 8) & 0xff);
        byte lsb = (byte) (val & 0xff);

        // Decodes each BCD byte back to a number, reversing what serialize does.
        byte hs = (byte) BCDByte.toNumber(msb);
        byte mins = (byte) BCDByte.toNumber(lsb);

        return new Time(hs, mins);
    }
}
