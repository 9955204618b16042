// Stands in for modbus4android's ModbusCallback: the outcome of ModbusWorker.init.
package com.licheedev.modbus4android;

public interface ModbusCallback<T> {
    void onSuccess(T t);

    void onFailure(Throwable tr);

    void onFinally();
}
