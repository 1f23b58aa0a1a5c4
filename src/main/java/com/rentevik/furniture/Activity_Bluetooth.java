/*
 * Lets the user pick a Bluetooth device. onCreate fills the list with bonded devices, and the
 * search button asks MyBluetooth to discover more. Every device it reports comes back through
 * OnReceiverFound, which keeps the device list and the on-screen adapter in step. A tap closes the
 * screen and hands the matching device to the static delegate set by showMe, so only the latest
 * caller is told.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

// 选择蓝牙设备：列出已配对和搜索到的设备，点中的交给代理
public class Activity_Bluetooth extends Activity implements View.OnClickListener, MyBluetooth.IMyBluetoothCallback {

	public interface IGetBluetoothDelegate {
		void OnGetBluetoothDevice(BluetoothDevice Device);
	}

	/**
	 * Static so showMe can set it before the activity exists; each showMe call replaces the
	 * previous delegate.
	 */
	static IGetBluetoothDelegate FDelegate;
	MyBluetooth myBluetooth;
	/**
	 * Kept in the same order as the adapter rows, so a row position indexes straight into this
	 * list.
	 */
	List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	ArrayAdapter<String> adapter;

	public static void showMe(Activity activity, IGetBluetoothDelegate delegate) {
		FDelegate = delegate;
		activity.startActivity(new Intent(activity, Activity_Bluetooth.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		((TextView) findViewById(R.id.title_text)).setText(R.string.text_choosedevice);
		((TextView) findViewById(R.id.button_ok)).setText(R.string.text_search);
		for (int id : new int[]{R.id.title_backbtn, R.id.button_close, R.id.button_ok})
			findViewById(id).setOnClickListener(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.mid_listview);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				finish();
				// finish only queues the close, so the delegate still runs while this screen is
				// alive; nothing is reported when no delegate was set.
				if (FDelegate != null) FDelegate.OnGetBluetoothDevice(devices.get(position));
			}
		});
		myBluetooth = new MyBluetooth(this, new Handler(), this);
		// Bonded devices go through the same path as search results, so a bonded device found
		// again by search is not listed twice.
		for (BluetoothDevice device : myBluetooth.getBondedDevices()) OnReceiverFound(MyBluetooth.FOUND_BONDED, device);
	}

	@Override
	protected void onDestroy() {
		myBluetooth.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Any other clicked view (back or close) just closes without calling the delegate.
		if (v.getId() == R.id.button_ok) myBluetooth.startSearch();
		else finish();
	}

	public void OnSearchBegin() {
		// Disabled for the length of a search so a second search cannot be started on top of it.
		findViewById(R.id.button_ok).setEnabled(false);
	}

	public void OnSearchEnd() {
		findViewById(R.id.button_ok).setEnabled(true);
	}

	public void OnReceiverFound(int aReceiverFoundStyle, BluetoothDevice Device) {
		if (Device == null || devices.contains(Device)) return;
		devices.add(Device);
		// Each row shows the name above the address, or an empty line in place of the name when
		// the device reports none.
		adapter.add((Device.getName() == null ? "" : Device.getName()) + "\n" + Device.getAddress());
	}

	public void OnBondStateChanged(BluetoothDevice Device) {
	}

	public void OnLastErrorChanged(String aLastError) {
		Toast.makeText(this, aLastError, Toast.LENGTH_SHORT).show();
	}
}
