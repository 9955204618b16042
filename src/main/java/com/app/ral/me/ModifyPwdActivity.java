/*
 * Despite its name, this is a fragment that changes the account password from inside the
 * right-side panel. initViews binds the three input fields and the commit button, and
 * initListeners then relies on those fields. One shared TextWatcher enables the commit button only
 * while all three fields hold text. modifyPassword checks the input locally before it calls
 * AccountBiz.modifyPassword. On success, a Handler message closes the panel 500 ms later.
 * Navigation goes through the "com.app.devlib.base.rightdialogfragment_action" local broadcast,
 * with an action extra taken from RightDialogFragment.
 */
package com.app.ral.me;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class ModifyPwdActivity extends BaseCompatFragment   {

    private EditText oldpwd_edittext;
    private EditText newpwd_edittext;
    private EditText confirm_newpwd_edittext;
    private TextView commit_btn;
    
    @Override
    public void initViews() {
        oldpwd_edittext = getView(R.id.oldpwd_edittext);
        newpwd_edittext = getView(R.id.newpwd_edittext);
        confirm_newpwd_edittext = getView(R.id.confirm_newpwd_edittext);
        commit_btn = getView(R.id.commit_btn);
        
        commit_btn.getLayoutParams().width = getViewWidth(621);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back sends ACTION_BACK with SettingActivity as fragment_path, which names
                // the page to return to.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_BACK)
                        .putExtra("fragment_path", "com.app.ral.me.SettingActivity"));
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing sends ACTION_CLOSE without a path, which dismisses the whole panel.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
        });
        // All three fields share one watcher, so an edit to any field re-checks all three.
        oldpwd_edittext.addTextChangedListener(textWatcher);
        newpwd_edittext.addTextChangedListener(textWatcher);
        confirm_newpwd_edittext.addTextChangedListener(textWatcher);
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyPassword();
            }
        });
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any empty field disables the button at half opacity. The watcher acts only on edits,
            // so the button's state before the first keystroke comes from the layout.
            if (TextUtils.isEmpty(oldpwd_edittext.getText()) || TextUtils.isEmpty(newpwd_edittext.getText())
                    || TextUtils.isEmpty(confirm_newpwd_edittext.getText())) {
                // The isEnabled checks mean alpha and enabled state change only on a real
                // transition, not on every keystroke.
                if (commit_btn.isEnabled()) {
                    commit_btn.setAlpha(0.5f);
                    commit_btn.setEnabled(false);
                }
            } else {
                if (!commit_btn.isEnabled()) {
                    commit_btn.setAlpha(1f);
                    commit_btn.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void modifyPassword() {
        // The keyboard hides before validation, so it closes even when a check fails.
        Utils.hideSoftKeyboard(getActivity());
        String oldPwd = oldpwd_edittext.getText().toString();
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtils.showShort(getActivity(), getString(R.string.old_pwd_hint), Gravity.CENTER);
            return;
        }
        String newPwd = newpwd_edittext.getText().toString();
        // The bounds are inclusive, 6 to 12 characters. For example, "abc12" (5) is rejected and
        // "abcdef" (6) passes. An empty new password also fails here, since its length is 0.
        if (newPwd.length() < 6 || newPwd.length() > 12) {
            ToastUtils.showShort(getActivity(), getString(R.string.unvalid_pwd), Gravity.CENTER);
            return;
        }
        String confirmPwd = confirm_newpwd_edittext.getText().toString();
        // An empty confirmation gets its own message before the shared length message.
        if (TextUtils.isEmpty(confirmPwd)) {
            ToastUtils.showShort(getActivity(), getString(R.string.input_confirm_new_pwd_2), Gravity.CENTER);
            return;
        }
        if (confirmPwd.length() < 6 || confirmPwd.length() > 12) {
            ToastUtils.showShort(getActivity(), getString(R.string.unvalid_pwd), Gravity.CENTER);
            return;
        }
        // Equality is checked only after both lengths pass, so mismatched lengths show the length
        // error first.
        if (!confirmPwd.equals(newPwd)) {
            ToastUtils.showShort(getActivity(), getString(R.string.new_confirm_diff), Gravity.CENTER);
            return;
        }
        // Only the old and new passwords are sent; the confirmation exists for the local check
        // alone.
        AccountBiz.modifyPassword(getActivity(), oldPwd, newPwd, new OnHttpRequestListener<HttpResultBean>() {
            @Override
            public void onResult(int retCode, String retMsg, HttpResultBean obj) {
                // Success needs a non-null result with code 0, and the server's data string is
                // shown as the toast.
                if (obj != null && obj.code == 0) {
                    ToastUtils.showShort(getActivity(), obj.data, Gravity.CENTER);
                    handler.sendEmptyMessageDelayed(0, 500);
                } else {
                    // Prefers the server's msg, and falls back to the local modify_pwd_error text
                    // when the result is null or its msg is empty.
                    ToastUtils.showShort(getActivity(), obj != null && !TextUtils.isEmpty(obj.msg) ? obj.msg : getString(R.string.modify_pwd_error), Gravity.CENTER);
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this fragment object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0, posted after a successful change, closes the panel.
            if (msg.what == 0) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Nothing is preloaded; the page starts from empty fields.
     */
    @Override
    public void initDatas() {

    }

    @Override
    public int getContentView() {
        return R.layout.modify_pwd_layout;
    }
}
