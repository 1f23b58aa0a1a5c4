/*
 * Prints one bill on a Bluetooth printer. Print stores the caller's delegate and a reload flag in
 * static fields, then brings this screen forward with the bill number, bill style and extra flag
 * as extras. onStart uses that flag once: it maps the bill style to a print-format id and, after
 * the Bluetooth permission check, creates the MyBluetooth link, restores the saved printer and
 * loads the format list on a worker thread. The print button starts a second worker that fetches
 * the template and the bill data and builds the command text. The worker posts to myhandler, which
 * encodes and sends the text on the UI thread. onStop closes the link and saves the chosen printer
 * and format item.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the picker delegate so Activity_Bluetooth can return the chosen device through
 * OnGetBluetoothDevice.
 */
public class Activity_Bluetooth_Print extends Activity implements Activity_Bluetooth.IGetBluetoothDelegate {
	ProgressBar top_progressbar = null;
	TextView text_device;
	Spinner printformat_spinner = null;
	
	MyThemeCls myThemeCls;

	/**
	 * Message codes for myhandler. MSGPRNRSULT carries text in obj and shows it as a toast; the
	 * other two use arg1 and arg2 to mark work phases.
	 */
	static final int MSGPRNRSULT = 1000;
	static final int MSGCOMMONLOADDATACODE = 1001;
	static final int MSGPRINTACODE = 1002;
	
	/** 回调代码 */  
	static final int REQUEST_CODE_Permissions = 2000; 
	
	/**
	 * Static, so Print can set it before an instance exists. onStart clears it, so bill extras are
	 * read and data is reloaded once per Print call, not on every return to the foreground, such
	 * as after the printer picker closes.
	 */
	static boolean FDataChanged = false;
	
