/*
 * Maps a Byte option to one of two labels. Only a byte equal to fValue gives the f label; every
 * other byte gives the t label, and serialize turns a label back into a byte.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;

import java.util.Arrays;
import java.util.List;

public class TwoValueBoolean implements OptionType {

    String t;
    String f;
    byte fValue;

    public TwoValueBoolean(String t, String f, byte fValue){
        this.t = t;
        this.f = f;
        this.fValue = fValue;
    }

    @Override
    public String parse(Object obj) {
        byte bInt = (Byte) obj;

        if(bInt == fValue)
            return f;
        else
            return t;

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
        String in = (String)obj;
        // Any string other than f, including unknown text, is written as fValue+1; e.g. with
        // fValue 0 it yields 1. For fValue 127 the cast wraps to -128.
        byte re = (byte) (fValue+1);
        if(in.equals(f)) {
            re = fValue;
        }
        return re;
    }

    @Override
    public Class<?> getInputClass() {
        return String.class;
    }

    @Override
    public List<String> getStringValues() {
        // The list order is t first, then f.
        return Arrays.asList(t, f);
    }

    @Override
    public Object getCurrentRepresentation(Object value) {
        return parse(value);
    }
}
