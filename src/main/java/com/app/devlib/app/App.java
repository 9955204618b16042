/*
 * Application subclass that, on process start, publishes itself and device facts through static
 * fields, installs crash reporting, and sets global OkGo network defaults. It also reports every
 * foreground and background change to all pages as a StringEvent posted on the default EventBus.
 * Screen metrics are filled separately and lazily by getScreenSize, which needs an Activity, so
 * App.width and App.height stay 0 until some Activity calls it.
 */
package com.app.devlib.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.app.devlib.event.StringEvent;
import com.app.devlib.util.AppStateTracker;
import com.app.devlib.util.CrashHandler;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cookie.store.PersistentCookieStore;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("all")
@SuppressLint("NewApi")
public class App extends Application {

	/**
	 * Set in onCreate, so static readers elsewhere can use it only after the Application has been
	 * created.
	 */
	public static Application instance;

	public static String manufacturer;
	public static int screenDensity, width, height, physicalWidth, physicalHeight;
	public static String selectBoxDeviceNo;
	public static String androidId;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		androidId = Settings.System.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);

		CrashHandler.getInstance().init(this);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		//前后台监听，监听到将消息发送给各个页面
		AppStateTracker.track(this, new AppStateTracker.AppStateChangeListener() {
			@Override
			public void appTurnIntoForeground() {
				EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.FOREGROUND));
				System.out.println("app turn into foreground!");
			}

			@Override
			public void appTurnIntoBackGround() {
				EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.BACKGROUND));
				System.out.println("app turn into background!");
			}
		});

		//必须调用初始化
		OkGo.init(this);
		//以下设置的所有参数是全局参数
		try {
			//以下都不是必须的，根据需要自行选择
			OkGo.getInstance()

					//打开调试开关
					.debug("OkGo")

					.setConnectTimeout(30000L)  //全局的连接超时时间
					.setReadTimeOut(30000L)     //全局的读取超时时间
					.setWriteTimeOut(30000L)    //全局的写入超时时间

					//可以全局统一设置缓存模式
					.setCacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)

					//可以全局统一设置缓存时间
					.setCacheTime(-1L)

					//如果不想让框架管理cookie,以下不需要
					.setCookieStore(new PersistentCookieStore());  //cookie持久化存储，如果cookie不过期，则一直有效
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getScreenSize(Activity activity) {
		// width doubles as the already-measured flag: the first call fills all six fields and
		// later calls return at once. Example: a 1920x1080 display leaves width at 1920, so a
		// second call skips the lookup.
		if( width == 0){
			WindowManager wm = activity.getWindowManager();
			try {
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				screenDensity = dm.densityDpi;
				// Density and the physical mode size are read inside the try, so an exception
				// there still lets width and height below be filled.
				Display.Mode displayMode = wm.getDefaultDisplay().getMode();
				physicalWidth = displayMode.getPhysicalWidth();
				physicalHeight = displayMode.getPhysicalHeight();
			} catch (Exception e) {
				e.printStackTrace();
			}
			width = wm.getDefaultDisplay().getWidth();
			height = wm.getDefaultDisplay().getHeight();
		}
	}
}
