/*
 * Callbacks for modal screens returning content, and for print completion flags.
 */
package com.rentevik.furniture;

// 模态页面、打印页面回调
public interface IModalViewDelegate {
	void modalViewReturn(String content);
	void myPrintViewDone(int flag);
	void myBtPrintViewDone(int flag);
}
