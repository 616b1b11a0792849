/*
 * Drives a bill validator on the controller vmc through a start-up sequence of reset, poll, setup
 * and bill-type enable, then polls it on a schedule for credits and status and queries its stacker
 * at a slower rate. InitCallback handles every reply of the start-up sequence, with the state
 * field recording which command it awaits; each reply either sends the next command, retries, or
 * restarts everything through initialize. pollCallback relies on credit, scaling_factor and
 * decimal_places, which only the setup reply fills in, so periodic polling is started at the end
 * of that sequence.
 */
package com.telmevo.mdbcontroller.simplevmc.peripherals;

import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandListDialog;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.telmevo.mdbcontroller.objects.devices.Header;
import com.telmevo.mdbcontroller.simplevmc.Callback;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMC;

import java.nio.ByteBuffer;

public class BillValidator extends PeripheralDevice{

    //Data
    int feature_level;
    int country_code;
    int scaling_factor;
    int decimal_places;
    int stacker_capacity;
    short bill_security;
    boolean has_escrow;

    /**
     * Both stacker fields are refreshed only by stackerCallback, never by the poll path.
     */
    boolean full;         //Full flag from stacker polling
    int bills_in_stacker; //Number of bills in stacker from stacker polling

    /**
     * Per-bill-type unit values from the setup reply, indexed by the low four bits of a credited
     * poll byte; unfilled entries stay zero.
     */
    int credit[];

    long resetTimeMillis = 20000;
    long tubeStatusDelay = 30000;
    long pollDelay = 250;
    long maxNoRespTime = 2000;

    //Address
    byte address = 0x08;
    //ID
    byte RESET = 0x00;
    byte SETUP = 0x01;
    byte SECURITY = 0x02;
    byte POLL = 0x03;
    byte BILL_TYPE = 0x04;
    byte ESCROW = 0x05;
    byte STACKER = 0x06;

    /**
     * Start-up progress: 0 awaits the reset reply, 1 the first poll, 2 setup, 3 the bill-type
     * enable; 5 means polling is running.
     */
    byte state;

    int resetTries = 0;
    int pollTries = 0;

    /**
     * Handles returned by the scheduler, kept so stopPoll and stopStacker can unschedule them.
     */
    CommandListDialog.ScheduledCommand poll;
    CommandListDialog.ScheduledCommand stacker;
    CommandListDialog.ScheduledCommand reset;

    public class InitCallback implements Callback
    {
        Callback finish;

