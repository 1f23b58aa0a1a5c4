/*
 * Drives Bluetooth printing under Robolectric with one bonded device named BT-PRN, after logging
 * in as u1. The test class is itself the delegate handed to the print screens, so their callbacks
 * land in done as strings such as "bt 1", which the tests then poll for. open starts the print
 * screen through its static Print entry and waits for two print formats. choosePrinter picks the
 * single bonded device, and received collects what was written to the printer's socket. Further
 * tests cover report-to-command conversion, permission checks below Android 12, reopening with a
 * new bill, and the error paths.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Bluetooth printing of a bill (btprintbill), with a bonded printer on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest implements IModalViewDelegate {
	/**
	 * Callback records kept in arrival order; tests check membership after polling, not position.
	 */
	List<String> done = new ArrayList<String>();
	/**
	 * A bare activity that stands in for the screen calling Print, so the intents it starts can be
	 * read back.
	 */
	Activity caller;
	BluetoothDevice printer;

	public void modalViewReturn(String content) {}
	public void myPrintViewDone(int flag) { done.add("print " + flag); }
	public void myBtPrintViewDone(int flag) { done.add("bt " + flag); }

	@Before
	public void setUp() throws Exception {
		TestEnv.pointAppAtServer();
		TestEnv.login("u1", "123");
		shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Only the device's name, BT-PRN, is checked by the tests; the address just has to be well
		// formed.
		printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("BT-PRN");
		// Exactly one bonded device, which choosePrinter relies on when it asserts that the list
		// has one row.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Everything the printer received, once it holds the expected text. */
	static String received(MyBluetooth bt, String expected) throws Exception {
		// The socket exists only after the print screen connects, so the test polls for it before
		// reading.
		TestEnv.waitUntil(() -> bt.socket != null);
		// The shadow socket's output sink yields the bytes the app wrote to the printer.
		InputStream in = shadowOf(bt.socket).getOutputStreamSink();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Runs up to 500 rounds of 10 ms, about five seconds. Each round drains the available
		// bytes and checks the GB18030 text again. On timeout, whatever arrived is returned, and
		// the caller's assertion then shows it.
		for (int i = 0; i < 500 && !new String(bytes.toByteArray(), Charset.forName("GB18030")).contains(expected); i++) {
			while (in.available() > 0) bytes.write(in.read());
			Thread.sleep(10);
		}
		return new String(bytes.toByteArray(), Charset.forName("GB18030"));
	}

	ActivityController<Activity_Bluetooth_Print> open(String bill) throws Exception {
		Activity_Bluetooth_Print.Print(caller, this, bill, 3001, 0);
		ActivityController<Activity_Bluetooth_Print> c = Robolectric.buildActivity(Activity_Bluetooth_Print.class, shadowOf(caller).getNextStartedActivity()).setup();
		// The formats are not all there when setup returns, so the test polls until the spinner
		// holds two.
		TestEnv.waitUntil(() -> c.get().printformat_spinner.getCount() == 2);
		return c;
	}

	static void choosePrinter(Activity_Bluetooth_Print screen) {
		// The device list opens as a separate activity. Tapping row 0 must write the device name
		// back into the print screen's text_device.
		screen.findViewById(R.id.btn_getdevice).performClick();
		Activity_Bluetooth chooser = Robolectric.buildActivity(Activity_Bluetooth.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		ListView devices = chooser.findViewById(R.id.mid_listview);
		assertEquals(1, devices.getCount());
		devices.performItemClick(null, 0, 0);
		assertEquals("BT-PRN", ((TextView) screen.findViewById(R.id.text_device)).getText().toString());
	}

	@Test
	public void billIsPrintedFromTemplateAndDataOnTheChosenPrinter() throws Exception {
		ActivityController<Activity_Bluetooth_Print> c = open("SA001");
		Activity_Bluetooth_Print screen = c.get();
		choosePrinter(screen);

		screen.findViewById(R.id.btn_print).performClick();
		// received returns once the header of a height-80 page has arrived after the first page's
		// PRINT, so the first page is complete.
		String text = received(screen.myBluetooth, "PRINT \n! 0 200 200 80");
		assertTrue(text, text.startsWith("! 0 200 200 40 1 \nTEXT 4 0 10 0 销售单 SA001 \nTEXT 4 0 10 30 客户:赵六 日期:2026/12/01 \nPRINT \n"));
		assertTrue(text, text.contains("TEXT 4 0 10 0 布艺沙发 x1 \nTEXT 4 0 10 30 实木茶几 x1 \n"));
		// The total line is followed by a graphics command, and its data is compared literally.
		assertTrue(text, text.contains("TEXT 4 0 10 0 合计:3898.5 \nEG 2 16 10 30 " + "FFFF".repeat(16) + " \n"));
		TestEnv.waitUntil(() -> done.contains("bt 1"));

		// Destroying the screen and opening it again for the same bill checks that the chosen
		// printer's name is kept.
		c.pause().stop().destroy(); // the printer is remembered
		Activity_Bluetooth_Print again = open("SA001").get();
		assertEquals("BT-PRN", ((TextView) again.findViewById(R.id.text_device)).getText().toString());
	}

	@Test
	public void reportRowsKeepTheirValuesAndLinesFollowTheirRow() {
		// A report at 200 by 100 dpi with two bands. The first repeats for each Detail row and
		// holds a text object and an inverse line; the second names a table, Missing, that the
		// data lacks.
		String rpt = "{\"dpix\":\"200\",\"dpiy\":\"100\",\"obj\":["
				+ "{\"type\":\"DataBand\",\"data\":\"Detail\",\"height\":\"30\",\"obj\":["
				+ "{\"type\":\"TextObject\",\"text\":\"[Name] [Price]\",\"left\":\"10\",\"top\":\"0\"},"
				+ "{\"type\":\"InvLineObject\",\"left\":\"0\",\"top\":\"0\",\"right\":\"100\",\"bottom\":\"20\",\"width\":\"1\"}]},"
				+ "{\"type\":\"DataBand\",\"data\":\"Missing\",\"height\":\"30\",\"obj\":[]}]}";
		// The values $5 and a backslash path check that field values are inserted literally, not
		// treated as replacement patterns.
		String data = "{\"Detail\":[{\"Name\":\"A\",\"Price\":\"$5\"},{\"Name\":\"B\",\"Price\":\"C:\\\\x\"}]}";
		String cmd = MyBluetoothRpt.instance().gePrnCmdStr(rpt, data);
		assertTrue(cmd, cmd.contains(" A $5 \n"));
		assertTrue(cmd, cmd.contains(" B C:\\x \n"));
		// The band height is 30, so the second row's band starts at 30, and the line's top 0 and
		// bottom 20 become 30 and 50.
		assertTrue(cmd, cmd.contains("INVERSE-LINE 0 30 100 50 1 \n")); // the second row's line
		assertTrue(cmd, cmd.endsWith("! 0 200 100 0 1 \nPRINT \n")); // a band without its table prints empty
	}

	@Test
	public void bluetoothRightsBeforeAndroid12AskNoConnectOrScan() {
		shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// Forcing SDK_INT to 30 takes the path for versions before Android 12. The finally block
		// puts it back to 35 even if an assertion fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
		try {
			assertTrue(PermissionUtils.isGrantBLUETOOTH(caller, 1, 1));
			assertTrue(PermissionUtils.isGrant(caller, 1, 4, 1));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void printCalledAgainBringsTheScreenBackWithTheNewBill() throws Exception {
		ActivityController<Activity_Bluetooth_Print> c = open("SA001");
		// Pausing and stopping without destroying keeps the same instance, so the second Print
		// reaches it through newIntent.
		c.pause().stop(); // the page is in front again
		Activity_Bluetooth_Print.Print(caller, this, "SA002", 3001, 0);
		// newIntent followed by restart and resume is the path of a running activity brought back
		// to the front. CurrentBillNo must follow the new intent.
		c.newIntent(shadowOf(caller).getNextStartedActivity()).restart().resume();
		assertEquals("SA002", c.get().CurrentBillNo);
	}

	@Test
	public void missingTemplateOrBillIsReported() throws Exception {
		// A bill number the server does not know, so the data error is reported first.
		Activity_Bluetooth_Print screen = open("NO-SUCH-BILL").get();
		choosePrinter(screen);
		screen.findViewById(R.id.btn_print).performClick();
		TestEnv.waitUntil(() -> "取单据数据失败".equals(ShadowToast.getTextOfLatestToast()));

		// The selection takes effect later, so the test polls for that format's item ID, 22,
		// before printing.
		screen.printformat_spinner.setSelection(1); // the format whose template is missing
		TestEnv.waitUntil(() -> "22".equals(screen.CurrentPrnFmtItemID));
		screen.findViewById(R.id.btn_print).performClick();
		TestEnv.waitUntil(() -> "取格式模板失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutAPrinterNothingIsSentAndThePageIsNotToldPrinted() throws Exception {
		// No printer has been chosen, so pressing print must only show a toast and never report to
		// the delegate.
		Activity_Bluetooth_Print screen = open("SA001").get();
		screen.findViewById(R.id.btn_print).performClick();
		TestEnv.waitUntil(() -> "请选择打印机".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(done.toString(), done.isEmpty());
	}

	@Test
	public void printFileFromThePrintServerGoesToTheBluetoothPrinter() throws Exception {
		// Stores BT-PRN as the remembered printer, so the file print screen opens with it already
		// chosen.
		SQLiteFunction.setBluetoothPrint("BT-PRN");
		Activity_PrintBluetooth.Print(caller, new IPrintViewDelegate() {
			public void myPrintViewPrint(int rectype) {}
			public void myPrintBluetoothDone(int rectype) { done.add("file " + rectype); }
			public void myPrintNetPrnDone(int rectype) {}
		}, "BILL X\r\n".getBytes());
		Activity_PrintBluetooth screen = Robolectric.buildActivity(Activity_PrintBluetooth.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		assertEquals("BT-PRN", ((TextView) screen.findViewById(R.id.text_device)).getText().toString());
		screen.findViewById(R.id.btn_print).performClick();
		assertEquals("BILL X\r\n", received(screen.myBluetooth, "BILL X\r\n"));
		// The delegate is told with code 100, and the screen then finishes itself.
		TestEnv.waitUntil(() -> done.contains("file 100"));
		assertTrue(screen.isFinishing());
	}
}
