/*
 * Sends print data to a network printer, reusing the address form of Activity_PrintGetServer. OK
 * calls MyPrinterSock.Connect. OnBeforeConnect disables the button; OnAfterConnect re-enables it
 * and, on success, sends the stored bytes. OnAfterPrint then closes the screen and calls the
 * static delegate with RECTYPE.
 */
package com.rentevik.furniture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 网络打印：输入网络打印机的地址（默认端口 9100），通过 MyPrinterSock 把打印文件发给打印机，完成后通知代理。
 */
public class Activity_PrintNetPrn extends Activity_PrintGetServer implements MyPrinterSock.IMyPrinterSockCallback {
	static final int RECTYPE = 200;
	static byte[] FData;
	static IPrintViewDelegate FDelegate;
	MyPrinterSock printerSock;

	public static void Print(Context context, IPrintViewDelegate delegate, byte[] data) {
		FData = data;
		FDelegate = delegate;
		Intent intent = new Intent(context, Activity_PrintNetPrn.class);
		intent.putExtra("ip", "");
		intent.putExtra("port", 9100);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent sets up the layout, fields and listeners; this only changes labels and hint
		// and adds the socket.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_text)).setText(R.string.text_netprint);
		((TextView) findViewById(R.id.button_ok)).setText(R.string.text_print);
		editIp.setHint(R.string.text_printerip);
		printerSock = new MyPrinterSock(this, new Handler(), this);
	}

	@Override
	public void onClick(View v) {
		// Overrides the parent so no result intent is set; the close and back buttons just finish.
		if (v.getId() != R.id.button_ok) {
			finish();
			return;
		}
		printerSock.Connect(editIp.getText().toString().trim(), CommonFunction.ObjectToIntDef(editPort.getText().toString(), 0));
	}

	@Override
	protected void onDestroy() {
		printerSock.SockClose(true);
		super.onDestroy();
	}

	public void OnLastErrorChanged(String errmsg) {
	}

	public void OnBeforeConnect() {
		findViewById(R.id.button_ok).setEnabled(false);
	}

	public void OnAfterConnect(boolean rest) {
		findViewById(R.id.button_ok).setEnabled(true);
		// A failed connect only re-enables the button, so the user can correct the address and
		// retry.
		if (rest) printerSock.Print(FData);
	}

	public void OnBeforePrint() {
	}

	public void OnAfterPrint() {
		Toast.makeText(this, R.string.text_printed, Toast.LENGTH_SHORT).show();
		finish();
		if (FDelegate != null) FDelegate.myPrintNetPrnDone(RECTYPE);
	}
}
