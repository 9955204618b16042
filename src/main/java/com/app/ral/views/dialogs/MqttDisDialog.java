package com.app.ral.views.dialogs;

import android.content.Context;

/**
 * Tells the user that the MQTT connection to the server is lost; closed on reconnect or by its button.
 */
public class MqttDisDialog extends ConfirmDialog {

    public MqttDisDialog(Context context) {
        super(context);
        // Shows only the right button, which dismisses the dialog.
        setTitle("连接已断开").setContent("与服务器的实时连接已断开，正在尝试重新连接…").setShowBtnNo(2).setRight("我知道了");
    }
}
