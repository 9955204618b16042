/*
 * Settings page shown inside the right-side panel. It displays and clears the size of the app
 * cache, opens help and intro web pages, opens the password page and logs out after a
 * confirmation. Every page change is a local broadcast on the "rightdialogfragment_action" action:
 * ACTION_CLOSE dismisses the panel, and ACTION_NEW opens the class named in fragment_path. The
 * "switch_serial" preference blocks the web pages and chooses which logout step runs.
 */
package com.app.ral.me;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.login.LoginActivity;
import com.app.ral.utils.AppData;
import com.app.ral.views.dialogs.ConfirmDialog;

public class SettingActivity extends BaseCompatFragment {

    /**
     * Shows the formatted cache size. It is set when data loads and again after each clear.
     */
    private TextView cache_tv;

    @Override
    public void initViews() {
        cache_tv = getView(R.id.cache_tv);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.help_tv).setOnClickListener(this);
        findViewById(R.id.functiondesc_tv).setOnClickListener(this);
        findViewById(R.id.noticealarm_tv).setOnClickListener(this);
        findViewById(R.id.checkversion_tv).setOnClickListener(this);
        findViewById(R.id.clearcache_layout).setOnClickListener(this);
        findViewById(R.id.modifypwd_tv).setOnClickListener(this);
        findViewById(R.id.logout_tv).setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        // Depends on cache_tv, which initViews binds.
        refreshCache();
    }
    
    private void refreshCache() {
        // Size is summed over the app's internal cache directory.
        long cacheSize = Utils.getFileSizes(requireActivity().getCacheDir());
        // The byte total is turned into readable text by Utils.formetFileSize.
        cache_tv.setText(Utils.formetFileSize(cacheSize));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn: {
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
            break;
            case R.id.help_tv: {
                openWeb(AppData.appConf.helpUrl);
            }
            break;
            case R.id.functiondesc_tv: {
                openWeb(AppData.appConf.appIntroUrl);
            }
            break;
            case R.id.clearcache_layout: {
                // Deletion runs synchronously on the main thread. The size is then read again, so
                // the label shows whatever remains.
                Utils.deleteFolderFile(requireActivity().getCacheDir().getPath(), false);
                refreshCache();
            }
            break;
            case R.id.modifypwd_tv: {
                // The password page opens as a new panel page; its own back button returns here.
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_NEW)
                        .putExtra("fragment_path", "com.app.ral.me.ModifyPwdActivity"));
            }
            break;
            case R.id.logout_tv: {
                logoutConfirm();
            }
            break;
        }
    }

    private void openWeb(String url) {
        // A missing preference counts as false, so pages open by default.
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)){
            // Besides the target class and URL, pre_fragment carries this page's class path.
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_NEW)
                    .putExtra("fragment_path", "com.app.devlib.common.WebContentActivity").putExtra("url", url)
                    .putExtra("pre_fragment", "com.app.ral.me.SettingActivity"));
        }else{
            Toast.makeText(getContext(),"该功能需联网模式",Toast.LENGTH_LONG).show();
        }
    }

    private void logoutConfirm() {
        new ConfirmDialog(getActivity()).setTitle(getString(R.string.logout))
                .setContent(getString(R.string.logout_confirm))
                .setClickListener(new ConfirmDialog.OnClickListener() {
                    @Override
                    public void onRightClick() {
                        // The mode-specific teardown runs (its request still carries the token)
                        // before the session is left and LoginActivity opens.
                        logout();
                        SystemBiz.exitLogin(getActivity(),LoginActivity.class);
                    }

                    @Override
                    public void onLeftClick() {

                    }
                }).show();
    }

    private void logout() {
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)){
            // The callback ignores the result, and exitLogin runs right after the request starts
            // without waiting for it, so logout goes ahead whether or not the request succeeds.
            AccountBiz.logout(getActivity(), (retCode, retMsg, result) -> {
            });
        }else{
            // In switch_serial mode, the local control service is closed instead of calling the
            // server.
            LocalControlService.get().close();
        }
    }

    @Override
    public int getContentView() {
        return R.layout.setting_layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only hands on to the superclass; this page does not use the result itself.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
