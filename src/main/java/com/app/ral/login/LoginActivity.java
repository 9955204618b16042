/*
 * Runs the login screen, which has two paths chosen by the stored "switch_serial" flag. One is a
 * network login through AccountBiz.login. The other is a local-control mode that opens
 * LocalControlService on the serial path stored under "save_serialport" and checks it five seconds
 * later. On success, both paths store the auto-login and save-password choices with the
 * credentials and open MainActivity. initDatas reads the shared preference keys, onClick toggles
 * the switch and edits the serial path, and login writes them. The forgot-password link opens a
 * RightDialogFragment that loads CheckCodeActivity, and touches outside the focused field hide the
 * keyboard.
 */
package com.app.ral.login;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.views.dialogs.LocalControlDialog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity {

    private EditText phone_edittext,pwd_edittext;
    private ImageButton btn_showpwd;
    /**
     * Whether the password is shown as plain text; the eye button flips it, and it is never
     * stored.
     */
    private boolean isShowPwd;
    /**
     * isAutoLogin and isSavePwd are loaded from preferences in initDatas and toggled only in
     * memory. They are written back only after a successful login on either path.
     */
    private boolean isAutoLogin;
    private boolean isSavePwd;
    private TextView save_pwd_tv,auto_login_tv;
    private TextView login_btn;
    @Override
    public void initViews() {
        phone_edittext=findViewById(R.id.phone_edittext);
        pwd_edittext=findViewById(R.id.pwd_edittext);
        btn_showpwd=findViewById(R.id.btn_showpwd);
        save_pwd_tv=findViewById(R.id.save_pwd_tv);
        auto_login_tv=findViewById(R.id.auto_login_tv);
        login_btn=findViewById(R.id.login_btn);

        findViewById(R.id.title_tv).setPadding(0,BaseActivity.getViewWidth(80),0,0);
        findViewById(R.id.login_content).getLayoutParams().width=BaseActivity.getViewWidth(750);
    }

    @Override
    public void initListeners() {

        btn_showpwd.setOnClickListener(this);
        pwd_edittext.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
            }
            return false;
        });
        findViewById(R.id.forgetpwd_tv).setOnClickListener(this);
        findViewById(R.id.localcontrol_layout).setOnClickListener(this);
        findViewById(R.id.localcontrol_switch_layout).setOnClickListener(this);

        save_pwd_tv.setOnClickListener(this);
        auto_login_tv.setOnClickListener(this);
        login_btn.setOnClickListener(this);
    }

    @Override
    public int getContentView() {
        return R.layout.login_layout;
    }

    @Override
    public void initDatas() {

        // Saved credentials are restored only when save_pass is true and the stored username is
        // non-empty. The password field is filled even when its stored value is null.
        isSavePwd= SharedPrefUtils.obtainBooleanData(this,"save_pass",false);
        if (isSavePwd){
            String username= SharedPrefUtils.obtainData(getApplicationContext(),"username",null);
            String pwd=SharedPrefUtils.obtainData(getApplicationContext(),"password",null);
            if (!TextUtils.isEmpty(username)){
                phone_edittext.setText(username);
                pwd_edittext.setText(pwd);
            }
        }
        Utils.setDrawable(this,0,save_pwd_tv,isSavePwd?R.mipmap.icon_checked:R.mipmap.icon_uncheck);

        isAutoLogin=SharedPrefUtils.obtainBooleanData(this,"auto_login",false);
        Utils.setDrawable(this,0,auto_login_tv,isAutoLogin?R.mipmap.icon_checked:R.mipmap.icon_uncheck);

        //获取开关状态-本地控制
        boolean isSwitch=SharedPrefUtils.obtainBooleanData(getApplicationContext(),"switch_serial",false);
        findViewById(R.id.localcontrol_switch_tv).setBackgroundResource(isSwitch?R.mipmap.icon_mode_switch_on:R.mipmap.icon_mode_switch_off);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_showpwd:
                isShowPwd=!isShowPwd;
                btn_showpwd.setImageResource(isShowPwd?R.mipmap.icon_hide_pwd:R.mipmap.icon_show_pwd);
                pwd_edittext.setTransformationMethod(isShowPwd? HideReturnsTransformationMethod.getInstance():PasswordTransformationMethod.getInstance());
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                pwd_edittext.setSelection(pwd_edittext.getText().length());
                break;
            case R.id.save_pwd_tv:
                isSavePwd=!isSavePwd;
                Utils.setDrawable(this,0,save_pwd_tv,isSavePwd?R.mipmap.icon_checked:R.mipmap.icon_uncheck);
                break;
            case R.id.auto_login_tv:
                isAutoLogin=!isAutoLogin;
                Utils.setDrawable(this,0,auto_login_tv,isAutoLogin?R.mipmap.icon_checked:R.mipmap.icon_uncheck);
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.forgetpwd_tv:
                //忘记密码
                RightDialogFragment dialogFragment=new RightDialogFragment();
                Bundle bundle=new Bundle();
                // The dialog fragment receives the class name to load, not an instance, which
                // matches the fragment_path extra that the step fragments broadcast later.
                bundle.putString("fragment_path","com.app.ral.login.CheckCodeActivity");
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getSupportFragmentManager(),"RightDialogFragment");
                break;
            case R.id.localcontrol_layout://本地控制
                // The stored serial path fills the dialog, or "/dev/ttyS1" when nothing is saved.
                String savePath= SharedPrefUtils.obtainData(getApplicationContext(), "save_serialport","/dev/ttyS1");
                LocalControlDialog localControlDialog=new LocalControlDialog(this);
                localControlDialog.setTitle("本地控制").setContent(savePath).setClickListener(new LocalControlDialog.OnClickListener() {
                    @Override
                    public void onRightClick(String content) {
                        try {
                            // An empty entry is ignored, so the previously saved path stays in
                            // effect.
                            if (content.isEmpty())return;
                            SharedPrefUtils.saveData(getApplicationContext(), "save_serialport",content);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onLeftClick() {

                    }
                }).show();
                break;
            case R.id.localcontrol_switch_layout:
                //切换本地控制的开关状态
                boolean isSwitch=SharedPrefUtils.obtainBooleanData(getApplicationContext(),"switch_serial",false);
                findViewById(R.id.localcontrol_switch_tv).setBackgroundResource(!isSwitch?R.mipmap.icon_mode_switch_on:R.mipmap.icon_mode_switch_off);
                SharedPrefUtils.saveBooleanData(getApplicationContext(),"switch_serial",!isSwitch);
                break;
        }
    }

    private void login() {

        boolean isSwitch=SharedPrefUtils.obtainBooleanData(getApplicationContext(),"switch_serial",false);
        // An empty stored path is replaced by the default and also saved, so later reads and the
        // dialog see a non-empty value.
        String save_serialport= SharedPrefUtils.obtainData(getApplicationContext(),"save_serialport","");
        if (save_serialport.isEmpty()){
            //设置默认串口路径
            SharedPrefUtils.saveData(getApplicationContext(),"save_serialport","/dev/ttyS1");
            save_serialport="/dev/ttyS1";
        }
        if (!isSwitch){//未打开开关
            String phone = phone_edittext.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.toast(this, R.string.login_phone_hint);
                return;
            }

            String pwd = pwd_edittext.getText().toString();
            // Both bounds are inclusive: a 6- or 12-character password passes, while 5 or 13 is
            // rejected.
            if (pwd.length() < 6 || pwd.length() > 12) {
                ToastUtils.toast(this, R.string.unvalid_pwd);
                return;
            }
            AccountBiz.login(this, phone, pwd, (code, msg, result) -> {
                // Code 0 is the only success case. Any other code shows msg, or the generic
                // login_error text when msg is empty.
                if (code == 0) {
                    SharedPrefUtils.saveBooleanData(getApplicationContext(), "auto_login", isAutoLogin);
                    SharedPrefUtils.saveBooleanData(getApplicationContext(), "save_pass", isSavePwd);
                    if (isSavePwd) {
                        SharedPrefUtils.saveData(getApplicationContext(), "username", phone);
                        SharedPrefUtils.saveData(getApplicationContext(), "password", pwd);
                    } else {
                        // With saving turned off, the stored username and password are overwritten
                        // with null, so initDatas finds nothing to restore next time.
                        SharedPrefUtils.saveData(getApplicationContext(), "username", null);
                        SharedPrefUtils.saveData(getApplicationContext(), "password", null);
                    }
                    // The credentials are also kept in ApiRequest's static fields for use after
                    // this screen closes.
                    ApiRequest.username = phone;
                    ApiRequest.password = pwd;
                    openActivity(new Intent(LoginActivity.this, MainActivity.class), true);
                } else {
                    ToastUtils.showShort(getApplicationContext(),
                                    TextUtils.isEmpty(msg) ? getString(R.string.login_error) : msg,
                                        Gravity.CENTER);
                }

             });
        }else{
            //启动开关 -读取本地配置串口,启动服务
            final LoadingDialog loadingDialog=new LoadingDialog(this);
            loadingDialog.setLoadingText("正在启动本地控制服务").show();
            // The service is opened with the stored path at 9600 baud. Its status is read only
            // once, after the 5000 ms delay below, and is not polled.
            LocalControlService.get().setSerialPath(save_serialport).setBaudRate(9600).open();
            final Timer timer=new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel(); // one-shot: ends the timer's thread
                    // Views can't be touched from the timer thread, so the result is handled on
                    // the UI thread.
                    LoginActivity.this.runOnUiThread(() -> {
                        if (!LocalControlService.get().getStatus()){
                            // If the open fails, the service is closed and this screen stays up,
                            // so the user can switch modes or try again.
                            LocalControlService.get().close();
                            ToastUtils.toast(LoginActivity.this,R.string.serial_open_faliure);
                        }else{
                            SharedPrefUtils.saveBooleanData(getApplicationContext(), "auto_login", isAutoLogin);
                            SharedPrefUtils.saveBooleanData(getApplicationContext(), "save_pass", isSavePwd);
                            if (isSavePwd) {
                                String phone=phone_edittext.getText().toString();
                                String pwd=pwd_edittext.getText().toString();
                                // Credentials are optional in this mode, so each one is saved only
                                // if it would pass the network-path checks. An empty phone or a
                                // 5-character password leaves the previously stored value in
                                // place.
                                if (!TextUtils.isEmpty(phone)) {
                                    SharedPrefUtils.saveData(getApplicationContext(), "username", phone);
                                }
                                if (pwd.length()>=6 && pwd.length()<=12){
                                    SharedPrefUtils.saveData(getApplicationContext(), "password", pwd);
                                }
                            } else {
                                SharedPrefUtils.saveData(getApplicationContext(), "username", null);
                                SharedPrefUtils.saveData(getApplicationContext(), "password", null);
                            }
                            openActivity(new Intent(LoginActivity.this, MainActivity.class), true);
                        }
                        // The loading dialog is closed on both outcomes.
                        loadingDialog.close();
                    });
                }
            },5000);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees every touch before the child views, so the keyboard check runs
        // even when a field or button consumes the event. onTouchEvent below only receives touches
        // that no view consumed.
        hideSolftKeyboard(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hideSolftKeyboard(event);
        return super.onTouchEvent(event);
    }

    /**
     * 隐藏软键盘
     */
    public void hideSolftKeyboard(MotionEvent ev){
        try {
            // Acting only on ACTION_DOWN runs the check once per gesture. The keyboard is hidden
            // only when a focused view exists, is attached to a window and lies outside the touch,
            // so tapping inside the current field keeps it open.
            if (ev.getAction()==MotionEvent.ACTION_DOWN){
                View v=getCurrentFocus();
                if (v!=null && v.getWindowToken()!=null && !isTouchView(ev,v)){
                    Utils.hideSoftKeyboard(this);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the view's rectangle from its on-screen position and size and tests the event point
     * against it, edges included. For a view at (100, 200) sized 300 by 80, the rectangle spans x
     * 100–400 and y 200–280, so a touch at (400, 280) counts as inside. A null event or view gives
     * false.
     */
    public static boolean isTouchView(MotionEvent event,View view){
        if (event!=null && view!=null){
            float x=event.getX();
            float y=event.getY();
            int[] locations=new int[2];
            view.getLocationOnScreen(locations);
            RectF rectF=new RectF(locations[0],locations[1],locations[0]+view.getWidth(),locations[1]+view.getHeight());
            if (x>=rectF.left && x<=rectF.right && y>=rectF.top && y<=rectF.bottom){
                return true;
            }
        }
        return false;
    }

}
