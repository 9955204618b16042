/*
 * Holds a single Paho async client. connect() creates it once a callback is set, and disconnect()
 * tears it down, clears the callback and cancels any pending retry. The client reports back
 * through this class's MqttCallbackExtended methods: connectComplete and connectionLost are
 * forwarded to the IMqttCallBack, and messageArrived turns each JSON payload into an MQTTMsgBean
 * carrying its topic. A failed connect attempt goes through failed(), which reports the loss and
 * schedules another connect after RETRY_MS; after a first success the client's automatic reconnect
 * takes over. The lost flag makes a run of failures report only one loss and marks the next
 * connection as restored.
 */
package com.app.devlib.util.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.MQTTMsgBean;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound service holding the MQTT client: it connects with MqttBiz's settings once a callback is
 * set and reports connection changes and parsed messages to that callback.
 */
public class MqttService extends Service implements MqttCallbackExtended {
    /**
     * Delay before a failed connect is retried; it is also the cap on the client's own reconnect
     * backoff.
     */
    private static final long RETRY_MS = 5000;

    private final CustomBinder binder = new CustomBinder();
    /**
     * Volatile because subscribe and unsubscribe read it outside the lock while connect, failed
     * and disconnect replace it under the lock.
     */
    private volatile MqttAsyncClient client;
    private volatile IMqttCallBack iMqttCallBack;
    /**
     * Retries a connect attempt that failed; once connected, the client reconnects by itself.
     */
    private Timer retry;
    /**
     * Set on the first reported loss and cleared in connectComplete, so repeated failures report
     * once and the next connection is flagged as restored.
     */
    private volatile boolean lost;

    public class CustomBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Drops any earlier connection and connects anew with the current credentials.
     */
    public void setIGetMessageCallBack(IMqttCallBack iMqttCallBack) {
        // Disconnecting first closes any earlier client and cancels its retry timer, so binding
        // again does not leave an old client running beside the new one.
        disconnect();
        this.iMqttCallBack = iMqttCallBack;
        connect();
    }

    private synchronized void connect() {
        // A null callback means disconnect ran or none was set yet. A client that exists but is
        // not connected, as after a failed attempt, is reused by the retry.
        if (iMqttCallBack == null || (client != null && client.isConnected())) return;
        try {
            if (client == null) {
                client = new MqttAsyncClient(MqttBiz.serverUri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
                client.setCallback(this);
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setAutomaticReconnect(true);
            // The option takes milliseconds, so backoff between automatic reconnects is capped at
            // 5000 ms, the same as the timed retry.
            options.setMaxReconnectDelay((int) RETRY_MS);
            options.setKeepAliveInterval(30);
            if (!TextUtils.isEmpty(MqttBiz.username)) options.setUserName(MqttBiz.username);
            if (!TextUtils.isEmpty(MqttBiz.password)) options.setPassword(MqttBiz.password.toCharArray());
            // Captured so that failed() can tell, when the listener fires later, whether this
            // attempt's client is still the current one.
            final MqttAsyncClient c = client;
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    failed(c, e);
                }
            });
        } catch (Exception e) {
            // A throw while creating the client or starting the connect takes the same retry path.
            // If creation threw, client is still null, so the check in failed() passes and the
            // next attempt creates the client again.
            failed(client, e);
        }
    }

    private synchronized void failed(MqttAsyncClient c, Throwable e) {
        // A client that was closed or replaced meanwhile is not retried.
        if (c != client || iMqttCallBack == null) return;
        connectionLost(e);
        // One daemon Timer is reused for every retry until disconnect cancels it.
        if (retry == null) retry = new Timer(true);
        retry.schedule(new TimerTask() {
            @Override
            public void run() {
                connect();
            }
        }, RETRY_MS);
    }

    /**
     * Closes the client without reporting a lost connection.
     */
    public void disconnect() {
        MqttAsyncClient c;
        // The client is closed outside the lock: closing waits for the client's callback thread,
        // which may itself be waiting for the lock in failed().
        synchronized (this) {
            c = client;
            client = null;
            iMqttCallBack = null;
            // Cancelling here stops a pending retry; failed() also refuses to schedule one once
            // the callback is null.
            if (retry != null) retry.cancel();
            retry = null;
        }
        if (c == null) return;
        try {
            // No quiesce time, and at most 1000 ms spent waiting for the broker disconnect.
            c.disconnectForcibly(0, 1000);
        } catch (Exception ignored) {
            // not connected
        }
        try {
            c.close(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void subscribe(String[] topics) {
        try {
            int[] qos = new int[topics.length];
            // Every topic is subscribed at QoS 1.
            Arrays.fill(qos, 1);
            client.subscribe(topics, qos);
        } catch (Exception e) {
            // Not connected: connectComplete subscribes again.
            e.printStackTrace();
        }
    }

    public void unsubscribe(String[] topics) {
        try {
            client.unsubscribe(topics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Read and reset together, so restored is true only for the first connect after a reported
        // loss; the very first connect reports false.
        boolean restored = lost;
        lost = false;
        IMqttCallBack callBack = iMqttCallBack;
        if (callBack != null) callBack.connected(restored);
    }

    @Override
    public void connectionLost(Throwable cause) {
        IMqttCallBack callBack = iMqttCallBack;
        // Only the first loss since the last connect is reported, whether it came from the client
        // or from failed().
        if (!lost && callBack != null) {
            lost = true;
            callBack.connectionLost();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Nothing may be thrown from here: the client would drop the connection.
        try {
            // The payload is decoded as UTF-8 JSON; a null result, as from an empty payload, is
            // dropped below.
            MQTTMsgBean msg = SystemBiz.gson.fromJson(new String(message.getPayload(), StandardCharsets.UTF_8), MQTTMsgBean.class);
            IMqttCallBack callBack = iMqttCallBack;
            if (msg != null && callBack != null) {
                // The topic comes from the MQTT message, not from the JSON.
                msg.topic = topic;
                callBack.messageArrived(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
