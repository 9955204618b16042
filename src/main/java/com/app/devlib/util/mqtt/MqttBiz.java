package com.app.devlib.util.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.app.devlib.app.App;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.MQTTMsgBean;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * MQTT for the screens: broker setting and credentials, the MqttService binding, the selected
 * box's topics (edgeNo + suffix, e.g. "E1/properties/report") and the EventBus posts.
 */
public class MqttBiz implements IMqttCallBack {
    /**
     * Broker address; the host name resolves to the broker like the backend's names do.
     */
    public static String serverUri = "tcp://mqtt.devhub.example:1883";
    public static String username;
    public static String password;
    /**
     * Topic suffixes from the app config; the MQTTMsgBean suffixes when the config has none.
     */
    public static List<String> subscriptions;

    /**
     * The single shared instance; open hands it to the service binding as its callback.
     */
    private static final MqttBiz instance = new MqttBiz();
    /**
     * Fallback suffixes in this order; each is appended to the edgeNo to form one topic.
     */
    private static final List<String> SUFFIXES = Arrays.asList(MQTTMsgBean.TOPIC_SUFFIX_SYSTEMSTATE_SYNC,
            MQTTMsgBean.TOPIC_SUFFIX_PROPERTIES_REPORT, MQTTMsgBean.TOPIC_SUFFIX_PROPERTIES_WRITE_REPLY,
            MQTTMsgBean.TOPIC_SUFFIX_ONLINE, MQTTMsgBean.TOPIC_SUFFIX_OFFLINE,
            MQTTMsgBean.TOPIC_SUFFIX_DISCONNECTED, MQTTMsgBean.TOPIC_SUFFIX_OTHERS);

    private List<BoxBean> boxs;
    private Context context;
    private MyServiceConnection connection;
    /**
     * The subscribed topics, kept because the selection changes before unSubscribeTopics runs.
     */
    private String[] topics;

    public static MqttBiz getInstance() {
        return instance;
    }

    public MqttBiz setBoxs(List<BoxBean> boxs) {
        this.boxs = boxs;
        return this;
    }

    /**
     * Binds MqttService; it connects when the binding hands it this callback.
     */
    public void open(Context context) {
        // Drops any earlier binding first, so repeated open calls keep only one binding and one
        // connection.
        close();
        // The application context outlives the calling screen, so the binding holds no activity.
        this.context = context.getApplicationContext();
        connection = new MyServiceConnection();
        connection.setIGetMessageCallBack(this);
        this.context.bindService(new Intent(this.context, MqttService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void close() {
        // The fields are cleared under the lock. Disconnect and unbind run outside it because
        // disconnect waits for the client's callback thread, which may be inside connected()
        // waiting for this lock in subscribeTopics.
        MyServiceConnection conn = connection;
        if (conn == null) return;
        synchronized (this) {
            connection = null;
            topics = null;
        }
        MqttService service = conn.getMqttService();
        if (service != null) service.disconnect();
        context.unbindService(conn);
    }

    public synchronized void subscribeTopics() {
        String edgeNo = App.selectBoxDeviceNo;
        // Falls back to the first box when none is selected. With neither, nothing is subscribed
        // and topics stay as they were.
        if (edgeNo == null && boxs != null && !boxs.isEmpty()) edgeNo = boxs.get(0).edgeNo;
        if (edgeNo == null) return;
        List<String> suffixes = subscriptions == null || subscriptions.isEmpty() ? SUFFIXES : subscriptions;
        String[] next = new String[suffixes.size()];
        for (int i = 0; i < next.length; i++) {
            next[i] = edgeNo + suffixes.get(i);
        }
        // Topics of another box or suffix list are unsubscribed first. An equal list is only
        // subscribed again, as after a reconnect.
        if (!Arrays.equals(topics, next)) unSubscribeTopics();
        topics = next;
        MqttService service = connection == null ? null : connection.getMqttService();
        // Without a service the topics are only kept; connected() subscribes them once the client
        // connects.
        if (service != null) service.subscribe(topics);
    }

    public synchronized void unSubscribeTopics() {
        MqttService service = connection == null ? null : connection.getMqttService();
        // Topics are dropped even without a service, so the next subscribe starts from nothing.
        if (service != null && topics != null) service.unsubscribe(topics);
        topics = null;
    }

    @Override
    public void connected(boolean restored) {
        // Subscribes on every connect, because a clean session starts with no subscriptions.
        subscribeTopics();
        // CBaseActivity hides the alert on "reconnect"; RECONNECT makes the screens reload.
        if (restored) post("reconnect", new StringEvent().setTitle(StringEvent.RECONNECT));
    }

    @Override
    public void connectionLost() {
        post("disconnect");
    }

    @Override
    public void messageArrived(MQTTMsgBean msg) {
        post(new MqttMsgEvent(msg));
    }

    private static void post(Object... events) {
        // Callbacks arrive on the client's threads, so the events are posted on the main thread,
        // in the given order.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Object event : events) EventBus.getDefault().post(event);
        });
    }
}
