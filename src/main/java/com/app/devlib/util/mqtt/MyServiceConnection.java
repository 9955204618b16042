/*
 * Binds to MqttService and passes it a message callback. Call setIGetMessageCallBack before
 * binding completes, because onServiceConnected hands the service whatever callback is stored at
 * that moment. getMqttService returns null until that has run.
 */
package com.app.devlib.util.mqtt;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MyServiceConnection implements ServiceConnection {
    private MqttService mqttService;
    private IMqttCallBack iMqttCallBack;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        MqttService.CustomBinder myBinder = (MqttService.CustomBinder) iBinder;
        // The cast above works only when the binder comes from MqttService in the same process;
        // any other binder type throws ClassCastException.
        mqttService = myBinder.getService();
        mqttService.setIGetMessageCallBack(iMqttCallBack);
    }

    public MqttService getMqttService() {
        return mqttService;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

    public void setIGetMessageCallBack(IMqttCallBack iMqttCallBack) {
        this.iMqttCallBack = iMqttCallBack;
    }
}
