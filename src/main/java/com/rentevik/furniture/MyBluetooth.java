/*
 * Sends raw print data to a Bluetooth printer over an RFCOMM socket and reports discovery through
 * a callback. The constructor registers a broadcast receiver that relays discovery and bonding
 * events. sendMsg connects on a background thread and keeps the socket open for later sends to the
 * same device. Socket access is serialized on the instance lock, shared by sendMsg and printClose.
 * close() must be called to release the socket and unregister the receiver.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙打印机：列出已配对设备、搜索新设备，通过串口（SPP）连接把打印数据发给打印机。
 * 回调都在 handler 的线程里执行；写完数据后给 handler 发 MSGSENDDONE。
 */
public class MyBluetooth {
	/**
	 * Service UUID passed to createRfcommSocketToServiceRecord for each new connection.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int FOUND_BONDED = 0; // 已配对的设备
	public static final int FOUND_SEARCHED = 1; // 搜索到的设备
	public static final int MSGSENDDONE = 1010; // 数据已写到打印机，发给 handler

	public interface IMyBluetoothCallback {
		void OnSearchBegin();
		void OnSearchEnd();
		void OnReceiverFound(int aReceiverFoundStyle, BluetoothDevice Device);
		void OnBondStateChanged(BluetoothDevice Device);
		void OnLastErrorChanged(String aLastError);
	}

	private final Activity activity;
	private final Handler handler;
	private final IMyBluetoothCallback callback;
	private final BluetoothAdapter adapter;
	BluetoothSocket socket;
	private BluetoothDevice socketDevice;

	/**
	 * registerReceiver without a Handler delivers these on the main thread, so these callbacks run
	 * there, not on the handler's thread.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				callback.OnReceiverFound(FOUND_SEARCHED, device);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				callback.OnBondStateChanged(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				callback.OnSearchBegin();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				callback.OnSearchEnd();
			}
		}
	};

	public MyBluetooth(Activity activity, Handler handler, IMyBluetoothCallback callback) {
		this.activity = activity;
		this.handler = handler;
		this.callback = callback;
		// Null on devices without Bluetooth; every use checks for that.
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		activity.registerReceiver(receiver, filter);
	}

	public List<BluetoothDevice> getBondedDevices() {
		List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		// A null adapter or bonded set gives an empty list, never null.
		if (adapter != null && adapter.getBondedDevices() != null) list.addAll(adapter.getBondedDevices());
		return list;
	}

	public BluetoothDevice getDevicesByName(String name) {
		for (BluetoothDevice device : getBondedDevices())
			if (name.equals(device.getName())) return device;
		return null;
	}

	public void startSearch() {
		if (adapter == null) {
			error(activity.getString(R.string.text_nobluetooth));
			return;
		}
		// A running discovery is cancelled first, so each call starts a fresh search.
		if (adapter.isDiscovering()) adapter.cancelDiscovery();
		adapter.startDiscovery();
	}

	// 在后台线程里连接（设备变了就重连）并发送数据
	public void sendMsg(final BluetoothDevice device, final byte[] data) {
		if (device == null) {
			error(activity.getString(R.string.text_choosedevice));
			return;
		}
		new Thread() {
			public void run() {
				// One lock covers connecting, writing and closing, so overlapping sends run one
				// after another, and printClose cannot close a socket that is being written.
				synchronized (MyBluetooth.this) {
					try {
						// Reconnects only when there is no socket or the target device changed;
						// otherwise the open connection is reused.
						if (socket == null || !device.equals(socketDevice)) {
							printCloseDo();
							// Discovery is stopped before connect() because an active search slows
							// or breaks RFCOMM connections.
							if (adapter != null) adapter.cancelDiscovery();
							socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
							socketDevice = device;
							socket.connect();
						}
						OutputStream os = socket.getOutputStream();
						os.write(data);
						os.flush();
						// Sent only after the write and flush succeed.
						handler.sendEmptyMessage(MSGSENDDONE);
					} catch (Exception e) {
						// Any failure drops the socket, so the next send reconnects from scratch.
						printCloseDo();
						error(e.getMessage());
					}
				}
			}
		}.start();
	}

	/**
	 * Posts to the handler so OnLastErrorChanged runs on the handler's thread, even when raised
	 * from the send thread.
	 */
	private void error(final String message) {
		handler.post(new Runnable() {
			public void run() {
				callback.OnLastErrorChanged(message);
			}
		});
	}

	/**
	 * Callers must hold the instance lock; printClose and the send thread both do.
	 */
	private void printCloseDo() {
		try {
			if (socket != null) socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null;
		socketDevice = null;
	}

	public void printClose() {
		synchronized (this) {
			printCloseDo();
		}
	}

	public void close() {
		printClose();
		if (adapter != null) adapter.cancelDiscovery();
		try {
			// Unregistering twice throws IllegalArgumentException, which is caught so repeated
			// close() calls do not crash.
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
