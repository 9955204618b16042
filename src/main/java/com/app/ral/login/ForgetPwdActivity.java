/*
 * Runs the second step of the side-dialog password flow. It collects a phone number and a code,
 * checks them in commit(), and on success asks the host to close the dialog through the shared
 * local broadcast action. Back asks the host to return to CheckCodeActivity by naming it in
 * fragment_path.
 */
package com.app.ral.login;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class ForgetPwdActivity extends BaseCompatFragment {

    private EditText phone_edittext,checkcode_edittext;
    private View commit_btn;

    @Override
    public int getContentView() {
        return R.layout.forgetpwd_layout;
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initViews() {
        phone_edittext=findViewById(R.id.phone_edittext);
        checkcode_edittext=findViewById(R.id.checkcode_edittext);
        commit_btn=findViewById(R.id.commit_btn);
        // The back and close clicks go to onClick below. commit_btn gets its own listener in
        // initListeners, which is why onClick has no case for it.
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        commit_btn.getLayoutParams().width=BaseActivity.getViewWidth(621);
    }

    @Override
    public void initListeners() {
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        checkcode_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commit();
                }
                // Returning false leaves the keyboard's own handling of the done action in place.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.back_btn:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action")
                        .putExtra("action",RightDialogFragment.ACTION_BACK)
                        .putExtra("fragment_path","com.app.ral.login.CheckCodeActivity"));
                break;
            case R.id.close_btn:
                //关闭窗口
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",RightDialogFragment.ACTION_CLOSE));
                break;
        }
    }

    /**
     * Phone validity is checked first and the code second, so when both are wrong only the phone
     * toast shows. Passing both hides the keyboard and sends ACTION_CLOSE, which ends the flow
     * with no other call from this class.
     */
    private void commit(){
        if (!Utils.isPhoneNumberValid(phone_edittext.getText().toString())){
            ToastUtils.toast(getActivity(),R.string.unvalid_phone);
            return;
        }
        if (TextUtils.isEmpty(checkcode_edittext.getText().toString())){
            ToastUtils.toast(getActivity(),R.string.check_code_hint);
            return;
        }
        Utils.hideSoftKeyboard(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",RightDialogFragment.ACTION_CLOSE));
    }
}
