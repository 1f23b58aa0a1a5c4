/*
 * Sends raw bytes to a network printer over a TCP socket and keeps the blocking work off the
 * calling thread. Connect and Print each start a Common_LoadDataThread that does the socket work
 * and posts before/after messages to myhandler. The handler then runs the finishing step and the
 * callback on the thread that built this object. The shared flags ConnectPrinter_Loadding and
 * ConnectPrinter_Closing stop a second connect, print or background close from starting while one
 * is running. Callers must Connect and wait for OnAfterConnect(true) before calling Print, since
 * Print does nothing without a connected socket.
 */
package com.rentevik.furniture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class MyPrinterSock {
	Context context = null;
	Handler handler = null;
	
	/**
	 * Progress hooks; every one is called through the null-checked wrappers below, so the callback
	 * may be null.
	 */
	public static interface IMyPrinterSockCallback{
		void OnLastErrorChanged(String errmsg);
		void OnBeforeConnect();
		void OnAfterConnect(boolean rest);
		
		void OnBeforePrint();
		void OnAfterPrint();
	}
	
	public String PrnServerIP = "";
	public int PrnServerPort = 9100;
	
	/**
	 * True from the moment a connect or send thread is launched until its finally block; Print and
	 * Connect bail out on it, and the threaded close waits on it.
	 */
	boolean ConnectPrinter_Loadding = false;
	boolean ConnectPrinter_Closing = false;
	Socket socket = null;
	
	IMyPrinterSockCallback callback = null;
	
	private void OnError(String errmsg)
	{
		if(callback!=null)
		{
			callback.OnLastErrorChanged(errmsg);
		}
	}
	
	private void OnBeforeConnect()
	{
		if(callback!=null)
		{
			callback.OnBeforeConnect();
		}
	}
	
	private void AfterConnect(boolean rest)
	{
		if(callback!=null)
		{
			callback.OnAfterConnect(rest);
		}
	}
	
	private void OnBeforePrint()
	{
		if(callback!=null)
		{
			callback.OnBeforePrint();
		}
	}
	
	private void OnAfterPrint()
	{
		if(callback!=null)
		{
			callback.OnAfterPrint();
		}
	}
	
	public MyPrinterSock(Context ctx,Handler h,IMyPrinterSockCallback cb)
	{
		this.context = ctx;
		this.handler = h;
		this.callback = cb;
	}
	
	public void Print(byte[] ByteArr)
	{
		OnBeforePrint();
		Thread_SendToPrinter(ByteArr);
	}
	
	/**
	 * isConnected stays true after close, so the isClosed check is what marks a closed socket as
	 * not ready.
	 */
	public boolean SockIsReady()
	{
		if(socket!=null && socket.isConnected() && !socket.isClosed())
		{
			return true;
		}
		return false;
	}
	
	public void Connect(String host,int port)
	{
		if(host.trim().equals(""))
			return;
		PrnServerIP = host;
		// Ports of 1000 or less keep the previous value, so Connect(host, 80) still uses 9100 if
		// no other port was set.
		PrnServerPort = (port>1000) ? port : PrnServerPort;
		ConnectDo();
	}
	
	private void ConnectDo()
	{
		if(ConnectPrinter_Loadding)return;
		if(context!=null && !CommonFunction.checkNetwork(context))
		{ 
			Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		
		OnBeforeConnect();
		if(!PrnServerIP.equals("") && PrnServerPort>0)
		{
			try
			{
				Common_LoadDataThread th = new Common_LoadDataThread();
				th.th_Style = 1000;
				// Set before start so that a second Connect, or a Print issued before the thread
				// runs, is already rejected by the guard above.
				ConnectPrinter_Loadding = true;
				th.start();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				OnError(ex.getMessage());
			}
		}
	}
	
	private void ConnectPrinter_Begin()
	{		
		try
		{
			// Drops any previous socket first, so socket is always null here and a fresh Socket is
			// made for every connect.
			SockCloseDo(false);
			if(socket==null)
			{
				socket = new Socket();
			}
			String rest_ip = ServerUrlCls.shareInstance().chkUrlDdns(PrnServerIP);
			InetSocketAddress socketAddr = new InetSocketAddress(rest_ip, PrnServerPort);			
			// Blocks up to 5000 ms; a failure is reported through OnLastErrorChanged and leaves
			// the socket unconnected.
			socket.connect(socketAddr, 5000);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			OnError(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			OnError(e.getMessage());
		}
	}
	
	private void ConnectPrinter_End()
	{
		// Runs on the handler thread after the connect thread ends. Success is judged only by the
		// socket's connected state, since errors were already caught in ConnectPrinter_Begin.
		if(socket!=null && socket.isConnected())
		{
			AfterConnect(true);
		}
		else{
			AfterConnect(false);
			if(context!=null)
				Toast.makeText(context,MyApplication.getInstance().getResources().getString(R.string.text_printsocktip4),Toast.LENGTH_SHORT).show();
		}
	}
	
	public void SockClose(boolean is_thread)
	{
		if(is_thread == false)
		{
			SockCloseDo(false);
		}
		else{
			if(ConnectPrinter_Closing) return;
			
			try
			{
				Common_LoadDataThread th = new Common_LoadDataThread();
				th.th_Style = 4000;
				th.start();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				OnError(ex.getMessage());
			}
		}
	}
	
	private void SockCloseDo(boolean is_thread)
	{
		if(is_thread)
		{
			int i = 0;
			// Waits at most 10 × 300 ms = 3 s for a running connect or send to finish before
			// closing; an interrupt ends the wait early and the close still happens.
			while(ConnectPrinter_Loadding && i<10)
			{
				try {
					Thread.sleep(300);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
		try
		{
			if(socket!=null && !socket.isClosed())
			{
				socket.close();
			}
			if(socket!=null)
			{
				socket = null;
			}		
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	private void Thread_SendToPrinter(byte[] ByteArr)
	{
		// A print requested while connecting, or while another print is sending, is dropped.
		if(ConnectPrinter_Loadding)return;
		if(context!=null && !CommonFunction.checkNetwork(context))
		{ 
			Toast.makeText(context, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		if(socket==null || !socket.isConnected()) return;
		try
		{
			Common_LoadDataThread th = new Common_LoadDataThread();
			th.th_Style = 3000;
			th.th_ByteArg1 = ByteArr;
			th.start();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			OnError(ex.getMessage());
		}
	}
	
	private void SendToPrinter_Begin(byte[] ByteArr)
	{
		DataOutputStream dos = null;
		try {
			// Writes the whole array in one call on the background thread. Errors go to
			// OnLastErrorChanged, and the after-print message is still posted by the thread's
			// finally block.
			dos = new DataOutputStream(socket.getOutputStream());
			dos.write(ByteArr, 0, ByteArr.length);
			dos.close();			
		} 
		catch (Exception e) {
			e.printStackTrace();
			OnError(e.getMessage());
		}
	}
	
	private void SendToPrinter_End()
	{
		OnAfterPrint();
	}
	
	/**
	 * Background worker: th_Style picks the job (1000 connect, 3000 send, 4000 close) and
	 * th_ByteArg1 carries the bytes to send.
	 */
	protected class Common_LoadDataThread extends Thread{ 
		public int th_Style;
		public String th_StrArg1;
		public byte[] th_ByteArg1;
		
		public void run() {	
			switch(th_Style)
			{
				case 1000:
					ConnectPrinter_Loadding = true;
					try {
				        Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE,0,0);
				        myhandler.sendMessage(msg);
						
						ConnectPrinter_Begin();
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
					finally
					{
						// Cleared before the after-message is posted, so a callback that prints
						// right after connecting is not rejected by the busy check.
						ConnectPrinter_Loadding = false;
						Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE,0,1);
						myhandler.sendMessage(msg);
					}
					break;
				case 3000:
					ConnectPrinter_Loadding = true;
					try {
				        Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE,2,0);
				        myhandler.sendMessage(msg);
						
						SendToPrinter_Begin(th_ByteArg1);
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
					finally
					{
						ConnectPrinter_Loadding = false;
						Message msg = myhandler.obtainMessage(MSGCOMMONPRINTCODE,2,1);
						myhandler.sendMessage(msg);
					}
					break;
				case 4000:
					ConnectPrinter_Closing = true;
					try
					{
						SockCloseDo(true);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally{
						ConnectPrinter_Closing = false;
					}
					break;
			}
		}
	}
	
	
	final static int MSGCOMMONPRINTCODE = 1001;
	final static int REQUEST_ENBLE_BT = 1000;
	@SuppressLint("HandlerLeak")
	Handler myhandler = new Handler()
	{
	    @Override  
	    public void handleMessage(Message msg) {   			
	    	try
	    	{
		    	switch (msg.what) {
		    	case MSGCOMMONPRINTCODE:
		    		switch(msg.arg1)
		    		{
		    		case 0:
		    			if(msg.arg2==1)
		    			{
		    				ConnectPrinter_End();
		    			}
		    			break;
		    		case 1:
		    			break;
					case 2:
						if(msg.arg2==1)
						{
							SendToPrinter_End();
						}
						break;
		    		}
		    		break;
		    	}
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	        super.handleMessage(msg);  
	    }  
	};
}