        public InitCallback(Callback c)
        {
            finish = c;
        }
        @Override
        public void run(byte type, byte[] response) {
            //Reset
            if(state == 0)
            {
                if( type == Message.ACK || type == Message.NORM )
                {
                    pollTries = 0;
                    state = 1;
                        vmc.sendCommand(new byte[]{
                                new Header(address, POLL).data
                        }, this);
                } else {
                    // After three failed retries, stop blocking: schedule one more reset after
                    // resetTimeMillis, report ACK to the waiting caller anyway, and clear finish
                    // so a later successful sequence does not call it a second time.
                    if(resetTries >= 3) {
                        resetTries = 0;
                        //Retry the reset later
                        reset = vmc.scheduleSendCommand(resetTimeMillis, new byte[]{
                                new Header(address, RESET).data
                        }, this);
                        if(finish != null) finish.run(Message.ACK, null);
                        finish = null;
                        return;
                    }
                    resetTries++;
                    try {
                        // Short pause before resending, so the retry is not sent back-to-back with
                        // the failed reset.
                        Thread.sleep(50);
                        vmc.sendCommand(new byte[]{
                                new Header(address, RESET).data
                        }, this);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else
            //Poll
            if(state == 1)
            {
                if(type == Message.NORM)
                {
                    state = 2;
                        vmc.sendCommand(new byte[]{
                                new Header(address, SETUP).data
                        }, this);
                } else {
                    try {
                        // Up to three polls are retried pollDelay apart; after that the whole
                        // sequence restarts from reset, and initialize sets pollTries back to
                        // zero.
                        if(pollTries < 3) {
                            Thread.sleep(pollDelay);
                            pollTries++;
                            vmc.sendCommand(new byte[]{
                                    new Header(address, POLL).data
                            }, this);
                            return;
                        }
                        initialize(finish);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else
            //Setup
            if(state == 2)
            {
                if(type == Message.NORM)
                {
                    //decode response
                    ByteBuffer buf = ByteBuffer.wrap(response);
                    // Fields are read big-endian in reply order: level (1 byte), country (2),
                    // scaling (2), decimals (1), stacker capacity (2), security (2), escrow (1);
                    // the masks keep the unsigned values.
                    if(response.length >= 7) {
                        feature_level = buf.get() & 0xff;
                        country_code = buf.getShort() & 0xffff;
                        scaling_factor = buf.getShort() & 0xffff;
                        decimal_places = buf.get() & 0xff;
                        stacker_capacity = buf.getShort() & 0xffff;
                        bill_security = buf.getShort();
                        // Escrow counts as present only when that byte is exactly 0xFF.
                        has_escrow = buf.get() == (byte) 0x00FF;
                        credit = new int[16];
                        // Any remaining bytes are the per-type credit values, at most 16 of them;
                        // extra bytes are ignored.
                        if(response.length > 7) {
                            int i = 0;
                            while (buf.hasRemaining() && i < credit.length) {
                                credit[i] = buf.get() & 0xff;
                                i++;
                            }
                        }
                        //Enable bill types                         //1111-1111-1111-1111 {All bill types enabled}
                        state = 3;
                        // The first two data bytes are the 16 enable bits, matching the mask in
                        // the comment above; the last two are sent as zero.
                        vmc.sendCommand(new byte[]{
                                new Header(address, BILL_TYPE).data,
                                (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00
                        }, this);
                    }
                } else
                if(type == Message.ACK)
                {
                    // The state stays 2, so the reply to this delayed POLL comes back into this
                    // setup branch; three such ACKs restart the sequence.
                    vmc.scheduleSendCommand(pollDelay, new byte[]{
                            new Header(address, POLL).data
                    }, this);
                    pollTries++;
                    if(pollTries >= 3) initialize(finish);
                } else
                if(type == Message.NAK)
                {
                    initialize(finish);
                }
            } else
            //Enable Bill types
            if(state == 3)
            {
                if(type == Message.ACK || type == Message.NORM)
                {
                    // State 5 has no branch here, so any later reply routed to this callback is
                    // ignored.
                    state = 5;
                    //Start POLLing
                    startPoll();

                    //Start stacker poll
                    startStacker();

                    //Initialization ended
                    if(finish!=null) finish.run(Message.ACK, null);
                } else
                if(type == Message.NAK)
                {
                    initialize(finish);
                }
            }
        }
    }

    /**
     * A single instance is reused by every initialize call, which swaps in the new finish callback
     * before the reset is sent.
     */
    InitCallback initCallback = new InitCallback(null);

    public BillValidator(SimpleVMC controller, byte address){
        super(controller);
        this.address = address;
    }

    Callback stackerCallback = new Callback() {
        @Override
        public void run(byte type, byte[] response) {
            //Decode response
            if(type == Message.NORM)
            {
                //Get full bit
                if(response.length >= 2)
                {
                    ByteBuffer buf = ByteBuffer.wrap(response);
                    short data = buf.getShort();
                    // The reply's first 16-bit word holds a full flag in its top bit and the bill
                    // count in its low 15 bits; for example 0x8005 gives full with 5 bills.
                    full = ((data >> 15) & 1) == 1;
                    bills_in_stacker = data & 0x7FFF;
                }
            }
        }
    };

    public void startStacker(){
        stacker = vmc.scheduleSendCommand(500, tubeStatusDelay, new byte[]{
            new Header(address, STACKER).data
        }, stackerCallback);
    }

    public void stopStacker(){
        vmc.unscheduleCommand(stacker);
    }

    /**
     * -1 means no failure streak; otherwise it holds the time of the first failed poll in the
     * current run of failures.
     */
    long firstNak = -1;

    Callback pollCallback = new Callback() {
        @Override
        public void run(byte type, byte[] response) {
            //Decode
            if(type == Message.NORM)
            {
                firstNak = -1;
                ByteBuffer buf = ByteBuffer.wrap(response);
                int mask;
                while(buf.hasRemaining())
                {
                    byte b = buf.get();

                    // A byte whose bit 7 is set reports a stacked or routed bill, with the route
                    // in bits 4 to 6 and the bill type in bits 0 to 3.
                    if(Utils.getBit(b, 7) == 1)
                    {
                        //credited
                        int route = (b>>4)&7;
                        int b_type = b&0xF;
                        double cred = credit[b_type] * scaling_factor;
                        // Only route 0 adds credit. For example, credit 5, scaling 100 and 2
                        // decimal places give 500 / 10^2 = 5.0.
                        if(route == 0) vmc.updateCurrentCredit(cred / Math.pow(10, decimal_places));
                        continue;
                    }
                    // With bit 7 clear and bit 6 clear, the low nibble is a status code. Codes not
                    // listed below still reach addStatus with an empty message.
                    if(Utils.getBit(b, 6) == 0)
                    {
                        //Status
                        mask = b & 0xF;
                        String msg = "";
                        switch(mask){
                            case 1: msg = "Defective motor"; break;
                            case 2: msg = "Sensor problem"; break;
                            case 3: msg = "Validator busy"; break;
                            case 4: msg = "ROM Checksum error"; break;
                            case 5: msg = "Validator jammed"; break;
                            case 6: msg = "Validator was reset";
                                // The device reports it was reset, so the start-up sequence is run
                                // again, with a callback that does nothing.
                                initialize(new Callback() {
                                    @Override
                                    public void run(byte type, byte[] response) {

                                    }
                                });
                                break;
                            case 7: msg = "Bill removed"; break;
                            case 8: msg = "Cash box out of position"; break;
                            case 9: msg = "Validator disabled"; break;
                            case 10: msg = "Invalid escrow request"; break;
                            case 11: msg = "Bill rejected"; break;
                            case 12: msg = "Possbile credited bill removal"; break;
                        }
                        vmc.addStatus(msg, address);
                        continue;
                    }
                    //Bill input attempts while disabled
                    byte attempts = (byte)(b & 0x1F);
                    vmc.addStatus("Attempts to input bill while disabled: " + attempts, address);
                }

            } else
            if(type == Message.ACK)
            {
                firstNak = -1;
            } else
            {
                // The first failure only starts the clock; the next failure at least maxNoRespTime
                // later reinitializes. A NORM or ACK reply in between clears the streak.
                if(firstNak == -1) firstNak = System.currentTimeMillis();
                else {
                    if(System.currentTimeMillis() - firstNak >= maxNoRespTime)
                    {
                        //No response for too long, reinitialize
                        initialize(null);
                    }
                }
            }
        }
    };

    public void startPoll(){
        poll = vmc.scheduleSendCommand(500, pollDelay, new byte[]{
            new Header(address, POLL).data
        }, pollCallback);
    }

    public void stopPoll(){
        vmc.unscheduleCommand(poll);
    }

    public void setSecurity(short data, Callback finishCallback)
    {
        // The short is sent high byte first, so 0x1234 goes out as 0x12 then 0x34.
        byte b1 = (byte)((data >> 8) & 0xFF);
        byte b2 = (byte)(data & 0xFF);
        vmc.sendCommand(new byte[]{
                new Header(address, SECURITY).data,
                b1,
                b2
        }, finishCallback);
    }

    @Override
    public void initialize(final Callback finishCallback) {
        // Periodic poll and stacker commands are stopped first so they do not interleave with the
        // reset sequence; all counters and the NAK streak start fresh.
        stopPoll();
        stopStacker();
        state = 0;
        firstNak = -1;
        resetTries = 0;
        pollTries = 0;
        //Reset
        initCallback.finish = finishCallback;
        vmc.sendCommand(new byte[]{
            new Header(address, RESET).data
        }, initCallback);
    }

    public void disable(final Callback finishCallback)
    {
        // All enable bits cleared, so no bill type is accepted until enable or a new start-up
        // sequence sends the 0xFF mask again.
        vmc.sendCommand(new byte[]{
                new Header(address, BILL_TYPE).data,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        }, finishCallback);
    }

    public void enable(final Callback finishCallback)
    {
        vmc.sendCommand(new byte[]{
                new Header(address, BILL_TYPE).data,
                (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0x00
        }, finishCallback);
    }

}
