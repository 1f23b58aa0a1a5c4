/*
 * Base for screens that register themselves with MyApplication on resume and can be closed from
 * outside through myExit.
 */
package com.rentevik.furniture;

import android.app.Activity;

public abstract class BaseActivity extends Activity {

	// 登录失效等情况下由主界面调用，关闭本窗口
	protected abstract void myExit();

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.getInstance().setCurrentActivity(this);
	}
}
