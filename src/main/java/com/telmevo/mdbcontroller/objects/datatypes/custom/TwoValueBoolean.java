package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;

import java.util.Arrays;
import java.util.List;

public class TwoValueBoolean implements OptionType {

    String t;
    String f;
    byte tValue;

    public TwoValueBoolean(String t, String f, byte tValue){
        this.t = t;
        this.f = f;
        this.tValue = tValue;
    }

    @Override
    public String parse(Object obj) {
        byte bInt = (Byte) obj;

        if(bInt == tValue)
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
        byte re = (byte) (tValue+1);
        if(in.equals(f)) {
            re = tValue;
        }
        return re;
    }

    @Override
    public Class<?> getInputClass() {
        return String.class;
    }

    @Override
    public List<String> getStringValues() {
        return Arrays.asList(t, f);
    }

    @Override
    public Object getCurrentRepresentation(Object value) {
        return parse(value);
    }
}
