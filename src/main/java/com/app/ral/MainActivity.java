/*
 * Hosts a three-page pager (home, room, me) that the popup menu switches between, and chooses how
 * to load it from the "switch_serial" preference. In network mode it fetches the box list, opens
 * MQTT for those boxes, loads the system state into a new home page and checks for an app update.
 * In serial mode it builds the home page from the local control service instead. A local
 * box-change broadcast re-subscribes MQTT topics and posts a RECONNECT event, and that event
 * refreshes the home and room data on a background thread. Activity and permission results are
 * forwarded to the page tracked by the pager's scroll listener.
 */
package com.app.ral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.home.HomeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.views.MenuPop;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends CBaseActivity {
    private View btn_menu;
    private MenuPop menuPop;

    private HomeFragment homeFragment;
    private final RoomFragment roomFragment = new RoomFragment();
    private final MeFragment meFragment = new MeFragment();
    private VersionUpGradeDialog upGradeDialog;

    private ViewPager viewpager;

    /**
     * 盒子离线/在线状态
     */
    ConfirmDialog boxOfflineDialog;
    /**
     * Handles the "com.app.ral.CHANGE_BOX_ACTION" broadcast registered in initListeners. A missing
     * "status" extra reads as 0, which shows no offline dialog. Topics are re-subscribed and a
     * RECONNECT StringEvent is posted, so onMessageEvent on this activity refreshes the home and
     * room pages.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            checkBoxStatus(status);
            MqttBiz.getInstance().subscribeTopics();
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        }
    };

    @Override
    public int getContentView() {
        return R.layout.main_layout;
    }

    @Override
    public void initViews() {
        btn_menu = getView(R.id.btn_menu);
        viewpager = getView(R.id.viewpager);
    }

    @Override
    public void initListeners() {
        // Makes the menu button square, with both sides set to getViewWidth(160).
        btn_menu.getLayoutParams().height = btn_menu.getLayoutParams().width = getViewWidth(160);
        btn_menu.setOnClickListener(view -> {
            // Any open menu is dismissed first so that repeated taps never stack popups; its
            // dismiss listener restores the window alpha through showPopBg(false).
            if (menuPop != null) {
                menuPop.dismiss();
                menuPop = null;
            }
            menuPop = new MenuPop(this);
            menuPop.setMenuSelectListener(index -> {
                changeMenu(index);
            });
            menuPop.setOnDismissListener(() -> showPopBg(false));
            menuPop.showAsDropDown(view, 200, -getViewHeight(10));
            showPopBg(true);
        });

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps fragment pointing at the page the pager reports while scrolling, using the
                // same 0/1/other mapping as FragmentAdapter.getItem, so activity and permission
                // results reach that page.
                fragment = position == 0 ? homeFragment : position == 1 ? roomFragment : meFragment;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
    }

    private void showPopBg(boolean isShow) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.7 dims the whole window while the menu popup is showing, and 1 restores full opacity
        // when it closes.
        lp.alpha = isShow ? 0.7f : 1f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    @Override
    public void initDatas() {
        // With "switch_serial" unset or false the activity runs in network mode. There the adapter
        // is set only once a HomeFragment exists, which happens in refreshSystemState after a
        // non-empty box list.
        boolean isSwitch = SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false);
        if (!isSwitch) {
            //获取盒子列表
            refreshBoxs();
            //检查更新
            checkAppUpdate();
        } else {
            //串口服务模式
            initLocalControlServer();
        }
    }

    //串口控制服务模式
    private void initLocalControlServer() {
        // Serial mode builds the home page directly from the local service's state, with no box
        // lookup and no update check.
        SystemStateBean systemStateBean = LocalControlService.get().getSystemInfo();
        homeFragment = new HomeFragment(systemStateBean);
        fragment = homeFragment;
        viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
    }

    //检查版本更新
    private void checkAppUpdate() {
        SystemBiz.appVersion(this, (code, msg, data) -> {
            // Only a server number strictly greater than the installed version code prompts: with
            // 131 installed, 132 shows the dialog and 131 does not.
            if (data != null && data.number > Utils.obtainVersionCode(getApplicationContext())) {
                appUpdate(data);
            }
        });
    }

    private void appUpdate(AppVersionBean appVersionBean) {
        upGradeDialog = new VersionUpGradeDialog(this).setUpgradeText(appVersionBean.msg).setUpgradeUrl(appVersionBean.downloadUrl);
        // Back presses and outside taps cannot close the upgrade dialog.
        upGradeDialog.setCancelable(false);
        upGradeDialog.setCanceledOnTouchOutside(false);
        upGradeDialog.show();
    }

    private void refreshBoxs() {
        //查询已添加盒子
        BoxBiz.getBoxs(this, (code, msg, data) -> {
            // An empty or missing box list leaves the pager without an adapter. Otherwise the
            // first box's status decides the offline dialog, then all boxes are handed to MqttBiz
            // before the system state is requested.
            if (data != null && !data.isEmpty()) {
                checkBoxStatus(data.get(0).status);

                MqttBiz.getInstance().setBoxs(data).open(getApplicationContext());
                // 刷新系统
                refreshSystemState(false);
            }
        });
    }

    /**
     * 盒子离线/在线状态
     *
     * @param status
     */
    public void checkBoxStatus(int status) {
        // Status 2 marks the box as offline. The previous offline dialog is passed to closeDialog
        // before a new one replaces the field, and any other status leaves the dialog as it is.
        if (2 == status) { // 盒子离线
            closeDialog(boxOfflineDialog);
            boxOfflineDialog = new ConfirmDialog(this);
            boxOfflineDialog.setShowBtnNo(2);

            boxOfflineDialog.setTitle(getString(R.string.device_offline_title));
            boxOfflineDialog.setContent(getString(R.string.device_offline_text));
            boxOfflineDialog.setGravity(Gravity.CENTER);
            boxOfflineDialog.setRight(getString(R.string.i_know));
            boxOfflineDialog.show();
        }
    }

    /**
     * 系统状态
     *
     * @param selectBox
     */
    private void refreshSystemState(boolean selectBox) {
        // A non-null state replaces homeFragment and sets a fresh adapter, so the pager rebuilds
        // all three pages. With a null state and selectBox true, the saved "select_box" is cleared
        // and the box list is fetched again; with selectBox false nothing changes.
        BoxBiz.getSystemState(this, App.selectBoxDeviceNo, (code, msg, systemStateBean) -> {
            if (systemStateBean != null) {
                homeFragment = new HomeFragment(systemStateBean);
                fragment = homeFragment;
                viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
            } else if (selectBox) {
                SharedPrefUtils.saveData(getApplicationContext(), "select_box", null);
                refreshBoxs();
            }
        });
    }

    private void changeMenu(int index) {
        // Indices outside 0–2 change nothing.
        switch (index) {
            case 0:
                viewpager.setCurrentItem(0);
                break;
            case 1:
                viewpager.setCurrentItem(1);
                break;
            case 2:
                viewpager.setCurrentItem(2);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of pickers started with the activity go to the current page, like permission results.
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 111 drives the upgrade download: granted starts it on the pending upgrade dialog
        // and denied shows a toast, and both return without calling super. An empty result array
        // falls through to super, and every other code goes to the current page first.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (upGradeDialog != null) // 系统更新对话框
                    upGradeDialog.startVersionUpGrade();
                return;
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ToastUtils.showLong(this, "需要前往手机设置 授权App存储相关权限才能正常下载更新版本（如相册）", Gravity.CENTER);
                return;
            }
        } else {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // exitTime starts at 0, so the first press always shows the toast. A second press within
        // 2000 ms exits: presses at t and t+1500 quit, while presses at t and t+2500 just show the
        // toast again.
        if (System.currentTimeMillis() - exitTime > 2000) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.double_click_exit));
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    long exitTime = 0;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Network mode also stops the upgrade service and closes MQTT; serial mode leaves the
        // local service untouched here.
        boolean isSwitch = SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false);
        if (!isSwitch) {
            stopService(new Intent(this, VersionUpgradeService.class));
            MqttBiz.getInstance().close();
        }
    }

    class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? homeFragment : position == 1 ? roomFragment : meFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on a data-set
            // notification, so pages are recreated rather than kept.
            return POSITION_NONE;
        }
    }

    /**
     * Runs on an EventBus background thread; EventBus keeps it apart from the String handler in
     * CBaseActivity by parameter type. If homeFragment is still null, the exception is caught and
     * printed and the room refresh is skipped. The room page refreshes only once its isInit flag
     * is set.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(StringEvent event) {
        if (event.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                System.out.println("mainActivity refreshData");
                //刷新首页数据
                homeFragment.refreshData();
                if (roomFragment.isInit) { // 刷新房间数据
                    roomFragment.refreshData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
