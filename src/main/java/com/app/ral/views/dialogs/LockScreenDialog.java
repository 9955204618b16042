/*
 * Full-screen dialog whose root layout dismisses it on click, so any tap on the cover closes it.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.app.ral.R;

/**
 * Idle lock: covers the whole screen and closes on the first touch.
 */
public class LockScreenDialog extends Dialog {

    public LockScreenDialog(Context context) {
        super(context, R.style.RalDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_lock_screen);
        // Both dimensions are MATCH_PARENT so the cover spans the whole window.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        findViewById(R.id.lock_layout).setOnClickListener(v -> dismiss());
    }
}
