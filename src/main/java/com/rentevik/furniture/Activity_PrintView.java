/*
 * Runs the screen where a user picks a network print server, a printer on it and a print format,
 * then previews or prints one bill. The static Print stores the bill in intent extras and raises
 * FDataChanged. onStart reads the extras, maps the bill style to a format id and calls
 * init_parameters. That builds a new MyPrintSock, fills the server spinner (a selection connects)
 * and starts a loader thread whose format list reaches the UI through myhandler. Socket callbacks
 * toggle the buttons, fill the printer list, open the preview and route print-file bytes to the
 * Bluetooth or network printer screens. Selections are written to SQLiteFunction storage in onStop
 * and carried through instance state.
 */
package com.rentevik.furniture;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevik.furniture.CommonCls.TKeyValue;
import com.rentevik.furniture.CommonCls.TOuter;
import com.rentevik.furniture.MyPrintSock.IAfterConnect;
import com.rentevik.furniture.MyPrintSock.IAfterPreView;
import com.rentevik.furniture.MyPrintSock.IAfterPrint;
import com.rentevik.furniture.MyPrintSock.IAfterPrnFile;
import com.rentevik.furniture.MyPrintSock.IBeforeConnect;
import com.rentevik.furniture.MyPrintSock.IBeforePreView;
import com.rentevik.furniture.MyPrintSock.IBeforePrint;
import com.rentevik.furniture.MyPrintSock.IBeforePrnFile;
import com.rentevik.furniture.MyPrintSock.IGotImages;
import com.rentevik.furniture.MyPrintSock.IGotMsg;
import com.rentevik.furniture.MyPrintSock.IGotPrinterList;
import com.rentevik.furniture.MyPrintSock.IOnGotPrnFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IPrintViewDelegate so the Bluetooth and network printer screens it opens can call
 * back to reprint (myPrintViewPrint) or to report that they finished.
 */
