/*
 * Shows a Byte, Short or Integer option as a label from a code-to-label map and turns a chosen
 * label back into its code. Each constructor builds a reverse label-to-code map once. The optional
 * null alias and null value cover codes and labels missing from the maps.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueToString implements OptionType {

    Class<?> type;
    HashMap<Integer, String> values;
    HashMap<String, Integer> valuesStr;
    String nullAllias;
    int nullValue;

    public ValueToString(Class<?> type, HashMap<Integer, String> values){
        this.type = type;
        // The caller's map is kept, not copied, so later changes to it reach parse but not the
        // reverse map built below.
        this.values = values;
        valuesStr = new HashMap<>();
        // If two codes share a label, only one of them survives in the reverse map, chosen by
        // HashMap iteration order.
        for(Map.Entry<Integer, String> entry : values.entrySet()){
            valuesStr.put(entry.getValue(),entry.getKey());
        }
    }

    public ValueToString(Class<?> type, HashMap<Integer, String> values, String nullAllias, int nullValue){
        this.type = type;
        this.values = values;
        this.nullAllias = nullAllias;
        this.nullValue = nullValue;
        valuesStr = new HashMap<>();
        for(Map.Entry<Integer, String> entry : values.entrySet()){
            valuesStr.put(entry.getValue(),entry.getKey());
        }
    }

    @Override
    public String parse(Object obj) {
        int i = 0;
        if(type.equals(Byte.class)){
            Byte j = (Byte)obj;
            // Bytes and Shorts keep their sign: a Byte 0xC8 looks up key -56, not 200.
            i = j.intValue();
        }
        if(type.equals(Short.class)){
            Short j = (Short)obj;
            i = j.intValue();
        }
        if(type.equals(Integer.class)){
            Integer j = (Integer)obj;
            i = j;
        }

        String s = values.get(i);
        // With the two-argument constructor the alias is null.
        if(s == null)
            return nullAllias;
        return values.get(i);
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
    public Object serialize(Object obj) throws OptionSerializeException {
        String s = (String)obj;
        Integer i = valuesStr.get(s);
        // An unknown label yields nullValue, which is 0 unless the four-argument constructor set
        // it.
        if(i == null){
            if(type.equals(Byte.class))
                return (byte)nullValue;
            if(type.equals(Short.class))
                return (short)nullValue;
            return nullValue;
        }
        // Codes are narrowed to the option's type, so for Byte a code of 300 is written as 44.
        if(type.equals(Byte.class))
            return i.byteValue();
        if(type.equals(Short.class))
            return i.shortValue();
        return i;
    }

    @Override
    public Class<?> getInputClass() {
        return String.class;
    }

    @Override
    public List<String> getStringValues() {
        // Labels come from the reverse map, so a duplicate label appears once and the list order
        // is not fixed.
        return new ArrayList<String>(valuesStr.keySet());
    }

    @Override
    public Object getCurrentRepresentation(Object value) {
        return parse(value);
    }
}
