package com.app.ral;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;

import com.app.devlib.base.BaseActivity;
import com.app.ral.views.dialogs.LockScreenDialog;
import com.app.ral.views.dialogs.MqttDisDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * common BaseActivity
 */
public abstract class CBaseActivity extends BaseActivity {
    /**
     * Held statically, so at most one disconnect alert and one lock dialog exist across every
     * activity built on this base; each activity's teardown clears both dialogs for all of
     * them.
     */
    private static MqttDisDialog disconnectDialog;
    private static LockScreenDialog lockScreenDialog;
    /**
     * Inactivity timer for the lock screen; null means no countdown is running, and start/stop
     * rely on that to avoid scheduling twice.
     */
    private Timer timer = null;
    /**
     * Remembers a disconnect that arrived while the lock dialog hid the alert, so the alert can be
     * shown once the lock dialog is dismissed.
     */
    private boolean mqtt_discon = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must be undone in onDestroy, otherwise the bus keeps posting to a destroyed
        // activity.
        EventBus.getDefault().register(this);

        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopTimer();
        if (lockScreenDialog != null) {
            lockScreenDialog.dismiss();
            lockScreenDialog = null;
        }
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
        if (lockScreenDialog != null) {
            lockScreenDialog.dismiss();
            lockScreenDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch pauses the lock countdown on down and restarts it from the full delay on up, so
        // only an idle screen locks. While the lock dialog is up the timer is left alone.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下操作
                if (lockScreenDialog == null)
                    stopTimer();
                break;
            case MotionEvent.ACTION_MOVE:
                //移动操作
                break;
            case MotionEvent.ACTION_UP:
                //松开操作
                if (lockScreenDialog == null)
                    startTimer();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        //mqtt disconnect
        if (event.equals("disconnect")) {
            mqtt_discon = true;
            // The lock dialog takes priority; a disconnect during lock only sets the flag.
            if(disconnectDialog == null && lockScreenDialog == null){
                disconnectDialog = new MqttDisDialog(this);
                disconnectDialog.setOnDismissListener(dialog -> {
                    disconnectDialog = null;
                    mqtt_discon = false;
                });
                disconnectDialog.show();
            }

        }

        //mqtt reconnect
        if (event.equals("reconnect")) {
            mqtt_discon = false;
            if (disconnectDialog != null) {
                disconnectDialog.dismiss();
                disconnectDialog = null;
            }

        }

        // Posted by the timer below, from the timer's own thread; ThreadMode.MAIN brings it back
        // to the UI thread before any dialog is touched.
        if (event.equals("lockScreen")) {
            // close disconnect alert
            if(disconnectDialog != null) {
                disconnectDialog.setOnDismissListener(null); // closed by the lock, the disconnect stays pending
                disconnectDialog.dismiss();
                disconnectDialog = null;
            }

            // Every activity on the bus gets the event; only the one in front shows the lock.
            if (lockScreenDialog == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                lockScreenDialog = new LockScreenDialog(this);
                lockScreenDialog.setOnDismissListener(dialog -> {
                    lockScreenDialog = null;
                    // Unlocking restarts the idle countdown and re-shows any disconnect that is
                    // still pending; a lock closed by a pause leaves the countdown to onResume.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        startTimer();

                    if(mqtt_discon && disconnectDialog == null){
                        disconnectDialog = new MqttDisDialog(this);
                        disconnectDialog.setOnDismissListener(dialog1 -> {
                            disconnectDialog = null;
                            mqtt_discon = false;
                        });
                        disconnectDialog.show();
                    }
                });

                lockScreenDialog.show();
            }
        }
    }

    //开始计时锁屏
    private synchronized void startTimer() {
        System.out.println("start lock time.");
        // Does nothing if a countdown is already running, so repeated calls do not stack timers.
        if (timer == null) {
            final Timer own = timer = new Timer();
            own.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One-shot: the timer clears itself before posting, so a later startTimer can
                    // schedule again; one stopped or replaced meanwhile neither clears nor posts.
                    synchronized (CBaseActivity.this) {
                        if (timer != own) return;
                        timer = null;
                    }
                    own.cancel();
                    EventBus.getDefault().post("lockScreen");
                }
            }, 300000L);
        }
    }

    //停止计时锁屏
    private synchronized void stopTimer() {
        System.out.println("stop lock time.");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
