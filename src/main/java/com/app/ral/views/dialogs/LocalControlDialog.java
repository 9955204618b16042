package com.app.ral.views.dialogs;

import android.content.Context;
import android.os.Bundle;

/**
 * Editor for the serial port path of local control (LoginActivity); same buttons as EditorDialog.
 */
public class LocalControlDialog extends EditorDialog {

    public LocalControlDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The edit text exists only after super.onCreate, hence this order.
        content_edittext.setHint("串口路径，如 /dev/ttyS1");
    }
}
