// Stands in for modbus4j's ModbusConfig: the frame-logging switch.
package com.serotonin.modbus4j;

public class ModbusConfig {
    /** Frames are never logged here, so this only has to be callable. */
    public static void setEnableDataLog(boolean rtu, boolean tcp) {
    }
}
