/*
 * Runs the login screen as a three-page ViewPager. Index 0 takes the user ID and password, index 1
 * lists saved server schemes, and index 2 edits one scheme field by field and shows a QR code of
 * its values. A login runs in a LoginThread off the main thread and reports back as MSGLOGINCODE
 * messages to myhandler. The handler may open a book picker and then a department picker; each
 * choice starts another LoginThread with page1_FDbName or page1_FTopGroupID filled in, until
 * status 0 opens Activity_Main. The two scheme pages share the chosen scheme through
 * page2_cur_pos, page2_getcurscheme and page3_cur_scheme, and page2_datachanged tells index 1 to
 * reload after a save.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 登录页，用ViewPager切换登录、服务器列表、服务器设置
public class Activity_Login extends BaseActivity{

	// 消息
	static final int MSGTESTCODE=1000;
	/**
	 * The what codes for myhandler. MSGTESTCODE carries a connection-test text. MSGLOGINCODE
	 * carries one login step, chosen by arg1, and is also the request code for the scan screen.
	 */
	static final int MSGLOGINCODE=1001;
	// 分享、扫码的权限请求次数
	private static int shareTimes=1;
	/**
	 * Both counters start at 1 and are static, so they keep counting across instances of this
	 * screen in the same process. page3_shareImage and page3_scancode_begin each let them climb to
	 * 3.
	 */
	private static int scancodeTimes=1;

	/**
	 * These are compared with the resultCode the child screen sets, not with the request code:
	 * Privacy_Result comes from App_Privacy and Input_ScanCode from the scan screen.
	 */
	final int Input_ScanCode=1001;
	final int Privacy_Result=2000;

	/**
	 * Screen metrics used throughout: a ScreenStyle of 3 or more selects the _xlarge layouts, and
	 * setstatusneed equal to 1 adds status-bar padding to the titles.
	 */
	MyThemeCls myThemeCls;

	public Activity_Login() {
	}

	private Dialog dig_books;
	/**
	 * Lists the books from a status 1 login reply. Picking one dismisses the dialog and posts
	 * MSGLOGINCODE with arg1 12 and the row index as arg2; the handler maps that index back into
	 * CurrentBooks. Cancel only dismisses, and the progress dialog was already closed in case 11.
	 */
	private void dialog_books(CharSequence[] items) {
		CustomDialogItems.Builder builder = new CustomDialogItems.Builder(this);
		builder.setTitle(getString(R.string.login_choicebook));
		builder.setCenter(true);
		builder.setItems(items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				dialog_books_close();
				Message msg = myhandler.obtainMessage(MSGLOGINCODE, 12,position);
				myhandler.sendMessage(msg);
			}
		});
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dig_books = builder.create();
		dig_books.setCanceledOnTouchOutside(false);
		dig_books.show();
	}
	private void dialog_books_close() {
		if (dig_books != null) dig_books.dismiss();
	}

	private Dialog dig_popes;
	/**
	 * Department picker built the same way as dialog_books. It posts arg1 22 with the picked row
	 * index, which case 22 maps back into CurrentPopedom.
	 */
	private void dialog_popes(CharSequence[] items) {
		CustomDialogItems.Builder builder = new CustomDialogItems.Builder(this);
		builder.setTitle(getString(R.string.login_choicedept));
		builder.setCenter(true);
		builder.setItems(items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				dialog_popes_close();
				Message msg = myhandler.obtainMessage(MSGLOGINCODE, 22,position);
				myhandler.sendMessage(msg);
			}
		});
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dig_popes = builder.create();
		dig_popes.setCanceledOnTouchOutside(false);
		dig_popes.show();
	}
	private void dialog_popes_close() {
		if (dig_popes != null) dig_popes.dismiss();
	}

	/**
	 * One-button notice that shows connection-test results and login failure texts.
	 */
	private void dialog_info(String info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.text_notice);
		builder.setMessage(info);
		builder.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog digInfo = builder.create();
		digInfo.setCanceledOnTouchOutside(false);
		digInfo.show();
	}

	private Dialog dig_test;
	/**
	 * Any earlier test dialog is closed first, so dig_test always refers to the one on screen; the
	 * MSGTESTCODE branch of the handler closes it.
	 */
	private void dialog_test() {
		dialog_test_close();
		CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(this);
		builder.setMessage(R.string.login_testting);
		dig_test = builder.create();
		dig_test.setCanceledOnTouchOutside(false);
		dig_test.show();
	}
	private void dialog_test_close() {
		if (dig_test != null) dig_test.dismiss();
	}	

	private Dialog dig_login;
	/**
	 * Each page1_ac_login call shows this progress dialog. It closes when a handler branch closes
	 * it or when the next call replaces it.
	 */
	private void dialog_login() {
		dialog_login_close();
		CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(this);
		builder.setMessage(R.string.login_logining);
		dig_login = builder.create();
		dig_login.setCanceledOnTouchOutside(false);
		dig_login.show();
	}
	private void dialog_login_close() {
		if(dig_login !=null) dig_login.dismiss();
	}	

	// 删除方案确认
	private void dialog_schemedel() {
		// Confirms deleting page3_cur_scheme. On success the editor falls back to default values,
		// the scheme list is rebuilt and the pager returns to index 1. If the delete returns
		// false, nothing on screen changes.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.text_delete);
		builder.setMessage(R.string.text_logintip1);
		builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(page3_scheme_del(page3_cur_scheme)) {
					page3_cur_scheme="";
					page3_loaddefault();
					page2_refresh();
					viewpager.setCurrentItem(1, true);
				}
			}
		});
		builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog digDel = builder.create();
		digDel.setCanceledOnTouchOutside(false);
		digDel.show();
	}

	/**
	 * The last lists received with status 1 and status 2 replies. Cases 12 and 22 keep them so
	 * they can turn a picked row index back into a BookID or a NodeID.
	 */
	JSONArray CurrentBooks=null;
	JSONArray CurrentPopedom=null;
	/**
	 * Created on the main thread with no explicit Looper, so it binds to the main Looper. Worker
	 * threads post here so that dialogs and views are only touched on the main thread.
	 */
	Handler myhandler = new Handler(){
		public void handleMessage(Message msg){				
			if (isFinishing() || isDestroyed()) return; // a closed screen drops the answers of its threads
			switch (msg.what) {
			case MSGTESTCODE: // 测试
				{
					dialog_test_close();
					dialog_info(msg.obj.toString());
				}				
				break;
			case MSGLOGINCODE: // 登录
				{		
					// LoginThread sends arg1 0 for success, 11 for a book list, 21 for a
					// department list and -1 for failure. The two pickers send 12 and 22. Any
					// other code falls to default and shows msg.obj as text.
					switch (msg.arg1) {
					case 0:
						{
							dialog_login_close();
							page1_ac_enter();							
						}
						break;
					case 11: // 取账套成功
						{
							dialog_login_close();
							CurrentBooks=(JSONArray)msg.obj;
							if (CurrentBooks != null && CurrentBooks.length() > 0) {
								CharSequence[] items = new CharSequence[CurrentBooks.length()];
								// A row whose JSON lacks BookName or BookID stays null in items
								// after its exception is printed.
								for (int i = 0; i < CurrentBooks.length(); i++) {
									try {
										JSONObject json = CurrentBooks.getJSONObject(i);
										items[i] = json.getString("BookName") + "["+ json.getString("BookID") + "]";
									}catch (JSONException e){
										e.printStackTrace();
									}
								}
								dialog_books(items);
							}
						}
						break;
					case 12: // 选账套
						{
							dialog_login_close();
							int index=msg.arg2;
							// arg2 must fall inside CurrentBooks. The retry runs only when a
							// non-empty BookID was found, and it keeps the user and password set
							// in page1_login.
							if(index>=0 && index<CurrentBooks.length()) {
								try {
									JSONObject json= CurrentBooks.getJSONObject(index);
									page1_FDbName = json.getString("BookID");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(!page1_FDbName.equals("")) {
									page1_ac_login(1);
								}
							}
						}
						break;				
					case 21: // 取部门成功
						{
							dialog_login_close();
							CurrentPopedom=(JSONArray)msg.obj;
							if (CurrentPopedom != null && CurrentPopedom.length() > 0) {
								CharSequence[] items = new CharSequence[CurrentPopedom.length()];
								for (int i = 0; i < CurrentPopedom.length(); i++) {
									try {
										JSONObject json = CurrentPopedom.getJSONObject(i);
										items[i] = json.getString("NodeName") + "["+ json.getString("NodeID") + "]";
									}catch (JSONException e){
										e.printStackTrace();
									}
								}
								dialog_popes(items);
							}
						}
						break;
					case 22: // 选部门
						{
							int index=msg.arg2;
							// Same bounds check against CurrentPopedom. The retry also reuses
							// page1_FDbName from case 12, so the server receives both the book and
							// the NodeID.
							if(index>=0 && index<CurrentPopedom.length()) {
								try {
									JSONObject json= CurrentPopedom.getJSONObject(index);
									page1_FTopGroupID = json.getInt("NodeID");
									page1_ac_login(1);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						break;
					default:
						{
							dialog_login_close();
							// Shows the failure text that LoginThread put together from a resource
							// string and the server or exception message.
							dialog_info(msg.obj.toString());
						}
						break;
					}
				}
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};

	// Activity被创建时调用
	@Override  
	protected void onCreate(Bundle savedInstanceState)   
	{  
		super.onCreate(savedInstanceState); 
		// Created before SetMyView, because the layout choice and the paddings read its
		// ScreenStyle, statusHeight and titleHeight.
		myThemeCls=new MyThemeCls(this,3);

		// Set before the pages are built. LoginThread and TestThread read it from their own
		// threads for resources and the connection test.
		context=this;
		CommonInfo.RefreshCommonSetting();
		// Called before SetMyView, whose page setup reads the scheme store through SQLiteFunction.
		SQLiteFunction.ServerScheme_chkDef(context);
		SetMyView();
	}

	// Activity停止时调用，保存登录信息并中断登录线程
	@Override  
	protected void onStop(){
		// Saves the login fields on every stop. The user ID is always saved. The password is saved
		// only while the box is checked; otherwise an empty string overwrites any stored one. The
		// box state is saved too, and page1_showContent reads all three keys back.
		SharedPreferences sharedata=this.getSharedPreferences(CommonInfo.SETTINGS_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor desit=sharedata.edit();
		desit.putString("userid",page1_edittext_userid.getText().toString());
		desit.putString("userpwd",page1_chk_savepwd.isChecked()?page1_edittext_userpwd.getText().toString():"");
		desit.putBoolean("savepwd",page1_chk_savepwd.isChecked());
		desit.commit(); 
		
		try {
			// Interrupts both login threads and drops the references. Replies that still arrive
			// are dropped by the handler once the Activity is finishing or destroyed.
			if(page1_FloginthreadA!=null) {
				page1_FloginthreadA.interrupt();
				page1_FloginthreadA=null;
			}
			if(page1_FloginthreadB!=null) {
				page1_FloginthreadB.interrupt();
				page1_FloginthreadB=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStop();
	}

	// 返回键回到上一页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first down event of a held key steps back, so a long press does not skip
			// several pages. The method returns false for every key.
			if (event.getRepeatCount() == 0) {
				myGoBack();
			}
		}
		return false;
	}	

	// Activity调用startActivityForResult之后,此方法会被调用
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the code the child screen sets decides the branch; the request codes passed to
		// startActivityForResult are not checked here.
		switch (resultCode) {
			case Privacy_Result : // 隐私声明关闭
				{
					Bundle bundle = data.getExtras();
					// A result of 0 stores privacy as accepted. Any other value stores false and
					// calls myExit, so showPrivacy runs again on the next start.
					int result=bundle.getInt("result");
					SharedPreferences sharedata=this.getSharedPreferences(CommonInfo.SETTINGS_INFO, Context.MODE_PRIVATE);
					SharedPreferences.Editor desit=sharedata.edit();				
					desit.putBoolean("privacy",result==0); // 同意是0.其它退出程序
					desit.commit(); 
					if(result!=0) {
						myExit();
					}
				}
				break;
			case Input_ScanCode: // 扫码
				{
					Bundle bundle = data.getExtras();
					page3_scancode_end(bundle);
				}			
				break;
			default:
				break;
		}
	}

	/**
	 * 返回事件
	 */
	private void myGoBack() {
		// Example: on index 2 a back press shows index 1, another shows index 0, and a third
		// finishes the Activity.
		int cur=viewpager.getCurrentItem();
		if(cur==0) {
			this.finish();
		}
		else {
			if(cur>0) cur=cur-1;
			viewpager.setCurrentItem(cur, true);
		}
	}
	/**
	 * 退出事件
	 */
	@Override
	protected void myExit() {
		// BaseActivity's exit is replaced by a single step back. A rejected privacy notice on
		// index 0 therefore finishes this screen.
		myGoBack();
	}

	Context context=null;
	ViewPager viewpager;
	/**
	 * Holds the three inflated pages in pager order; myAdapter serves them by index.
	 */
	ArrayList<View> pagelist;
	View page1,page2,page3;

	protected void SetMyView(){
		LayoutInflater inflater=getLayoutInflater();
		ViewGroup main=(ViewGroup) inflater.inflate(R.layout.activity_login,null);
		viewpager=(ViewPager)main.findViewById(R.id.myviewpager);
		if (viewpager!=null) {
			pagelist=new ArrayList<View>();
			// 添加view
			{
				int pageids[]={
					R.layout.login_page1,
					R.layout.login_page2,
					R.layout.login_page3
				};
				int pageids_xlarge[]={
					R.layout.login_page1_xlarge,
					R.layout.login_page2_xlarge,
					R.layout.login_page3_xlarge
				};
				int i=0;
				// A ScreenStyle below 3 takes the normal layouts and 3 or above takes the _xlarge
				// ones, matching the threshold the row adapters use.
				if (myThemeCls.ScreenStyle<4 && myThemeCls.ScreenStyle<3) {
					page1=inflater.inflate(pageids[i++],null);
					page2=inflater.inflate(pageids[i++],null);
					page3=inflater.inflate(pageids[i++],null);
				}
				else {
					page1=inflater.inflate(pageids_xlarge[i++],null);
					page2=inflater.inflate(pageids_xlarge[i++],null);
					page3=inflater.inflate(pageids_xlarge[i++],null);
				}
				pagelist.add(page1);
				pagelist.add(page2);
				pagelist.add(page3);
			}
			{
				viewpager.setAdapter(new myAdapter());
				viewpager.addOnPageChangeListener(new onpagechange());
				// Starts on the login page. The listener is added before this call, but it takes
				// no action for index 0.
				viewpager.setCurrentItem(0,true);						
			}
		}
		// 设置Activity的View
		setContentView(main);
		// The three show methods bind views that exist only after the inflation above.
		// page3_showContent ends by loading the editor, while the scheme list stays empty until
		// index 1 is first selected with page2_datachanged still true.
		page1_showContent();
		page2_showContent();
		page3_showContent();
	}
	class onpagechange implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int pos) {
			// Index 1 reloads only when page2_datachanged is set. Index 2 reloads only when the
			// scheme chosen on index 1 changed, so unsaved edits survive a swipe.
			switch(pos) {
			case 1:
				if(page2_datachanged)
				{
					page2_refresh();
				}
				break;
			case 2:
				page3_refresh(false);
				break;
			default:
				break;
			}		
		}
	}
	/**
	 * Serves the fixed pagelist. instantiateItem attaches the stored view and returns that same
	 * view as its key, so isViewFromObject compares identity. saveState returns null, so the pager
	 * keeps no adapter state.
	 */
	class myAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pagelist.size();
		}
		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView(pagelist.get(position));
		}
		@Override
		public void finishUpdate(View view) {
		}
		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView(pagelist.get(position));
			return pagelist.get(position);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View view) {
		}
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	LinearLayout page1_title=null;
	ScrollView mid_srollview=null;
	ImageView page1_title_setting=null;
	TextView page1_btn_login=null,page1_btn_test=null;
	CheckBox page1_chk_savepwd=null;
	EditText page1_edittext_userid=null,page1_edittext_userpwd=null;
	ImageView page1_deltxt_userid=null,page1_deltxt_userpwd=null;
	TextView page1_text_companyname=null;
	class page1_edit_onfocuschange implements View.OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The clear icon next to a field is visible only while that field has focus.
			int visibility=View.INVISIBLE;
			if(hasFocus) visibility=View.VISIBLE;
			switch(v.getId()) {
			case R.id.edittext_userid:
				page1_deltxt_userid.setVisibility(visibility);
				break;
			case R.id.edittext_userpwd:
				page1_deltxt_userpwd.setVisibility(visibility);
				break;
			default:
				break;
			}
		}
	}

	private void page1_showContent(){
		page1_title=(LinearLayout)page1.findViewById(R.id.top_title);
		mid_srollview=(ScrollView)page1.findViewById(R.id.mid_srollview);
		if (myThemeCls.setstatusneed==1) {
			page1_title.setPadding(0,myThemeCls.statusHeight,0,0);
			// The scroll area starts below both the padded title and the status bar: twice
			// statusHeight plus titleHeight, so 24, 24 and 48 give a top padding of 96.
			mid_srollview.setPadding(0,myThemeCls.statusHeight*2+myThemeCls.titleHeight,0,0);
		}
		page1_title_setting=(ImageView)page1.findViewById(R.id.title_setting);
		page1_title_setting.setOnClickListener(new page1_btn_onclick());

		page1_edittext_userid=(EditText)page1.findViewById(R.id.edittext_userid);
		page1_edittext_userpwd=(EditText)page1.findViewById(R.id.edittext_userpwd);
		page1_deltxt_userid = (ImageView)page1.findViewById(R.id.deltxt_userid);
		page1_deltxt_userpwd = (ImageView)page1.findViewById(R.id.deltxt_userpwd);
		page1_btn_login=(TextView)page1.findViewById(R.id.button_login);
		page1_btn_test=(TextView)page1.findViewById(R.id.button_test);
		page1_chk_savepwd=(CheckBox)page1.findViewById(R.id.checkbox_savepwd);

		page1_edittext_userid.setOnFocusChangeListener(new page1_edit_onfocuschange());
		page1_edittext_userpwd.setOnFocusChangeListener(new page1_edit_onfocuschange());		
		page1_deltxt_userid.setOnClickListener(new page1_btn_onclick());
		page1_deltxt_userpwd.setOnClickListener(new page1_btn_onclick());		
		page1_btn_login.setOnClickListener(new page1_btn_onclick());
		page1_btn_test.setOnClickListener(new page1_btn_onclick());	
		SharedPreferences sharedata=this.getSharedPreferences(CommonInfo.SETTINGS_INFO, Context.MODE_PRIVATE);
		page1_edittext_userid.setText(sharedata.getString("userid",""));
	    page1_chk_savepwd.setChecked(sharedata.getBoolean("savepwd",false));
		// The password is restored only when the save box was checked at the last stop.
		if(page1_chk_savepwd.isChecked()){
			page1_edittext_userpwd.setText(sharedata.getString("userpwd",""));		
		}
		
		page1_text_companyname=(TextView)page1.findViewById(R.id.foot_companyname);
		page1_text_companyname.setOnClickListener(new page1_btn_onclick());
		
		// The privacy screen opens on every start until it has been accepted once.
		if(!sharedata.getBoolean("privacy",false)) {
			showPrivacy();
		}
	}
	class page1_btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {		
			// One listener class dispatches every clickable view on the login page by its id.
			switch (v.getId())
			{
			case R.id.title_setting:
				viewpager.setCurrentItem(1, true);
				break;	
			case R.id.deltxt_userid:
				page1_edittext_userid.setText("");
				break;
			case R.id.deltxt_userpwd:
				page1_edittext_userpwd.setText("");
				break;
			case R.id.button_login:
				page1_login();
				break;
			case R.id.button_test:
				page1_test();
				break;
			case R.id.foot_companyname:
				showPrivacy();
				break;
			default:
				break;
			}
		}

	}	

	private void showPrivacy() {
		Intent it= new Intent(this, App_Privacy.class);
		// Request code 1000 here; onActivityResult matches the answer by result code.
		startActivityForResult(it,1000);	
	}
	
	private void page1_ac_enter(){
		// finish removes the login screen, so Back from Activity_Main does not return to it.
		MyApplication.App_Enter();
		Intent it=new Intent(Activity_Login.this, Activity_Main.class); 
		startActivity(it);
		finish();
	}
	// login
	LoginThread  page1_FloginthreadA=null;
	/**
	 * Type 0 attempts use slot A and type 1 retries use slot B. A retry therefore never interrupts
	 * the first thread, which has already posted its reply.
	 */
	LoginThread  page1_FloginthreadB=null;
	
	private void page1_ac_login(int type){
		// The progress dialog opens before the thread starts; the handler closes it when a reply
		// arrives. Starting again in an occupied slot interrupts the thread it held.
		dialog_login();
		switch (type) {
		case 0:
		{
			if(page1_FloginthreadA!=null) {
				page1_FloginthreadA.interrupt();
				page1_FloginthreadA=null;
			}
			page1_FloginthreadA=new LoginThread();
			page1_FloginthreadA.start();
		}
		break;
		case 1: {
			if (page1_FloginthreadB !=null) {
				page1_FloginthreadB.interrupt();
				page1_FloginthreadB =null;
			}
			page1_FloginthreadB =new LoginThread();
			page1_FloginthreadB.start();
		}
	    break;		
		default:
			break;
		}
	}

	String	 page1_FUserID="";
	String	 page1_FUserPwd="";
	String	 page1_FDbName="";
	/**
	 * Inputs that LoginThread reads from its own thread, set on the main thread before each start.
	 * An empty DbName and a TopGroupID of -1 mean nothing has been chosen yet.
	 */
	int	     page1_FTopGroupID=-1;
	private void page1_login()
	{
		// The user ID is trimmed before the empty check, while the password is taken exactly as
		// typed.
		String userid=page1_edittext_userid.getText().toString().trim();
		if (userid.length()<=0)			
		{
			Toast.makeText(this, R.string.login_invaliduserid,Toast.LENGTH_SHORT).show();
			return;
		}
		page1_FUserID=userid;
		page1_FUserPwd=page1_edittext_userpwd.getText().toString();
	    // Cleared so that each button press starts a fresh login, without a book or department
	    // left from an earlier attempt.
	    page1_FDbName="";
		page1_FTopGroupID=-1;
		// Client info is refreshed even if the network check below fails.
		CommonInfo.ClientInfo=CommonFunction.GetClientInfo();
		if(!CommonFunction.checkNetwork(this)){
			Toast.makeText(this, R.string.invalidnetwork,Toast.LENGTH_SHORT).show();
			return;
		}
		page1_ac_login(0);
	}
	// 测试服务器
	private void page1_test() {
		if(!CommonFunction.checkNetwork(this)){
			Toast.makeText(this, R.string.invalidnetwork,Toast.LENGTH_SHORT).show();
			return;
		}
		// Shows the progress dialog first; TestThread's MSGTESTCODE reply closes it and shows the
		// result.
		dialog_test();
		TestThread threadtest=new TestThread();
		threadtest.start();
	}

	LinearLayout page2_title=null;
	TextView  page2_title_backbtn=null;
	ImageView page2_title_addbtn=null;
	ListView page2_mid_listView;
	SwipeRefreshLayout page2_mSwipeLayout;
	page2_ListAdapter page2_adapter;
	List<CommonCls.TSettingItem> page2_data;
	
	/**
	 * Index into page2_data, whose rows include the headers and the footer, not only schemes.
	 */
	int page2_cur_pos=0;
	/**
	 * Starts true so the first visit to index 1 builds the list.
	 */
	boolean page2_datachanged=true;
	
	private void page2_showContent() {
		page2_title=(LinearLayout)page2.findViewById(R.id.top_title);
		if (myThemeCls.setstatusneed==1) {
			page2_title.setPadding(0,myThemeCls.statusHeight,0,0);
		}
		page2_title_backbtn=(TextView)page2.findViewById(R.id.title_backbtn);
		page2_title_addbtn=(ImageView)page2.findViewById(R.id.title_addbtn);
		page2_title_backbtn.setOnClickListener(new page2_btn_onclick());
		page2_title_addbtn.setOnClickListener(new page2_btn_onclick());	
		// The null checks keep the ListView and data across calls. The adapter wraps the same list
		// object, so page2_refresh clearing and refilling it is seen through notifyDataSetChanged.
		if(page2_mid_listView==null) page2_mid_listView=(ListView) page2.findViewById(R.id.mid_listview);
		if(page2_data==null) page2_data=new ArrayList<CommonCls.TSettingItem>();
		page2_adapter=new page2_ListAdapter(this, page2_data);
		page2_mid_listView.setAdapter(page2_adapter);
		page2_mid_listView.setOnItemClickListener(page2_onItemClickListener);
		page2_mid_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		page2_mSwipeLayout = (SwipeRefreshLayout) page2.findViewById(R.id.swipe_refresh);
		page2_mSwipeLayout.setOnRefreshListener(new page2_RefreshListener());
    	page2_mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);	
	}	
	class page2_btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {		
			switch (v.getId())
			{
			case R.id.title_backbtn:
				viewpager.setCurrentItem(0, true);
				break;			
			case R.id.title_addbtn:
				// An empty scheme name makes page3_refresh(String) load default values for a new
				// scheme.
				viewpager.setCurrentItem(2, true);
				page3_refresh("");
				break;
			default:
				break;
			}
		}	
	}
	class page2_itembtn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {		
			// The row's edit button carries its position as the tag set in getView.
			int pos=(Integer)v.getTag();
			page2_cur_pos=pos;
			page2_adapter.notifyDataSetChanged();
			viewpager.setCurrentItem(2, true);
			// A forced reload is needed because page2_getcurscheme now returns this row's scheme,
			// even if the editor showed another one.
			page3_refresh(true);
		}	
	}

	private AdapterView.OnItemClickListener page2_onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's TSettingItem was bound as the view tag in getView; headers and the footer
			// carry flags 1 and 2 and are ignored.
			CommonCls.TSettingItem item = (CommonCls.TSettingItem)view.getTag();				
			if (item!=null && item.flag==0){
				// A scheme row becomes the current scheme. The placeholder row (style -1), shown
				// when nothing is stored, opens the editor with default values instead.
				if (item.style>=0) {
					page2_cur_pos=position;
					page2_setcurscheme();
				}
				else if (item.style==-1) {
					viewpager.setCurrentItem(2, true);
					page3_refresh("");
				}
			}
		}
	};	

	/**
	 * Inflates a new view on each call, chosen by the row's flag: 0 is a scheme row, 1 a section
	 * header and 2 the footer. Any other flag returns a null view.
	 */
	class page2_ListAdapter extends BaseAdapter {
		private List<CommonCls.TSettingItem> list;
	    private Activity context;

		public page2_ListAdapter(Activity context, List<CommonCls.TSettingItem> list) { 
	        this.context=context;
	        this.list = list;
	    }
        @Override
        public int getCount() {
            return list.size();
		}
		public Object getItem(int position) { 
	        return list.get(position);
		}
		public long getItemId(int id) { 
	        return id;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) { 
	    	View vi=null;
	    	CommonCls.TSettingItem tag = list.get(position);
            try {
            	switch(tag.flag) {
	            case 0: // 列表项
	            {
	                vi=context.getLayoutInflater().inflate(myThemeCls.ScreenStyle>=3?R.layout.login_page2_item_xlarge:R.layout.login_page2_item, null);
	            	TextView title=(TextView) vi.findViewById(R.id.list_text_title);
	        	    TextView detail=(TextView) vi.findViewById(R.id.list_text_detail);
		      	    ImageView button=(ImageView) vi.findViewById(R.id.list_button);
		      	    button.setTag(position);
		            button.setOnClickListener(new page2_itembtn_onclick());
		            // Style -1 is the placeholder row, which shows the new-server hint texts
		            // instead of a scheme name and address.
		            if(tag.style!=-1) {
						title.setText(tag.server_scheme);
		            	detail.setText(ServerUrlCls.shareInstance().getServerUrlStr(tag,1,false));
		            }
		            else {
		            	title.setText(getResources().getString(R.string.text_newservertip1));
		            	detail.setText("("+getResources().getString(R.string.text_newservertip2)+")");
		            }
		            if (tag.style==1) {
		            	// The current scheme, style 1, gets an opaque red title.
		            	title.setTextColor(0xffff0000);
		            }
	                vi.setTag(tag); // bind
	            }	            
	            break;
	            case 1: // 标题
	            {
	                vi=context.getLayoutInflater().inflate(myThemeCls.ScreenStyle>=3?R.layout.common_list_subtitle_xlarge:R.layout.common_list_subtitle, null);
	                View separ=vi.findViewById(R.id.list_text_subsepar);
	            	TextView title=(TextView) vi.findViewById(R.id.list_text_subtitle);
	                // Header style 1 ("current") hides the separator above it; style 2 ("other")
	                // shows it.
	                switch(tag.style) {
	                	case 1:
	                		separ.setVisibility(View.GONE);
	                		title.setText(getResources().getString(R.string.text_currentserver));
	                		break;
	                	case 2:
	                		separ.setVisibility(View.VISIBLE);
	                		title.setText(getResources().getString(R.string.text_otherserver));
	                		break;
	                	default:
	                		break;
	                }
	                vi.setTag(tag); // bind
	            }	 
	            break;
	            case 2: // 尾
            	    vi=context.getLayoutInflater().inflate(myThemeCls.ScreenStyle>=3?R.layout.common_list_bottom2_xlarge:R.layout.common_list_bottom2, null);
	                vi.setTag(tag); // bind
	            	break;
	            default:
	            	break;
            	}
            }
            catch (Exception e) {
            	e.printStackTrace();
			}
	        return vi; 
	    }
	}
	
	/**
	 * Rebuilds page2_data from ServerScheme_getList: a current header, the first stored item with
	 * section 1, an other header, then each item with another section, or a single placeholder row
	 * when nothing is stored. Example: schemes A (section 1) and B give header, A, header, B,
	 * footer. The stored items are tagged in place with the style and flag the adapter reads.
	 */
	private void page2_refresh() {
		String curserver=CommonInfo.curSettingItem.server_scheme;
		CommonCls.TSettingItem item;
		page2_cur_pos=0;
		if(page2_data==null) page2_data=new ArrayList<CommonCls.TSettingItem>();
		page2_data.clear();
		
		List<CommonCls.TSettingItem> list=SQLiteFunction.ServerScheme_getList(this);
		if(list.size()>0) {
			// 当前
			{
				item=new CommonCls.TSettingItem();
				item.server_scheme="";
				item.style=1;
				item.flag=1;
				page2_data.add(item);
				for (int i=0; i<list.size(); i++) {
					item=list.get(i);
					if(item.section==1) {
						item.style=1;
						item.flag=0;
						page2_data.add(item);
						break;
					}
				}
			}
			// 其它
			{
				item=new CommonCls.TSettingItem();
				item.server_scheme="";
				item.style=2;
				item.flag=1;
				page2_data.add(item);
				for (int i=0; i<list.size(); i++) {
					item=list.get(i);
					if(item.section!=1) {
						item.style=0;
						item.flag=0;
						page2_data.add(item);
					}
				}
			}
		}
		else {
			item=new CommonCls.TSettingItem();
			item.server_scheme="";
			item.style=-1;
			item.flag=0;
			page2_data.add(item);
		}
		// 找当前位置
		{
			// The first row whose server_scheme equals the current one becomes page2_cur_pos.
			// Headers carry an empty name, so an empty current name matches index 0.
			for (int i=0; i<page2_data.size(); i++) {
				item=page2_data.get(i);
				if(item.server_scheme.equals(curserver)) {
					page2_cur_pos=i;
					break;
				}
			}
		}
		// 尾
		{
			// The footer is added after the search, so it can never be chosen as the current
			// position.
			item=new CommonCls.TSettingItem();
			item.server_scheme="";
			item.style=0;
			item.flag=2;
			page2_data.add(item);
		}
		// 刷新
		page2_adapter.notifyDataSetChanged();	
		// Clears the dirty flag so later visits to index 1 skip the rebuild, and stops the
		// pull-to-refresh spinner.
		page2_datachanged=false;
		page2_mSwipeLayout.setRefreshing(false);
	}
	class page2_RefreshListener implements SwipeRefreshLayout.OnRefreshListener{
		@Override
		public void onRefresh() {
			//come refresh action
			page2_refresh();
		}
	}	
	/**
	 * 设置当前方案
	 */
	private void page2_setcurscheme() {
		// Reads the scheme at page2_cur_pos and stores it as the default scheme.
		String curscheme=page2_getcurscheme();
		page2_setcurscheme(curscheme);
	}	
	private void page2_setcurscheme(String scheme) {
		// The list is rebuilt right away so the red current row moves to the new choice.
		SQLiteFunction.ServerScheme_setDef(this,scheme); // 设置新的
		page2_refresh();
	}	
	/**
	 * 获取当前方案
	 */
	private String page2_getcurscheme() {
		// Falls back to the stored current scheme when the list is empty or page2_cur_pos points
		// at a header or the footer.
		String curscheme="";
		{
			if (page2_data!=null && page2_data.size()>0 && page2_cur_pos>=0) {
				CommonCls.TSettingItem item =page2_data.get(page2_cur_pos);
				if (item!=null && item.flag==0) {
					curscheme=item.server_scheme;
				}
			}
		}
		if(curscheme.equals(""))
		{
			curscheme=CommonInfo.curSettingItem.server_scheme;
		}
		return curscheme;
	}

	LinearLayout page3_title=null;
	TextView  page3_title_backbtn=null;
	ImageView page3_title_scanbtn=null;	
	ListView page3_mid_listView;
	SwipeRefreshLayout page3_mSwipeLayout;
	page3_ListAdapter page3_adapter;
	List<CommonCls.TKeyValue> page3_data;
	int    page3_cur_pos =0;
	/**
	 * The name of the scheme loaded in the editor. An empty string means a scheme not yet saved,
	 * and the header then shows scheme_blank.
	 */
	String page3_cur_scheme="";
	ImageView page3_button_add=null;
	ImageView page3_button_del=null;	
	TextView  page3_button_default=null;
	TextView  page3_button_save=null;

	private void page3_showContent() {
		page3_title=(LinearLayout)page3.findViewById(R.id.top_title);
		if (myThemeCls.setstatusneed==1) {
			page3_title.setPadding(0,myThemeCls.statusHeight,0,0);
		}		
		page3_title_backbtn=(TextView)page3.findViewById(R.id.title_backbtn);
		page3_title_scanbtn=(ImageView)page3.findViewById(R.id.title_scanbtn);
		page3_title_backbtn.setOnClickListener(new page3_btn_onclick());
		page3_title_scanbtn.setOnClickListener(new page3_btn_onclick());
		if(page3_mid_listView==null) page3_mid_listView=(ListView) page3.findViewById(R.id.mid_listview);
		if(page3_data==null) page3_data=new ArrayList<CommonCls.TKeyValue>();
		page3_adapter=new page3_ListAdapter(this, page3_data);
		page3_mid_listView.setAdapter(page3_adapter);
		page3_mid_listView.setOnItemClickListener(page3_onItemClickListener);
		page3_button_add=(ImageView)page3.findViewById(R.id.button_add);
		page3_button_del=(ImageView)page3.findViewById(R.id.button_del);
		page3_button_default=(TextView)page3.findViewById(R.id.button_default);
		page3_button_save=(TextView)page3.findViewById(R.id.button_save);
		page3_button_add.setOnClickListener(new page3_btn_onclick());
		page3_button_del.setOnClickListener(new page3_btn_onclick());	
		page3_button_default.setOnClickListener(new page3_btn_onclick());
		page3_button_save.setOnClickListener(new page3_btn_onclick());	
		page3_mSwipeLayout = (SwipeRefreshLayout) page3.findViewById(R.id.swipe_refresh);
		page3_mSwipeLayout.setOnRefreshListener(new page3_RefreshListener());
    	page3_mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);	
		// Loads the editor once at creation, using the current stored scheme or the defaults.
		page3_refresh(false);
	}	
	class page3_btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{				
			case R.id.title_backbtn:
				viewpager.setCurrentItem(1, true);
				break;	
			case R.id.title_scanbtn:
				page3_scancode_begin();
				break;
			case R.id.button_add:
				page3_saveas();
				break;			
			case R.id.button_del:
				{
					// Deletion is offered only for a named scheme; scheme_blank and an empty name
					// skip the dialog.
					String scheme=page3_cur_scheme.equals(SQLiteFunction.scheme_blank)?"":page3_cur_scheme;
					if(!scheme.equals("")) {
						dialog_schemedel();
					}
				}
				break;
			case R.id.button_default:
				page3_loaddefault();
				break;							
			case R.id.button_save:
				page3_scheme_save();
				break;
			default:
				break;
			}
		}	
	}
	class page3_itembtn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {		
			// Copies typed text into page3_data first, because notifyDataSetChanged at the end
			// rebuilds every row from the data and would drop unsaved edits.
			page3_scheme_savetodata();
			int pos=(Integer)v.getTag();
			CommonCls.TKeyValue tag =page3_data.get(pos);	
			// Only field rows (flag 0) and the QR row (flag 3) react. Even so, every click still
			// moves page3_cur_pos and redraws.
			if (tag!=null &&( tag.flag==0 || tag.flag==3)) {
				switch (v.getId())
				{	
				case R.id.deltxt_button:
					tag.keyValue="";
					break;
				case R.id.list_button:
					{
						// Refills one field with its default value, chosen by style: 0 is the
						// name, 1 the URL prefix, and 2 to 4 the port, path and file from
						// defSettingItem.
						switch(tag.style) {
						case 0:
							tag.keyValue=page3_cur_scheme.equals("")||page3_cur_scheme.equals(SQLiteFunction.scheme_blank)?"默认":page3_cur_scheme;
							break;
						case 1:
							tag.keyValue="http://";
							break;
						case 2:
							tag.keyValue=CommonFunction.ObjectToStrDef(CommonInfo.defSettingItem.server_port);
							break;
						case 3:
							tag.keyValue=CommonInfo.defSettingItem.server_path;
							break;
						case 4:
							tag.keyValue=CommonInfo.defSettingItem.server_file;
							break;
						default:
							break;
						}
				    }
					break;	
				case R.id.list_textshare:
					{
						// This bitmap was made in getView for the QR row and stored in tag.obj, so
						// the share uses the image on screen.
						Bitmap qrCode=(Bitmap)tag.obj;
						page3_shareImage(qrCode);
					}
					break;
				default:
					break;
				}
			}
			page3_cur_pos=pos;
			page3_adapter.notifyDataSetChanged();
		}	
	}
	class page3_itemedit_onfocuschange implements View.OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int visibility=View.INVISIBLE;
			if(hasFocus) visibility=View.VISIBLE;
			// The two views are stored as tags on the detail field in getView; both show while it
			// has focus and hide when it loses focus.
			View view2=(View)v.getTag(R.id.deltxt_button);
			View view3=(View)v.getTag(R.id.list_button);
			view2.setVisibility(visibility);
			view3.setVisibility(visibility);
		}
	}

	private AdapterView.OnItemClickListener page3_onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};	
	/**
	 * Inflates a new view for each row, chosen by flag: 0 is an editable field, 1 the header, 2
	 * the footer and 3 the QR row. Any other flag returns a null view.
	 */
	class page3_ListAdapter extends BaseAdapter {
		private List<CommonCls.TKeyValue> list;
	    private Activity context;

		public page3_ListAdapter(Activity context, List<CommonCls.TKeyValue> list) { 
	        this.context=context;
	        this.list = list;
	    }
        @Override
        public int getCount() {
            return list.size();
		}
		public Object getItem(int position) { 
	        return list.get(position);
		}
		public long getItemId(int id) { 
	        return id;
	    }
		public View getView(int position, View convertView, ViewGroup parent) { 
			View vi=null;
			CommonCls.TKeyValue tag = list.get(position);
        	try {
				switch (tag.flag) {
				case 0: // 明细
				{
	        		vi=context.getLayoutInflater().inflate(myThemeCls.ScreenStyle>=3?R.layout.login_page3_item_xlarge:R.layout.login_page3_item, null);
		        	TextView title=(TextView) vi.findViewById(R.id.list_text_title);
		        	TextView detail=(TextView) vi.findViewById(R.id.list_text_detail);
		  	    	ImageView button=(ImageView) vi.findViewById(R.id.deltxt_button);
		  	    	ImageView button2=(ImageView) vi.findViewById(R.id.list_button);
		  	    	// The helper buttons are stored as tags on the detail field so its focus
		  	    	// listener can show and hide both.
		  	    	detail.setTag(R.id.list_button,button);
		  	    	detail.setTag(R.id.deltxt_button,button2);
		  	    	detail.setOnFocusChangeListener(new page3_itemedit_onfocuschange());
		  	    	button.setTag(position);
		  	    	button2.setTag(position);
		            button.setOnClickListener(new page3_itembtn_onclick());
		            button2.setOnClickListener(new page3_itembtn_onclick());
		            // The clear button stays hidden until the field gains focus.
		            button.setVisibility(View.INVISIBLE);
		            title.setText(tag.keyName);
		            detail.setText(tag.keyValue);	 
		            vi.setTag(tag); // bind
				}
				break;
				case 1: // 标题
				{
				    vi=context.getLayoutInflater().inflate(myThemeCls.ScreenStyle>=3?R.layout.common_list_subtitle_xlarge:R.layout.common_list_subtitle, null);
				    TextView title=(TextView) vi.findViewById(R.id.list_text_subtitle);
				    // The header shows the loaded scheme's name, or scheme_blank while no name is
				    // set.
				    title.setText(page3_cur_scheme.equals("")?SQLiteFunction.scheme_blank:page3_cur_scheme);
		            vi.setTag(tag); // bind
				}
				break;
				case 2: // 底部
				{
	        		vi=context.getLayoutInflater().inflate(myThemeCls.ScreenStyle>=3?R.layout.common_list_bottom2_xlarge:R.layout.common_list_bottom2, null);
		            vi.setTag(tag); // bind
				}
				break;
				case 3: // 中间
				{
					vi=context.getLayoutInflater().inflate(myThemeCls.ScreenStyle>=3?R.layout.login_page3_item2_xlarge:R.layout.login_page3_item2, null);
					ImageView qrcode=(ImageView) vi.findViewById(R.id.list_image);
					TextView share=(TextView) vi.findViewById(R.id.list_textshare);
					share.setOnClickListener(new page3_itembtn_onclick());
					share.setTag(position);
					// Encodes page3_myContentStr as a square QR image, 200 dp on normal screens
					// and 400 dp on xlarge ones, converted with dip2px. It is kept in tag.obj for
					// sharing.
					Bitmap theBitmap=Common_File.createQRCode(page3_myContentStr,CommonFunction.dip2px(Activity_Login.this,myThemeCls.ScreenStyle>=3?400:200));
					tag.obj=theBitmap;
					qrcode.setImageBitmap(theBitmap);
			        vi.setTag(tag); // bind			
				}
				break;
				default:
					break;
				}
			}
        	catch (Exception e) {
        		e.printStackTrace();
			}
	        return vi; 
	    }
	}

	// 刷新
	private void page3_refresh(boolean force) {		
		// Reloads only when forced, when the editor holds nothing, or when the scheme chosen on
		// index 1 differs from the loaded one. In every other case the editor keeps its unsaved
		// edits.
		String curscheme=page2_getcurscheme();
		if(force
		|| page3_cur_scheme.equals("")
		|| !curscheme.equals(page3_cur_scheme))
		{
			page3_refresh(curscheme);
		}		
	}
	
	String    page3_myContentStr="";
	/**
	 * Loads a stored scheme into eight rows: header, name (style 0), URL, port, path and file
	 * (styles 1 to 4), the QR row and the footer. An empty name, scheme_blank, missing content or
	 * an empty server_url falls back to page3_loaddefault, with page3_cur_scheme kept as set here.
	 */
	private void page3_refresh(String scheme) {

		page3_cur_scheme=scheme;

		if(!page3_cur_scheme.equals("") && !page3_cur_scheme.equals(SQLiteFunction.scheme_blank)) {
			CommonCls.TSettingItem content=SQLiteFunction.ServerScheme_getContent(this,scheme);
			if (content!=null && !content.server_url.equals("")) {
				if(page3_data==null) page3_data=new ArrayList<CommonCls.TKeyValue>();
				page3_data.clear();				
				CommonCls.TKeyValue item;
				// 头
				item = new CommonCls.TKeyValue();
				item.style=0;
				item.flag =1;
				page3_data.add(item);				
				// 内容
				{
					item = new CommonCls.TKeyValue();
					item.keyName=getResources().getString(R.string.text_schemename);
					item.keyValue=scheme;
					item.style=0;
					item.flag =0;
					page3_data.add(item);	
					// 服务器URL
					{
						for (int i=0;i<4;i++) {
							item = new CommonCls.TKeyValue();
							switch (i+1)
							{
							case 1:
								item.keyName=getResources().getString(R.string.setting_part1_url);
								item.keyValue=content.server_url;
								break;
							case 2:
								item.keyName=getResources().getString(R.string.setting_part1_port);
								item.keyValue=String.valueOf(content.server_port);
								break;
							case 3:
								item.keyName=getResources().getString(R.string.setting_part1_path);
								item.keyValue=content.server_path;
								break;
							case 4:
								item.keyName=getResources().getString(R.string.setting_part1_file);
								item.keyValue=content.server_file;
								break;
							}
							item.style=i+1;
							item.flag =0;
							page3_data.add(item);						
						}
					}
				}
				// 中部
				{
					item = new CommonCls.TKeyValue();
					item.style=0;
					item.flag =3;
					page3_data.add(item);						
				}
				// 尾
				item = new CommonCls.TKeyValue();
				item.style=0;
				item.flag =2;
				page3_data.add(item);							
				// 刷新
				page3_myContentStr=page3_getcontentstr(page3_data);
				page3_adapter.notifyDataSetChanged();
				page3_mSwipeLayout.setRefreshing(false);
			}
			else {
				page3_loaddefault();
			}
		}
		else {
			page3_loaddefault();
		}
	}	
	class page3_RefreshListener implements SwipeRefreshLayout.OnRefreshListener{
		@Override
		public void onRefresh() {
			//come refresh action
			String curscheme = page3_cur_scheme.equals(SQLiteFunction.scheme_blank)?"":page3_cur_scheme;
			// scheme_blank is mapped to an empty name, so the refresh loads defaults instead of
			// looking that name up.
			page3_refresh(curscheme);
		}
	}	
	public String page3_getcontentstr(List<CommonCls.TKeyValue> list)
	{
		String StrSql = "";
		if (list!=null && list.size()>0) {
			int i;
			CommonCls.TKeyValue item;
			for (i=0;i<list.size();i++)
			{
				item=list.get(i);
				if (item!=null && item.flag==0) {
					StrSql=StrSql+item.keyValue+",";	
				}
			}
		}
		return StrSql;
	}
	/**
	 * 加载默认值
	 */
	private void page3_loaddefault(){
		page3_loaddata(null);
	}
	/**
	 * Builds the same row layout as page3_refresh(String), with styles 0 to 4 and values from
	 * datas by position. Each missing element falls back to a default, so a two-element array
	 * fills the name and URL and leaves port, path and file at the defSettingItem values.
	 */
	private void page3_loaddata(String datas[]){
		if(page3_data==null) page3_data=new ArrayList<CommonCls.TKeyValue>();
		page3_data.clear();
		CommonCls.TKeyValue item;
		// 头
		item = new CommonCls.TKeyValue();
		item.style=0;
		item.flag =1;
		page3_data.add(item);					
		// 内容
		{
			for (int i=0;i<5;i++) {
				item = new CommonCls.TKeyValue();
				switch (i)
				{
				case 0:
					item.keyName=getResources().getString(R.string.text_schemename);
					// Uses datas[0] when given. Otherwise it shows the default label when no named
					// scheme is loaded, or page3_cur_scheme.
					item.keyValue=datas!=null && datas.length>=1?datas[0]:page3_cur_scheme.equals("")||page3_cur_scheme.equals(SQLiteFunction.scheme_blank)?getResources().getString(R.string.text_default):page3_cur_scheme;
					break;				
				case 1:
					item.keyName=getResources().getString(R.string.setting_part1_url);
					item.keyValue=datas!=null && datas.length>=2?datas[1]:"http://";
					break;
				case 2:
					item.keyName=getResources().getString(R.string.setting_part1_port);
					item.keyValue=datas!=null && datas.length>=3?datas[2]:CommonFunction.ObjectToStrDef(CommonInfo.defSettingItem.server_port);
					break;
				case 3:
					item.keyName=getResources().getString(R.string.setting_part1_path);
					item.keyValue=datas!=null && datas.length>=4?datas[3]:CommonInfo.defSettingItem.server_path;
					break;
				case 4:
					item.keyName=getResources().getString(R.string.setting_part1_file);
					item.keyValue=datas!=null && datas.length>=5?datas[4]:CommonInfo.defSettingItem.server_file;
					break;
				}
				item.style=i;
				item.flag =0;
				page3_data.add(item);						
			}
		}
		// 中部
		{
			item = new CommonCls.TKeyValue();
			item.style=0;
			item.flag =3;
			page3_data.add(item);						
		}
		// 尾
		item = new CommonCls.TKeyValue();
		item.style=0;
		item.flag =2;
		page3_data.add(item);						
		// 刷新
		page3_myContentStr=page3_getcontentstr(page3_data);
		page3_adapter.notifyDataSetChanged();
		page3_mSwipeLayout.setRefreshing(false);	
	}
	/**
	 * 另存为
	 */
	private void page3_saveas(){
		// Keeps the edited values but clears page3_cur_scheme. The next save then passes an empty
		// old name to ServerScheme_save, and the header shows scheme_blank.
		page3_scheme_savetodata();
		page3_cur_scheme="";
		page3_myContentStr=page3_getcontentstr(page3_data);
		page3_adapter.notifyDataSetChanged();
		page3_mSwipeLayout.setRefreshing(false);	
	}
	/**
	 *  删除
	 */
	private boolean page3_scheme_del(String scheme) {		
		// scheme_blank counts as no name. An unnamed scheme returns false without touching the
		// store; otherwise the store's result is returned.
		if(scheme.equals(SQLiteFunction.scheme_blank)) scheme="";
		if(scheme.equals("")) return false;
		return SQLiteFunction.ServerScheme_Del(this,scheme);
	}
	/**
	 *  gui->data
	 */
	private void page3_scheme_savetodata() {
        // 转换
        if(page3_data!=null && page3_data.size()>0) {
			CommonCls.TKeyValue content;
			TextView TextView_Detail;
			// Only rows attached to the ListView are read. A row scrolled out of view keeps its
			// last stored keyValue.
			for(int i=0;i<page3_mid_listView.getChildCount();i++) {
				{
					View view=page3_mid_listView.getChildAt(i);
					if(view!=null) {
						content=(CommonCls.TKeyValue)view.getTag();
						if(content!=null && content.flag==0) {
							TextView_Detail=(TextView)view.findViewById(R.id.list_text_detail);
							if (TextView_Detail!=null) {
	                    		String editText=TextView_Detail.getText().toString();
								if(!content.keyValue.equals(editText)) content.keyValue=editText;
							}
						}
					}
				}
			}
        }		
	}
	/**
	 * Maps each flag 0 row to a TSettingItem field by its style, then stores the item under the
	 * old name page3_cur_scheme.
	 */
	private void page3_scheme_save() {
		// 转换
		if(page3_data!=null && page3_data.size()>0) {
			// 保存以前先刷新此值
			page3_scheme_savetodata();
			// data to TSettingItem
			CommonCls.TSettingItem content=new CommonCls.TSettingItem();
			{
				CommonCls.TKeyValue item;
				for(int i=0; i<page3_data.size(); i++) {
					item=page3_data.get(i);
					if(item!=null && item.flag==0){
						switch(item.style) {
						case 0:
							content.server_scheme=item.keyValue;
							// 无break，继续执行case 1
						case 1:
							// When entered from case 0, the name is put here first. The style 1
							// row, which comes later in list order, then replaces it with the URL,
							// which has its spaces stripped.
							content.server_url=item.keyValue.replace(" ", "");
							break;
						case 2:
							// Port text is converted with 0 as the fallback value.
							content.server_port=CommonFunction.ObjectToIntDef(item.keyValue,0);
							break;
						case 3:
							content.server_path=item.keyValue;
							break;
						case 4:
							content.server_file=item.keyValue;
							break;
						default:
							break;
						}
					}
				}
			}
			// r.r tells success; on failure r.ErrorInfo is the text shown in the toast.
			CommonCls.TOuter r=SQLiteFunction.ServerScheme_save(this,page3_cur_scheme,content);
			Toast.makeText(this,r.r?getResources().getString(R.string.text_saved):r.ErrorInfo,Toast.LENGTH_SHORT).show();	
			if(r.r) {
				// Reloads the editor under the saved name, which may differ from the old one if
				// the name field was edited.
				page3_refresh(content.server_scheme); // 刷新当前页
				// When no current scheme is set yet, the scheme just saved becomes the current
				// one.
				if(CommonInfo.curSettingItem.server_scheme.equals("") || CommonInfo.curSettingItem.server_scheme.equals(SQLiteFunction.scheme_blank)) {
					page2_setcurscheme(content.server_scheme); // 设置当前
				}
				// Marks the list dirty so index 1 rebuilds the next time it is selected.
				page2_datachanged=true; // page2 需要刷新
				ServerUrlCls.shareInstance().ddnsCacheClear(); // 地址改变清DDNS的缓存指向地址
			}
		}
	}
	private  void page3_shareImage(Bitmap bitmap) {	
	    // 没有权限时先请求，请求满三次后不再拦截
	    if (Build.VERSION.SDK_INT<30 && !PermissionUtils.isGrantExternalRW(this,0,1)) {
	    	if (shareTimes<3) {
	    		shareTimes++;
	    		return;
	    	}
	    }
	    if ((Build.VERSION.SDK_INT>=30) || (PermissionUtils.isGrantExternalRW(this,0,0))) {	    	
			CommonFunction.ShareImage(this,Common_File.saveImageToCache(this,bitmap,"qrCode"));	    	
	    }
	}
	private void page3_scancode_begin() {
	    // 没有权限时先请求，请求满三次后不再拦截
	    if (!PermissionUtils.isGrantCAMERA(this,0,1)) {
	    	if (scancodeTimes<3) {
	    		scancodeTimes++;
	    		return;
	    	}
	    }
		Intent it= new Intent(this, CaptureActivity.class);
		it.putExtra("ResultCode", MSGLOGINCODE);		
		it.putExtra("row", 0);		
		it.putExtra("col", 0);		
		// The returned bundle reaches page3_scancode_end through onActivityResult when the scan
		// screen finishes with the Input_ScanCode result code.
		startActivityForResult(it,MSGLOGINCODE);	
	}	
	private void page3_scancode_end(Bundle extras){
		String scanresult=extras.getString("result");
		// A blank scan result is ignored and leaves the editor unchanged.
		if (scanresult.trim().equals("")) return;
		// 汉字转码
		scanresult=CommonFunction.EncodingChineseStr(scanresult);
		// String.split drops trailing empty strings, so a scan ending in a comma still yields five
		// parts. At least a name and a URL are needed to load; otherwise a toast shows the raw
		// text.
		String datas[]=scanresult.split(",");
		if(datas!=null && datas.length>=2){
			page3_loaddata(datas);
		}
		else{
			String StrInfo=getResources().getString(R.string.text_saveerrtip1);
			Toast.makeText(getApplicationContext(), StrInfo+"\n"+scanresult,Toast.LENGTH_SHORT).show();
		}
	}		

	/**
	 * Runs one login request off the main thread and reports only through myhandler. It reads the
	 * page1_F fields and, on success, writes CommonInfo.userInfo directly before posting.
	 */
	class LoginThread extends Thread
	{
		@Override
		public void run()
		{
			try {
				CommonFunction.ReSetClientToken(Activity_Login.this);
				CommonCls.TOuter outer=DataFunction.M_Login(page1_FUserID,page1_FUserPwd,page1_FDbName,page1_FTopGroupID,CommonInfo.ClientInfo);
				// A true outer.r with a non-empty body is parsed as JSON with status, message and
				// returnobj. Anything else is reported as a failure using outer.ErrorInfo.
				if(outer.r && !outer.s.equals("")) {
					JSONObject jsonObjs = new JSONObject(outer.s);
					int status=jsonObjs.getInt("status");
					String message=jsonObjs.getString("message");
					String ReturnObj=jsonObjs.getString("returnobj");
					// Status 0 means logged in, 1 means a book must be chosen and 2 means a
					// department must be chosen. Any other status is a failure carrying the
					// server's message.
					switch (status)
					{
						case 0: // 登录成功,通知登录
							{
								JSONObject jsonObjs2 = new JSONObject(ReturnObj);
								CommonInfo.userInfo.userId=page1_FUserID;
								CommonInfo.userInfo.userPwd=page1_FUserPwd;
								CommonInfo.userInfo.userName=jsonObjs2.getString("UserName");
								CommonInfo.userInfo.popedomXml=jsonObjs2.getString("PopedomXml");
								// popedom is derived from popedomXml, so it must be set before the
								// IsPopedomedC check below.
								CommonInfo.userInfo.popedom=CommonFunction.HexToBinstr(CommonInfo.userInfo.popedomXml);
								CommonInfo.userInfo.dataBase=jsonObjs2.getString("DataBase");
								CommonInfo.userInfo.bookName=jsonObjs2.getString("BookName");																	
								CommonInfo.userInfo.logined=1;
								CommonInfo.userInfo.freshed=1;
								CommonInfo.userInfo.userToken=jsonObjs2.getString("UserToken");
								CommonInfo.userInfo.topGroupID=jsonObjs2.getInt("TopGroupID");
								CommonInfo.userInfo.topGroupName=jsonObjs2.getString("TopGroupName");
								CommonInfo.userInfo.topGroupParentID=jsonObjs2.getInt("TopGroupParentID");
								CommonInfo.userInfo.topGroupParentName=jsonObjs2.getString("TopGroupParentName");
								CommonInfo.userInfo.topGroupStyle=jsonObjs2.getInt("TopGroupStyle");
								CommonInfo.userInfo.tenantID=jsonObjs2.getString("TenantID");
								CommonInfo.userInfo.modleWord=0;
								// clientStyle depends on popedom, which was just filled on the
								// line above.
								CommonInfo.userInfo.clientStyle=CommonFunction.IsPopedomedC(1025)?1:0;
								// The has() check makes ServerSeriesNo optional. Every other key
								// read here throws JSONException when missing, which ends in the
								// catch below as a failure.
								CommonInfo.userInfo.serverSeriesNo=jsonObjs2.has("ServerSeriesNo")?jsonObjs2.getString("ServerSeriesNo"):"";
	
									// arg1 0 makes the handler close the progress dialog and open
									// Activity_Main.
									Message msg = myhandler.obtainMessage(MSGLOGINCODE, 0,0);
									msg.obj=outer;
									myhandler.sendMessage(msg);
							}
							break;
						case 1: // 需要选择账套
							{
								JSONObject jsonObjs2 = new JSONObject(ReturnObj);
								// The Table array becomes the book list that case 11 shows in
								// dialog_books.
								JSONArray items=jsonObjs2.getJSONArray("Table");
									Message msg = myhandler.obtainMessage(MSGLOGINCODE, 11,0);
									msg.obj=items;
									myhandler.sendMessage(msg);
							}
							break;
						case 2: // 需要选择组织机构
							{
								JSONObject jsonObjs2 = new JSONObject(ReturnObj);
								JSONArray items=jsonObjs2.getJSONArray("Table");
								// The Table array becomes the department list that case 21 shows
								// in dialog_popes.
								Message msg = myhandler.obtainMessage(MSGLOGINCODE, 21,0);
								msg.obj=items;
								myhandler.sendMessage(msg);
							}
							break;
						default: // 登录失败
							{
								Message msg = myhandler.obtainMessage(MSGLOGINCODE, -1,0);
								msg.obj=context.getResources().getString(R.string.login_faild)+" " +message;
								myhandler.sendMessage(msg);
							}
							break;
					}
				}
				else{
					Message msg = myhandler.obtainMessage(MSGLOGINCODE, -1,0);
					msg.obj=context.getResources().getString(R.string.login_faild)+" " +outer.ErrorInfo;
					myhandler.sendMessage(msg);
				}
			}
			catch (Exception e) {
				// Any parse error or exception from M_Login becomes a failure message carrying the
				// exception text.
				Message msg = myhandler.obtainMessage(MSGLOGINCODE, -1,0);
				msg.obj=context.getResources().getString(R.string.login_faild)+" " +e.getMessage();
				myhandler.sendMessage(msg);
			}
		}
	}	

    /**
     * Runs DataFunction.ConnectionTest off the main thread. It posts the returned text, or on an
     * exception the exception message with arg1 -1, as MSGTESTCODE; the handler shows either text
     * in a notice after closing the test dialog.
     */
    class TestThread extends Thread                                                                                               
    {
        public void run() 
        {
		try {
			String info=DataFunction.ConnectionTest(context);
			Message msg = myhandler.obtainMessage(MSGTESTCODE, 0,0,info);
			myhandler.sendMessage(msg);
		} 
		catch (Exception e) {
			Message msg = myhandler.obtainMessage(MSGTESTCODE, -1,0,e.getMessage());
			myhandler.sendMessage(msg);
		}
        }
    }

}
