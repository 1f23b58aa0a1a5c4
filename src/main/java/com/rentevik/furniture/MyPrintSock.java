/*
 * Talks to a print server over one TCP socket: it connects, sends print, preview and print-file
 * commands, and listens for framed replies that it routes to listeners set by the caller. Each
 * network step runs on a Common_LoadDataThread chosen by th_Style and reports back through
 * myhandler messages, so listener callbacks run on the handler's thread. Commands are built from
 * the Current* fields and CommonInfo user data. Printing may first pass a print-count check
 * through DataFunction, and a "PRINTED" reply starts a count increment. Connect must succeed
 * first: sending returns early without a connected socket, and listening starts only after a
 * connection.
 */
package com.rentevik.furniture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 打印服务器通信类
 */
public class MyPrintSock {
	/**
	 * The context is used for toasts and network checks; when it is null, the Thread_* starters
	 * skip the network check.
	 */
	public MyPrintSock(Context context) {
		this.context = context;
	}

	//region Fields
	public Context context = null;
	/**
	 * Set by Connect(String,int); Connect() starts nothing while the IP is empty or the port is
	 * not positive.
	 */
	public String PrnServerIP = "";
	public int PrnServerPort = 0;
	/**
	 * The Current* fields hold the last print request, reused by the no-argument Print, PrintF and
	 * Preview and by the print-count check and increment.
	 */
	public String CurrentPrnName = "";
	public int CurrentPrnFmtID = 0;
	public String CurrentPrnFmtBodyID = "";
	public String CurrentPrnBillNo = "";
	public int CurrentPrnStyle = 0;
	/**
	 * Only PrintF sets this; it is handed to the print-file listener as prnCode.
	 */
	public int CurrentStyleId = 0;

	/**
	 * Each flag is set when its worker thread starts and cleared in that thread's finally block,
	 * and its starter returns early while the flag is set. ConnectPrintServer_Loadding is shared
	 * by the connect and send threads, so one blocks the other.
	 */
	boolean ConnectPrintServer_Loadding = false;
	boolean ListenPrintServer_Loadding = false;
	boolean CheckPrintNumber_Loadding = false;
	boolean AddPrintNumber_Loadding = false;

	/**
	 * For MSGCOMMONPRINTCODE, arg1 is the stage (0 connect, 1 listen, 2 send, 3 server reply); for
	 * the two count codes, arg1 is 0 at start and 1 when done, and arg2 carries the result.
	 */
	static final int MSGCOMMONPRINTCODE = 1001;
	static final int MSGCHECKPRINTNUMCODE = 1002;
	static final int MSGADDPRINTNUMCODE = 1003;

	/**
	 * Loop condition of ListenPrintServer_Run; SockClose clears it to stop the loop.
	 */
	boolean socketlistenenable = false;
	Socket socket = null;
	/**
	 * Size field parsed from the latest <block> header.
	 */
	int socketRecDataSize = 0;
	/**
	 * Width of fixed framing: outgoing command tags are padded to 16 chars, incoming <block>
	 * headers take 16 bytes, reply command tags take 16 chars, and the "</block>" tail is PREMAX/2
	 * = 8 bytes.
	 */
	int PREMAX = 16;

	//region Event Interface
	//打印-前
	public interface IBeforePrint {
		void OnBeforePrint();
	}
	IBeforePrint iBeforePrint =null;
	public void setOnBeforePrint(IBeforePrint iBeforePrint) {
		this.iBeforePrint = iBeforePrint;
	}
	//打印-后
	public interface IAfterPrint {
		void OnAfterPrint();
	}
	IAfterPrint iAfterPrint =null;
	public void setOnAfterPrint(IAfterPrint iAfterPrint) {
		this.iAfterPrint = iAfterPrint;
	}
	//检测打印份数失败
	public interface ICheckPrintFailed {
		void OnCheckPrintFailed();
	}
	ICheckPrintFailed iCheckPrintFailed =null;
	public void setOnCheckPrintFailed(ICheckPrintFailed iCheckPrintFailed) {
		this.iCheckPrintFailed = iCheckPrintFailed;
	}
	//预览-前
	public interface IBeforePreView {
		void OnBeforePreView();
	}
	IBeforePreView iBeforePreView =null;
	public void setOnBeforePreView(IBeforePreView iBeforePreView) {
		this.iBeforePreView = iBeforePreView;
	}
	//预览-后
	public interface IAfterPreView {
		void OnAfterPreView();
	}
	IAfterPreView iAfterPreView =null;
	public void setOnAfterPreView(IAfterPreView iAfterPreView) {
		this.iAfterPreView = iAfterPreView;
	}
	//生成打印文件-前
	public interface IBeforePrnFile {
		void OnBeforePrnFile();
	}
	IBeforePrnFile iBeforePrnFile =null;
	public void setOnBeforePrnFile(IBeforePrnFile iBeforePrnFile) {
		this.iBeforePrnFile = iBeforePrnFile;
	}
	//生成打印文件-后
	public interface IAfterPrnFile {
		void OnAfterPrnFile();
	}
	IAfterPrnFile iAfterPrnFile =null;
	public void setOnAfterPrnFile(IAfterPrnFile iAfterPrnFile) {
		this.iAfterPrnFile = iAfterPrnFile;
	}
	//连接-前
	public interface IBeforeConnect {
		void OnBeforeConnect();
	}
	IBeforeConnect iBeforeConnect =null;
	public void setOnBeforeConnect(IBeforeConnect iBeforeConnect) {
		this.iBeforeConnect = iBeforeConnect;
	}
	//连接-后
	public interface IAfterConnect {
		/**
		 * result is true when the socket reports connected after the connect attempt.
		 */
		void OnAfterConnect(boolean result);
	}
	IAfterConnect iAfterConnect =null;
	public void setOnAfterConnect(IAfterConnect iAfterConnect) {
		this.iAfterConnect = iAfterConnect;
	}
	//发送命令到打印服务器完成后
	public interface IAfterSendToPrintServer {
		void OnAfterSendToPrintServer(String sendInfo);
	}
	IAfterSendToPrintServer iAfterSendToPrintServer =null;


