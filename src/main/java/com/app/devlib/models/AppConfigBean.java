package com.app.devlib.models;

import java.util.ArrayList;
import java.util.List;

/**
 * App configuration fetched at start.
 */
public class AppConfigBean {
    /**
     * Not initialised, unlike subscriptions, so it stays null until set.
     */
    public AppConfBean appConf;
    /**
     * MQTT topic suffixes (like MQTTMsgBean's TOPIC_SUFFIX_ values) subscribed under the selected
     * box's edgeNo.
     */
    public List<String> subscriptions = new ArrayList<>();
}
