// Stands in for modbus4android's ModbusWorker: one Modbus RTU master, opened by init, used synchronously.
package com.licheedev.modbus4android;

import com.licheedev.modbus4android.param.SerialParam;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersResponse;

public class ModbusWorker {
    private ModbusMaster master;

    /** Opens the line on the calling thread and reports onSuccess or onFailure, then onFinally. */
    public synchronized void init(SerialParam p, ModbusCallback<ModbusMaster> callback) {
        // Callbacks run before init returns, unlike the library, which calls back later on the
        // main thread.
        closeModbusMaster();
        ModbusMaster m = new ModbusMaster(p.path, p.baudRate, p.dataBits, p.parity, p.stopBits, p.timeout, p.retries);
        try {
            m.init();
            master = m;
        } catch (Throwable tr) {
            m.destroy();
            callback.onFailure(tr);
            callback.onFinally();
            return;
        }
        callback.onSuccess(m);
        callback.onFinally();
    }

    private ModbusMaster checkedMaster() throws Exception {
        if (master == null) {
            throw new IllegalStateException("ModbusMaster not initialized");
        }
        return master;
    }

    public synchronized ReadHoldingRegistersResponse syncReadHoldingRegisters(int slaveId, int start, int len) throws Exception {
        return checkedMaster().readHoldingRegisters(slaveId, start, len);
    }

    public synchronized void syncWriteSingleRegister(int slaveId, int offset, int value) throws Exception {
        checkedMaster().writeRegister(slaveId, offset, value);
    }

    public synchronized void closeModbusMaster() {
        if (master != null) {
            master.destroy();
            master = null;
        }
    }

    public synchronized void release() {
        closeModbusMaster();
    }
}
