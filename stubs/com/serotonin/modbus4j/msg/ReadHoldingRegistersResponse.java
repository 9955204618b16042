// Stands in for modbus4j's ReadHoldingRegistersResponse: the registers read, as big-endian bytes.
package com.serotonin.modbus4j.msg;

public class ReadHoldingRegistersResponse {
    private final byte[] data;

    public ReadHoldingRegistersResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
