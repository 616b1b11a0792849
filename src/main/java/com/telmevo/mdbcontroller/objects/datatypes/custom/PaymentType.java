/*
 * Turns a 24-bit payment-media value held in a BigShort into a readable label. parse splits the
 * value's low three bytes into a control byte and two data bytes. It names the card kind from the
 * control byte's top two bits and the pricing mode from its low six bits, then prints the data
 * bytes for the modes that use them.
 */
package com.telmevo.mdbcontroller.objects.datatypes.custom;

import com.telmevo.mdbcontroller.objects.OptionSerializeException;
import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.datatypes.text.BigShort;

import java.util.List;

public class PaymentType implements OptionType {

    @Override
    public String parse(Object obj) {
        BigShort input = (BigShort)obj;
        int val = input.value.intValue();

        // Bits 23-16 pick the card kind and price mode, while bits 15-8 and 7-0 carry that mode's
        // data; bits above 23 are dropped.
        byte msb = (byte) ((val >> 16) & 0xff);
        byte lsb = (byte) ((val >> 8) & 0xff);
        byte lssb = (byte) (val & 0xff);
        StringBuilder sb = new StringBuilder();

        //MSB
        if(Utils.getBit(msb, 7) == 0 && Utils.getBit(msb, 6) == 0){            //bits (7-6) 00
            sb.append("Normal vend card-");
        } else if(Utils.getBit(msb, 7) == 1){                             //bit 7 set
            sb.append("Free vend card-");
        } else if(Utils.getBit(msb, 6) == 1) {                          //bit 6 set
            sb.append("Test media-");
        }
        // The mask clears the two card-kind bits and the byte's sign extension, so the switch sees
        // only the price mode. Example: 0x830019 gives msb 0x83, which writes "Free vend card-"
        // and selects mode 3; lssb 0x19 then ends the label with "(Discount percentage=25%)".
        // Modes above 4 add nothing after the card label.
        switch (msb & 0b00111111) {                                          //msb mask rest and switch
            case 0:
                sb.append("VMC default prices");
                break;
            case 1:                                             //User specific card
                sb.append("(User group="+ Utils.byteToHex(lsb)+",Price list number="+Utils.byteToHex(lssb)+")");
                break;
            case 2:                                                 //User group card
                sb.append("(User group="+ Utils.byteToHex(lsb)+",Dicount group index="+Utils.byteToHex(lssb)+")");
                break;
            case 3:                                                 //percentage discount card
                sb.append("(Discount percentage="+Byte.toUnsignedInt(lssb)+"%)");
                break;
            case 4:                                                 //Surcharge percentage card
                sb.append("(Surcharge percentage="+Byte.toUnsignedInt(lssb)+"%)");
                break;
        }
        return sb.toString();
    }

    @Override
    public Class<?> getTypeClass() {
        return BigShort.class;
    }

    @Override
    public int getByteLength() {
        return -1;
    }

    @Override
    public Object serialize(Object obj) throws OptionSerializeException {
        return null;
    }

    @Override
    public Class<?> getInputClass() {
        return PaymentType.class;
    }

    @Override
    public List<String> getStringValues() {
        return null;
    }

    @Override
    public Object getCurrentRepresentation(Object value) {
        return null;
    }
}
