/*
 * Reads screen metrics once at construction into public fields: size in pixels, size class, status
 * bar height and a 48dp title height. When a positive style is given, it also makes the status bar
 * translucent.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * 屏幕参数：ScreenStyle 为屏幕尺寸类别（1 小、2 普通、3 大、4 特大；3 及以上用 _xlarge 布局），
 * style 大于 0 时内容延伸到透明状态栏下，setstatusneed=1，标题栏需要让出 statusHeight；不给 style 时为 0。
 */
public class MyThemeCls {
	static final int DesignWidth = 720; // getScaledSize 的设计稿宽度

	public int ScreenStyle;
	public int ScreenWidth;
	public int ScreenHeight;
	public int setstatusneed;
	public int statusHeight;
	public int titleHeight;

	public MyThemeCls(Activity activity) {
		this(activity, 0);
	}

	public MyThemeCls(Activity activity, int style) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		ScreenWidth = dm.widthPixels;
		ScreenHeight = dm.heightPixels;
		// Masked size class: 1 small, 2 normal, 3 large, 4 extra large.
		ScreenStyle = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Looks up the platform dimension by name; when it is absent the height is 0.
		statusHeight = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
		titleHeight = CommonFunction.dip2px(activity, 48);
		setstatusneed = style > 0 ? 1 : 0;
		Window window = activity.getWindow();
		if (setstatusneed == 1 && window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	// 按设计稿宽度换算成本屏的像素
	public int getScaledSize(int size) {
		// Multiplying before dividing keeps precision: 100 on a 1080-pixel-wide screen gives
		// 100*1080/720 = 150.
		return size * ScreenWidth / DesignWidth;
	}
}
