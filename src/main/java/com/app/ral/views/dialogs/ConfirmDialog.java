/*
 * Builder-style dialog. The setters only store values and onCreate applies them, so they must be
 * called before the dialog is first shown. Either button dismisses the dialog first and then tells
 * the optional listener which side was tapped.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.ral.R;

/**
 * Confirmation dialog: title, content and a left (cancel) / right (confirm) button.
 */
public class ConfirmDialog extends Dialog {
    /**
     * title defaults to 提示, and a null or empty title hides the title view. A null right keeps the
     * layout's own button text.
     */
    private String title = "提示", content, right;
    /**
     * -1 keeps the layout's content gravity.
     */
    private int gravity = -1;
    /** 0 both buttons, 1 only the left one, 2 only the right one. */
    private int showBtnNo;
    private OnClickListener clickListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.RalDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        // Width comes from BaseActivity.getViewWidth(640) and height wraps the content.
        getWindow().setLayout(BaseActivity.getViewWidth(640), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView title_tv = findViewById(R.id.title_tv);
        TextView content_tv = findViewById(R.id.content_tv);
        TextView right_btn = findViewById(R.id.right_btn);
        title_tv.setText(title);
        title_tv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        content_tv.setText(content);
        if (gravity != -1) content_tv.setGravity(gravity);
        if (right != null) right_btn.setText(right);
        // For example, showBtnNo 2 hides the left button and 1 hides the right one; any other
        // value, including the default 0, shows both.
        findViewById(R.id.left_btn).setVisibility(showBtnNo == 2 ? View.GONE : View.VISIBLE);
        right_btn.setVisibility(showBtnNo == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            // The dialog is closed before the listener runs, so listeners need not close it.
            dismiss();
            if (clickListener != null) clickListener.onLeftClick();
        });
        right_btn.setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) clickListener.onRightClick();
        });
    }

    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public ConfirmDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public ConfirmDialog setShowBtnNo(int showBtnNo) {
        this.showBtnNo = showBtnNo;
        return this;
    }

    public ConfirmDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ConfirmDialog setRight(String right) {
        this.right = right;
        return this;
    }

    public interface OnClickListener {
        void onLeftClick();

        void onRightClick();
    }
}
