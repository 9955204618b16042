// Stands in for modbus4android's SerialParam: serial path and line settings for a Modbus RTU master.
package com.licheedev.modbus4android.param;

public class SerialParam {
    public final String path;
    public final int baudRate;
    public int dataBits = 8;
    public int parity = 0; // 0 none, 1 odd, 2 even
    public int stopBits = 1;
    public int timeout = 500;
    public int retries = 2;

    private SerialParam(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    public static SerialParam create(String path, int baudRate) {
        return new SerialParam(path, baudRate);
    }

    public SerialParam setDataBits(int dataBits) {
        this.dataBits = dataBits;
        return this;
    }

    public SerialParam setParity(int parity) {
        this.parity = parity;
        return this;
    }

    public SerialParam setStopBits(int stopBits) {
        this.stopBits = stopBits;
        return this;
    }

    public SerialParam setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public SerialParam setRetries(int retries) {
        this.retries = retries;
        return this;
    }
}
