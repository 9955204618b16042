/*
 * Shows a splash screen with a three-second countdown, loads the app config, then picks a
 * destination. Serial mode opens the local control service and then MainActivity after five
 * seconds; saved credentials trigger a login; otherwise the login screen follows. The countdown
 * handler, the skip tap, the login callback and the serial timer can each try to navigate, and the
 * isRedirect flag lets only the first one open an activity.
 */
package com.app.ral;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.devlib.util.retrofit.TokenUtils;
import com.app.ral.login.LoginActivity;
import com.app.ral.utils.AppData;

import java.util.Timer;
import java.util.TimerTask;

public class Welcome extends BaseActivity {
    private TextView pass_tv;
    private int time = 3;
    private boolean isRedirect;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Starting from time = 3, the text reads 3, 2 and 1 at one-second steps, and the
            // fourth message, with time at 0, calls goHome(false).
            if (msg.what == 0) {
                if (time > 0) {
                    pass_tv.setText(time + "秒后跳转");
                    time--;
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    goHome(false);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public int getContentView() {
        return R.layout.welcome;
    }

    @Override
    public void initViews() {
        App.getScreenSize(this);
        pass_tv = findViewById(R.id.pass_tv);
        ImageView topImg = findViewById(R.id.top_img);
        ImageView bottomImg = findViewById(R.id.bottom_img);
        // The images scale with screen width against DESIGN_WIDTH, and the bottom one keeps a
        // 373:139 ratio, so a width of 373 px gives a height of 139 px.
        topImg.getLayoutParams().height = App.width * 610 / DESIGN_WIDTH;
        bottomImg.getLayoutParams().width = App.width * 373 / DESIGN_WIDTH;
        bottomImg.getLayoutParams().height = bottomImg.getLayoutParams().width * 139 / 373;
    }

    @Override
    public void initListeners() {
        pass_tv.setOnClickListener(view -> {
            goHome(false);
        });
    }

    @Override
    public void initDatas() {
        // The countdown starts at once, so a slow config or login response can be overtaken by
        // goHome(false).
        handler.sendEmptyMessage(0);
        ApiRequest.getInstace().init(this, "https://backend.example/");

        SystemBiz.getAppConfig(this, (code, msg, data) -> {
            if (data != null) {
                AppData.appConf = data.appConf;
            }
            // The auto-login check runs whether or not the config arrived.
            checkAutoLogin();
        });
    }

    private void checkAutoLogin() {
        boolean isLogin = SharedPrefUtils.obtainBooleanData(this, "auto_login", false);
        if (isLogin) {
            boolean isSwitch = SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false);
            if (isSwitch) {
                String serialPort = SharedPrefUtils.obtainData(getApplicationContext(), "save_serialport", "");
                // Serial mode opens the saved port at a fixed 9600 baud and cancels the countdown,
                // so the 5-second timer or a tap navigates. The timer goes straight to
                // MainActivity without the expiry check in goHome.
                LocalControlService.get().setSerialPath(serialPort).setBaudRate(9600).open();
                handler.removeMessages(0);

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            handler.removeMessages(0);
                            if (!isRedirect) {
                                isRedirect = true;
                                openActivity(new Intent(Welcome.this, MainActivity.class), true);
                            }
                        });
                    }
                }, 5 * 1000);
            } else {
                String username = SharedPrefUtils.obtainData(this, "username", null);
                String password = SharedPrefUtils.obtainData(this, "password", null);
                // Both credentials must be non-empty. They are stored on ApiRequest before the
                // login, and any non-zero result code sends the user to LoginActivity.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                    ApiRequest.username = username;
                    ApiRequest.password = password;
                    AccountBiz.login(this, username, password, (code, msg, data) -> {
                        goHome(code != 0);
                    });
                } else {
                    goHome(true);
                }
            }
        } else {
            goHome(true);
        }
    }

    private void goHome(boolean isJump) {
        // Stops the countdown; isRedirect makes sure the countdown, the tap, the login callback and
        // the serial-mode timer together navigate only once.
        handler.removeMessages(0);
        if (!isRedirect) {
            long expire = SharedPrefUtils.obtainLongData(getApplicationContext(), "expire", 0);
            int days = TokenUtils.checkIsExpire(expire);
            isRedirect = true;
            // MainActivity opens only when isJump is false and checkIsExpire reports at least one
            // day, so a successful login with 0 days still lands on LoginActivity.
            openActivity(new Intent(this, !isJump && days >= 1 ? MainActivity.class : LoginActivity.class), true);
        }
    }
}
