/*
 * Runs the first step of a forgot-password flow shown inside a side dialog. The user enters a
 * phone number and a code, and a text control runs a one-minute resend countdown. Moving forward,
 * back or closing is requested from the dialog host through local broadcasts on the
 * "com.app.devlib.base.rightdialogfragment_action" action, not through fragment transactions. The
 * countdown is a self-rescheduling Handler message that changes the shared time field. onDestroy
 * removes pending ticks so none reach the views after the fragment is gone.
 */
package com.app.ral.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

public class CheckCodeActivity extends BaseCompatFragment {
    private TextView checkcode_tv,next_btn;
    private EditText checkcode_edittext,phone_edittext;

    /**
     * Seconds left in the resend countdown. Each click on the get-code control sets it back to 60,
     * and the handler lowers it by one per tick.
     */
    private int time=60;
    /**
     * Message 0 is one countdown tick. While time is positive, it shows the value, lowers it and
     * reposts itself one second later. Starting at 60, the text reads 60, 59 … 1. The 61st
     * message, about 60 seconds after the first, re-enables the control and restores its label.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==0){
                if (time>0){
                    checkcode_tv.setText(String.format(getString(R.string.reget_checkcode),time));
                    time--;
                    handler.sendEmptyMessageDelayed(0,1000);
                }else{
                    checkcode_tv.setEnabled(true);
                    checkcode_tv.setTextColor(Color.parseColor("#0079FF"));
                    checkcode_tv.setText(R.string.get_checkcode);
                }

            }
            super.handleMessage(msg);
        }
    };
    @Override
    public int getContentView() {
        return R.layout.checkcode_layout;
    }

    @Override
    public void initDatas() {}

    @Override
    public void initViews() {
        phone_edittext=findViewById(R.id.phone_edittext);
        checkcode_edittext=findViewById(R.id.checkcode_edittext);
        checkcode_tv=findViewById(R.id.checkcode_tv);
        next_btn=findViewById(R.id.next_btn);
        next_btn.getLayoutParams().width=BaseActivity.getViewWidth(621);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);

        checkcode_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the control for the countdown stops a second click from starting a
                // parallel chain of tick messages.
                checkcode_tv.setEnabled(false);
                checkcode_tv.setTextColor(Color.parseColor("#B2B8C0"));
                time=60;
                handler.sendEmptyMessage(0);
            }
        });
        checkcode_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    next();
                }
                // Returning false leaves the keyboard's default handling of the action in place
                // after next() runs.
                return false;
            }
        });
        checkcode_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the code field is watched, so the alpha is refreshed only when the code
                // changes. Full opacity needs a trimmed phone of exactly 11 characters and a
                // non-empty code; for example, 10 digits keep it at 0.5. The alpha is only visual,
                // because next() still runs and validates on every click.
                if (phone_edittext.getText().toString().trim().length()==11 && checkcode_edittext.getText().toString().trim().length()>0){
                    next_btn.setAlpha(1);
                }else{
                    next_btn.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        next_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.back_btn:
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",RightDialogFragment.ACTION_BACK));
                break;
            case R.id.close_btn:
                //关闭窗口
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",RightDialogFragment.ACTION_CLOSE));
                break;
            case R.id.next_btn:
                next();
                break;
        }
    }

    /**
     * Checks the phone with Utils.isPhoneNumberValid, then requires a non-empty code, and stops at
     * the first failure with a toast. On success it hides the keyboard and asks the host to open
     * ForgetPwdActivity, named by its class name in fragment_path.
     */
    private void next(){
        if (!Utils.isPhoneNumberValid(phone_edittext.getText().toString())){
            ToastUtils.toast(getActivity(),R.string.unvalid_phone);
            return;
        }
        if (TextUtils.isEmpty(checkcode_edittext.getText().toString())){
            ToastUtils.toast(getActivity(),R.string.check_code_hint);
            return;
        }
        Utils.hideSoftKeyboard(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action",RightDialogFragment.ACTION_NEW).putExtra("fragment_path","com.app.ral.login.ForgetPwdActivity"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK return here, before super is called. An OK result for
        // request code 1011 backs out of the host activity.
        if (resultCode!= Activity.RESULT_OK)return;
        if (1011==requestCode){
            getActivity().onBackPressed();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued tick messages keeps the handler from updating checkcode_tv after the
        // view is destroyed.
        handler.removeMessages(0);
    }
}