	//收到打印机列表
	public interface IGotPrinterList {
		/**
		 * Receives the comma-split printer names from a [PRNLST] reply.
		 */
		void OnGotPrinterList(String[] prnList);
	}
	IGotPrinterList iGotPrinterList =null;
	public void setOnGotPrinterList(IGotPrinterList iGotPrinterList) {
		this.iGotPrinterList = iGotPrinterList;
	}

	//收到图片
	public interface IGotImages {
		void OnGotImages(List<Bitmap> imgList);
	}
	IGotImages iGotImages =null;
	public void setOnGotImages(IGotImages iGotImages) {
		this.iGotImages = iGotImages;
	}

	//收到消息
	public interface IGotMsg {
		void OnGotMsg(String msg);
	}
	IGotMsg iOnGotMsg =null;
	public void setOnGotMsg(IGotMsg iOnGotMsg) {
		this.iOnGotMsg = iOnGotMsg;
	}

	//收到PDFByte
	public interface IOnGotPrnFile {
		/**
		 * prnCode receives CurrentStyleId, not a value from the server.
		 */
		void OnGotPrnFile(byte[] myBuf, int prnCode);
	}
	IOnGotPrnFile iOnGotPrnFile =null;
	public void setOnGotPrnFile(IOnGotPrnFile iOnGotPrnFile) {
		this.iOnGotPrnFile = iOnGotPrnFile;
	}

	private void  OnBeforePrint(){
		if (iBeforePrint!=null)
			iBeforePrint.OnBeforePrint();
	}

	/**
	 * Fired when the server answers [MSG] PRINTED; the count increment thread starts even when no
	 * listener is set.
	 */
	private void  OnAfterPrint(){
		Thread_AddPrintNumber();//增减已打印的份数
		if (iAfterPrint!=null) {
			iAfterPrint.OnAfterPrint();
		}
	}

	/**
	 * Fired when the count check result is anything other than 0.
	 */
	private void OnCheckPrintFailed(){
		if (iCheckPrintFailed!=null) {
			iCheckPrintFailed.OnCheckPrintFailed();
		}
	}

	private void  OnBeforePreView(){
		if (iBeforePreView!=null) {
			iBeforePreView.OnBeforePreView();
		}
	}

	private void  OnAfterPreView(){
		if (iAfterPreView!=null) {
			iAfterPreView.OnAfterPreView();
		}
	}

	private void  OnBeforePrnFile(){
		if (iBeforePrnFile!=null) {
			iBeforePrnFile.OnBeforePrnFile();
		}
	}

	private void  OnAfterPrnFile(){
		if (iAfterPrnFile!=null) {
			iAfterPrnFile.OnAfterPrnFile();
		}
	}

	private void  OnBeforeConnect(){
		if (iBeforeConnect!=null) {
			iBeforeConnect.OnBeforeConnect();
		}
	}

	private void  AfterConnect(boolean result){
		if (iAfterConnect!=null) {
			iAfterConnect.OnAfterConnect(result);
		}
	}



	private void OnGotPrinterList(String[] prnlist){
		if (iGotPrinterList!=null) {
			iGotPrinterList.OnGotPrinterList(prnlist);
		}
	}

	private void OnGotImages(List<Bitmap> imgList){
		if (iGotImages!=null) {
			iGotImages.OnGotImages(imgList);
		}
	}

