package com.app.devlib.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import com.app.devlib.R;

/**
 * Dialog that slides in from the right edge and takes the full screen height.
 */
public class RightSildeDialog extends Dialog {

    public RightSildeDialog(Context context) {
        super(context, R.style.devlib_RightSlideDialog);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here, after setContentView, because a floating window resets its layout there.
        getWindow().setGravity(Gravity.END);
        // Wraps its content in width and takes the full height, against the end edge (the right
        // edge in left-to-right layouts).
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
