/*
 * Print callbacks for preview, Bluetooth and network printing, keyed by rectype.
 */
package com.rentevik.furniture;

// 打印预览、蓝牙打印、网络打印回调；rectype为打印文件类型
public interface IPrintViewDelegate {
	void myPrintViewPrint(int rectype);
	void myPrintBluetoothDone(int rectype);
	void myPrintNetPrnDone(int rectype);
}