	private void OnGotMsg(String msg){
		if (iOnGotMsg!=null) {
			iOnGotMsg.OnGotMsg(msg);
		}
	}

	private void OnGotPrnFile(byte[] myBuf){
		if (iOnGotPrnFile!=null) {
			iOnGotPrnFile.OnGotPrnFile(myBuf,CurrentStyleId);
		}
	}
	//endregion

	//**************common print begin***********************
	public void Print(int fmtID,String bodyID,String billNo,int prnStyle,String prnName) {
		// Stores the request so later no-argument calls and the count check use the same values;
		// mode 0 is a real print.
		CurrentPrnFmtID = fmtID;
		CurrentPrnFmtBodyID = bodyID;
		CurrentPrnBillNo = billNo;
		CurrentPrnStyle = prnStyle;
		CurrentPrnName = prnName;
		Print(0);
	}
	/**
	 * Reprints with whatever Current* values were stored last.
	 */
	public void Print() {
		Print(0);
	}
	/**
	 * Mode 2 asks the server for a print file, which arrives as a [PRNF] reply.
	 */
	public void PrintF(int fmtID,String bodyID,String billNo,int prnStyle,String prnName,int styleId) {
		CurrentPrnFmtID = fmtID;
		CurrentPrnFmtBodyID = bodyID;
		CurrentPrnBillNo = billNo;
		CurrentPrnStyle = prnStyle;
		CurrentPrnName = prnName;
		CurrentStyleId = styleId;
		Print(2);
	}
	public void PrintF() {
		Print(2);
	}
	/**
	 * Mode 1 previews; a preview never runs the count check.
	 */
	public void Preview(int fmtID,String bodyID,String billNo,int prnStyle,String prnName) {
		CurrentPrnFmtID = fmtID;
		CurrentPrnFmtBodyID = bodyID;
		CurrentPrnBillNo = billNo;
		CurrentPrnStyle = prnStyle;
		CurrentPrnName = prnName;
		Print(1);
	}
	public void Preview() {
		Print(1);
	}


	private void Print(int mode) {// 0:print 1:preview 2:printf
		switch (mode) {
		case 0:
			// When IsPopedomedB(741) returns false, the count check runs first, and PrintDoIt runs
			// only if that check returns 0; otherwise the command is sent at once.
			if (!CommonFunction.IsPopedomedB(741)) {
				Thread_CheckPrintNumber(0);// 检测此次打印件数----------start
			} else {
				PrintDoIt(0);// 不检测打印次数---------start
			}
			break;
		case 1:
			PrintDoIt(1);
			break;
		case 2:
			if (!CommonFunction.IsPopedomedB(741)) {
				Thread_CheckPrintNumber(2);// 检测此次打印件数----------start
			} else {
				PrintDoIt(2);// 不检测打印次数---------start
			}
			break;
		}
	}

