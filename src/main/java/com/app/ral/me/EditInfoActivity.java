/*
 * Shows the signed-in user's avatar, nickname, account and address, and sends changes to the
 * server only while the "switch_serial" preference is false; when it is true, the screen shows
 * fixed placeholder values and refuses to save. Tapping the avatar opens a picture chooser, and
 * the choice goes through a permission check to SysPhotoCropper. When the crop finishes, it sets
 * imagePath, shows the image and uploads it. The commit button sends the nickname, the address and
 * the mobile number from the loaded account. A successful save broadcasts an update right away,
 * then closes the panel 500 ms later through the handler.
 */
package com.app.ral.me;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.models.AccountBean;
import com.app.devlib.util.ConstData;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.SysPhotoCropper;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.views.SelectPicDialog;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the current user's avatar, nickname, account and address and sends avatar,
 * nickname and address changes to the server when the "switch_serial" preference is false.
 */
public class EditInfoActivity extends BaseCompatFragment {
    private ImageView avatar_imgview;
    private EditText nickname_edittext;
    private EditText account_edittext;
    private EditText address_edittext;
    private View commit_tv;
    /**
     * Set only by the getUserInfo callback; it stays null in offline mode or when that request
     * returns nothing, which modifyUserInfo must tolerate.
     */
    private AccountBean accountBean;
    private SelectPicDialog selectPicDialog;
    private SysPhotoCropper sysPhotoCropper;
    /**
     * Local path of the last cropped image; modifyAvatar reads it, so it must be assigned before
     * that call.
     */
    private String imagePath;

    @Override
    public int getContentView() {
        return R.layout.edit_userinfo_layout;
    }

    @Override
    public void initViews() {
        avatar_imgview = getView(R.id.avatar_imgview);
        nickname_edittext = getView(R.id.nickname_edittext);
        account_edittext = getView(R.id.account_edittext);
        address_edittext = getView(R.id.address_edittext);
        commit_tv = getView(R.id.commit_tv);
        // Overrides the laid-out width before the first layout pass.
        commit_tv.getLayoutParams().width = getViewWidth(621);
    }

    @Override
    public void initListeners() {
        findViewById(R.id.close_btn).setOnClickListener(view -> {
            // Sends the same close broadcast that the handler sends after a successful save.
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
        });
        avatar_imgview.setOnClickListener(view->{
            // A new dialog is built on each tap and kept in the field so the chooser callbacks can
            // dismiss it.
            selectPicDialog = new SelectPicDialog(getActivity());
            selectPicDialog.setPhotoChooseListener(photoChooseListener);
            selectPicDialog.show();
        });
        // Routed to this fragment's onClick, which filters on the view id.
        commit_tv.setOnClickListener(this);

        sysPhotoCropper = new SysPhotoCropper(getActivity(), new SysPhotoCropper.PhotoCropCallBack() {
            @Override
            public void onPhotoCropped(Uri uri) {
                // Assigned before modifyAvatar runs, because that method uploads whatever
                // imagePath holds.
                imagePath = uri.getPath();
                Glide.with(requireActivity()).load(imagePath).into(avatar_imgview);
                modifyAvatar();
            }

            @Override
            public void onFailed(String message) {
                ToastUtils.showLong(getActivity(), message);
            }
        });
    }

    /**
     * Each choice dismisses the dialog first and starts the crop only if the permission is already
     * held. Otherwise the request codes 102 (camera) and 101 (storage) let
     * onRequestPermissionsResult start the same crop later.
     */
    SelectPicDialog.PhotoChooseListener photoChooseListener = new SelectPicDialog.PhotoChooseListener() {
        @Override
        public void takePhoto() {
            selectPicDialog.dismiss();
            if (checkCameraPermession()) {
                sysPhotoCropper.cropForCamera();
            }
        }

        @Override
        public void pickPhoto() {
            selectPicDialog.dismiss();
            if (checkGRANTEDPermession()) {
                sysPhotoCropper.cropForGallery();
            }
        }

    };


    @Override
    public void initDatas() {
        refreshData();
    }

