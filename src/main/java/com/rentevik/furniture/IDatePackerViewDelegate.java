/*
 * Picker callbacks for cancel or a chosen Date, tagged by pid.
 */
package com.rentevik.furniture;

import java.util.Date;

// 日期时间选择回调
public interface IDatePackerViewDelegate {
	void myDatePackerViewCancel(int pid);
	void myDatePackerViewSelected(int pid, Date value);
}
