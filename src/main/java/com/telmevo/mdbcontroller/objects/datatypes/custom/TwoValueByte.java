/*
 * Packs two 4-bit numbers into one Byte option: the low nibble is a coin type and the high nibble
 * a count. It is shown as "type:count" and edited as a two-element Byte array in that order.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;

import java.util.Arrays;
import java.util.List;

public class TwoValueByte implements OptionType {

    String first;
    String second;

    public TwoValueByte(String first, String second){
        this.first = first;
        this.second = second;
    }

    @Override
    public String parse(Object obj) {
        // The byte is sign-extended here, but both masks keep only four bits, so 0xA5 gives
        // "5:10".
        int bInt = (Byte) obj;

        int coinTypeValue = bInt & 0xF;
        int coinAmountValue = (bInt >> 4) & 0xF;

        return Integer.toUnsignedLong(coinTypeValue)+":"+Integer.toUnsignedLong(coinAmountValue);
    }

    @Override
    public Class<?> getTypeClass() {
        return Byte.class;
    }

    @Override
    public int getByteLength() {
        return -1;
    }

    @Override
    public Object serialize(Object obj) throws OptionSerializeException {
        Byte[] bytes = (Byte[]) obj;
        // The array needs at least two elements. Each is cut to four bits, so a count of 17 is
        // stored as 1.
        byte coinType = (byte) (bytes[0] & 0xF);
        byte nr = (byte) (bytes[1] & 0xF);
        return (byte) ((nr << 4) | coinType);
    }

    @Override
    public Class<?> getInputClass() {
        return Byte[].class;
    }

    @Override
    public List<String> getStringValues() {
        return Arrays.asList(first, second);
    }

    @Override
    public Object getCurrentRepresentation(Object value) {
        int bInt = (Byte) value;

        int coinTypeValue = bInt & 0xF;
        int coinAmountValue = (bInt >> 4) & 0xF;

        // Returns the same element order that serialize reads, so a value round-trips unchanged.
        return new Byte[]{(byte)coinTypeValue, (byte)coinAmountValue};
    }
}
