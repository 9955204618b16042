package com.app.devlib.util.mqtt;

import com.app.devlib.models.MQTTMsgBean;

/**
 * What MqttService reports to its owner; called on the MQTT client's own threads.
 */
public interface IMqttCallBack {
    /**
     * restored is true when an earlier connection or connect attempt had failed.
     */
    void connected(boolean restored);

    /**
     * Reported once per outage; reported again only after connected has been called.
     */
    void connectionLost();

    void messageArrived(MQTTMsgBean msg);
}
