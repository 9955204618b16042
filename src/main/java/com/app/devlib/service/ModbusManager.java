/*
 * Process-wide ModbusWorker singleton. get() creates it lazily with double-checked locking on a
 * volatile field. release() runs the worker's own release and clears the field, so the next get()
 * builds a fresh instance.
 */
package com.app.devlib.service;

import com.licheedev.modbus4android.ModbusWorker;

public class ModbusManager extends ModbusWorker {

    private volatile static ModbusManager sInstance;

    public static ModbusManager get() {
        if (sInstance == null) {
            synchronized (ModbusManager.class) {
                if (sInstance == null) {
                    sInstance = new ModbusManager();
                }
            }
        }
        return sInstance;
    }

    private ModbusManager() {
    }

    @Override
    public synchronized void release() {
        super.release();
        sInstance = null;
    }
}
