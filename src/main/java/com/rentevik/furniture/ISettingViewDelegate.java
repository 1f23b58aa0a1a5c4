/*
 * Single callback when the settings screen closes, reporting changes.
 */
package com.rentevik.furniture;

// 设置页面回调；changed=1 时设置有改动
public interface ISettingViewDelegate {
	void mySettingViewDone(int changed);
}
