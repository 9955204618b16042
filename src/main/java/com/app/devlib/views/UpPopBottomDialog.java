package com.app.devlib.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import com.app.devlib.R;

/**
 * Dialog that pops up from the bottom edge, full width.
 */
public class UpPopBottomDialog extends Dialog {

    public UpPopBottomDialog(Context context) {
        super(context, R.style.devlib_UpPopBottomDialog);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here, after setContentView, because a floating window resets its layout there.
        getWindow().setGravity(Gravity.BOTTOM);
        // Full width and as tall as its content, against the bottom edge.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
