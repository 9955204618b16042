/*
 * Dialog at the bottom edge with three rows. The take and pick rows call the PhotoChooseListener,
 * and cancel dismisses. The choice rows do not dismiss, so the listener has to close the dialog.
 */
package com.app.ral.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import com.app.ral.R;

/**
 * Bottom dialog to take a photo or pick one from the gallery; the listener closes it.
 */
public class SelectPicDialog extends Dialog {
    /**
     * Must be set before either choice row is tapped, since the click handlers call it without a
     * null check.
     */
    private PhotoChooseListener photoChooseListener;

    public SelectPicDialog(Context context) {
        super(context, R.style.RalDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_pic);
        // Gravity and size are set after setContentView, which places the content full width at
        // the bottom of the screen.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.take_photo_tv).setOnClickListener(v -> photoChooseListener.takePhoto());
        findViewById(R.id.pick_photo_tv).setOnClickListener(v -> photoChooseListener.pickPhoto());
        findViewById(R.id.cancel_tv).setOnClickListener(v -> dismiss());
    }

    public void setPhotoChooseListener(PhotoChooseListener photoChooseListener) {
        this.photoChooseListener = photoChooseListener;
    }

    public interface PhotoChooseListener {
        void takePhoto();

        void pickPhoto();
    }
}
