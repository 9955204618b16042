package com.app.devlib.event;

/**
 * EventBus event carrying one received MQTT message (an MQTTMsgBean).
 */
public class MqttMsgEvent {
    /**
     * Untyped, so subscribers cast it back to the message bean.
     */
    private Object data;

    public MqttMsgEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
