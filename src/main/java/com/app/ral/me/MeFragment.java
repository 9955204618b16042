/*
 * Shows the signed-in user's avatar over a blurred copy of it, with nickname and user name, and
 * opens edit-info, settings, feedback and about pages in a RightDialogFragment whose
 * "fragment_path" argument names the page class. onViewCreated binds the views and calls
 * refreshData, which fills them in one of two ways depending on the "switch_serial" preference.
 * When the flag is false, the data comes from AccountBiz.getUserInfo. When it is true, a bundled
 * default avatar and fixed text are shown. The fetched AccountBean is kept for the feedback page,
 * and the last panel opened is kept so that permission and activity results can be forwarded to
 * it. A local broadcast receiver calls refreshData again whenever it fires.
 */
package com.app.ral.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.models.AccountBean;
import com.app.devlib.util.BlurUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.app.ral.utils.AppData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class MeFragment extends BaseFragment {

    private TextView username_tv;
    private TextView phone_tv;
    /**
     * Set from the getUserInfo callback, even when that callback passes null; while it is null,
     * the feedback item does nothing.
     */
    private AccountBean accountBean;
    /**
     * Replaced each time a panel opens, so results are forwarded only to the most recently opened
     * one.
     */
    private RightDialogFragment rightDialogFragment;
    ImageView bg_avatar_imgview,avatar_imgview;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listens for the package-prefixed ".update_userinfo" local broadcast so profile edits
        // made elsewhere reload this view; the receiver is registered here and unregistered in
        // onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter(requireActivity().getPackageName() + ".update_userinfo"));
        bg_avatar_imgview = getView(R.id.bg_avatar_imgview);
        avatar_imgview = getView(R.id.avatar_imgview);
        View editinfo_btn = getView(R.id.editinfo_btn);
        username_tv = getView(R.id.username_tv);
        phone_tv = getView(R.id.phone_tv);
        editinfo_btn.setOnClickListener(this);
        getView(R.id.feedback_tv).setOnClickListener(this);
        getView(R.id.aboutus_tv).setOnClickListener(this);
        getView(R.id.setting_tv).setOnClickListener(this);
        // Runs after every view field is bound, because both branches write to those fields
        // straight away.
        refreshData();
    }

    private void refreshData() {
        // A missing preference counts as false, so a fresh install takes the network branch.
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)){
            // The request starts on a new worker thread. All view writes are posted with
            // runOnUiThread, so they reach the main thread whichever thread the callback uses.
            new Thread(() -> AccountBiz.getUserInfo(requireActivity(), (retCode, retMsg, accountBean) -> {
                // The page may have been left before the answer came.
                if (getActivity() == null) return;
                // Stored before the null check, so a failed fetch clears an earlier bean and
                // disables feedback.
                this.accountBean = accountBean;
                requireActivity().runOnUiThread(() -> {
                    if (accountBean != null) {
                        Glide.with(requireActivity())
                                .asBitmap()
                                .load(
                                        !TextUtils.isEmpty(accountBean.avatar) && (accountBean.avatar.startsWith("http://") || accountBean.avatar.startsWith("https://")) ? accountBean.avatar : R.mipmap.img_default_avatar)
                                .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                avatar_imgview.setImageBitmap(resource);
                                                // The same bitmap feeds both views: it is shown
                                                // sharp in the avatar and blurred with radius 32 in
                                                // the background.
                                                bg_avatar_imgview.setImageBitmap(BlurUtils.fastblur(getActivity(), resource, 32));
                                            }
                                        });

                        username_tv.setText(accountBean.userNickname);
                        // The account's userName goes into the phone field.
                        phone_tv.setText(accountBean.userName);
                    }
                });
            })).start();
        }else {
            // This is decoded synchronously on the calling thread, with no network use.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_default_avatar,null);
            avatar_imgview.setImageBitmap(bitmap);
            bg_avatar_imgview.setImageBitmap(BlurUtils.fastblur(getActivity(), bitmap, 32));
            // Fixed text replaces the nickname and user name in this mode.
            username_tv.setText("家庭");
            phone_tv.setText("隐藏");
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Every panel case builds a fresh RightDialogFragment whose fragment_path is a class
            // name, shown under a tag that matches that class.
            case R.id.editinfo_btn: {
                rightDialogFragment = new RightDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_path", "com.app.ral.me.EditInfoActivity");
                rightDialogFragment.setArguments(bundle);
                rightDialogFragment.show(getChildFragmentManager(), "EditInfoActivity");
            }
            break;
            case R.id.setting_tv: {
                rightDialogFragment = new RightDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_path", "com.app.ral.me.SettingActivity");
                rightDialogFragment.setArguments(bundle);
                rightDialogFragment.show(getChildFragmentManager(), "SettingActivity");
            }
            break;
            case R.id.feedback_tv:
                // Feedback needs both the network mode and a loaded bean, because the bean's uuid
                // is passed on; with a null bean the click is ignored with no message.
                if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)){
                    if (accountBean != null) {
                        rightDialogFragment = new RightDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_path", "com.app.ral.me.FeedBackActivity");
                        bundle.putString("uuid", accountBean.uuid);
                        rightDialogFragment.setArguments(bundle);
                        rightDialogFragment.show(getChildFragmentManager(), "FeedBackActivity");
                    }
                }else{
                    // In switch_serial mode the page is not opened; a long toast says the feature
                    // needs the online mode instead.
                    Toast.makeText(getContext(),"该功能需联网模式",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.aboutus_tv:
                if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)){
                    rightDialogFragment = new RightDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_path", "com.app.devlib.common.WebContentActivity");
                    // The about page receives its URL from AppData.appConf.aboutUsUrl at click
                    // time.
                    bundle.putString("url", AppData.appConf.aboutUsUrl);
                    rightDialogFragment.setArguments(bundle);
                    rightDialogFragment.show(getChildFragmentManager(), "WebContentActivity");
                }else{
                    Toast.makeText(getContext(),"该功能需联网模式",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Until a panel has been opened, the field is null and results are dropped.
        if (rightDialogFragment != null) {
            rightDialogFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (rightDialogFragment != null) {
            rightDialogFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public int getContentView() {
        return R.layout.me_layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each call to onViewCreated registers the receiver again, so unregistering here keeps
        // registrations from piling up.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
    }

    /**
     * Initialised with the fragment, so it exists before onViewCreated registers it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the full load, including a new network request when not in switch_serial
            // mode.
            refreshData();
        }
    };
}
