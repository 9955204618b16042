/*
 * Edits a daily run window as two HH:mm texts and an on/off switch in a fixed-width dialog. Values
 * given before the dialog is created are kept in fields and copied into the views at the end of
 * onCreate; after that, updateContent writes to the views directly. Tapping either time opens a
 * 24-hour picker seeded from that text. The right button reports what the views show, not the
 * fields.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.ral.R;

/**
 * Run-time window: start and end time (HH:mm) and an on/off switch; the right button hands all
 * three to the listener.
 */
public class RuntimeDialog extends Dialog {
    /**
     * These defaults are shown when nothing is set before onCreate, and pickTime must be able to
     * parse them.
     */
    private String stime = "00:00", etime = "23:59";
    private boolean isOpen;
    private OnClickListener clickListener;
    private TextView stime_tv, etime_tv;
    private Switch runtime_switch;

    public RuntimeDialog(Context context) {
        super(context, R.style.RalDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_runtime);
        getWindow().setLayout(BaseActivity.getViewWidth(640), ViewGroup.LayoutParams.WRAP_CONTENT);
        stime_tv = findViewById(R.id.stime_tv);
        etime_tv = findViewById(R.id.etime_tv);
        runtime_switch = findViewById(R.id.runtime_switch);
        stime_tv.setOnClickListener(v -> pickTime(stime_tv));
        etime_tv.setOnClickListener(v -> pickTime(etime_tv));
        findViewById(R.id.left_btn).setOnClickListener(v -> dismiss());
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            // The dialog closes even when no listener is set; the listener gets the current view
            // texts, including any time picked since the dialog opened.
            dismiss();
            if (clickListener != null)
                clickListener.onClick(stime_tv.getText().toString(), etime_tv.getText().toString(), runtime_switch.isChecked());
        });
        // Copies values set before creation into the views found above.
        updateContent(stime, etime, isOpen);
    }

    private void pickTime(TextView tv) {
        // Precondition: the text is two integers joined by a colon; without a colon hm[1] throws,
        // and non-digits make parseInt throw.
        String[] hm = tv.getText().toString().split(":");
        // The picked time is written back zero-padded, e.g. hour 7 and minute 5 become "07:05", so
        // a later pick can parse it again.
        new TimePickerDialog(getContext(), (view, hour, minute) -> tv.setText(String.format("%02d:%02d", hour, minute)),
                Integer.parseInt(hm[0]), Integer.parseInt(hm[1]), true).show();
    }

    public RuntimeDialog setStime(String stime) {
        this.stime = stime;
        return this;
    }

    public RuntimeDialog setEtime(String etime) {
        this.etime = etime;
        return this;
    }

    public RuntimeDialog setSwitch(Boolean isOpen) {
        // A null Boolean counts as off.
        this.isOpen = Boolean.TRUE.equals(isOpen);
        return this;
    }

    public RuntimeDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /** Shows the given window; before onCreate it only remembers it. */
    public void updateContent(String stime, String etime, Boolean isOpen) {
        setStime(stime).setEtime(etime).setSwitch(isOpen);
        // stime_tv stays null until onCreate has found the views.
        if (stime_tv == null) return;
        stime_tv.setText(stime);
        etime_tv.setText(etime);
        runtime_switch.setChecked(this.isOpen);
    }

    public interface OnClickListener {
        void onClick(String startTime, String endTime, boolean isOpen);
    }
}