	/**
	 * Builds and sends one command. Its tag is padded with '0' to PREMAX chars: "[PRINT]" has 7
	 * chars and gets 9 zeros, "[PREVIEWB]" gets 6, and "[PRINTF]" gets 8.
	 */
	private void PrintDoIt(int mode) {
		String m_Style = "[PRINT]";
		switch (mode) {
		case 1:
			m_Style = "[PREVIEWB]";
			break;
		case 2:
			m_Style = "[PRINTF]";
			break;
		}
		String tmp = "";
		for (int i = 0; i < PREMAX - m_Style.length(); i++) {
			tmp += "0";
		}
		m_Style += tmp;
		// Single-quoted key/value text. String values go through base64EnCode, PopedomXml is
		// inserted as is, and numeric values fall back to "-1" through ObjectToStrDef.
		String m_BodyStr = "{"+"'ServerStyle':'0',"+
				"'ServerUrl':'"	+ CommonFunction.base64EnCode(CommonInfo.server_fullurl) + "',"
				+ "'UserID':'" + CommonFunction.base64EnCode(CommonInfo.userInfo.userId) + "',"
				+ "'Pwd':'" + CommonFunction.base64EnCode(CommonInfo.userInfo.userPwd) + "',"
				+ "'UserName':'" + CommonFunction.base64EnCode(CommonInfo.userInfo.userName) + "',"
				+ "'DataBase':'" + CommonFunction.base64EnCode(CommonInfo.userInfo.dataBase) + "',"
				+ "'PopedomXml':'" + CommonInfo.userInfo.popedomXml + "',"
				+ "'TopGroupID':'" + CommonFunction.ObjectToStrDef(CommonInfo.userInfo.topGroupID, "-1") + "',"
				+ "'UserToken':'" + CommonFunction.base64EnCode(CommonInfo.userInfo.userToken) + "',"
				+ "'PrnFmtID':'" + CommonFunction.ObjectToStrDef(CurrentPrnFmtID, "-1") + "',"
				+ "'MemberCode':'" + CommonFunction.base64EnCode(CurrentPrnFmtBodyID) + "',"
				+ "'BillNo':'" + CommonFunction.base64EnCode(CurrentPrnBillNo) + "',"
				+ "'PrtStyle':'" + CommonFunction.ObjectToStrDef(CurrentPrnStyle, "-1") + "',"
				+ "'PrinterName':'" + CommonFunction.base64EnCode(CurrentPrnName) + "'," + "}";
		// No separator follows the tag; the fixed 16-char width marks where the body starts.
		String sendstr = m_Style + m_BodyStr;
		// The before-callbacks fire on the caller's thread. They fire even when
		// Thread_SendToPrintServer then returns without sending.
		if (mode == 0) {
			OnBeforePrint();
		} else if (mode == 1) {
			OnBeforePreView();
		} else if (mode == 2) {
			OnBeforePrnFile();
		}
		Thread_SendToPrintServer(sendstr);
	}
	/**
	 * Stored before the busy check, so a request made while a check is running changes the mode
	 * used when that check finishes.
	 */
	int CheckPrintMode = 0; // 检测打印次数通过后的打印方式：0 打印，2 取打印文件
	private void Thread_CheckPrintNumber(int mode) {
		CheckPrintMode = mode;
		if (CheckPrintNumber_Loadding)
			return;
		if (context!=null && !CommonFunction.checkNetwork(context)) {
			Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Common_LoadDataThread th = new Common_LoadDataThread();
			// th_Style 4000 selects the count-check branch of the worker thread.
			th.th_Style = 4000;
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the worker thread. It returns ret.i2 when the call succeeded with ret.i == 0,
	 * otherwise -1. For example, i2 = 0 lets printing go on, and i2 = 3 blocks it with the first
	 * tip.
	 */
	private int CheckPrintNumber_begin() {
		CommonCls.TOuter ret = DataFunction.M_GetPrintNumber(CurrentPrnFmtID, CurrentPrnBillNo);
		if (ret.r && ret.i == 0) {
			return ret.i2;
		} else {
			return -1;
		}
	}
	/**
	 * Runs on the handler thread. 0 proceeds with CheckPrintMode; a positive value shows tip1 and
	 * a negative value (a failed call) shows tip2, and both then fire OnCheckPrintFailed.
	 */
	private void CheckPrintNumber_end(int msg) {
		if (msg == 0) {
			PrintDoIt(CheckPrintMode);
		} else {
			if (msg > 0) {
				Toast.makeText(context,
						MyApplication.getInstance().getResources().getString(R.string.text_printsocktip1),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context,
						MyApplication.getInstance().getResources().getString(R.string.text_printsocktip2),
						Toast.LENGTH_SHORT).show();
			}
			OnCheckPrintFailed();
		}
	}

	private void Thread_AddPrintNumber() {
		if (AddPrintNumber_Loadding)
			return;
		if (context!=null && !CommonFunction.checkNetwork(context)) {
			Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Common_LoadDataThread th = new Common_LoadDataThread();
			// th_Style 5000 selects the increment branch.
			th.th_Style = 5000;
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns ret.i on success, -1 otherwise; the result reaches AddPrintNumber_end.
	 */
	private int AddPrintNumber_begin() {
		CommonCls.TOuter ret = DataFunction.M_AddPrintNumber(CurrentPrnFmtID, CurrentPrnBillNo);
		if (ret.r) {
			return ret.i;
		} else {
			return -1;
		}
	}
	/**
	 * Takes the increment result and does nothing with it.
	 */
	private void AddPrintNumber_end(int msg) {
	}
	//**************common print end***************************

	public void SockClose() {
		// Clearing the flag and sleeping one second gives the listener loop time to see the flag
		// and leave, since it checks it once per one-second pass. The sleep blocks whichever
		// thread calls this.
		socketlistenenable = false;
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
			// Nulling lets the connect step build a new Socket, because a closed java.net.Socket
			// cannot connect again.
			if (socket != null) {
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//**************Connect begin*****************************
	public void Connect(String serverIP,int serverPort) {
		// A blank IP or a port of zero or less is ignored, and the stored address is left
		// unchanged.
		if (serverIP.trim().equals("") || serverPort <= 0)
			return;
		PrnServerIP = serverIP;
		PrnServerPort = serverPort;
		Connect();
	}
	public void Connect() {
		if (ConnectPrintServer_Loadding)
			return;
		if (context!=null && !CommonFunction.checkNetwork(context)) {
			Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		// Fires before the address check, so it can fire when nothing starts; AfterConnect then
		// never follows.
		OnBeforeConnect();
		if (PrnServerIP.equals("") || PrnServerPort <= 0)
			return;
		try {
			Common_LoadDataThread th = new Common_LoadDataThread();
			th.th_Style = 1000;
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the worker thread. It closes any old socket, resolves the host through chkUrlDdns
	 * and connects with a 5000 ms timeout. Failures are only printed; the end step decides from
	 * isConnected.
	 */
	private void ConnectPrintServer_Begin() {
		try {
			SockClose();
			if (socket == null) {
				socket = new Socket();
			}
			String ip=ServerUrlCls.shareInstance().chkUrlDdns(PrnServerIP);
			InetSocketAddress socketAddress = new InetSocketAddress(ip, PrnServerPort);
			socket.connect(socketAddress, 5000);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the handler thread once the connect attempt returns. Listening starts before the
	 * success callback.
	 */
	private void ConnectPrintServer_End() {
		if (socket != null && socket.isConnected()) {
			Thread_ListenPrintServer();// 连接成功后打开监听。
			AfterConnect(true);
		} else {
			AfterConnect(false);
			if (context != null) {
				Toast.makeText(context,
						MyApplication.getInstance().getResources().getString(R.string.text_printsocktip3),
						Toast.LENGTH_SHORT).show();
			}
		}
	}//**************connect end*****************************


	//**************Listen begin*****************************
	//开启线程监听
	private void Thread_ListenPrintServer() {
		if (ListenPrintServer_Loadding)
			return;
		if (context!=null && !CommonFunction.checkNetwork(context)) {
			Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Common_LoadDataThread th = new Common_LoadDataThread();
			// th_Style 2000 runs the receive loop on its own thread for as long as the loop lasts.
			th.th_Style = 2000;
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//监听
	private void ListenPrintServer_Run() {
		// Polls available() about once a second and reads that many bytes. Each read is checked
		// for a "<block>" header at its start and a "</block>" tail at its end. Body bytes are
		// kept as ISO-8859-1 strings in ptrReceiveData, and when a tail is seen the array is
		// posted to the handler.
		try {


			DataInputStream dis = null;
			if (socket != null && socket.isConnected() && !socket.isInputShutdown()) {
				dis = new DataInputStream(socket.getInputStream());
			}
			int count = 0;
			String[] ptrReceiveData = new String[5];
			String tmp = "";
			socketlistenenable = true;
			while (socketlistenenable) {
				if (socket == null || !socket.isConnected()) {
					break;
				}
				if (socket.isInputShutdown()) {
					break;
				}
				int _ava = dis.available();
				if (_ava > 0) {
					byte[] buff = new byte[_ava];
					dis.read(buff, 0, _ava);
					if (_ava == 0) {// 暂时没有数据可读取
						Thread.sleep(1000);
						continue;
					}
					//判断包头
					boolean blnHead = false;
					// A header is recognised only when one read holds at least 16 bytes. Bytes 0
					// to 14 are decoded, and the 8 chars after "<block>" hold the size; for
					// example "<block>    2048" gives 2048. A header resets the slot array to 3
					// slots and count to 0.
					if (_ava >= PREMAX) {
						tmp = new String(buff, 0, PREMAX - 1, "UTF-8");
						if (tmp.length() > 7 && tmp.substring(0, 7).equals("<block>")) {
							blnHead = true;
							socketRecDataSize = CommonFunction.ObjectToIntDef(tmp.substring(7, PREMAX - 1).trim(), 0);
							ptrReceiveData = new String[3];
							count = 0;
						}
					}
					//判断包尾
					boolean blnTail = false;
					// The last 8 bytes of this read must equal "</block>".
					if (_ava >= PREMAX/2) {
						tmp = new String(buff, _ava - PREMAX/2, PREMAX/2, "UTF-8");
						if (tmp.length() >= PREMAX/2 && tmp.equals("</block>")) {
							blnTail = true;
						}
					}
					// 包尾可能被拆到两次读取中：把上一段的末尾与本次数据拼接后再判断
					if (_ava > 0 && _ava < PREMAX/2 && count > 0 && ptrReceiveData[count - 1] != null
							&& ptrReceiveData[count - 1].length() > 0) {
						// Example: the previous slot ends in "</bl" and this 4-byte read is
						// "ock>". The joined text's last 8 chars are "</block>", so the tail flag
						// is set; the body length then works out negative, so nothing from this
						// read is stored.
						String prevData = ptrReceiveData[count - 1];
						int myMax = PREMAX/2;
						if (prevData.length() < myMax) {
							myMax = prevData.length();
						}
						tmp = prevData.substring(prevData.length() - myMax);
						tmp = tmp.trim() + new String(buff, 0, _ava, "UTF-8");
						if (tmp.length() >= PREMAX/2) {
							tmp = tmp.substring(tmp.length() - PREMAX/2, tmp.length());
							if (tmp.equals("</block>")) {
								blnTail = true;
							}
						}
					}
					// These counts strip the framing from the stored slice. For example, a
					// 100-byte read with both header and tail stores 76 bytes starting at offset
					// 16.
					int _blockHeadByte = 0;
					if (blnHead) {
						_blockHeadByte = PREMAX;
					}
					int _blockTailByte = 0;
					if (blnTail) {
						_blockTailByte = PREMAX/2;
					}
					int _blockBodyByte = _ava - _blockHeadByte - _blockTailByte;
					if (_blockBodyByte>0) {
						// Grows the array three slots at a time once every slot is used.
						if (count == ptrReceiveData.length) ptrReceiveData = Arrays.copyOf(ptrReceiveData, count + 3);
						// one char per byte, so a binary print file keeps its bytes; text is decoded as UTF-8 where it is read
						ptrReceiveData[count] = new String(buff, _blockHeadByte, _blockBodyByte, "ISO-8859-1");
						count++;
					}
					if (blnTail) {
						// Posts only when the first slot holds text. The handler receives the same
						// array object, not a copy.
						if (ptrReceiveData[0].length() > 0) {
							//交给handle处理。
							Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 1, 1);
							msg.obj = ptrReceiveData;
							myhandler.sendMessage(msg);
						}
					}
				}
				// The one-second pause runs on every pass, so a reply can wait up to a second
				// before it is noticed.
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void ListenPrintServer_Process(Object objArgs1) {
		// Runs on the handler thread. It joins the slots, trims the first 16 chars into a command
		// tag and decodes the rest by tag. When the listen thread ends, the finish message carries
		// no obj, so m_Str stays empty and nothing happens.
		try {

			String[] ptrReceiveData = (String[]) objArgs1;
			String m_Str = "";
			if (ptrReceiveData != null && ptrReceiveData.length > 0) {
				m_Str = ptrReceiveData[0];
				// Joining stops at the first null slot, so slots that were grown but never filled
				// are ignored.
				for (int i = 1; i < ptrReceiveData.length && ptrReceiveData[i] != null; i++) m_Str += ptrReceiveData[i];
			}
			if (m_Str.length() >= PREMAX) {
				String tmp = m_Str.substring(0, PREMAX);
				int _blockHeadByte = PREMAX;
				String Cmd0 = tmp.trim();
				if (Cmd0.equals("[MSG]")) {//MSG
					// The chars are turned back into their original bytes with ISO-8859-1 and then
					// decoded as UTF-8. "PRINTED" becomes a stage-3, arg2 = 1 message, which fires
					// OnAfterPrint.
					m_Str = new String(m_Str.substring(_blockHeadByte).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
					if (m_Str.equals("PRINTED")) {
						Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 3, 1);
						myhandler.sendMessage(msg);
					} else {
						OnGotMsg(m_Str);
					}
				} else if (Cmd0.equals("[PRNF]")) {//PDF
					// The message is queued, so OnAfterPrnFile runs only after this method, and
					// with it OnGotPrnFile, has returned.
					Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 3, 3);
					myhandler.sendMessage(msg);
					// The ISO-8859-1 round trip gives back the exact bytes received after the
					// 16-char tag.
					int pdflen = m_Str.length() - _blockHeadByte;
					byte[] pdfbytes = new byte[pdflen];
					System.arraycopy(m_Str.getBytes(StandardCharsets.ISO_8859_1),_blockHeadByte,pdfbytes,0,pdflen);
					OnGotPrnFile(pdfbytes);
				} else if (Cmd0.equals("[IMG]")) {// IMG 一张图片
					// Everything after the tag is one base64 image; if decoding gives no bitmap,
					// no callback fires.
					String sbase64 = m_Str.substring(_blockHeadByte);
					Bitmap bitmap = base64StringToBitmap(sbase64);
					if (bitmap != null) {
						List<Bitmap> imgList = new ArrayList<>();
						imgList.add(bitmap);
						OnGotImages(imgList);
					}
				} else if (Cmd0.equals("[IMGS]")) {// IMG 多张图片
					// Layout: a 16-char tag, a 16-char length L, L chars of comma-separated image
					// sizes, then the base64 images back to back. For example, with sizes
					// "120,80", L = 6, the first image starts at 16+16+6 = 38 and runs 120 chars,
					// and the second takes the next 80. The queued message fires OnAfterPreView
					// after the images are delivered.
					Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, 3, 2);
					myhandler.sendMessage(msg);
					int _pos = _blockHeadByte;
					String _head = m_Str.substring(_pos, _pos + PREMAX);// 图片大小列表的长度
					_pos += PREMAX;
					int _ImgMaxCount = CommonFunction.ObjectToIntDef(_head.trim(), 0);
					_head = m_Str.substring(_pos, _pos + _ImgMaxCount);// 每个图片大小

					String[] Sizes = _head.split(",");// 每个图片大小
					List<Bitmap> imgList = new ArrayList<>();
					int Len = Sizes.length;
					_pos += _ImgMaxCount;
					for (int i = 0; i < Len; i++) {
						// A size of zero or an unparseable size is skipped without moving _pos.
						int imgLen = CommonFunction.ObjectToIntDef(Sizes[i], 0);
						if (imgLen > 0) {
							// Reads from the slot array, with the offset counted across trimmed
							// slots, rather than from m_Str.
							String sbase64 = GetStrFromArr(ptrReceiveData, _pos, imgLen);
							Bitmap bitmap = base64StringToBitmap(sbase64);
							if (bitmap != null) {
								imgList.add(bitmap);
							}
							_pos += imgLen;
						}
					}
					if (imgList.size() > 0) {
						OnGotImages(imgList);
					}
				} else if (Cmd0.equals("[PRNLST]")) {// 收到打印机列表返回
					// Printer names are decoded as UTF-8 and split on commas; an empty list still
					// gives a one-element array holding "".
					m_Str = new String(m_Str.substring(_blockHeadByte).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					String[] prnArr = m_Str.split(",");
					if (prnArr != null && prnArr.length > 0) {
						String[] prnLst = new String[prnArr.length];
						for (int index = 0; index < prnArr.length; index++) {
							prnLst[index] = prnArr[index];
						}
						OnGotPrinterList(prnLst);
					}
				}
			}
		} catch (Exception ex) {
			// Any parsing error is shown as a toast along with its message.
			ex.printStackTrace();
			Toast toast = Toast.makeText(context,
					"错误:" + ex.getMessage(),
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	/**
	 * Walks the trimmed slots and subtracts the length of each whole slot skipped from offset. For
	 * example, with slot lengths 10 and 20, offset 12 and count 5 return chars 2 to 6 of the
	 * second slot. A span that crosses slots is stitched together, and a shorter string comes back
	 * if the data runs out.
	 */
	private String GetStrFromArr(String[] ptrReceiveData, int offset, int count) {
		String result = "";
		for (String strk : ptrReceiveData) {
			String str = strk == null ? "" : strk.trim();
			int strLen = str.length();
			if (str != null && strLen > 0) {
				if (offset < strLen) {
					int kcount = strLen - offset;
					if (count <= kcount) {
						return result + str.substring(offset, count + offset);
					} else {
						result += str.substring(offset);
						count = count - kcount;
						offset = 0;
					}
				} else {
					offset = offset - strLen;
				}
			}
		}
		return result;
	}
	/**
	 * BitmapFactory gives null for bytes it cannot decode; invalid base64 throws instead, which
	 * shows a toast and also returns null.
	 */
	private Bitmap base64StringToBitmap(String img) {
		Bitmap bitmap = null;
		try {
			byte[] pic_byte = Base64.decode(img, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(pic_byte, 0, pic_byte.length);
		} catch (Exception ex) {
			Toast toast = Toast.makeText(context,
					"解码失败:" + ex.getMessage(),
					Toast.LENGTH_SHORT);
			toast.show();
		}
		return bitmap;
	}
	//**************listen end*******************************

	//**************send begin*******************************
	//th_StrArg1 为 打印命令
	private void Thread_SendToPrintServer(String th_StrArg1) {
		// Shares the connect flag, and returns without any callback when the socket is missing or
		// not connected.
		if (ConnectPrintServer_Loadding)
			return;
		if (context!=null && !CommonFunction.checkNetwork(context)) {
			Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		if (socket == null || !socket.isConnected()) {
			return;
		}
		try {
			Common_LoadDataThread th = new Common_LoadDataThread();
			th.th_Style = 3000;
			th.th_StrArg1 = th_StrArg1;

			th.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A new autoflushing writer is made for each send, and println ends the command with the line
	 * separator. The writer is not closed, since closing it would close the socket's output
	 * stream.
	 */
	private void SendToPrintServer_Begin(String sendstr) {
		// 向服务端发送数据
		try {
			OutputStream os = socket.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			PrintWriter pw = new PrintWriter(new BufferedWriter(osw), true);
			pw.println(sendstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the handler thread with the exact text that was sent.
	 */
	private void SendToPrintServer_End(String sendstr) {
		if (iAfterSendToPrintServer != null) {
			iAfterSendToPrintServer.OnAfterSendToPrintServer(sendstr);
		}
	}
	//**************send end*******************************

	protected class Common_LoadDataThread extends Thread {
		/**
		 * Selects the job: 1000 connect, 2000 listen, 3000 send, 4000 count check, 5000 count
		 * increment.
		 */
		public int th_Style;
		public String th_StrArg1;
		public int th_IntArg1;

		@Override
		public void run() {
			// Each branch sets its flag, posts a start message (arg2 0), runs the blocking work,
			// posts a finish message (arg2 1) and clears the flag in finally. The stage arg1 =
			// th_Style/1000 - 1 maps 1000 to 0, 2000 to 1 and 3000 to 2.
			if (th_Style == 1000) {
				// 打印服务器连接
				ConnectPrintServer_Loadding = true;
				try {
					Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, th_Style / 1000 - 1, 0);
					myhandler.sendMessage(msg);
					ConnectPrintServer_Begin();
					Message msg2 = myhandler.obtainMessage(MSGCOMMONPRINTCODE, th_Style / 1000 - 1, 1);
					myhandler.sendMessage(msg2);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ConnectPrintServer_Loadding = false;
				}
			} else if (th_Style == 2000) {
				// 打印服务器监听
				ListenPrintServer_Loadding = true;
				try {
					Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, th_Style / 1000 - 1, 0);
					myhandler.sendMessage(msg);
					ListenPrintServer_Run();
					Message msg2 = myhandler.obtainMessage(MSGCOMMONPRINTCODE, th_Style / 1000 - 1, 1);
					myhandler.sendMessage(msg2);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ListenPrintServer_Loadding = false;
				}
			} else if (th_Style == 3000) {
				// 向打印服务器发送命令
				ConnectPrintServer_Loadding = true;
				try {
					Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE, th_Style / 1000 - 1, 0);
					myhandler.sendMessage(msg);
					SendToPrintServer_Begin(th_StrArg1);
					Message msg2 = myhandler.obtainMessage(MSGCOMMONPRINTCODE, th_Style / 1000 - 1, 1);
					msg2.obj = th_StrArg1;
					myhandler.sendMessage(msg2);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					ConnectPrintServer_Loadding = false;
				}
			}else if (th_Style == 4000){
				//检测此次打印,是否超了打印次数
				CheckPrintNumber_Loadding = true;
				try {
					Message msg = myhandler.obtainMessage(MSGCHECKPRINTNUMCODE, 0, 0);
					myhandler.sendMessage(msg);
					int intret = CheckPrintNumber_begin();
					// arg2 carries the check result that CheckPrintNumber_end acts on.
					Message msg2 = myhandler.obtainMessage(MSGCHECKPRINTNUMCODE, 1, intret);
					myhandler.sendMessage(msg2);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					CheckPrintNumber_Loadding = false;
				}
			}else if (th_Style == 5000){
				//打印完成,增减已打印的次数。
				AddPrintNumber_Loadding = true;
				try {
					Message msg = myhandler.obtainMessage(MSGADDPRINTNUMCODE, 0, 0);
					myhandler.sendMessage(msg);
					int intret = AddPrintNumber_begin();
					Message msg2 = myhandler.obtainMessage(MSGADDPRINTNUMCODE, 1, intret);
					myhandler.sendMessage(msg2);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					AddPrintNumber_Loadding = false;
				}
			}
		}

	}

	/**
	 * Built without a Looper argument, so it runs on the looper of the thread that created this
	 * object; all listener callbacks and toasts from worker results run there. Exceptions thrown
	 * by callbacks are caught and printed.
	 */
	@SuppressLint("HandlerLeak")
	Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
			switch (msg.what) {
			case MSGCOMMONPRINTCODE:
				switch (msg.arg1) {
				case 0:// 0：连接打印服务器
					if (msg.arg2 == 1) {
						ConnectPrintServer_End();
					}
					break;
				case 1:// 1：监听打印服务器
					if (msg.arg2 == 1) {
						ListenPrintServer_Process(msg.obj);// 这里注意 有退出监听的情况。
					}
					break;
				case 2:// 2：向打印服务器发送命令
					if (msg.arg2 == 1) {
						String sendstr = CommonFunction.ObjectToStrDef(msg.obj, "");
						SendToPrintServer_End(sendstr);
					}
					break;
				// Stage 3 is posted only by ListenPrintServer_Process: arg2 1 follows PRINTED, 2
				// follows [IMGS] and 3 follows [PRNF].
				case 3:// 3：打印服务器返回消息
					switch(msg.arg2) {
						case 1:
							OnAfterPrint();
							break;
						case 2:
							OnAfterPreView();
							break;
						case 3:
							OnAfterPrnFile();
							break;
					}
					break;
				}
				break;
			case MSGCHECKPRINTNUMCODE:
				// Start messages (arg1 0) carry no result and are skipped.
				if (msg.arg1 != 1)
					break;
				CheckPrintNumber_end(msg.arg2);
				break;
			case MSGADDPRINTNUMCODE:
				if (msg.arg1 != 1)
					break;
				AddPrintNumber_end(msg.arg2);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			super.handleMessage(msg);
		}

	};

}
