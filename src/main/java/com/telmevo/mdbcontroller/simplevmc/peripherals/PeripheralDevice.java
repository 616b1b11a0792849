/*
 * Abstract base for peripherals: each keeps the SimpleVMC it was built with and implements
 * initialize, which receives a Callback.
 */
package com.telmevo.mdbcontroller.simplevmc.peripherals;

import com.telmevo.mdbcontroller.simplevmc.Callback;
import com.telmevo.mdbcontroller.simplevmc.SimpleVMC;

public abstract class PeripheralDevice {

    SimpleVMC vmc;

    public PeripheralDevice(SimpleVMC vmc){
        this.vmc = vmc;
    }

    public abstract void initialize(Callback finishCallback);

}
