/*
 * Holds one MQTT message: topic-suffix constants for subscribed and published topics, and fields
 * for device id, properties, online time, mode, fan speed, switch, type, list, scene and enable.
 * Untyped JSON objects are held as Gson LinkedTreeMaps.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * MQTT通信消息
 */
public class MQTTMsgBean extends BaseBean {
    //设备订阅topic:系统状态同步
    public static final String TOPIC_SUFFIX_SYSTEMSTATE_SYNC = "/systemstate/sync";
    //设备订阅topic
    public static final String TOPIC_SUFFIX_PROPERTIES_WRITE_REPLY = "/properties/write/reply";
    //设备订阅topic:增量上报空调设备在线状态
    public static final String TOPIC_SUFFIX_ONLINE = "/online"; // 设备订阅
    public static final String TOPIC_SUFFIX_OFFLINE = "/offline"; // 设备订阅
    public static final String TOPIC_SUFFIX_DISCONNECTED = "/disconnected"; // 设备订阅

    //发布topic
    public static final String TOPIC_SUFFIX_PROPERTIES_REPORT = "/properties/report"; // 发布: 温度/开关

    public static final String TOPIC_SUFFIX_OTHERS = "/others/reply";//回复本软件的其他服务端

    public String deviceId;

    //能效快报
    public LinkedTreeMap<String, Object> properties;

    /**
     * Same type nested, so a payload can sit under content with its own fields. It may be null.
     */
    public MQTTMsgBean content;

    //能效快报
    public String onlineAt; //时间

    public String topic;

    public String mode;
    public String fanSpeed;
    public boolean systemSwitch;

    public String type;

    /**
     * Each entry is one JSON object, kept as an untyped key-to-value map.
     */
    public ArrayList<LinkedTreeMap<String, Object>> list;

    public String scene; // 弹窗-运行时长

    //手机告警推送
    public boolean enable;
}
