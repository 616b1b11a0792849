/*
 * Drives a cashless payment reader through the VMC's command channel. initialize() sends RESET and
 * hands each reply to InitCallback, a state machine that moves through POLL, the setup
 * configuration, the price range and reader enable before it starts polling. pollCallback then
 * reads the reader's event records: reset, configuration, session begin with funds, cancel
 * request, and vend approved or denied. vend() sends a price and arms a timeout that reports
 * failure unless an approval or denial cancels it first. Amounts are converted only correctly once
 * the reader's configuration has set scaling_factor and decimal_places.
 */
package com.telmevo.mdbcontroller.simplevmc.peripherals;

import com.telmevo.mdbcontroller.objects.commands.CommandListDialog;
import com.telmevo.mdbcontroller.objects.commands.Message;
import com.telmevo.mdbcontroller.objects.devices.Header;
import com.telmevo.mdbcontroller.simplevmc.Callback;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMC;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMCDialog;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CashlessDevice extends PeripheralDevice{
    public CashlessDevice(SimpleVMC vmc, byte address, int id) {
        super(vmc);
        this.address = address;
        this.id = id;
    }
    /**
     * Sent after the header and subcommand 0x00 of the first SETUP, in this order: feature level,
     * display columns, display rows, display info.
     */
    int vmcFeatureLevel = 1;
    int columnsOnDisplay = 0;
    int rowsOnDisplay = 0;
    int displayInfo =  7;
    //Info from peripheral:
    int feature_level;
    int country_code;
    /**
     * Reader amounts are integers; the currency value is raw * scaling_factor / 10^decimal_places.
     */
    int scaling_factor;
    int decimal_places;
    /**
     * Taken as seconds: pollCallback multiplies it by 1000 before comparing elapsed milliseconds.
     */
    int appMaxRespTime;
    int miscOptions;

    /**
     * Times in milliseconds. pollDelay is both the wait between init retries and a polling timing.
     */
    long resetTimeMillis = 20000;
    long pollDelay = 250;
    long vendTimeout = 10000;
    byte  address;
    int id;
    /**
     * Each command code is paired with the device address by Header to form the first byte of
     * every command sent.
     */
    byte RESET = 0x0;
    byte SETUP = 0x1;
    byte POLL = 0x2;
    byte VEND = 0x3;
    byte READER = 0x4;


    /**
     * Init progress from 0 to 5. At 5 the reader is enabled and polling runs; pollCallback also
     * sets 3 when it receives configuration data.
     */
    public byte state;
    /**
     * Consecutive failures in the current init step. It resets to 0 whenever a step advances, and
     * reaching 3 restarts the sequence.
     */
    int tries = 0;
    CommandListDialog.ScheduledCommand poll;

    public class InitCallback implements Callback{
        Callback finish;

        public InitCallback(Callback finish) {
            this.finish = finish;
        }

        public void run(byte type, byte[] response) {
            // State 0: waiting for the RESET reply.
            if(state == 0){
                if(type == Message.ACK || type == Message.NORM) {
                    state = 1;
                    tries = 0;
                    vmc.sendCommand(new byte[]{new Header(address, POLL).data}, this);
                    return;
                }else{
                    // After three failed resets, tries goes back to 0 and a further RESET is
                    // scheduled resetTimeMillis later. finish is reported as ACK now and cleared,
                    // so the caller is not held up and is notified only once.
                    if (tries >= 3) {
                        tries = 0;
                        vmc.scheduleSendCommand(resetTimeMillis, new byte[]{new Header(address, RESET).data}, this);
                        if(finish != null) finish.run(Message.ACK, null);
                        finish = null;
                        return;
                    }
                    tries++;
                    vmc.scheduleSendCommand(50, new byte[]{new Header(address, RESET).data}, this);
                    return;
                }
            }
            // State 1: polling until the reader answers with data.
            if(state == 1){

                if(type != Message.NORM) {
                    try {
                        if(tries >= 3) {
                            initialize(finish);
                            return;
                        }
                        // Sleeps on the thread that delivered this reply before polling again.
                        Thread.sleep(pollDelay);
                        tries++;
                        vmc.sendCommand(new byte[]{new Header(address, POLL).data}, this);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }else {
                    state = 2;
                    tries = 0;
                    // SETUP subcommand 0x00 sends the VMC configuration fields.
                    vmc.sendCommand(new byte[]{new Header(address, SETUP).data, 0x00, (byte)vmcFeatureLevel, (byte)columnsOnDisplay, (byte)rowsOnDisplay, (byte)displayInfo}, this);
                    return;
                }
            }
            if(state == 2){
                if(type == Message.NORM) {
                    ByteBuffer buff = ByteBuffer.wrap(response);
                    byte b1 = buff.get();
                    // Expected record has 8 bytes: 0x01, feature level, a 2-byte big-endian
                    // country code (ByteBuffer's default order), scaling factor, decimal places,
                    // max response time, misc options.
                    if(b1 == 0x01 && response.length >= 8) {
                        feature_level = Byte.toUnsignedInt(buff.get());
                        country_code = Short.toUnsignedInt(buff.getShort());
                        scaling_factor = Byte.toUnsignedInt(buff.get());
                        decimal_places = Byte.toUnsignedInt(buff.get());
                        appMaxRespTime = Byte.toUnsignedInt(buff.get());
                        miscOptions = Byte.toUnsignedInt(buff.get());
                        state = 3;
                        tries = 0;
                        // SETUP subcommand 0x01 sends 0xFFFF as the maximum price and 0x0000 as
                        // the minimum.
                        vmc.sendCommand(new byte[]{new Header(address, SETUP).data, 0x01, (byte)0xff, (byte)0xff, 0x00, 0x00}, this);
                        return;
                    } else {
                        tries++;
                        if (tries >= 3) initialize(finish);
                        else vmc.scheduleSendCommand(pollDelay, new byte[]{new Header(address, POLL).data}, this);
                    }
                }else if(type == Message.ACK) {
                    tries++;
                    if(tries >= 3) initialize(finish);
                    else vmc.scheduleSendCommand(pollDelay, new byte[]{new Header(address, POLL).data}, this);
                }else if(type == Message.NAK){
                    tries++;
                    if(tries >= 3) initialize(finish);
                    else vmc.scheduleSendCommand(pollDelay, new byte[]{new Header(address, POLL).data}, this);
                }
                // Reply types other than NORM, ACK or NAK change nothing here and send no further
                // command.
                return;
            }
            // State 3: waiting for acceptance of the price range, which is resent on failure.
            if(state == 3){
                if(type == Message.ACK || type == Message.NORM){
                    state = 4;
                    tries = 0;
                    vmc.sendCommand(new byte[]{new Header(address, READER).data, 0x01}, this);
                } else {
                    tries++;
                    if(tries >= 3) {
                        initialize(finish);
                    } else {
                        vmc.scheduleSendCommand(pollDelay, new byte[]{new Header(address, SETUP).data, 0x01, (byte)0xff, (byte)0xff, 0x00, 0x00}, this);
                    }
                }
                return;
            }
            // State 4: once the reader enable is accepted, polling starts and finish is told ACK.
            // finish is not cleared here, but the next initialize replaces it.
            if(state == 4){
                if(type == Message.ACK || type == Message.NORM) {
                    state = 5;
                    tries = 0;
                    startPoll();
                    if(finish != null) finish.run(Message.ACK, null);
                } else {
                    tries++;
                    if(tries >= 3) {
                        initialize(finish);
                    } else {
                        vmc.sendCommand(new byte[]{new Header(address, READER).data, 0x01}, this);
                    }
                }
                return;
            }
        }
    }
    /**
     * One shared instance for every init run; initialize overwrites its finish before sending
     * RESET.
     */
    InitCallback initCallback = new InitCallback(null);

    /**
     * Time of the first failed poll reply in an unbroken run of failures, or -1 if there is none.
     */
    long firstNak = -1;
    Callback pollCallback = new Callback() {

        @Override
        public void run(byte type, byte[] response) {
            if(type == Message.NORM){
                firstNak = -1;
                ByteBuffer buff = ByteBuffer.wrap(response);
                // One reply can hold several records, so each pass reads one code byte plus that
                // record's data.
                while(buff.hasRemaining()){
                    byte b1 = buff.get();
                    switch(b1){
                        case 0x00:
                            // The dialog is told of the reset in a way that depends on whether it
                            // was choosing or vending, then init reruns with a callback that does
                            // nothing.
                            if(vmc.dialog.state == SimpleVMCDialog.State.CHOOSE) vmc.dialog.readerReset();
                            if(vmc.dialog.state == SimpleVMCDialog.State.VENDING) vmc.dialog.readerResetVend();
                            initialize(new Callback() {
                                @Override
                                public void run(byte type, byte[] response) {

                                }
                            });
                            break;
                        case 0x01:
                            if(response.length >= 8) {
                                feature_level = Byte.toUnsignedInt(buff.get());
                                country_code = Short.toUnsignedInt(buff.getShort());
                                scaling_factor = Byte.toUnsignedInt(buff.get());
                                decimal_places = Byte.toUnsignedInt(buff.get());
                                appMaxRespTime = Byte.toUnsignedInt(buff.get());
                                miscOptions = Byte.toUnsignedInt(buff.get());
                                state = 3;
                                // Here `this` is pollCallback, so the reply to this SETUP is
                                // handled as a poll reply.
                                vmc.sendCommand(new byte[]{new Header(address, SETUP).data, 0x01, (byte)0xff, (byte)0xff, 0x00, 0x00}, this);
                            }
                            break;
                        case 0x03: {
                            // For example, with 2 bytes left, raw 250, scaling 1 and 2 decimal
                            // places, the funds are 2.50.
                            if(buff.remaining() < 9){ // level 1: funds alone; levels 2 and 3 add 7 bytes
                                double amount = Short.toUnsignedInt(buff.getShort());
                                amount *= scaling_factor;
                                amount /= Math.pow(10, decimal_places);
                                // Passes the difference between the reader's funds and vmc.credit.
                                vmc.updateCurrentCredit(-vmc.credit + amount, id);
                            } else {
                                double amount = Short.toUnsignedInt(buff.getShort());
                                amount *= scaling_factor;
                                amount /= Math.pow(10, decimal_places);
                                vmc.updateCurrentCredit(-vmc.credit + amount, id);
                                // skip transaction id, item number and item price
                                buff.getInt();
                                buff.get();
                                buff.get();
                                buff.get();
                            }
                            // Disables the changer, then the validator once the changer has
                            // replied.
                            vmc.changer.disable(new Callback() {
                                @Override
                                public void run(byte type, byte[] response) {
                                    vmc.validator.disable(null);
                                }
                            });
                            break;
                        }
                        case 0x04:
                            // Reader asked to cancel the session; all credit is dispensed.
                            vmc.dispenseWholeCredit();
                            break;
                        case 0x05:
                            // Approved: the timeout is cancelled and the approved amount is scaled
                            // like the session funds.
                            vendFuture.cancel(true);
                            vmc.dialog.vendResult(true, Short.toUnsignedInt(buff.getShort()) * scaling_factor / Math.pow(10, decimal_places));

                            break;
                        case 0x06:
                            vendFuture.cancel(true);
                            vmc.dialog.vendResult(false, 0);
                            break;
                    }
                }
            }else if(type == Message.ACK){
                firstNak = -1;
            } else {
                // A failure streak restarts the reader once it lasts appMaxRespTime seconds, for
                // example 5000 ms when the value is 5.
                if(firstNak == -1) firstNak = System.currentTimeMillis();
                else if (System.currentTimeMillis() - firstNak >= appMaxRespTime*1000){
                    initialize(null);
                }
            }
        }
    };
    /**
     * Sends VEND subcommand 0x04. After the reply, the changer is enabled, then the validator
     * after the changer replies.
     */
    public void endSession() {
        vmc.sendCommand(new byte[]{new Header(address, VEND).data, 0x04}, new Callback() {
            @Override
            public void run(byte type, byte[] response) {
                vmc.changer.enable(new Callback() {
                    @Override
                    public void run(byte type, byte[] response) {
                        vmc.validator.enable(null);
                    }
                });
            }
        });
    }

    /**
     * Stops the pending vend timeout before sending VEND subcommand 0x01.
     */
    public void cancelVend(Callback callback) {
        vendFuture.cancel(true);
        vmc.sendCommand(new byte[]{new Header(address, VEND).data, 0x01}, callback);
    }

    public void vendSuccess(Callback callback) {
        // Subcommand 0x02 is followed by two zero bytes.
        vmc.sendCommand(new byte[]{new Header(address, VEND).data, 0x02, 0x00, 0x00}, callback);
    }
    public void vendFailure(Callback callback){
        vmc.sendCommand(new byte[]{new Header(address, VEND).data, 0x03}, callback);
    }
    /**
     * Timeout task for the current vend; it is cancelled when an approval or denial arrives.
     */
    ScheduledFuture<?> vendFuture = null;
    public void vend(double price){
        // Converts currency to reader units, for example 1.50 with 2 decimal places and scaling 5
        // gives 150 / 5 = 30.
        price *= Math.pow(10, decimal_places);
        price /= scaling_factor;
        int priceD = (int)Math.round(price);

        // If no result cancels this within vendTimeout, the status label is updated and the vend
        // is reported as failed.
        vendFuture = SimpleVMCDialog.timer.schedule(new Runnable() {
            @Override
            public void run() {
                vmc.dialog.lblStatus.setText("Vend timed out by the cashless device");
                vmc.dialog.vendResult(false, 0);
            }
        }, vendTimeout, TimeUnit.MILLISECONDS);
        // The price goes out high byte first, then low byte, followed by two zero bytes.
        vmc.sendCommand(new byte[]{new Header(address, VEND).data, 0x00,  (byte)((priceD >> 8) & 0xFF),  (byte)(priceD & 0xFF), 0x00, 0x00}, new Callback() {
            @Override
            public void run(byte type, byte[] response) {
                if(type == Message.NORM){
                    ByteBuffer buff = ByteBuffer.wrap(response);
                    byte t = buff.get();
                    // The reader may answer the request directly with an approval or denial, which
                    // is handled as in pollCallback.
                    if(t == 0x05) {
                        vendFuture.cancel(true);
                        vmc.dialog.vendResult(true, Short.toUnsignedInt(buff.getShort()) * scaling_factor / Math.pow(10, decimal_places));
                    }
                    if(t == 0x06) {
                        vendFuture.cancel(true);
                        vmc.dialog.vendResult(false, 0);
                    }
                }
            }
        });
    }

    public void startPoll() {
        // Keeps the handle in poll so stopPoll can remove it; 500 and pollDelay are passed as the
        // timings.
        poll = vmc.scheduleSendCommand(500, pollDelay, new byte[]{new Header(address, POLL).data}, pollCallback);
    }

    public void stopPoll() {
        vmc.unscheduleCommand(poll);
    }

    @Override
    public void initialize(Callback callback) {
        // Polling stops first so that poll replies do not interleave with the reset sequence.
        stopPoll();
        firstNak = -1;
        state = 0;
        tries = 0;

        // The callback runs when init completes, or early after three failed resets.
        initCallback.finish = callback;
        vmc.sendCommand(new byte[]{new Header(address, RESET).data}, initCallback);
    }
    public void enable(Callback callback){
        // READER subcommand 0x01 enables the reader; disable sends 0x00.
        vmc.sendCommand(new byte[]{new Header(address, READER).data, 0x01}, callback);
    }
    public void disable(Callback callback){
        vmc.sendCommand(new byte[]{new Header(address, READER).data, 0x00}, callback);
    }
 }
