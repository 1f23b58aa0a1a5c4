/*
 * Sends print data to a Bluetooth printer. Print stores the bytes and the delegate in static
 * fields, and onCreate preselects the printer whose name was saved last time. The device button
 * opens Activity_Bluetooth with this screen as its delegate, and the print button passes the bytes
 * to MyBluetooth. When MyBluetooth's handler reports MSGSENDDONE, the screen closes and the
 * delegate is called with RECTYPE.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 蓝牙打印打印服务生成的打印文件：选择（记住的）蓝牙打印机，写完后关闭并通知代理。
 */
public class Activity_PrintBluetooth extends Activity implements View.OnClickListener, Activity_Bluetooth.IGetBluetoothDelegate {
	/**
	 * Passed unchanged to the delegate's done callback.
	 */
	static final int RECTYPE = 100;
	static byte[] FData;
	static IPrintViewDelegate FDelegate;
	MyBluetooth myBluetooth;
	BluetoothDevice device;
	TextView textDevice;

	public static void Print(Context context, IPrintViewDelegate delegate, byte[] data) {
		FData = data;
		FDelegate = delegate;
		context.startActivity(new Intent(context, Activity_PrintBluetooth.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_print);
		findViewById(R.id.printformat_spinner).setVisibility(View.GONE);
		textDevice = (TextView) findViewById(R.id.text_device);
		for (int id : new int[]{R.id.btn_getdevice, R.id.btn_close, R.id.btn_print})
			findViewById(id).setOnClickListener(this);
		myBluetooth = new MyBluetooth(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the send-done message is acted on; all others are ignored.
				if (msg.what != MyBluetooth.MSGSENDDONE) return;
				finish();
				if (FDelegate != null) FDelegate.myPrintBluetoothDone(RECTYPE);
			}
		}, new MyBluetooth.IMyBluetoothCallback() {
			public void OnSearchBegin() {}
			public void OnSearchEnd() {}
			public void OnReceiverFound(int aReceiverFoundStyle, BluetoothDevice Device) {}
			public void OnBondStateChanged(BluetoothDevice Device) {}
			public void OnLastErrorChanged(String aLastError) {
				Toast.makeText(Activity_PrintBluetooth.this, aLastError, Toast.LENGTH_SHORT).show();
			}
		});
		// The saved name may match no device, in which case nothing is preselected.
		OnGetBluetoothDevice(myBluetooth.getDevicesByName(SQLiteFunction.getBluetoothPrint()));
	}

	@Override
	protected void onDestroy() {
		myBluetooth.close();
		super.onDestroy();
	}

	public void OnGetBluetoothDevice(BluetoothDevice Device) {
		// A device without a name is not accepted, since the name is what gets shown and saved.
		if (Device == null || Device.getName() == null) return;
		device = Device;
		textDevice.setText(Device.getName());
		// Saving the name lets the next print preselect this printer.
		SQLiteFunction.setBluetoothPrint(Device.getName());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_getdevice) {
			Activity_Bluetooth.showMe(this, this);
		} else if (v.getId() == R.id.btn_print) {
			if (device == null) {
				// Printing without a chosen device only shows a prompt.
				Toast.makeText(this, R.string.text_choosedevice, Toast.LENGTH_SHORT).show();
				return;
			}
			myBluetooth.sendMsg(device, FData);
		} else {
			finish();
		}
	}
}