public class Activity_PrintView extends BaseActivity implements IPrintViewDelegate {
	//
	static boolean FDataChanged; // 需要重新加载数据
	/**
	 * Static and set only by onRestoreInstanceState. onResume consumes it once and, if no socket
	 * exists, sets the screen up again: socket, servers (which connects) and formats.
	 */
	static boolean FDataRestored; // 已恢复状态
	/**
	 * Set by the static Print, so it is shared by every instance. It is told myPrintViewDone(1)
	 * after a normal print completes and after the Bluetooth or network screen reports done.
	 */
	static IModalViewDelegate FDelegate; // 代理
	/**
	 * Message code between Common_LoadDataThread and myhandler. arg1 carries th_Style, and arg2
	 * carries the step: 0 for start and 1 for finished.
	 */
	static final int MSGCOMMONLOADDATACODE = 1000; // 普通加载数据消息
	//
	FrameLayout page_title = null;
	ImageView title_backbtn = null; // 返回（退出）
	ImageView title_refreshbtn = null; // 刷新
	ProgressBar top_progressbar = null; // 状态进度
	Spinner printerserver_spinner = null; // 网络打印服务
	ImageView printerserver_button = null; // 指定打印服务
	Spinner printernames_spinner = null; // 指定打印机
	Spinner printformat_spinner = null; // 指定打印格式
	TextView button_close = null; // 退出
	TextView button_print = null; // 打印
	TextView button_preview = null; // 预览
	//
	MyPrintSock printsock = null; // 网络打印sock管理类
	/**
	 * Bill number, style and extension flag come from the Print intent extras, or from instance
	 * state after a restore. The same values are passed to every Print, PrintF and Preview call.
	 */
	String CurrentBillNo = ""; // 要打印的单据ID
	int CurrentBillStyle = 0; // 要打印的单据类型
	int CurrentExtFlag = 0; // 扩展编号
	String CurrentPrnServer = ""; // 当前打印服务
	/**
	 * Starts as one empty entry and is only written to and read back from the instance state
	 * bundle.
	 */
	String[] PrnServerNames = { "" }; // 打印服务名称
	/**
	 * Filled by refresh_prnserversContent from the stored content of the selected server. It is
	 * cleared to "" and 0 when that content has fewer than two entries, and it prefills the
	 * edit-server screen.
	 */
	String PrnServerIP = ""; // 打印服务器IP地址
	int PrnServerPort = 0; // 打印服务器端口号
	//
	String CurrentPrnName = ""; // 当前打印机
	/**
	 * Set from the socket's printer list, and set to null after a failed connect.
	 * refresh_printernames then shows a single empty entry.
	 */
	String[] PrinterNames = { "" }; // 打印机列表
	/**
	 * Derived from the bill style by GetBillStylePrnFmtID, and used as the key for loading format
	 * items and for the stored default item.
	 */
	int CurrentPrnFmtID = 0; // 当前打印格式
	/**
	 * Holds the keyName (MemberCode) of the selected format item. When it is not empty it
	 * overrides the stored default in selitem_printformat.
	 */
	String CurrentPrnFmtItemID = ""; // 当前打印格式
	/**
	 * Each entry holds MemberCode as keyName and MemberName as keyValue. The loader thread fills
	 * it, and it is bound to the format spinner only on the UI thread.
	 */
	List<TKeyValue> CurrentPrnFmtList = null; // 当前打印格式列表
	int PrintStyle = 0; // 打印方式：0=普通打印；1=蓝牙打印；2=网络打印；
	//
	private Dialog dig_prnserver = null; // 打印服务功能对话框
	private Dialog dig_printPopMenu = null; // 打印方式选择菜单
	/**
	 * Request codes for Activity_PrintGetServer. onActivityResult switches on them to either add
	 * or edit a server.
	 */
	final int PrnServerNew = 1000; // 新增服务器
	final int PrnServerEdit = 1001; // 修改服务器
	//
	MyThemeCls myThemeCls = null;
	//

	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the view is built here. Loading waits for onStart so that a reused instance brought
		// forward by Print also reloads.
		super.onCreate(savedInstanceState);
		//
		myThemeCls = new MyThemeCls(this, 0);
		SetMyView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		//
		if (FDataChanged) {
			// The flag is cleared before loading. onStart runs again after the preview or printer
			// screens return, and it must not reload then; only a new Print call raises the flag
			// again.
			FDataChanged = false;
			//
			Intent intent = getIntent();
			// Reads the intent that onNewIntent replaced, so a reordered existing instance picks
			// up the new bill.
			CurrentBillNo = intent.getStringExtra("BillNo");
			CurrentBillStyle = intent.getIntExtra("BillStyle", 0);
			CurrentExtFlag = intent.getIntExtra("ExtFlag", 0);
			// For example, BillStyle 3002 gives format id 3, while an unmapped style such as 57
			// passes through as 57.
			CurrentPrnFmtID = GetBillStylePrnFmtID(CurrentBillStyle); // 当前打印格式
			//
			init_parameters();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent); // a Print call for another bill brings this screen back with its own intent
	}

	@Override
	protected void onResume() {
		// After a restore, only a missing socket triggers a full setup. An instance that still has
		// its socket keeps its connection.
		super.onResume();
		//
		if (FDataRestored) {
			FDataRestored = false;
			if (null == printsock) {
				init_parameters();
			}
		}
	}

	@Override
	protected void onStop() {
		// Saving runs before super.onStop, so the server, printer and selected format item are
		// stored each time the screen leaves view.
		save_parameters();
		//
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The socket belongs to this activity and is closed only here or when init_printsock
		// replaces it.
		if (null != printsock) {
			printsock.SockClose();
		}
		//
		super.onDestroy();
	}

	@Override
	protected void myExit() {
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// 离开当前 activity 时，保存状态备用。
		outState.putString("BillNo", CurrentBillNo); // 单号
		outState.putInt("Style", CurrentBillStyle); // 单据类型
		outState.putInt("ExtFlag", CurrentExtFlag); // 扩展编号
		outState.putString("CurrentPrnServer", CurrentPrnServer);
		outState.putString("CurrentPrnName", CurrentPrnName);
		outState.putInt("CurrentPrnFmtID", CurrentPrnFmtID);
		outState.putString("CurrentPrnFmtItemID", CurrentPrnFmtItemID);
		// Each array is copied into a list under the same key that onRestoreInstanceState reads
		// back.
		try {
			// 打印服务
			ArrayList data = new ArrayList();
			for (String str : PrnServerNames) {
				data.add(str);
			}
			outState.putParcelableArrayList("PrnServerNames", data);
			// 打印机
			if (PrinterNames != null) {
				data = new ArrayList();
				for (String str : PrinterNames) {
					data.add(str);
				}
				outState.putParcelableArrayList("PrinterNames", data);
			}
			// 打印格式
			if (CurrentPrnFmtList != null) {
				data = new ArrayList();
				for (TKeyValue obj : CurrentPrnFmtList) {
					// Stores each TKeyValue in its getContain string form. onRestoreInstanceState
					// rebuilds it with new TKeyValue(String).
					data.add(obj.getContain());
				}
				outState.putParcelableArrayList("data_PrnFormat", data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads back the same keys that onSaveInstanceState writes. It sets FDataRestored so that
	 * onResume rebuilds the socket and refills the spinners.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// 保存过状态后，可以进行恢复。
		super.onRestoreInstanceState(savedInstanceState);
		//
		CurrentBillNo = savedInstanceState.getString("BillNo"); // 单号
		CurrentBillStyle = savedInstanceState.getInt("Style", 0); // 单据类型
		CurrentExtFlag = savedInstanceState.getInt("ExtFlag", 0); // 扩展编号
		CurrentPrnServer = savedInstanceState.getString("CurrentPrnServer");
		CurrentPrnName = savedInstanceState.getString("CurrentPrnName");
		CurrentPrnFmtID = savedInstanceState.getInt("CurrentPrnFmtID", 0);
		CurrentPrnFmtItemID = savedInstanceState.getString("CurrentPrnFmtItemID");
		try {
			// 打印服务
			ArrayList data = savedInstanceState.getParcelableArrayList("PrnServerNames");
			// A missing key leaves the field at its current value rather than clearing it.
			if (data != null) {
				int count = data.size();
				PrnServerNames = new String[count];
				for (int i = 0; i < count; i++) {
					String str = (String) data.get(i);
					PrnServerNames[i] = str;
				}
			}
			// 打印机
			data = savedInstanceState.getParcelableArrayList("PrinterNames");
			if (data != null) {
				int count = data.size();
				PrinterNames = new String[count];
				for (int i = 0; i < count; i++) {
					String str = (String) data.get(i);
					PrinterNames[i] = str;
				}
			}
			// 打印格式
			data = savedInstanceState.getParcelableArrayList("data_PrnFormat");
			if (data != null) {
				int count = data.size();
				CurrentPrnFmtList = new ArrayList<TKeyValue>();
				for (int i = 0; i < count; i++) {
					String str = (String) data.get(i);
					TKeyValue objkv = new TKeyValue(str);
					CurrentPrnFmtList.add(objkv);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//
		FDataRestored = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//
		switch (requestCode) {
		// A result is acted on only when data is returned and its "result" extra is true. The ip
		// and port come from Activity_PrintGetServer.
		case PrnServerNew: // 新增服务器
			if (null != data) {
				Bundle bunde = data.getExtras();
				if (bunde.getBoolean("result")) {
					String ip = bunde.getString("ip");
					int port = bunde.getInt("port");
					//
					prnservers_new(ip, port);
				}
			}
			break;
		case PrnServerEdit: // 修改服务器
			if (null != data) {
				Bundle bunde = data.getExtras();
				if (bunde.getBoolean("result")) {
					String ip = bunde.getString("ip");
					int port = bunde.getInt("port");
					//
					prnservers_edit(ip, port);
				}
			}
			break;
		}
	}

	//
	protected void SetMyView() {
		// A ScreenStyle of 3 or more selects the xlarge layouts. The spinner adapters below use
		// the same threshold.
		int layoutid = R.layout.printview;
		//
		if (myThemeCls.ScreenStyle >= 3) {
			layoutid = R.layout.printview_xlarge;
		}
		//
		ViewGroup viewgroup_content = (ViewGroup) this.getLayoutInflater().inflate(layoutid, null);
		//
		TextView title_text = (TextView) viewgroup_content.findViewById(R.id.title_text);
		// Tapping the title works as refresh: it reruns init_parameters, which rebuilds the
		// socket, the server list and the formats.
		title_text.setOnClickListener(new btn_onclick());
		top_progressbar = (ProgressBar) viewgroup_content.findViewById(R.id.top_progressbar);
		//
		printerserver_spinner = (Spinner) viewgroup_content.findViewById(R.id.printerserver_spinner);
		printerserver_button = (ImageView) viewgroup_content.findViewById(R.id.printerserver_button);
		printernames_spinner = (Spinner) viewgroup_content.findViewById(R.id.printernames_spinner);
		printformat_spinner = (Spinner) viewgroup_content.findViewById(R.id.printformat_spinner);
		button_close = (TextView) viewgroup_content.findViewById(R.id.button_close);
		button_print = (TextView) viewgroup_content.findViewById(R.id.button_print);
		button_preview = (TextView) viewgroup_content.findViewById(R.id.button_preview);
		//
		printerserver_button.setOnClickListener(new btn_onclick()); // 指定打印服务
		button_close.setOnClickListener(new btn_onclick()); // 退出
		button_preview.setOnClickListener(new btn_onclick()); // 预览
		button_print.setOnClickListener(new btn_onclick()); // 打印
		// A long press on print opens the print-style menu instead of printing.
		button_print.setOnLongClickListener(new btn_onlongclick()); // 打印菜单
		//
		this.setContentView(viewgroup_content);
	}

	/**
	 * Only 1 and 2 are kept; any other value, such as 5, becomes 0. For style 1 or 2 the button
	 * reads the print text, then a space, then the number, for example "... 2".
	 */
	private void setPrintStyle(int mystyle) {
		if (mystyle == 1 || mystyle == 2) {
			PrintStyle = mystyle;
			//
			String strprnstyle = getResources().getString(R.string.text_print) + " " + String.valueOf(PrintStyle);
			button_print.setText(strprnstyle);
			//
		} else {
			PrintStyle = 0;
			button_print.setText(R.string.text_print);
		}
	}

	private void print() {
		// Styles 1 and 2 ask for a print file with the Bluetooth or network record type. The same
		// code comes back in OnGotPrnFile and picks the Bluetooth or network printer screen.
		switch (PrintStyle) {
		case 1: // 蓝牙打印
			if (null != printsock) {
				printsock.PrintF(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtFlag, CurrentPrnName, Activity_PrintBluetooth.RECTYPE);
			}
			break;
		case 2: // 网络打印
			if (null != printsock) {
				printsock.PrintF(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtFlag, CurrentPrnName, Activity_PrintNetPrn.RECTYPE);
			}
			break;
		// Style 0 and any other value go to the server's own Print with the chosen printer name.
		default: // 普通打印
			if (null != printsock) {
				printsock.Print(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtFlag, CurrentPrnName);
			}
			break;
		}
	}

	// 加载数据消息处理
	Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				// The Handler is created while the activity is constructed, so it runs on the main
				// thread, and the loader thread's results touch views only here.
				switch (msg.what) {

				case MSGCOMMONLOADDATACODE: { // 普通加载数据
					// Only messages whose arg1 is 0 (th_Style 0) are handled; other arg1 values
					// fall through.
					if (msg.arg1 == 0) {
						int msgstep = msg.arg2;
						switch (msgstep) {
						case 0: { // 开始加载数据

							top_progressbar.setVisibility(View.VISIBLE);

						}
							break;
						case 1: { // 所有加载数据完成

							// The list filled on the loader thread is bound to the spinner only at
							// this point, followed by the default selection.
							setitems_printformat(CurrentPrnFmtList); // 填充打印格式
							//
							top_progressbar.setVisibility(View.INVISIBLE);
						}
							break;
						}
					}
				}
					break;

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Only th_Style 0 does work: it reports the start, loads the format items off the UI thread,
	 * then reports completion through myhandler.
	 */
	protected class Common_LoadDataThread extends Thread {
		public int th_Style = 0; // 处理类型
		public String th_StrArg1; // 字符串参数1
		public int th_IntArg1 = 0; // 整数参数1

		@Override
		public void run() {
			Message msg = null;

			if (th_Style == 0) { // 普通加载数据

				// The starter already raised this flag before start(); setting it again keeps it
				// raised for the length of run.
				Common_GetInitPara_Loadding = true;

				try {

					msg = myhandler.obtainMessage(MSGCOMMONLOADDATACODE);
					msg.arg1 = th_Style;
					msg.arg2 = 0; // 开始加载数据
					myhandler.sendMessage(msg);
					//
					getitems_printformat(); // 填充打印格式

					//
					msg = myhandler.obtainMessage(MSGCOMMONLOADDATACODE);
					msg.arg1 = th_Style;
					msg.arg2 = 1; // 所有加载数据完成
					myhandler.sendMessage(msg);

				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Cleared in finally so that a failed load does not block later refreshes.
					Common_GetInitPara_Loadding = false;
				}
			}
		}
	}

	/**
	 * Guards Thread_init_parameters so that only one loader thread runs at a time.
	 */
	boolean Common_GetInitPara_Loadding = false;

	// 重新获取相关资料
	private void init_parameters() {

		// 初始化打印Sock
		init_printsock();
		// 填充打印服务
		refresh_prnservers();
		// 开始加载数据
		Thread_init_parameters();
	}

	// 开始加载数据
	private void Thread_init_parameters() {

		// While a load is running this call does nothing, so repeated refresh taps do not start
		// parallel loads.
		if (!Common_GetInitPara_Loadding) {

			// With no network it only shows a toast and skips the format load. The socket and
			// server list were already reset by init_parameters.
			if (!CommonFunction.checkNetwork(this)) {

				Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();

				return;
			}

			try {
				Common_LoadDataThread mythread = new Common_LoadDataThread();
				mythread.th_Style = 0; // 普通加载数据
				// Raised before start() so that a second call made before run begins still sees a
				// load in progress.
				Common_GetInitPara_Loadding = true;
				mythread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// 保存参数
	private void save_parameters() {
		// 保存最新的打印服务
		save_prnserver_last();
		// 保存最新的打印格式
		save_prnformatid_last();
	}

	// 保存最新的打印服务
	private boolean save_prnserver_last() {
		// Stores the server name together with its printer name as one default pair.
		return SQLiteFunction.setPrintServerDef(CurrentPrnServer, CurrentPrnName);
	}

	// 保存最新的打印格式
	private boolean save_prnformatid_last() {
		// Kind 1 returns the keyName (MemberCode) of the spinner's current position, or "" when
		// nothing valid is selected.
		String formatitemid = getitem_printformatid(1); // 获取当前选定的打印格式
		return SQLiteFunction.setPrintFmtBodyDef(CurrentPrnFmtID, formatitemid);
	}

	// 保存打印样式
	private boolean save_printStyle() {
		return SQLiteFunction.setPrintStyle(PrintStyle);
	}

	// 填充打印服务
	private void refresh_prnservers() {
		// Prefers the in-memory server, which is also what a restore sets, and falls back to the
		// stored default when it is empty.
		String initprnserver = CurrentPrnServer;
		if (initprnserver.equals("")) {
			initprnserver = SQLiteFunction.getPrintServerDef();
		}
		//
		refresh_prnservers(initprnserver);
		// 上一次打印样式
		PrintStyle = SQLiteFunction.getPrintStyle(PrintStyle);
		setPrintStyle(PrintStyle);
	}

	// 填充打印服务，并提定选定某个服务器
	private void refresh_prnservers(String initprnserver) {
		// 刷新当前打印服务
		String[] mystrings = SQLiteFunction.getPrintServers();
		//
		int layoutid = android.R.layout.simple_spinner_item;
		if (myThemeCls.ScreenStyle >= 3) {
			layoutid = R.layout.common_spinner_xlarge;
		}
		//
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layoutid, android.R.id.text1, mystrings);
		//
		layoutid = android.R.layout.simple_spinner_dropdown_item;
		if (myThemeCls.ScreenStyle >= 3) {
			layoutid = R.layout.common_spinner_dropdown_xlarge;
		}
		//
		adapter.setDropDownViewResource(layoutid);
		//
		printerserver_spinner.setAdapter(adapter);
		// The listener is attached after the adapter. Each selection, including the setSelection
		// below, runs refresh_prnserversContent, which reconnects the socket.
		printerserver_spinner.setOnItemSelectedListener(new PrnSrvonItemSelectedListener());
		//
		if (!initprnserver.trim().equals("")) {
			int selindex = -1;
			// Takes the first entry that matches exactly and case-sensitively; with no match the
			// selection is left unchanged.
			for (int i = 0; i < mystrings.length; i++) {
				if (mystrings[i].equals(initprnserver)) {
					selindex = i;
					break;
				}
			}
			if (selindex >= 0 && selindex < mystrings.length) {
				printerserver_spinner.setSelection(selindex, true);
			}
		}
	}

	// 打印服务默认的IP和端口
	private void refresh_prnserversContent() {
		// 当前打印服务
		CurrentPrnServer = printerserver_spinner.getSelectedItem().toString().trim();
		// 当前打印服务的IP和端口
		String[] mystrings = SQLiteFunction.getPrintServerContent(CurrentPrnServer);
		// The content array holds the ip first and the port second. The port is parsed with 0
		// passed as the fallback, so "5288" gives 5288.
		if (null != mystrings && mystrings.length > 1) {
			PrnServerIP = mystrings[0];
			PrnServerPort = CommonFunction.ObjectToIntDef(mystrings[1], 0);
		} else {
			PrnServerIP = "";
			PrnServerPort = 0;
		}
		//
		if (null != printsock) {
			// The connect result arrives through OnBeforeConnect and OnAfterConnect, which were
			// set in init_printsock.
			printsock.Connect(PrnServerIP, PrnServerPort);
		}
	}

	// 新增网络打印服务
	private boolean prnservers_new(String ip, int port) {
		// 去掉危险字符
		ip = CommonFunction.ReplaceDangerCode(ip, true);
		// An ip that is empty after cleaning is rejected, and nothing is stored.
		if (ip.equals("")) {
			return false;
		}
		// 打印服务器名称
		String prnservername = ip + ":" + String.valueOf(port);
		//
		if (MySQLiteHelper.shareInstance().existsSQL(
				"select recno from " + CommonInfo.tb_prnserverpara + " where prnserver='" + prnservername + "'", null)) {
			refresh_prnservers(prnservername); // 把当前打印服务设置为指定的
			//
			Bundle bunde = new Bundle();
			String strinfo = getResources().getString(R.string.text_printserverexists);
			dialog_info(strinfo);
			//
			return false;
		}
		// 保存打印服务
		boolean result = SQLiteFunction.setPrintServerContent(prnservername, "", ip, String.valueOf(port), "");
		if (result) {
			refresh_prnservers(prnservername); // 把当前打印服务设置为指定的
		}
		//
		return result;
	}

	// 修改网络打印服务
	private boolean prnservers_edit(String ip, int port) {
		// 去掉危险字符
		ip = CommonFunction.ReplaceDangerCode(ip, true);
		if (ip.equals("")) {
			return false;
		}
		// 打印服务器名称
		String prnservername = ip + ":" + String.valueOf(port);
		// 保存打印服务
		boolean result = SQLiteFunction.setPrintServerContent(prnservername, CurrentPrnServer, ip, String.valueOf(port), "");
		if (result) {
			refresh_prnservers(prnservername); // 把当前打印服务设置为指定的
		}
		//
		return result;
	}

	// 删除网络打印服务
	private boolean prnservers_del() {
		// Deletes the server whose name is currently selected.
		return SQLiteFunction.delPrintServerContent(CurrentPrnServer);
	}

	// 填充打印机列表
	private void refresh_printernames() {
		// If no printer has been chosen, it uses the printer stored for the current server. After
		// a failed connect this restores the stored name even though the list is empty.
		if (CurrentPrnName.equals("")) {
			CurrentPrnName = SQLiteFunction.getPrintServerPrn(CurrentPrnServer); // 获取当前服务器绑定的打印机
		}
		//
		refresh_printernames(PrinterNames, CurrentPrnName);
	}

	// 填充打印机列表
	private void refresh_printernames(String[] data, String strinitvalue) {
		// A null list, as after a failed connect, is shown as a single empty entry.
		if (null == data) {
			data = new String[] { "" };
		}
		//
		int layoutid = android.R.layout.simple_spinner_item;
		if (myThemeCls.ScreenStyle >= 3) {
			layoutid = R.layout.common_spinner_xlarge;
		}
		//
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layoutid, android.R.id.text1, data);
		//
		layoutid = android.R.layout.simple_spinner_dropdown_item;
		if (myThemeCls.ScreenStyle >= 3) {
			layoutid = R.layout.common_spinner_dropdown_xlarge;
		}
		//
		adapter.setDropDownViewResource(layoutid);

		printernames_spinner.setAdapter(adapter);
		// The listener records the chosen printer name. setSelection below fires it for a matching
		// stored name.
		printernames_spinner.setOnItemSelectedListener(new PrinteronItemSelectedListener());
		//
		if (!strinitvalue.trim().equals("")) {
			int selindex = -1;
			for (int i = 0; i < data.length; i++) {
				if (data[i].equals(strinitvalue)) {
					selindex = i;
					break;
				}
			}
			if (selindex >= 0 && selindex < data.length) {
				printernames_spinner.setSelection(selindex, true);
			}
		}
	}

	// 初始化打印格式
	private void getitems_printformat() {
		// Loads the items for the format id derived from the current bill style.
		getitems_printformat(CurrentPrnFmtID);
	}

	// 初始化打印格式
	private void getitems_printformat(int printformatid) {
		// The list is reused and cleared in place. This runs on the loader thread, and the spinner
		// is rebound from it only after the finish message.
		if (CurrentPrnFmtList == null) {
			CurrentPrnFmtList = new ArrayList<TKeyValue>();
		} else {
			CurrentPrnFmtList.clear();
		}
		//
		if (printformatid > 0) {
			TOuter outer = DataFunction.M_GetItems_PrintFormat(printformatid);
			if (outer.r) {
				try {
					JSONObject jsonObject = new JSONObject(outer.s);
					// Expects {"Table":[{"MemberCode":...,"MemberName":...},...]}. A parse error
					// stops at the bad row and keeps the rows already added.
					JSONArray jsonArray = jsonObject.getJSONArray("Table");
					//
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject myJSONObject = jsonArray.getJSONObject(i);
						//
						TKeyValue objItemKV = new TKeyValue();
						objItemKV.keyName = myJSONObject.getString("MemberCode");
						objItemKV.keyValue = myJSONObject.getString("MemberName");
						CurrentPrnFmtList.add(objItemKV);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// 填充打印格式
	private void setitems_printformat(List<TKeyValue> data) {
		// An empty list leaves the spinner's previous adapter in place, but the default selection
		// still runs.
		if (data != null && data.size() > 0) {
			int myCount = data.size();
			String strar[] = new String[myCount];
			//
			for (int i = 0; i < myCount; i++) {
				strar[i] = data.get(i).keyValue;
			}
			//
			int layoutid = android.R.layout.simple_spinner_item;
			if (myThemeCls.ScreenStyle >= 3) {
				layoutid = R.layout.common_spinner_xlarge;
			}
			//
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layoutid, android.R.id.text1, strar);
			//
			layoutid = android.R.layout.simple_spinner_dropdown_item;
			if (myThemeCls.ScreenStyle >= 3) {
				layoutid = R.layout.common_spinner_dropdown_xlarge;
			}
			//
			adapter.setDropDownViewResource(layoutid);
			//
			printformat_spinner.setAdapter(adapter);
			printformat_spinner.setOnItemSelectedListener(new PrnFmtonItemSelectedListener());
		}
		// 选择打印格式
		selitem_printformat();
	}

	// 选择打印格式
	private void selitem_printformat() {
		// The in-memory item id wins over the stored default for this format id. If neither is
		// set, index 0 is selected.
		String formatid = SQLiteFunction.getPrintFmtBodyDef(CurrentPrnFmtID);
		if (!CurrentPrnFmtItemID.equals("")) {
			formatid = CurrentPrnFmtItemID;
		}
		if (!formatid.equals("")) {
			selitem_printformatbyid(formatid);
		} else {
			selitem_printformat(0);
		}
	}

	// 选择打印格式
	private void selitem_printformat(int index) {
		// An index outside the list is ignored, so an empty list changes nothing.
		if (CurrentPrnFmtList != null) {
			if (index >= 0 && index < CurrentPrnFmtList.size()) {
				printformat_spinner.setSelection(index, true);
			}
		}
	}

	// 选择打印格式
	private void selitem_printformatbyid(String prnformatbodyid) {
		if (CurrentPrnFmtList != null && prnformatbodyid != null && !prnformatbodyid.equals("")) {
			//
			int selindex = -1;
			for (int i = 0; i < CurrentPrnFmtList.size(); i++) {
				// Matches on keyName (MemberCode), not on the displayed name.
				if (CurrentPrnFmtList.get(i).keyName.equals(prnformatbodyid)) {
					selindex = i;
					break;
				}
			}
			if (selindex >= 0 && selindex < CurrentPrnFmtList.size()) {
				printformat_spinner.setSelection(selindex, true);
			}
		}
	}

	// 获取当前选定的打印格式 kind:0=名称；1=ID;
	private String getitem_printformatid(int kind) {
		String strret = "";
		//
		int selindex = printformat_spinner.getSelectedItemPosition();
		// Returns "" when nothing is selected or when the position is past the end of the list.
		if (selindex >= 0 && CurrentPrnFmtList != null && selindex < CurrentPrnFmtList.size()) {
			TKeyValue objkv = CurrentPrnFmtList.get(selindex);
			if (kind == 0) {
				strret = objkv.keyValue;
			} else {
				strret = objkv.keyName;
			}
		}
		return strret;
	}

	//

	private void init_printsock() {
		// 初始化打印类
		if (null != printsock) {
			printsock.SockClose();
		}
		printsock = new MyPrintSock(this);
		//
		printsock.setOnBeforeConnect(new IBeforeConnect() {
			public void OnBeforeConnect() {
				top_progressbar.setVisibility(View.VISIBLE);
				//
				button_print.setEnabled(false);
				button_preview.setEnabled(false);
			}
		});
		printsock.setOnAfterConnect(new IAfterConnect() {
			public void OnAfterConnect(boolean canuse) {
				//
				if (canuse) {
					button_print.setEnabled(true);
					button_preview.setEnabled(true);
				} else {
					PrinterNames = null;
					CurrentPrnName = "";
					//
					refresh_printernames();
				}
				//
				top_progressbar.setVisibility(View.INVISIBLE);
			}
		});
		printsock.setOnGotPrinterList(new IGotPrinterList() {
			public void OnGotPrinterList(String[] prnselist) {
				// A null list is ignored, and the earlier printer list stays.
				if (null != prnselist) {
					PrinterNames = prnselist;
					// 填充打印机列表
					refresh_printernames();
				}
			}
		});
		printsock.setOnGotMsg(new IGotMsg() {
			public void OnGotMsg(String my_msg) {
				Toast.makeText(Activity_PrintView.this, my_msg, Toast.LENGTH_SHORT).show();
			}
		});
		printsock.setOnGotImages(new IGotImages() {
			public void OnGotImages(List<Bitmap> data) {
				// The preview screen opens only when at least one page image arrived.
				if (null != data && data.size() > 0) {
					Activity_PrintPreview.showme(Activity_PrintView.this, data, Activity_PrintView.this);
				}
			}
		});
		printsock.setOnGotPrnFile(new IOnGotPrnFile() {
			public void OnGotPrnFile(byte[] mydata, int rectype) {
				// Only the Bluetooth and network record types are handled. Empty data and any other
				// rectype are ignored.
				if (null != mydata && mydata.length > 0) {
					switch (rectype) {
					// Bluetooth data goes to Activity_PrintBluetooth with this activity as its
					// delegate; its completion returns through myPrintBluetoothDone.
					case Activity_PrintBluetooth.RECTYPE: // 直接打印样式（蓝牙打印）
						Activity_PrintBluetooth.Print(Activity_PrintView.this, Activity_PrintView.this, mydata);

						break;
					case Activity_PrintNetPrn.RECTYPE: // 打印函数打印样式（网络打印）
						Activity_PrintNetPrn.Print(Activity_PrintView.this, Activity_PrintView.this, mydata);
						break;
					}
				}
			}
		});
		//
		printsock.setOnBeforePrint(new IBeforePrint() {
			public void OnBeforePrint() {
				progressbarShowHide(true);
				button_print.setEnabled(false);
			}
		});
		// Only the normal print path reports done to FDelegate here. Styles 1 and 2 report done
		// from the printer screens.
		printsock.setOnAfterPrint(new IAfterPrint() {
			public void OnAfterPrint() {
				button_print.setEnabled(true);
				progressbarShowHide(false);
				//
				String text = getResources().getString(R.string.text_printed);
				Toast toast_info = Toast.makeText(Activity_PrintView.this, text, Toast.LENGTH_SHORT);
				toast_info.show();
				if (FDelegate != null) FDelegate.myPrintViewDone(1);
			}
		});
		printsock.setOnBeforePreView(new IBeforePreView() {
			public void OnBeforePreView() {
				progressbarShowHide(true);
				button_preview.setEnabled(false);
			}
		});
		printsock.setOnAfterPreView(new IAfterPreView() {
			public void OnAfterPreView() {
				button_preview.setEnabled(true);
				progressbarShowHide(false);
			}
		});

		// The print-file callbacks for styles 1 and 2 lock and unlock the print button just as the
		// normal print does.
		printsock.setOnBeforePrnFile(new IBeforePrnFile() {
			public void OnBeforePrnFile() {
				progressbarShowHide(true);
				button_print.setEnabled(false);
			}
		});
		printsock.setOnAfterPrnFile(new IAfterPrnFile() {
			public void OnAfterPrnFile() {
				button_print.setEnabled(true);
				progressbarShowHide(false);
			}
		});
	}

	// top_progressbar Show/Hide
	private void progressbarShowHide(boolean visible) {
		if (visible) {
			top_progressbar.setVisibility(View.VISIBLE);
		} else {
			top_progressbar.setVisibility(View.INVISIBLE);
		}
	}

	// 信息提示对话框
	private void dialog_info(String my_msg) {
		// Shows a one-button notice that can only be closed by its button, not by touching
		// outside.
		CustomDialog.Builder myDialog = new CustomDialog.Builder(this);
		//
		myDialog.setTitle(R.string.text_notice);
		myDialog.setMessage(my_msg);
		//
		myDialog.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		//
		Dialog mydialog = myDialog.create();
		mydialog.setCanceledOnTouchOutside(false);
		mydialog.show();
	}

	// 删除打印服务对话框
	private void dialog_prnserver_del() {
		// Captures the name when the dialog opens, so the delete acts on the server named in the
		// message.
		final String currentPrnServer = CurrentPrnServer;
		if (currentPrnServer.equals("")) {
			return;
		}
		String message = getResources().getString(R.string.text_printviewtip1) + " " + currentPrnServer;

		CustomDialog.Builder myMSGDialog = new CustomDialog.Builder(this);

		myMSGDialog.setTitle(R.string.text_delete);
		myMSGDialog.setMessage(message);

		myMSGDialog.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 删除打印服务
				if (!prnservers_del()) {
					String strinfo = getResources().getString(R.string.text_printviewtip3);
					dialog_info(strinfo);
					return;
				}
				//
				refresh_prnservers(currentPrnServer);
				//
				dialog.dismiss();
			}

		});
		//
		myMSGDialog.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// 显示菜单
		Dialog myDialog = myMSGDialog.create();
		myDialog.setCanceledOnTouchOutside(false);
		myDialog.show();
	}

	// 打印服务功能对话框
	private void dialog_prnserver() {
		// The order of these items must match the positions in the switch: 0 adds, 1 edits, 2
		// deletes.
		CharSequence[] items = { getResources().getString(R.string.text_printservernew), getResources().getString(R.string.text_printserveredit),
				getResources().getString(R.string.text_printserverdel) };
		CustomDialogItems.Builder bdlg = new CustomDialogItems.Builder(this);
		bdlg.setCenter(true);
		bdlg.setItems(items, new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 关闭
				dialog_prnserver_close();
				//
				switch (position) {
				case 0: { // 新增
					Intent myintent = new Intent(Activity_PrintView.this, Activity_PrintGetServer.class);
					myintent.putExtra("ip", "");
					// A new server starts with an empty ip and port 5288, while an edit is
					// prefilled with the current server's ip and port.
					myintent.putExtra("port", 5288);
					//
					startActivityForResult(myintent, PrnServerNew);
				}
					break;
				case 1: { // 修改
					Intent myintent = new Intent(Activity_PrintView.this, Activity_PrintGetServer.class);
					myintent.putExtra("ip", PrnServerIP);
					myintent.putExtra("port", PrnServerPort);
					//
					startActivityForResult(myintent, PrnServerEdit);
				}
					break;
				case 2: { // 删除
					dialog_prnserver_del();
				}
					break;
				default:
					break;
				}
			}

		});
		//
		bdlg.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// 显示菜单
		dig_prnserver = bdlg.create();
		dig_prnserver.setCanceledOnTouchOutside(false);
		dig_prnserver.show();
	}

	// 关闭打印服务菜单
	private void dialog_prnserver_close() {
		if (dig_prnserver != null) {
			dig_prnserver.dismiss();
		}
	}

	// 打印方式选择菜单
	private void dialog_printPopMenu() {
		// Positions map to styles: 0 is normal, 1 is Bluetooth, 2 is network.
		CharSequence[] items = { getResources().getString(R.string.text_normalprint), getResources().getString(R.string.text_bluetoothprint),
				getResources().getString(R.string.text_netprint) };
		CustomDialogItems.Builder bdlg = new CustomDialogItems.Builder(this);
		bdlg.setCenter(true);
		bdlg.setItems(items, new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 关闭对话
				dialog_printPopMenu_close();
				//
				switch (position) {
				case 1: // 蓝牙打印
				{
					setPrintStyle(1);
					// The style is saved at once, so refresh_prnservers restores it the next time
					// the screen loads.
					save_printStyle(); // 保存打印样式
				}
					break;
				case 2: // 网络打印
				{
					setPrintStyle(2);
					save_printStyle(); // 保存打印样式
				}
					break;
				// Position 0, or any position not listed above, selects normal printing.
				default: // 普通打印
				{
					setPrintStyle(0);
					save_printStyle(); // 保存打印样式
				}
					break;
				}
			}

		});
		//
		bdlg.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// 显示菜单
		dig_printPopMenu = bdlg.create();
		dig_printPopMenu.setCanceledOnTouchOutside(false);
		dig_printPopMenu.show();
	}

	// 关闭打印方式选择菜单
	private void dialog_printPopMenu_close() {
		if (dig_printPopMenu != null) {
			dig_printPopMenu.dismiss();
		}
	}

	// 获取单据类型对应的默认打印格式
	private int GetBillStylePrnFmtID(int BillStyle) {
		int r = 0;
		//
		int istyle = BillStyle;
		//
		switch (istyle) {
		case 3001: {
			r = 2; // 送货单
		}
			break;
		case 3002: {
			r = 3; // 退货单
		}
			break;
		case 3003: {
			r = 9; // 考勤记录
		}
			break;
		case 3007: {
			r = 15; // 预售整单
		}
			break;
		case 3014: {
			r = 63; // 月结打印
		}
			break;
		default: {
			r = istyle;
		}
			break;
		}
		//
		return r;
	}

	// 按钮长按事件处理类
	class btn_onlongclick implements OnLongClickListener {
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.button_print: { // 浮动菜单（打印方式：蓝牙/普通/网络）
				dialog_printPopMenu();
			}
				break;
			}
			// consumed, so the click that ends the press does not print as well
			return true;
		}
	}

	// 按钮点击事件处理类
	class btn_onclick implements OnClickListener {
		/**
		 * One handler dispatches on view id. A separate instance is attached to each view, but
		 * none of them hold state.
		 */
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_text: { // 刷新

				init_parameters(); // 重新获取相关资料
			}
				break;
			case R.id.printerserver_button: { // 打印服务功能

				// 打印服务功能对话框
				dialog_prnserver();
			}
				break;
			case R.id.button_close: {
				myExit(); // 关闭
			}
				break;
			case R.id.button_preview: { // 预览

				if (null != printsock) {
					// Preview takes the same arguments as normal printing. Its pages come back
					// through OnGotImages.
					printsock.Preview(CurrentPrnFmtID, CurrentPrnFmtItemID, CurrentBillNo, CurrentExtFlag, CurrentPrnName);
				}
			}
				break;
			case R.id.button_print: { // 打印

				print();
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A server selection reloads that server's ip and port and reconnects the socket.
	 */
	class PrnSrvonItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			refresh_prnserversContent();

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	class PrinteronItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			// Stores the trimmed printer name, which every later print and preview call passes on.
			CurrentPrnName = printernames_spinner.getSelectedItem().toString()
					.trim();

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	class PrnFmtonItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			// 当前打印格式
			CurrentPrnFmtItemID = getitem_printformatid(1);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Rejects a style of 0 or less and an empty bill number. Otherwise it raises FDataChanged,
	 * stores the delegate and starts or reorders the screen so that onStart loads the new bill.
	 */
	public static void Print(Context context, IModalViewDelegate delegate,
			String billNo, int billStyle, int extFlag) {
		//
		if (billStyle <= 0 || billNo.equals(""))
			return;
		//
		FDataChanged = true;
		//
		FDelegate = delegate;
		//
		Intent intent = new Intent(context, Activity_PrintView.class);
		// These extra keys are the ones onStart reads.
		intent.putExtra("BillNo", billNo);
		intent.putExtra("BillStyle", billStyle);
		intent.putExtra("ExtFlag", extFlag);
		//
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // 防止重复创建Activity
		//
		context.startActivity(intent);
	}

	/**
	 * Called by the Bluetooth or network printer screen to print again. It reruns print with the
	 * current style and ignores rectype.
	 */
	@Override
	public void myPrintViewPrint(int rectype) {
		print();
	}

	@Override
	public void myPrintBluetoothDone(int rectype) {
		// Forwards completion from the Bluetooth screen as done(1), just as a normal print does.
		if (FDelegate != null) FDelegate.myPrintViewDone(1);
	}

	@Override
	public void myPrintNetPrnDone(int rectype) {
		// Forwards completion from the network printer screen as done(1).
		if (FDelegate != null) FDelegate.myPrintViewDone(1);
	}

}
