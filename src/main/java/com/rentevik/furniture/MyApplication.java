/*
 * Application subclass that stores itself in a static field, so code without a Context, such as
 * Common_File, can reach one. It also holds an activity reference set by callers, and clears the
 * shared session state when the app is entered and closed.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.app.Application;

public class MyApplication extends Application {
	private static MyApplication instance;
	private Activity currentActivity;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only here, so getInstance returns null before the application's onCreate has run.
		instance = this;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	// 登录成功后进入程序：新的会话从空的日志缓存开始
	public static void App_Enter() {
		systemLoger.shareInstance().logCacheClear();
	}

	// 退出程序（注销、安装新版本前）：停止登录记时和日志上传，用户编号和令牌留给随后的注销请求
	public static void App_Close() {
		// Only the login flag and the main activity are cleared here; the user's other fields stay
		// for later requests.
		CommonInfo.userInfo.logined = 0;
		CommonInfo.activity_Main = null;
		systemLoger.shareInstance().logCacheClear();
	}
}
