/*
 * Shows and edits a Byte, Short or Integer option as the set of its bit positions. The constructor
 * picks the width from the type (8, 16, otherwise 32) and lists the positions as strings for
 * choice lists. parse renders the set bits as comma-separated indices, and
 * getCurrentRepresentation turns the value into a boolean array indexed by bit. serialize packs
 * such an array back into the boxed type given at construction.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;
import com.telmevo.mdbcontroller.objects.Utils;

import java.util.ArrayList;
import java.util.List;

public class SetBitBinaryList implements OptionType {

    Class<?> type;
    List<String> values;

    public SetBitBinaryList(Class<?> type){
        this.type = type;
        // Any type other than Byte or Short gets 32 choices, but parse, serialize and
        // getCurrentRepresentation act only on Byte, Short and Integer.
        int length = 32;
        if(type.equals(Byte.class))
            length = 8;
        if(type.equals(Short.class))
            length = 16;
        this.values = new ArrayList<String>();
        for(int i=0; i<length; i++){
            this.values.add(""+i);
        }
    }

    @Override
    public String parse(Object obj) {
        StringBuilder sb = new StringBuilder();
        if(type.equals(Byte.class)) {
            byte bi = (Byte) obj;
            for (int i = 0; i < 8; i++) {
                if (Utils.getBit(bi, i) == 1) {
                    sb.append(i + ",");
                }
            }
        }
        if(type.equals(Short.class)){
            short bi = (Short)obj;
            for(int i=0; i<16; i++){
                if(Utils.getBit(bi, i) == 1){
                    sb.append(i+",");
                }
            }
        }

        if(type.equals(Integer.class)){
            int bi = (Integer)obj;
            for(int i=0; i<32; i++){
                if(Utils.getBit(bi, i) == 1){
                    sb.append(i+",");
                }
            }
        }
        // The substring drops the trailing comma; e.g. a Byte 0b00000101 gives "0,2", and a value
        // with no bits set gives an empty string.
        String data = sb.toString();
        if(!data.isEmpty())
            return data.substring(0,data.length()-1);
        return "";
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
        int c = 0;
        boolean[] arr = (boolean[]) obj;
        // Element i sets bit i through Utils.setBit. An array longer than the type's width throws
        // once its first extra index is reached, whether that element is true or false; e.g. 17
        // elements for a Short fail at index 16.
        for(int i=0; i<arr.length; i++){
            if(type.equals(Integer.class) && i >31)
                throw new OptionSerializeException();
            if(type.equals(Short.class) && i >15)
                throw new OptionSerializeException();
            if(type.equals(Byte.class) && i >7)
                throw new OptionSerializeException();
            if(arr[i]){
                c = Utils.setBit(c, i, 1);
            }
        }

        // The int is narrowed to the boxed type that parse casts to, and bits beyond the width are
        // never set, so the narrowing loses nothing.
        if(type.equals(Short.class))
            return (short) c;
        if(type.equals(Byte.class))
            return (byte) c;
        return c;
    }

    @Override
    public Class<?> getInputClass() {
        return boolean[].class;
    }

    @Override
    public List<String> getStringValues() {
        return values;
    }

    @Override
    public Object getCurrentRepresentation(Object obj) {
        // re stays null for a type other than Byte, Short or Integer. Otherwise the array length
        // equals the bit width and follows the same index order that serialize reads.
        boolean[] re = null;
        if (type.equals(Byte.class)) {
            re = new boolean[8];
            byte bi = (Byte) obj;
            for (int i = 0; i < 8; i++) {
                if (Utils.getBit(bi, i) == 1) {
                    re[i] = true;
                }
            }
        }
        if(type.equals(Short.class)){
            re = new boolean[16];
            short bi = (Short)obj;
            for(int i=0; i<16; i++){
                if(Utils.getBit(bi, i) == 1){
                    re[i] = true;
                }
            }
        }

        if(type.equals(Integer.class)){
            re = new boolean[32];

            int bi = (Integer)obj;
            for(int i=0; i<32; i++){
                if(Utils.getBit(bi, i) == 1){
                    re[i] = true;
                }
            }
            return re;
        }
        return re;
    }
}