    private void refreshData() {
        // A missing preference reads as false, so the default is the online path.
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false)) {
            // The views are filled only for a non-null bean; on failure they stay empty and
            // accountBean stays null.
            AccountBiz.getUserInfo(getActivity(), (code, message, obj) -> {
                accountBean = obj;
                if (accountBean != null) {
                    Glide.with(requireActivity()).load(accountBean.avatar).into(avatar_imgview);
                    nickname_edittext.setText(accountBean.userNickname);
                    account_edittext.setText(accountBean.userName);
                    address_edittext.setText(accountBean.address);
                }
            });
        } else {
            // Offline mode shows the bundled default avatar and fixed texts instead of server
            // data.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.img_default_avatar);
            avatar_imgview.setImageBitmap(bitmap);
            nickname_edittext.setText("家庭");
            account_edittext.setText("主人");
            address_edittext.setText("隐藏");
        }
    }

    private boolean checkGRANTEDPermession() {
        // Request code 101 is matched in onRequestPermissionsResult to resume the gallery crop.
        return Utils.checkPermession(getActivity(), ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE, 101);
    }

    private boolean checkCameraPermession() {
        return Utils.checkPermession(getActivity(), ConstData.PERMESSION_CAMERA, 102);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.commit_tv) {
            String nickname = nickname_edittext.getText().toString();
            // Only the nickname is required; an empty address is still sent.
            if (TextUtils.isEmpty(nickname)) {
                ToastUtils.toast(getActivity(), getString(R.string.nick_name_hint));
                return;
            }
            // Hides the keyboard before the request so the toast and the closing panel are not
            // covered.
            Utils.hideSoftKeyboard(requireActivity());
            modifyUserInfo(nickname);
        }
    }


    /**
     * The cropped image is already shown in the avatar view, so in offline mode it stays visible
     * even though the toast reports failure.
     */
    private void modifyAvatar() {
        if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
            AccountBiz.modifyAvatar(getActivity(),imagePath, (code, message, httpResultBean) -> {
                if (getActivity() == null) return; // panel closed before the answer
                if (httpResultBean != null && httpResultBean.code == 0) {
                    ToastUtils.toast(getActivity(),"头像修改成功");
                    notifyUpdateUserInfo();
                } else {
                    // Uses the server's message when there is one, and falls back to a fixed text
                    // for a null result or an empty msg.
                    String errMsg = (httpResultBean == null || TextUtils.isEmpty(httpResultBean.msg)) ? "头像修改失败" : httpResultBean.msg;
                    ToastUtils.toast(getActivity(), errMsg);
                }
            });
        else
            ToastUtils.toast(getActivity(), "头像修改失败，需联网模式");
    }

    private void notifyUpdateUserInfo() {
        // The action is derived from the package name, e.g. package "com.x" gives
        // "com.x.update_userinfo".
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(requireActivity().getPackageName() + ".update_userinfo"));
    }

    private void modifyUserInfo(String nickname) {
        // The account field's text is never sent; mobile comes from the loaded bean and becomes
        // null when that bean is missing.
        JSONObject params = new JSONObject();
        try {
            params.put("userNickname", nickname);
            // user info may not have been loaded (offline mode or failed request)
            params.put("mobile", accountBean != null ? accountBean.mobile : null);
            params.put("address", address_edittext.getText().toString());
            // The mode is checked after the params are built, so offline mode only shows the
            // failure toast.
            if (!SharedPrefUtils.obtainBooleanData(getContext(), "switch_serial", false))
                AccountBiz.modifyUserInfo(getActivity(), params, (code, message, httpResultBean) -> {
                    if (httpResultBean != null && httpResultBean.code == 0) {
                        ToastUtils.toast(getActivity(), "修改成功");
                        // The update broadcast goes out at once, while the close waits 500 ms so
                        // the success toast is seen on the open panel.
                        handler.sendEmptyMessageDelayed(0, 500);
                        notifyUpdateUserInfo();
                    } else {
                        String errMsg = (httpResultBean == null || TextUtils.isEmpty(httpResultBean.msg)) ? "修改失败" : httpResultBean.msg;
                        ToastUtils.toast(getActivity(), errMsg);
                    }
                });
            else
                ToastUtils.toast(getActivity(), "修改失败，需联网模式");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the fragment;
     * only message what 0 acts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.app.devlib.base.rightdialogfragment_action").putExtra("action", RightDialogFragment.ACTION_CLOSE));
            super.handleMessage(msg);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, because each request asks for a single
        // permission.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 101) {
                sysPhotoCropper.cropForGallery();
            } else if (requestCode == 102) {//摄像头权限
                sysPhotoCropper.cropForCamera();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled or failed results return before both the cropper and super see them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The cropper claims its own request codes; anything it does not handle goes to the base
        // class.
        if (sysPhotoCropper.handlerOnActivtyResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
