/*
 * Base Activity that fixes the setup order for every screen: hide the system bars, drop the title,
 * inflate getContentView, then run initViews, initListeners and initDatas. It keeps the window
 * fullscreen by reapplying immersive flags whenever focus returns and holds the screen on only
 * while resumed. It swaps fragments inside one container and remembers the container id and
 * current fragment in contentId and fragment. Static helpers scale sizes from a 1920x1080 design
 * to the real screen size read from App.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.devlib.R;
import com.app.devlib.app.App;
import com.gyf.immersionbar.ImmersionBar;

/**
 * 所有activity继承的基类
 *
 */

public abstract class BaseActivity extends AppCompatActivity implements OnClickListener {

	public abstract int getContentView();
	public abstract void initViews();
	public abstract void initListeners();
	public abstract void initDatas();

	protected <T extends View> T getView(int id) {
		 return findViewById(id);        
	}

	protected <T extends View> T getView(View root, int id) {
		return root.findViewById(id);
	}

	/**
	 * Container id from the last changeContent call; the two-argument switchContent reuses it, so
	 * changeContent must run first.
	 */
	public int contentId;
	/**
	 * Fragment most recently shown by changeContent or switchContent.
	 */
	public Fragment fragment;
	/**
	 * 设计尺寸(px)
	 * 以1920*1080为标准
	 */
	public static final int DESIGN_HEIGHT = 1080;
	public static final int DESIGN_WIDTH = 1920;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideNavigationBar();
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentView());

		initViews();
		initListeners();
		initDatas();
	}

	@Override
	public void onClick(View v) {

	}

	public void hideNavigationBar(){
		int uiOptions;
		// Below API 19 immersive sticky mode is unavailable, so the flags are added; each is a
		// distinct bit, so the sum equals a bitwise OR.
		if (Build.VERSION.SDK_INT < 19) { // lower api
			uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE + View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					+ View.SYSTEM_UI_FLAG_FULLSCREEN + View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					+ View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION + View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}else {
			uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// System bars may reappear when focus comes back, for example after a dialog closes, so
		// the flags are applied again.
		if (hasFocus) {
			hideNavigationBar();
		}
	}

	private void initWindow(){
		try {
			ImmersionBar.with(this).statusBarColor(R.color.transparent)
					.fitsSystemWindows(false)
					.init();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void changeContent(Fragment newFragment, int id) {
		contentId = id;
		fragment = newFragment;
		// Skipped while finishing; allowing state loss keeps a call made after onSaveInstanceState
		// from throwing.
		if(!isFinishing())
			getSupportFragmentManager().beginTransaction().replace(id, newFragment).commitAllowingStateLoss();
	}

	public void switchContent(Fragment from, Fragment to) {
		switchContent(from, to, contentId);
	}

	public void switchContent(Fragment from, Fragment to, int contentid) {
		// Switching to the same fragment, or switching while finishing, does nothing.
		if(isFinishing()||from==to){
			return;
		}
		fragment=to;
		FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction trans=fm.beginTransaction();
		// The first showing adds the fragment to the container; later ones only toggle visibility,
		// so the hidden fragment keeps its views. commitNow applies the change before returning.
		if(!to.isAdded()){
			trans.hide(from).add(contentid, to).show(to).commitNow();
		}else{
			trans.hide(from).show(to).commitNow();
		}
	}

	public static int getViewHeight(int height) {
		// Scales a design-pixel value to the screen: with App.height 720, an input of 540 gives
		// 720*540/1080 = 360. Integer math truncates, and the result is 0 until App.getScreenSize
		// has set the size.
		return App.height * height / DESIGN_HEIGHT;
	}

	public static int getViewWidth(int width) {
		return App.width * width / DESIGN_WIDTH;
	}

	public void closeDialog(Dialog pDialog) {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	/**
	 * The screen stays on only while resumed: this flag is set in onResume and cleared in onPause
	 * and again in onDestroy.
	 */
	public void initWakeLock(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void ReleaseWakeLock(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initWakeLock();
	}

	@Override
	protected void onPause() {
		ReleaseWakeLock();
		super.onPause();
	}

	public void openActivity(Intent intent){
		openActivity(intent,false);
	}
	/*
	 * 打开activity
	 *
	 * showFinishAmim 是否退出当前界面
	 */
	public void openActivity(Intent intent, boolean showFinishAmim) {
		startActivity(intent);
		// When true, the current activity finishes after starting the next one.
		if (showFinishAmim) {
			finish();
		}
	}

	public void openForActivityResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);  
	}
	
	public void onBackView(View view) {
		onBackPressed();
	} 
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReleaseWakeLock();
	}
}
