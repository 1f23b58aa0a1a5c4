/*
 * Drives Activity_PrintView through its static Print entry from a plain caller activity. It runs
 * against a PrintServer that lists PRN-A and PRN-B and a PrinterSink that collects the bytes sent
 * to a network printer. The test class is itself the IModalViewDelegate and records each done
 * callback as text in done, which tests wait for. openPrintViewWithServer brings the screen to the
 * shared starting state: formats loaded, a print server added through Activity_PrintGetServer, and
 * printers listed. Both servers are static and created once, so tests keep their jobs apart with a
 * unique bill number.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.PrintServer;
import stubserver.PrinterSink;

/** The print screen as the page call printbill opens it, with the print server and a network printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest implements IModalViewDelegate {
	/**
	 * Created by the first setUp and reused by every later test in the class.
	 */
	static PrintServer printServer;
	static PrinterSink printer;
	List<String> done = new ArrayList<String>();
	Activity caller;
	Activity_PrintView view;
	/**
	 * Set by next so that tests can drive the lifecycle of the last screen they opened.
	 */
	ActivityController<?> controller;

	public void modalViewReturn(String content) {}
	/**
	 * myPrintViewDone(1) is recorded as "print 1".
	 */
	public void myPrintViewDone(int flag) { done.add("print " + flag); }
	public void myBtPrintViewDone(int flag) { done.add("bt " + flag); }

	@Before
	public void setUp() throws Exception {
		TestEnv.pointAppAtServer();
		TestEnv.login("u1", "123");
		if (printServer == null) {
			// Port 0 lets each server take a free port, which tests read back with port().
			printServer = new PrintServer(0, "PRN-A,PRN-B");
			printer = new PrinterSink(0);
		}
		// A plain activity serves as the caller that starts the print screen.
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	void chooseItem(int position) {
		// Clicks a row of the list in the latest dialog, passing a null view and the position as
		// both position and id.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		list.performItemClick(null, position, position);
	}

	<T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// Waits for the start, takes its intent, builds the activity and keeps its controller.
		TestEnv.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controller = c;
		return c.get();
	}

	void openPrintViewWithServer(String bill) throws Exception {
		// Print starts the print screen for the bill from caller and registers this test as its
		// delegate.
		Activity_PrintView.Print(caller, this, bill, 3001, 0);
		view = next(caller, Activity_PrintView.class);
		TestEnv.waitUntil(() -> view.printformat_spinner.getCount() == 2); // formats of format 2 from the server
		view.printerserver_button.performClick();
		chooseItem(0); // new print server
		// The edit screen is started for a result and is also recorded as a plain start. The
		// second call drops that plain entry, so a later next() sees only new starts.
		Intent ask = shadowOf(view).getNextStartedActivityForResult().intent;
		shadowOf(view).getNextStartedActivity();
		Activity_PrintGetServer edit = Robolectric.buildActivity(Activity_PrintGetServer.class, ask).setup().get();
		// A new print server is offered port 5288 by default.
		assertEquals("5288", ((EditText) edit.findViewById(R.id.edit_port)).getText().toString());
		((EditText) edit.findViewById(R.id.edit_ip)).setText("127.0.0.1");
		((EditText) edit.findViewById(R.id.edit_port)).setText(String.valueOf(printServer.port()));
		edit.findViewById(R.id.button_ok).performClick();
		// Robolectric does not return results by itself, so the edit screen's result is delivered
		// by hand.
		shadowOf(view).receiveResult(ask, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Adding the server fills the printer list from it, with PRN-A selected first.
		TestEnv.waitUntil(() -> view.printernames_spinner.getCount() == 2 && "PRN-A".equals(view.printernames_spinner.getSelectedItem()));
	}

	@Test
	public void previewPrintAndCountCheck() throws Exception {
		// nanoTime makes the bill unique, so jobs from other tests on the shared server do not
		// match.
		String bill = "P" + System.nanoTime();
		openPrintViewWithServer(bill);
		assertEquals(1, SQLiteFunction.getPrintServers().length);

		view.button_preview.performClick();
		next(view, Activity_PrintPreview.class);
		// The preview screen's static FPages holds the rendered bill, two pages here.
		assertEquals(2, Activity_PrintPreview.FPages.size());

		view.button_print.performClick();
		TestEnv.waitUntil(() -> done.contains("print 1"));
		// The server logs each job as PRINT|bill|printer|…, and the print count of the bill then
		// reaches 1.
		assertTrue(printServer.jobs.contains("PRINT|" + bill + "|PRN-A|201"));
		TestEnv.waitUntil(() -> DataFunction.M_GetPrintNumber(2, bill).i2 == 1);

		view.button_print.performClick(); // printed once already: refused
		TestEnv.waitUntil(() -> view.getString(R.string.text_printsocktip1).equals(ShadowToast.getTextOfLatestToast()));
		// The refused print sent no second job for this bill.
		assertEquals(1, printServer.jobs.stream().filter(j -> j.contains(bill)).count());

		view.printerserver_button.performClick();
		chooseItem(1); // edit the print server: it is stored under its new address
		Intent ask = shadowOf(view).getNextStartedActivityForResult().intent;
		shadowOf(view).getNextStartedActivity();
		// The edit request carries the current server's port.
		assertEquals(printServer.port(), ask.getIntExtra("port", 0));
		shadowOf(view).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("result", true).putExtra("ip", "127.0.0.2").putExtra("port", 6000));
		assertEquals("127.0.0.2:6000", SQLiteFunction.getPrintServers()[0]);
		TestEnv.waitUntil(() -> view.CurrentPrnServer.equals("127.0.0.2:6000"));

		view.printerserver_button.performClick();
		chooseItem(2); // delete the print server
		// Deleting needs confirmation in a second dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertEquals(0, SQLiteFunction.getPrintServers().length);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void printScreenRefreshedBroughtBackOrRecreatedWorksOnItsBill() throws Exception {
		String bill = "R" + System.nanoTime();
		openPrintViewWithServer(bill);
		ActivityController<Activity_PrintView> c = (ActivityController<Activity_PrintView>) controller;
		// The refresh closes the old socket, which leaves it null.
		MyPrintSock first = view.printsock;
		view.findViewById(R.id.title_text).performClick(); // refresh: the old connection is closed
		assertEquals(null, first.socket);

		// Stopped and then handed a new Print for bill+B through onNewIntent, the screen switches
		// CurrentBillNo to that bill.
		c.pause().stop(); // the page is in front again
		Activity_PrintView.Print(caller, this, bill + "B", 3001, 0);
		c.newIntent(shadowOf(caller).getNextStartedActivity()).restart().resume();
		assertEquals(bill + "B", view.CurrentBillNo);

		// After a recreate the new instance still works on bill+B and reloads its printers and
		// formats.
		c.recreate(); // e.g. the screen turns
		Activity_PrintView again = c.get();
		TestEnv.waitUntil(() -> again.printernames_spinner.getCount() == 2 && again.printformat_spinner.getCount() == 2);
		assertEquals(bill + "B", again.CurrentBillNo);
		again.button_print.performClick();
		TestEnv.waitUntil(() -> printServer.jobs.contains("PRINT|" + bill + "B|PRN-A|201"));
	}

	@Test
	public void networkPrintSendsThePrintFileToThePrinter() throws Exception {
		String bill = "N" + System.nanoTime();
		openPrintViewWithServer(bill);
		long down = SystemClock.uptimeMillis(); // a long press by touch opens the style menu and prints nothing
		view.button_print.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Idles past the long-press timeout plus 100 ms before lifting the finger, so the press
		// counts as long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		view.button_print.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		chooseItem(2); // network print
		// Choosing network print stores style 2 for style slot 0, so the next print goes to
		// Activity_PrintNetPrn.
		assertEquals(2, SQLiteFunction.getPrintStyle(0));
		view.button_print.performClick();
		Activity_PrintNetPrn net = next(view, Activity_PrintNetPrn.class);
		((EditText) net.findViewById(R.id.edit_ip)).setText("127.0.0.1");
		((EditText) net.findViewById(R.id.edit_port)).setText(String.valueOf(printer.port()));
		// The address entered points at the PrinterSink, which receives the print file.
		net.findViewById(R.id.button_ok).performClick();
		TestEnv.waitUntil(() -> done.contains("print 1"));
		TestEnv.waitUntil(() -> printer.received.stream().anyMatch(b -> new String(b).contains("BILL " + bill)));
		assertTrue(printer.received.stream().anyMatch(b -> Arrays.equals(printServer.lastPrintFile, b))); // every piece, byte for byte
		assertTrue(net.isFinishing());
		// A network print sends no job to the print server for this bill.
		assertTrue(printServer.jobs.toString(), printServer.jobs.stream().noneMatch(j -> j.contains(bill)));
	}
}
