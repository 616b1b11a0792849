/*
 * Drives an MDB coin changer for the simulated VMC through chained command callbacks. initialize
 * sends RESET, and the shared InitCallback moves state from 0 to 5: reset, poll until a just-reset
 * status, read setup, read tube status, enable all coin types. A failed step restarts the
 * sequence. At state 5 it schedules POLL and TUBE_STATUS, and pollCallback turns poll replies into
 * credit, status text and dispense progress. dispense splits an amount into DISPENSE bytes,
 * largest coins first, and nextDispense sends them one at a time as polls show the changer is
 * free.
 */
package com.telmevo.mdbcontroller.simplevmc.peripherals;

import com.telmevo.mdbcontroller.objects.Utils;
import com.telmevo.mdbcontroller.objects.commands.CommandListDialog;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.telmevo.mdbcontroller.objects.devices.Header;
import com.telmevo.mdbcontroller.simplevmc.Callback;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMC;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMCDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CoinChanger extends PeripheralDevice{

    //Data
    int feature_level;
    int country_code;
    /**
     * Together with decimal_places from the setup reply, this turns coin units into money: units ×
     * scaling_factor / 10^decimal_places, so 5 units × 5 / 10² = 0.25.
     */
    int scaling_factor;
    int decimal_places;
    short coin_routing;

    short tube_full; //Full flags from tube status
    /**
     * Coin count of each tube. Tube status replies and the bytes after dispense and deposit events
     * in poll replies set it, and dispense lowers it when it plans coins.
     */
    int tubes[] = new int[16]; //Number of coins in each tube from tube status

    /**
     * Coin value of each type in scaling units. It stays null until the setup reply has been read,
     * so deposit decoding and dispense depend on initialisation having got that far.
     */
    int credit[];

    /**
     * Delays in milliseconds: the wait before retrying after the reset attempts run out, the tube
     * status period, the poll period and poll retry delay, and how long poll failures may last
     * before reinitialising.
     */
    long resetTimeMillis = 20000;
    long tubeStatusDelay = 30000;
    long pollDelay = 250;
    long maxNoRespTime = 2000;

    //Address
    byte address = 0x08;
    //ID
    byte RESET = 0x00;
    /**
     * Command codes, passed with address to Header, whose data byte starts every command sent.
     */
    byte SETUP = 0x01;
    byte TUBE_STATUS = 0x02;
    byte POLL = 0x03;
    byte COIN_TYPE = 0x04;
    byte DISPENSE = 0x05;

    /**
     * Step of InitCallback: 0 reset, 1 poll for just-reset, 2 setup, 3 tube status, 4 coin-type
     * enable, 5 running.
     */
    public byte state;

    /**
     * Retry counters for the init sequence; initialize sets both back to 0.
     */
    int resetTries = 0;
    int pollTries = 0;

    /**
     * Handles from scheduleSendCommand, kept so the stop methods and initialize can cancel them;
     * reset holds only the delayed reset retry.
     */
    CommandListDialog.ScheduledCommand poll;
    CommandListDialog.ScheduledCommand tubeStatus;
    CommandListDialog.ScheduledCommand reset;

    List<Byte> payout = new ArrayList<Byte>(); //DISPENSE bytes still to send
    /**
     * Run once with ACK when the payout list empties, and cleared before it runs.
     */
    Callback payoutCallback;
    /**
     * Set by every DISPENSE reply and cleared by nextDispense; poll replies move the payout on
     * only while it is true.
     */
    boolean paying = false;

    /**
     * One callback for the whole init sequence. Each reply is handled by the branch for the
     * current state, which moves state on and sends the next command with itself as callback.
     * finish gets ACK either at state 5 or once the reset attempts run out, so the caller can go
     * on without the changer.
     */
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
                // Any ACK or data reply counts as a finished reset.
                if( type == Message.ACK || type == Message.NORM )
                {
                    pollTries = 0;
                    state = 1;
                    vmc.sendCommand(new byte[]{
                            new Header(address, POLL).data
                    }, this);
                } else {
                    // The first RESET plus three 50 ms retries make four attempts; once the fourth
                    // fails, one more RESET is scheduled resetTimeMillis later with this callback
                    // while state stays 0, and finish is told ACK.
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
                    vmc.scheduleSendCommand(50, new byte[]{
                            new Header(address, RESET).data
                    }, this);
                }
            } else
            //Poll until JUST RESET
            if(state == 1)
            {
                // Looks for status byte 0x0B anywhere in the reply, the code pollCallback reports
                // as "Changer was reset". Without it, up to three more polls are sent pollDelay
                // apart before the sequence restarts with the same finish.
                boolean justReset = false;
                if(type == Message.NORM)
                    for(byte b : response) if(b == 0x0B) justReset = true;
                if(justReset)
                {
                    state = 2;
                    vmc.sendCommand(new byte[]{
                            new Header(address, SETUP).data
                    }, this);
                } else {
                    if(pollTries < 3) {
                        pollTries++;
                        vmc.scheduleSendCommand(pollDelay, new byte[]{
                                new Header(address, POLL).data
                        }, this);
                        return;
                    }
                    initialize(finish);
                }
            } else
            //Setup
            if(state == 2)
            {
                // At least 7 bytes: feature level (1), country code (2, big-endian), scaling
                // factor (1), decimal places (1), coin routing (2), then up to 16 one-byte coin
                // credits. Shorter replies or replies without data restart the sequence.
                if(type == Message.NORM && response.length >= 7)
                {
                    //decode response
                    ByteBuffer buf = ByteBuffer.wrap(response);
                    feature_level = buf.get() & 0xff;
                    country_code = buf.getShort() & 0xffff;
                    scaling_factor = buf.get() & 0xff;
                    decimal_places = buf.get() & 0xff;
                    coin_routing = buf.getShort();
                    // Coin types with no credit byte stay at 0, and dispense skips them.
                    credit = new int[16];
                    int i = 0;
                    while (buf.hasRemaining() && i < credit.length) {
                        credit[i] = buf.get() & 0xff;
                        i++;
                    }
                    state = 3;
                    vmc.sendCommand(new byte[]{
                            new Header(address, TUBE_STATUS).data
                    }, this);
                } else {
                    initialize(finish);
                }
            } else
            //Tube status
            if(state == 3)
            {
                if(type == Message.ACK || type == Message.NORM)
                {
                    // A plain ACK is accepted and leaves the tube counts as they were.
                    if(type == Message.NORM) readTubeStatus(response);
                    //Enable coin types and manual dispense      //1111-1111-1111-1111 {All coin types enabled}
                    state = 4;
                    vmc.sendCommand(new byte[]{
                            new Header(address, COIN_TYPE).data,
                            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
                    }, this);
                } else {
                    initialize(finish);
                }
            } else
            //Enable coin types
            if(state == 4)
            {
                if(type == Message.ACK || type == Message.NORM)
                {
                    state = 5;
                    //Start POLLing
                    startPoll();

                    //Start tube status poll
                    startTubeStatus();

                    //Initialization ended
                    if(finish!=null) finish.run(Message.ACK, null);
                } else {
                    initialize(finish);
                }
            }
        }
    }

    /**
     * The single instance reused by every initialize call, which replaces its finish.
     */
    InitCallback initCallback = new InitCallback(null);

    public CoinChanger(SimpleVMC controller, byte address){
        super(controller);
        this.address = address;
    }

    /**
     * Two-byte big-endian full flags, then one count per tube, up to 16 tubes; a reply shorter
     * than two bytes leaves the flags unchanged.
     */
    void readTubeStatus(byte[] response){
        ByteBuffer buf = ByteBuffer.wrap(response);
        if(response.length >= 2) tube_full = buf.getShort();
        int i = 0;
        while (buf.hasRemaining() && i < tubes.length) {
            tubes[i] = buf.get() & 0xff;
            i++;
        }
    }

    Callback tubeStatusCallback = new Callback() {
        @Override
        public void run(byte type, byte[] response) {
            // Only data replies update the counts; an ACK, a NAK or no reply is ignored.
            if(type == Message.NORM) readTubeStatus(response);
        }
    };

    public void startTubeStatus(){
        tubeStatus = vmc.scheduleSendCommand(500, tubeStatusDelay, new byte[]{
            new Header(address, TUBE_STATUS).data
        }, tubeStatusCallback);
    }

    public void stopTubeStatus(){
        vmc.unscheduleCommand(tubeStatus);
    }

    /**
     * Time of the first failed poll in the current run of failures; -1 means the last poll was
     * answered.
     */
    long firstNak = -1;

    /**
     * Every byte of a data reply is one event, sorted by its top bits: bit 7 manual dispense, bit
     * 6 deposit, bit 5 slugs, otherwise a status code.
     */
    Callback pollCallback = new Callback() {
        @Override
        public void run(byte type, byte[] response) {
            //Decode
            if(type == Message.NORM)
            {
                firstNak = -1;
                boolean busy = false;
                ByteBuffer buf = ByteBuffer.wrap(response);
                while(buf.hasRemaining())
                {
                    byte b = buf.get();
                    // The low nibble is the coin type for dispense and deposit events.
                    int c_type = b&0xF;

                    // Bits 4 to 6 give the number of coins and the next byte, if present, the
                    // tube's new count; 0x92 means 1 coin of type 2.
                    if(Utils.getBit(b, 7) == 1)
                    {
                        //Coins dispensed manually
                        if(buf.hasRemaining()) tubes[c_type] = buf.get() & 0xff;
                        vmc.addStatus("Coins dispensed manually: " + ((b>>4)&7) + " of type " + c_type, address);
                        continue;
                    }
                    // Bits 4 and 5 give the route and the next byte the tube count; only routes 0
                    // and 1 add credit[type] × scaling_factor / 10^decimal_places. For 0x43 the
                    // type is 3 and the route is 0.
                    if(Utils.getBit(b, 6) == 1)
                    {
                        //Deposited
                        int route = (b>>4)&3;
                        if(buf.hasRemaining()) tubes[c_type] = buf.get() & 0xff;
                        double cred = credit[c_type] * scaling_factor;
                        if(route == 0 || route == 1) vmc.updateCurrentCredit(cred / Math.pow(10, decimal_places));
                        continue;
                    }
                    // The low five bits give the slug count.
                    if(Utils.getBit(b, 5) == 1)
                    {
                        //Slugs
                        vmc.addStatus("Slugs: " + (b & 0x1F), address);
                        continue;
                    }
                    //Status
                    String msg = "";
                    switch(b){
                        case 1: msg = "Escrow request";
                            // The whole credit is paid out only while the dialog is in the CHOOSE
                            // state.
                            if(vmc.dialog.state == SimpleVMCDialog.State.CHOOSE) vmc.dispenseWholeCredit();
                            break;
                        // busy stops the dispense step that follows the loop.
                        case 2: msg = "Changer payout busy"; busy = true; break;
                        case 3: msg = "No credit"; break;
                        case 4: msg = "Defective tube sensor"; break;
                        case 5: msg = "Double arrival"; break;
                        case 6: msg = "Acceptor unplugged"; break;
                        case 7: msg = "Tube jam"; break;
                        case 8: msg = "ROM checksum error"; break;
                        case 9: msg = "Coin routing error"; break;
                        case 10: msg = "Changer busy"; break;
                        case 11: msg = "Changer was reset";
                            // A reset in the middle of a run restarts the init sequence with an
                            // empty finish callback.
                            initialize(new Callback() {
                                @Override
                                public void run(byte type, byte[] response) {

                                }
                            });
                            break;
                        case 12: msg = "Possible credited coin removal"; break;
                    }
                    vmc.addStatus(msg, address);
                }
                // The next DISPENSE is sent only after a data reply without "payout busy" (code
                // 2), or after a plain ACK.
                if(paying && !busy) nextDispense();
            } else
            if(type == Message.ACK)
            {
                firstNak = -1;
                if(paying) nextDispense();
            } else
            {
                // A NAK or no reply: the time of the first failure is noted, and once failures
                // have lasted maxNoRespTime, for example from 0 ms to 2000 ms, the changer is
                // reinitialised with no finish callback.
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

    //Sends the next DISPENSE once the previous payout is over (POLL without "payout busy"); a refused or unanswered one is sent again
    void nextDispense(){
        // paying is cleared first, so polls do not move on until this DISPENSE is answered. The
        // finish callback is taken and cleared before it runs, so it runs once even if it starts a
        // new dispense.
        paying = false;
        if(payout.isEmpty()) {
            Callback c = payoutCallback;
            payoutCallback = null;
            if(c != null) c.run(Message.ACK, null);
            return;
        }
        // Each entry is one DISPENSE byte: the coin count in the high nibble and the type in the
        // low nibble.
        final byte coins = payout.remove(0);
        vmc.sendCommand(new byte[]{
                new Header(address, DISPENSE).data,
                coins
        }, new Callback() {
            @Override
            public void run(byte type, byte[] response) {
                // A reply other than ACK or NORM puts the byte back at the front, so it is sent
                // again after the next free poll; paying is set in either case.
                if(type != Message.ACK && type != Message.NORM) payout.add(0, coins);
                paying = true;
            }
        });
    }

    /**
     * A greedy split. The amount becomes coin units, and each type, in order of falling credit,
     * gives as many coins as the remaining value and its tube allow. With scaling 5 and 2
     * decimals, 0.65 is 13 units; with only credits 5 and 2 in stock, that gives 2 × 5 and then 1
     * × 2, and the last unit is not paid.
     */
    public void dispense(double amount, final Callback finishCallback)
    {
        int value = (int)Math.round(amount * Math.pow(10, decimal_places) / scaling_factor);
        boolean used[] = new boolean[16];
        // Clearing drops any bytes from an earlier payout that were not sent yet.
        payout.clear();
        //Largest coins first
        while(true) {
            int t = -1;
            for(int i = 0; i < credit.length; i++)
                if(!used[i] && credit[i] > 0 && (t == -1 || credit[i] > credit[t])) t = i;
            if(t == -1) break;
            used[t] = true;
            int n = Math.min(value / credit[t], tubes[t]);
            value -= n * credit[t];
            // Tube counts drop when coins are planned, not when the changer confirms them.
            tubes[t] -= n;
            // The count has only four bits, so more than 15 coins take several bytes: 20 coins of
            // type 1 become 0xF1 and 0x51.
            for(; n > 0; n -= 15)
                payout.add((byte)((Math.min(n, 15) << 4) | t));
        }
        payoutCallback = finishCallback;
        // The first byte goes out at once, without waiting for a poll.
        nextDispense();
    }

    /**
     * Cancels the poll, tube status and any pending reset retry so the old schedules stop before
     * the sequence starts again; state and counters go back to zero.
     */
    @Override
    public void initialize(final Callback finishCallback) {
        stopPoll();
        stopTubeStatus();
        vmc.unscheduleCommand(reset);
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
        // COIN_TYPE with all zero bytes turns every coin type off; enable sends all ones. The
        // scheduled polls keep running.
        vmc.sendCommand(new byte[]{
                new Header(address, COIN_TYPE).data,
                (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
        }, finishCallback);
    }

    public void enable(final Callback finishCallback)
    {
        vmc.sendCommand(new byte[]{
                new Header(address, COIN_TYPE).data,
                (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
        }, finishCallback);
    }

}