	/**
	 * Static and shared by every instance; it is told when MyBluetooth reports a finished send.
	 */
	static IModalViewDelegate FDelegate = null;
	/**
	 * Returns without opening the screen when BillStyle is zero or negative or BillNo is empty.
	 * BillNo must not be null, because equals is called on it.
	 */
	public static void Print(final Context context, IModalViewDelegate delegate,String BillNo,int BillStyle,int ExtFlag){
		if (BillStyle<=0||BillNo.equals("")){
			return;
		}
		
		FDataChanged = true;
    	FDelegate = delegate;
		Intent intent=new Intent(context, Activity_Bluetooth_Print.class);
    	intent.putExtra("BillNo", BillNo);
    	intent.putExtra("BillStyle", BillStyle);
    	intent.putExtra("ExtFlag", ExtFlag);
		// With this flag an existing instance is moved to the front instead of a new one being
		// created, so the extras are handled in onStart rather than onCreate.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myThemeCls = new MyThemeCls(this);
		SetMyView();

	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent); // a Print call for another bill brings this screen back with its own intent
    }

    @Override  
    protected void onStart() {  
    	super.onStart();
		if (FDataChanged){
			FDataChanged = false;
			Intent intent = this.getIntent();
			
			CurrentBillNo = intent.getStringExtra("BillNo");
			CurrentBillStyle = intent.getIntExtra("BillStyle", 0);
			CurrentExtFlag = intent.getIntExtra("ExtFlag", 0);
			// Bill style is turned into the format id that both the format list and the template
			// lookup use.
			CurrentPrnFmtID = GetBillStylePrnFmtID(CurrentBillStyle);

			// Style 1 runs the permission check before any Bluetooth work.
			init_parameters(1);
        }
     }

    
    @Override  
    protected void onStop() {  
    	// The link is closed on every stop. A new one is made only by init_parameters: from
    	// onStart after a Print call, from the permission result, or from a tap on the title.
    	if (myBluetooth!=null){
    		myBluetooth.close();
    	}
    	
    	// Persists the printer name and the selected format item so the next opening preselects
    	// them.
    	save_parameters();
    	
    	super.onStop();
     }
  
    //调用返回函数
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries init with style 0, which skips the permission check, whatever the grant results
        // are.
        if (requestCode == REQUEST_CODE_Permissions) {
        	init_parameters(0);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
	/*
	 * 改变视图
	 */
	protected void SetMyView(){
		LayoutInflater inflater = getLayoutInflater();  
    	int aScreenStyle = myThemeCls.ScreenStyle;

		ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.activity_bluetooth_print, null);
        
    	TextView txtTitle = (TextView)mainView.findViewById(R.id.title_text);
    	// Tapping the title reloads the printer and the format list through init_parameters(1).
    	txtTitle.setOnClickListener(new btn_onclick());

    	top_progressbar = (ProgressBar)mainView.findViewById(R.id.top_progressbar);
    	text_device = (TextView)mainView.findViewById(R.id.text_device);
    	printformat_spinner = (Spinner)mainView.findViewById(R.id.printformat_spinner);
    	
    	ImageView btn_getdevice = (ImageView)mainView.findViewById(R.id.btn_getdevice);
    	btn_getdevice.setOnClickListener(new btn_onclick());

    	TextView btn_close = (TextView)mainView.findViewById(R.id.btn_close);
    	TextView btn_print = (TextView)mainView.findViewById(R.id.btn_print);
    	btn_close.setOnClickListener(new btn_onclick());
    	btn_print.setOnClickListener(new btn_onclick());
    	
    	setContentView(mainView);
	}
	
	/**
	 * One instance is made per view, and all of them share this switch on the view id.
	 */
	class btn_onclick implements View.OnClickListener {

		public btn_onclick() {  
		}
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.btn_close:
			    	finish();
			    	break;
				case R.id.btn_getdevice:
			        Activity_Bluetooth.showMe(Activity_Bluetooth_Print.this,Activity_Bluetooth_Print.this);
			    	break;
				case R.id.btn_print:
					printBegin();
			    	break;
				case R.id.title_text:
					init_parameters(1);
					break;
			}
		}
	}
	
	MyBluetooth myBluetooth = null;
	BluetoothDevice bluetoothDevice = null; 
	
	private void init_myBluetooth(){
		// myhandler is passed in so MyBluetooth can post MSGSENDDONE back here. Of the callbacks,
		// only the error one acts, by showing the error text.
		myBluetooth = new MyBluetooth(this, myhandler, new MyBluetooth.IMyBluetoothCallback() {
			@Override
			public void OnSearchBegin() {}
			@Override
			public void OnSearchEnd() {}
			@Override
			public void OnReceiverFound(int aReceiverFoundStyle, BluetoothDevice Device) {
			}
			@Override
			public void OnBondStateChanged(BluetoothDevice Device) {}
			@Override
			public void OnLastErrorChanged(String aLastError) {
				Toast.makeText(Activity_Bluetooth_Print.this, aLastError, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Only the device name is stored, so getCurrentPrint must find the device again by name.
	 */
	private void saveCurrentPrint(){
		if (bluetoothDevice==null || bluetoothDevice.getName()==null){
			return;
		}
		
		SQLiteFunction.setBluetoothPrint(bluetoothDevice.getName());
	}
	
	private void getCurrentPrint(){
		if (myBluetooth==null){
			return;
		}
		
		// The stored name is looked up among the link's devices. setCurrentPrive ignores a null
		// result, so the label stays unchanged when the printer is not found.
		String aPrintName = SQLiteFunction.getBluetoothPrint();
		if (aPrintName!=""){
			BluetoothDevice Device = myBluetooth.getDevicesByName(aPrintName);
			setCurrentPrive(Device);
		}
	}
	
  	@Override
  	public void OnGetBluetoothDevice(BluetoothDevice Device) {
  		setCurrentPrive(Device);
  	}
  	
  	/**
  	 * Ignores null or unnamed devices. Otherwise it records the device, shows its name and closes
  	 * any open print connection on the link.
  	 */
  	private void setCurrentPrive(BluetoothDevice Device){
  		if (Device==null || Device.getName()==null){
			return;
		}

  		bluetoothDevice = Device;
  		
		text_device.setText(bluetoothDevice.getName());
		
		if (myBluetooth!=null){
			myBluetooth.printClose();
		}
  	}
	
  	private void printBegin(){
		// Printing needs a chosen printer; without one the toast asks the user to select it.
		if (bluetoothDevice==null){
			Toast.makeText(this, "请选择打印机", Toast.LENGTH_SHORT).show();
			return;
		}
		
		//生成打印数据
		Thread_getPrintData();
		
  	}
  	
  	/**
  	 * 创建取打印数据线程
  	 */
  	private void Thread_getPrintData() {
  		// Ignores the tap while a fetch is in progress. The flag is set here, before the worker
  		// starts, and again inside it.
  		if (Common_GetPrintData_Loadding){
  			return;
  		}else if (!CommonFunction.checkNetwork(this)){
  			Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
  			return;
  		}

  		try {
  			// Style 100 selects the print branch of Common_LoadDataThread.run.
  			Common_LoadDataThread myLoadDataThread = new Common_LoadDataThread();
  			myLoadDataThread.th_Style = 100;
  			Common_GetPrintData_Loadding = true;
  			myLoadDataThread.start();
  		}catch (Exception e){
  			e.printStackTrace();
  		}
  	}
  	
  	boolean Common_GetPrintData_Loadding = false;
  	/**
  	 * 取打印数据
  	 */
  	private boolean getPrintDataBegin() {
  		// Runs on the worker thread and returns true only when the template, the bill data and the
  		// command text are all non-empty. Each failed step posts MSGPRNRSULT with its own message
  		// and stops. If the format id or the item id is not positive, it returns false without any
  		// message. The item id is parsed with -1 as the default.
  		boolean ret = false;
  		
  		int bluetooth_print_formatbody_id = CommonFunction.ObjectToIntDef(CurrentPrnFmtItemID,-1);
  		if (CurrentPrnFmtID>0&&bluetooth_print_formatbody_id>0){
  			//取格式模板
  			PrintFmtStr = "";
			// The template comes from the first row of "Table", and its Contain field is
			// base64-decoded. A parse error is caught and leaves PrintFmtStr empty, which the next
			// check reports as failure.
			CommonCls.TOuter aOuter = DataFunction.M_GetItems_BluetoothPrintFormat(CurrentPrnFmtID,bluetooth_print_formatbody_id);
			if (aOuter.r){
				try{
					JSONObject jsonDataObj = new JSONObject(aOuter.s);
					JSONArray vMainArr = jsonDataObj.getJSONArray("Table");
					if (vMainArr.length()>0){
						JSONObject item = vMainArr.getJSONObject(0);
						
						String contain = item.getString("Contain");
						if (contain != null && !contain.equals("")) {
							
							PrintFmtStr = CommonFunction.base64DeCode(contain);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if (PrintFmtStr.equals("")){
				Message msg = myhandler.obtainMessage(MSGPRNRSULT,0,0);
				msg.obj = "取格式模板失败";
				myhandler.sendMessage(msg);
				return ret;
			}
			//取单据数据
			PrintDataStr = "";
			// The bill data is kept as the raw response string and is only checked for being
			// empty.
			CommonCls.TOuter bOuter = DataFunction.M_GetPrintData(CurrentPrnFmtID, CurrentBillNo, CurrentExtFlag);
			if (bOuter.r){
				if (!bOuter.s.equals("")){
					PrintDataStr = bOuter.s;
				}
			}
			if (PrintDataStr.equals("")){
				Message msg = myhandler.obtainMessage(MSGPRNRSULT,0,0);
				msg.obj = "取单据数据失败";
				myhandler.sendMessage(msg);
				return ret;
			}
			//生成打印指令
			PrintCmdStr = MyBluetoothRpt.instance().gePrnCmdStr(PrintFmtStr,PrintDataStr);
			if (PrintCmdStr.equals("")){
				Message msg = myhandler.obtainMessage(MSGPRNRSULT,0,0);
				msg.obj = "生成打印指令失败";
				myhandler.sendMessage(msg);
				return ret;
			}
			
			ret = true;
  		}
  		
  		return ret;
  	}
  	
  	/**
  	 * Runs on the UI thread after MSGPRINTACODE with arg1 1. It encodes the command text as
  	 * GB18030 bytes and sends them to the selected device.
  	 */
  	private void getPrintDataEnd(){
  		if (myBluetooth==null) {
  			return;
  		}
  		
  		byte[] bytes = PrintCmdStr.getBytes(Charset.forName("GB18030"));
  		myBluetooth.sendMsg(bluetoothDevice, bytes);
  	}
  	
  	private void printMsg(String aMsg){
  		Toast.makeText(this, aMsg, Toast.LENGTH_SHORT).show();
  	}
  	
  	/**
  	 * Created during field initialisation on the main thread, so the no-argument Handler binds to
  	 * the main looper. That lets worker messages update views here.
  	 */
  	Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 在此执行UI操作，相当于在Runnable::run()执行完任务后的UI操作
			try{
				switch (msg.what) {
					case MSGCOMMONLOADDATACODE: {
	                    switch (msg.arg1) {
	                        case 0:
	                            // arg2 0 shows the progress bar; arg2 1 fills the format spinner
	                            // from the loaded list and then hides the bar.
	                            switch (msg.arg2) {
		                            case 0:
		                            	top_progressbar.setVisibility(View.VISIBLE);
		                                break;
		                            case 1:
		                            	setitems_printformat(CurrentPrnFmtList);
	                            		top_progressbar.setVisibility(View.INVISIBLE);
		                                break;
	                            }
	                            break;
	                    }
	                    break;
					}
					case MSGPRINTACODE: {
	                    switch (msg.arg1) {
	                        case 0:
	                            switch (msg.arg2) {
		                            case 0:
		                            	top_progressbar.setVisibility(View.VISIBLE);
		                                break;
		                            case 1:
	                            		top_progressbar.setVisibility(View.INVISIBLE);
		                                break;
	                            }
	                            break;
	                        case 1:
	                        	// Sent only when getPrintDataBegin succeeded, after the
	                        	// progress-end message, so the bar is hidden before sending
	                        	// starts.
	                        	getPrintDataEnd();
	                            break;
	                    }
	                    break;
					}
					case MSGPRNRSULT: {
						String aMsg = (String) msg.obj;
						printMsg(aMsg);
		                break;
					}
					case MyBluetooth.MSGSENDDONE:
						// A finished send is reported to the delegate with the value 1.
						if (FDelegate != null) FDelegate.myBtPrintViewDone(1);
						break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			super.handleMessage(msg);
		}
	};
	
  	boolean Common_GetInitPara_Loadding = false;
    /**
     * th_Style chooses the work: 0 loads the format list and 100 prepares a print. Each branch
     * posts a start message, does the network work off the UI thread, posts an end message, and
     * resets its busy flag in finally even when an exception is thrown.
     */
    protected class Common_LoadDataThread extends Thread{
        public int th_IntArg1;
        public int th_Style;
        public String th_StrArg1;
        
        @Override
        public void run() {
            switch (th_Style) {
                case 0:
                	// The init busy flag is set here, inside the thread, not before start as in
                	// the print path.
                	Common_GetInitPara_Loadding = true;
                    try {
                        Message msg1 = myhandler.obtainMessage(MSGCOMMONLOADDATACODE,0,0);
                        myhandler.sendMessage(msg1);			
                    	
                    	getitems_printformat();
                        
                        Message msg2 = myhandler.obtainMessage(MSGCOMMONLOADDATACODE,0,1);
                        myhandler.sendMessage(msg2);                   
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                    	Common_GetInitPara_Loadding = false;
                    }
                    break;
                    
                case 100:
                    //取单据打印数据
                	Common_GetPrintData_Loadding = true;
                    try {
                    	Message msg1 = myhandler.obtainMessage(MSGPRINTACODE,0,0);
                        myhandler.sendMessage(msg1);
                        
                    	boolean ret = getPrintDataBegin();
                    	
                    	Message msg2 = myhandler.obtainMessage(MSGPRINTACODE,0,1);
                        myhandler.sendMessage(msg2);

                        if (ret){
                        	Message msg3 = myhandler.obtainMessage(MSGPRINTACODE,1,0);
                            myhandler.sendMessage(msg3);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }finally{
                    	Common_GetPrintData_Loadding = false;
                    }
                    break;
            }
        }
   }
  	
    /**
     * Style 0 skips the check. Style 1 passes REQUEST_CODE_Permissions, the same code
     * onRequestPermissionsResult tests before it retries with style 0.
     */
    private void init_parameters(int aParametersStyle){
    	if (aParametersStyle==0||PermissionUtils.isGrantBLUETOOTH(this, REQUEST_CODE_Permissions, 0)){
        	init_myBluetooth();
        	getCurrentPrint();
        	
        	Thread_init_parameters();
    	}
    }
    /**
  	 * 创建初始化线程
  	 */
  	private void Thread_init_parameters() {
  		// Skips a load while one is running and skips it when there is no network, showing a
  		// toast.
  		if (Common_GetInitPara_Loadding){
  			return;
  		}else if (!CommonFunction.checkNetwork(this)){
  			Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
  			return;
  		}

  		try {
  			Common_LoadDataThread myLoadDataThread = new Common_LoadDataThread();
  			myLoadDataThread.th_Style = 0;
  			myLoadDataThread.start();
  		}catch (Exception e){
  			e.printStackTrace();
  		}
  	}
  	
    private void save_parameters(){
    	saveCurrentPrint();
		saveCurrentPrnFmtID();
    }
    
    
	// 打印格式选择
    List<CommonCls.TKeyValue> CurrentPrnFmtList = null;
    
    /**
     * Filters the list by the current format id.
     */
    private void getitems_printformat(){
    	getitems_printformat(CurrentPrnFmtID);
    }
    /**
     * 打印格式选择
     */
    private void getitems_printformat(int aOnlyBillStyle){
    	// The list is reused and cleared before each load so a reload does not append duplicates.
    	// A format id of zero or below leaves it empty.
    	if (CurrentPrnFmtList==null){
    		CurrentPrnFmtList = new ArrayList<CommonCls.TKeyValue>();
    	}else{
    		CurrentPrnFmtList.clear();	
    	}
    	
		if (aOnlyBillStyle<=0){
			return;
		}else{
			CommonCls.TOuter aOuter = DataFunction.M_GetItems_BluetoothPrintFormatLst(aOnlyBillStyle);
			if (aOuter.r){
				try{
					JSONObject jsonObj = new JSONObject(aOuter.s);
					JSONArray vMainArr = jsonObj.getJSONArray("Table");
					for(int i = 0; i < vMainArr.length(); i++) {
						JSONObject item = vMainArr.getJSONObject(i);
						CommonCls.TKeyValue aKeyValue = new CommonCls.TKeyValue();
						// MemberCode is the item id that is matched and saved; MemberName is the
						// text shown in the spinner.
						aKeyValue.keyName = item.getString("MemberCode");
						aKeyValue.keyValue = item.getString("MemberName");
						
						CurrentPrnFmtList.add(aKeyValue);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
    }
    
    /**
     * Each selection stores the selected item's MemberCode, which getPrintDataBegin later parses
     * as the template item id.
     */
    class PrnFmtonItemSelectedListener implements
	AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			CurrentPrnFmtItemID = getitem_printformatid(1);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void setitems_printformat(List<CommonCls.TKeyValue> itemlist) {
        if (itemlist != null && itemlist.size() > 0) {

            int len = itemlist.size();
            String[] keyValues = new String[len];
            for (int i = 0; i < len; i++) {
                keyValues[i] = itemlist.get(i).keyValue;
            }
            
            int xlarge = myThemeCls.ScreenStyle>=3 ? R.layout.common_spinner_xlarge : android.R.layout.simple_spinner_item;
            ArrayAdapter spinnerAdapter = 
                new ArrayAdapter<String>(this, xlarge, android.R.id.text1, keyValues);
                
            int xlargedropdown = myThemeCls.ScreenStyle>=3 ? R.layout.common_spinner_dropdown_xlarge : android.R.layout.simple_spinner_dropdown_item;
            spinnerAdapter.setDropDownViewResource(xlargedropdown);

            PrnFmtonItemSelectedListener spinListener = new PrnFmtonItemSelectedListener();
            printformat_spinner.setAdapter(spinnerAdapter);
            printformat_spinner.setOnItemSelectedListener(spinListener);
        }
        
        selitem_printformat();
    }
  	
	/**
	 * The item id already held in memory wins over the default saved for this format id. For
	 * example, on the first opening CurrentPrnFmtItemID is "", so the saved default is used; when
	 * neither exists, position 0 is selected.
	 */
	private void selitem_printformat(){
		String bodydata = SQLiteFunction.getBluetoothPrintFmtBodyDef(CurrentPrnFmtID);
		if (CurrentPrnFmtItemID.equals("")==false){
			bodydata = CurrentPrnFmtItemID;
		}
		if (!bodydata.equals("")){
			selitem_printformatbyid(bodydata);
		}else{
			selitem_printformat(0);
		}
	}
  	
	/**
	 * Positions outside the list are ignored.
	 */
	private void selitem_printformat(int position) {
    	if (CurrentPrnFmtList!=null&&position>=0&&position<CurrentPrnFmtList.size()){
    		printformat_spinner.setSelection(position, true);
    	}
	}
  	
	/**
	 * Linear search on MemberCode; when nothing matches, the current selection stays as it is.
	 */
	private void selitem_printformatbyid(String aPrintFormatById){
		if (CurrentPrnFmtList==null||aPrintFormatById==null||aPrintFormatById.equals("")){
			return;
		}else{
			for(int i=0;i<CurrentPrnFmtList.size();i++){
				if (CurrentPrnFmtList.get(i).keyName.equals(aPrintFormatById)){
					printformat_spinner.setSelection(i, true);
					break;
				}
			}
		}
	}
	
	/**
	 * Type 0 returns the display name and any other type returns the code. It returns "" when
	 * nothing valid is selected.
	 */
	private String getitem_printformatid(int aValueType) {
    	int pos = printformat_spinner.getSelectedItemPosition();
    	
    	if (pos>=0&&CurrentPrnFmtList!=null&&pos<CurrentPrnFmtList.size()){
    		CommonCls.TKeyValue aKeyValue = CurrentPrnFmtList.get(pos);
			if (aValueType==0){
    			return aKeyValue.keyValue;
    		}else{
    			return aKeyValue.keyName;
    		}
    	}
    	return "";
	}
	
	/**
	 * The selected item code is saved per format id, and selitem_printformat reads it back as the
	 * default.
	 */
	private void saveCurrentPrnFmtID(){
		String bodydata = getitem_printformatid(1);
		if (bodydata!=""&&CurrentPrnFmtID>0){
			SQLiteFunction.setBluetoothPrintFmtBodyDef(CurrentPrnFmtID,bodydata);
		}
	}
	
	/**
	 * Filled from the intent extras in onStart; CurrentPrnFmtItemID is set by spinner selection.
	 */
	String CurrentBillNo = "";
	int CurrentBillStyle = 0;
	int CurrentExtFlag = 0;
	int CurrentPrnFmtID = 0;
	String CurrentPrnFmtItemID = "";
	
	/**
	 * Five listed bill styles map to fixed format ids; any other style is returned unchanged. For
	 * example, 3003 gives 9, while 42 gives 42.
	 */
	private int GetBillStylePrnFmtID(int aBillStyle){
		int aPrnFmtID = aBillStyle;
		
		switch (aBillStyle){
			case 3001:
				aPrnFmtID = 2;		  
				break; 
			case 3002:
				aPrnFmtID = 3;		  
				break; 
			case 3003:
				aPrnFmtID = 9;		  
				break; 
			case 3007:
				aPrnFmtID = 15;		  
				break; 
			case 3014:
				aPrnFmtID = 63;		  
				break; 
			
			default:
	    		break;
	    }
		
		return aPrnFmtID;
	}
	
	/**
	 * Written by the print worker. PrintCmdStr is read on the UI thread in getPrintDataEnd after
	 * the handler message.
	 */
	private String PrintFmtStr = "";
	private String PrintDataStr = "";
	private String PrintCmdStr = "";
}
