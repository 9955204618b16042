// Stands in for modbus4j's ModbusMaster: a Modbus RTU master on a serial line, handing on to j2mod.
package com.serotonin.modbus4j;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.serotonin.modbus4j.msg.ReadHoldingRegistersResponse;

/**
 * modbus4j's ModbusMaster is abstract, built through ModbusFactory and driven with request objects
 * through send; this one is concrete and offers the register read and write calls directly.
 */
public class ModbusMaster {
    private final ModbusSerialMaster master;
    private final int retries;

    /** parity: 0 none, 1 odd, 2 even; stopBits: 1 or 2; timeout in ms. */
    public ModbusMaster(String path, int baudRate, int dataBits, int parity, int stopBits, int timeout, int retries) {
        SerialParameters params = new SerialParameters();
        params.setPortName(path);
        params.setBaudRate(baudRate);
        params.setDatabits(dataBits);
        params.setParity(parity);
        params.setStopbits(String.valueOf(stopBits)); // "1" or "2"
        params.setEncoding(Modbus.SERIAL_ENCODING_RTU);
        params.setEcho(false);
        master = new ModbusSerialMaster(params, timeout);
        this.retries = retries;
    }

    /** Opens the line; throws if it cannot be opened. */
    public void init() throws Exception {
        master.connect();
        if (!master.isConnected()) {
            throw new java.io.IOException("cannot open serial port");
        }
        master.setRetries(retries); // only takes once connected
    }

    public ReadHoldingRegistersResponse readHoldingRegisters(int slaveId, int start, int len) throws Exception {
        Register[] regs = master.readMultipleRegisters(slaveId, start, len);
        byte[] data = new byte[regs.length * 2];
        for (int i = 0; i < regs.length; i++) {
            byte[] b = regs[i].toBytes();
            data[2 * i] = b[0];
            data[2 * i + 1] = b[1];
        }
        return new ReadHoldingRegistersResponse(data);
    }

    public void writeRegister(int slaveId, int offset, int value) throws Exception {
        master.writeSingleRegister(slaveId, offset, new SimpleRegister(value));
    }

    public void destroy() {
        master.disconnect();
    }
}
