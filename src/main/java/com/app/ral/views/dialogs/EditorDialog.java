/*
 * Dialog whose setters store a title and an initial text that onCreate puts in place. Either
 * button dismisses it, and the right one passes the edited text, trimmed, to the listener.
 * content_edittext is protected so that subclasses can adjust the field after super.onCreate.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.ral.R;

/**
 * Dialog with a title and one editable line; the right button hands the text to the listener.
 */
public class EditorDialog extends Dialog {
    private String title, content;
    private OnClickListener clickListener;
    /**
     * Null until onCreate runs.
     */
    protected EditText content_edittext;

    public EditorDialog(Context context) {
        super(context, R.style.RalDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editor);
        getWindow().setLayout(BaseActivity.getViewWidth(640), ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.title_tv)).setText(title);
        content_edittext = findViewById(R.id.content_edittext);
        content_edittext.setText(content);
        // The cursor goes to the end of the initial text; a null content leaves the field empty
        // and the cursor unset.
        if (content != null) content_edittext.setSelection(content.length());
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) clickListener.onLeftClick();
        });
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            dismiss();
            // Leading and trailing spaces are trimmed, so "  abc " arrives as "abc" and blank
            // input as an empty string.
            if (clickListener != null) clickListener.onRightClick(content_edittext.getText().toString().trim());
        });
    }

    public EditorDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EditorDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public EditorDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onRightClick(String content);

        void onLeftClick();
    }
}
