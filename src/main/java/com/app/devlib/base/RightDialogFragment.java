/*
 * Full-height dialog docked on the right that hosts one child fragment at a time, created by
 * reflection from a class name. The first class comes from the FRAGMENT_PATH argument. After that,
 * local broadcasts with action RIGHTDIALOGFRAGMENT_ACTION drive navigation, either replacing the
 * child or dismissing the dialog. The field fragment tracks the current child, which receives
 * forwarded activity and permission results; the receiver is registered in onViewCreated and
 * unregistered in onDestroy.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.R;
import com.app.devlib.util.Utils;

import java.lang.reflect.Field;

/**
 * fragment 代替dialog
 * 从右侧弹出
 */
public class RightDialogFragment extends DialogFragment {
    //返回到指定界面，未指定则关闭
    public static final int ACTION_BACK = 0;
    //关闭
    public static final int ACTION_CLOSE = 1;
    //new
    public static final int ACTION_NEW = 2;

    /**
     * Current child; set by loadFragment and by every switch, read when forwarding results, and
     * used as the one to hide on the next switch.
     */
    private Fragment fragment;

    public View view;

    public static final String RIGHTDIALOGFRAGMENT_ACTION = "com.app.devlib.base.rightdialogfragment_action";
    public static final String FRAGMENT_PATH = "fragment_path";

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //关闭键盘
            Utils.hideSoftKeyboard(getActivity());
            // An intent without an action extra counts as ACTION_BACK. Example: action 2 with
            // fragment_path naming a Fragment class creates that class and passes it all the
            // intent extras, including action and path, as arguments.
            int action = intent.getIntExtra("action", ACTION_BACK);
            switch (action){
                case ACTION_BACK:
                    String className = intent.getStringExtra(FRAGMENT_PATH);
                    // A back request without a target class closes the dialog instead of
                    // switching.
                    if(TextUtils.isEmpty(className)){
                        dismiss();
                        return;
                    }
                    switchContent(className,intent.getExtras());
                    break;
                case ACTION_CLOSE:
                    dismiss();
                    break;
                case ACTION_NEW:
                    switchContent(intent.getStringExtra(FRAGMENT_PATH),intent.getExtras());
                    break;
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setBackgroundDrawable(new ColorDrawable());
        WindowManager.LayoutParams wlp =window.getAttributes();
        BaseActivity activity = (BaseActivity) getActivity();
        // Width is 1280 of the 1920 design pixels, about two thirds of the screen: on a 1920-wide
        // display 1920*1280/1920 = 1280.
        wlp.width = activity.getViewWidth(1280);
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.gravity = Gravity.RIGHT;
        window.setAttributes(wlp);
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // From API 24 a hidden DecorView field named mSemiTransparentStatusBarColor is also
            // set to transparent by reflection; if the class or field is absent, the exception is
            // printed and the dialog still opens.
            if(Build.VERSION.SDK_INT>=24){
                try {
                    Class<?> decorViewClazz = Class.forName("com.android.internal.policy.DecorView");
                    Field field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor");
                    field.setAccessible(true);
                    field.setInt(window.getDecorView(), Color.TRANSPARENT);  //改为透明
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.MyDialogStyleRight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.right_fragment_dialog_layout,null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //register
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,new IntentFilter(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION));
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be set and must hold FRAGMENT_PATH; if getArguments returns null, this
        // line throws.
        String className = getArguments().getString(FRAGMENT_PATH);
        loadFragment(className);
    }

    private void loadFragment(String className){
        try {
            // The named class needs an accessible no-argument constructor and must be a Fragment;
            // any failure is printed and the dialog stays without content. The child receives this
            // dialog's own arguments.
            fragment = (Fragment) Class.forName(className).newInstance();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.content,fragment).commit();;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void switchContent(String className, Bundle bundle) {
        try {
            // The new child gets the broadcast's extras as its arguments and replaces the current
            // child inside R.id.content.
            Fragment add = (Fragment) Class.forName(className).newInstance();
            add.setArguments(bundle);
            switchContent(fragment, add,R.id.content);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when from and to are the same instance; both a completed switch and a
     * finishing activity return false.
     */
    public boolean switchContent(Fragment from, Fragment to, int mainContainer) {
        if(getActivity().isFinishing()) {
            return false;
        }
        if (from != to) {
            fragment = to;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // A fragment not yet attached is added, while an attached one is only shown and keeps
            // its state; the old fragment is hidden rather than removed.
            if (!to.isAdded()) {    // 先判断是否被add过
                // 隐藏当前的fragment，add下一个
                transaction.hide(from).add(mainContainer, to).commitAllowingStateLoss();
            } else {
                // 隐藏当前的fragment，显示下一个
                transaction.hide(from).show(to).commitAllowingStateLoss();
            }
            return false;
        }
        return true;
    }

    public <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    public void openForActivityResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //unregister
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the current child.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(fragment!=null)
        fragment.onActivityResult(requestCode, resultCode, data);
    }


    public void onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        // Does nothing when the child back stack is empty; otherwise it pops every state above the
        // first entry, and flag 0 leaves that entry itself in place.
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0); //获取回退栈中的第一个元素
        if (entry != null) { //若回退栈中还有fragment元素
            fm.popBackStack(entry.getId(), 0); //则弹出并回退这一个fragment
            return;
        }
    }

}
