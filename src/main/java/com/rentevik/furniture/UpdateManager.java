/*
 * Asks a server for the newest app version code, offers the update, downloads the APK into the
 * app's file folder with a progress dialog, and starts the system installer. The work runs on
 * Common_LoadDataThread: style 100 queries the version and 200 downloads. The thread reports back
 * through mHandler so dialogs change on the handler's thread. BEGIN shows the checking dialog, END
 * compares versions and shows the notice, DOWN_UPDATE moves the bar, and DOWN_END closes it and
 * installs. The loading flags stop a second job of the same style starting while one runs. The
 * static FCheckedUpdate lets the automatic check happen only once until it is reset.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {
	
	/**
	 * Static, so every UpdateManager shares it. Once it is 1, only manual checks (aManual != 0)
	 * run again.
	 */
	public static int FCheckedUpdate=0; /// 检测过版本更新还是无新版本;0:未检测更新，1：已检测过更新或无新版本
	/**
	 * It is read when apkUrl and appName are initialised, so it must be set before construction to
	 * change them. GetNewVersion reads it on every call.
	 */
	public static String custshopid="";

	private Activity mContext;

	/**
	 * The instance field initialisers run at construction, using custshopid as it is at that
	 * moment.
	 */
	private String apkUrl = "http://vendorsoft.example/updatefiles/android/AndroidFurniture" +custshopid+".apk";
	private String appName = "AndroidFurniture" +custshopid+".apk";
	/**
	 * Sent with custshopid appended as the aPara1 query value.
	 */
	private String verKey = "AndroidA";
	private String savePath = ""; /// 保存apk的文件夹
	/* 下载保存路径 */
	public String saveFileName = "";

	/* 进度条 */
	private int progress;
	/* 是否取消更新 */
	private boolean interceptFlag = false;

	/**
	 * The what-codes handled by mHandler. BEGIN and END bracket the version query; DOWN_UPDATE and
	 * DOWN_END come from downloadApk.
	 */
	private static final int MSGCOMMON_GETNEWVERSIONCODE_BEGIN = 1000;
	private static final int MSGCOMMON_GETNEWVERSIONCODE_END = 1001;
	private static final int MSGCOMMON_DOWN_UPDATE = 1002;
	private static final int MSGCOMMON_DOWN_END = 1004;

	/**
	 * Stays -1 until the query finishes. GetNewVersion also returns -1 on any failure, which
	 * showNoticeDialog treats as no update.
	 */
	private int newVersion = -1; /// 服务器第新版本号
	/**
	 * A value of 1 shows the checking dialog and the "no new version" message. It stays 1 for this
	 * instance after any manual check.
	 */
	private int ManualCheckUpdate = 0; /// 是否手动检测版本更新

	/**
	 * Stored by checkUpdate and used as the permission request code when showDownloadDialog(0)
	 * must ask for access.
	 */
	private int REQUEST_CODE_DownApk = 0;

	private Dialog noticeDialog;
	private Dialog checkVerDialog;
	private CustomDialogProgress downloadDialog;

	/**
	 * A Handler built without a Looper binds to the constructing thread's looper. Construct
	 * UpdateManager on the main thread so the dialogs are touched there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case MSGCOMMON_DOWN_UPDATE:
				// progress is written by the download thread and read here.
				downloadDialog.setProgress(progress);
				break;
			// 下载结束
			case MSGCOMMON_DOWN_END:
				closeDownloadDialog();
				InstallApkFile();
				break;
			case MSGCOMMON_GETNEWVERSIONCODE_BEGIN:
				showCheckVerDialog();
				break;
			case MSGCOMMON_GETNEWVERSIONCODE_END:
				closeCheckVerDialog();
				// The checking dialog is closed before the notice decides what to show.
				showNoticeDialog();
				break;
			default:
				break;
			}
		};
	};

	public UpdateManager(Activity context) {
		this.mContext = context;
		savePath= Common_File.GetFileDir("");
		saveFileName=savePath+File.separator+appName;
		ManualCheckUpdate=0;
	}

	public void checkUpdate(int aManual,int aREQUEST_CODE_DownApk) {
		// Returns while a version query thread is still running.
		if(Common_GetNewVersionCode_Loadding)
			return;
		if (!CommonFunction.checkNetwork(mContext)) {
			Toast.makeText(mContext, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		if(aManual!=0){
			ManualCheckUpdate=1;
		}
		// After the first check, automatic checks return here; manual ones go on.
		if(FCheckedUpdate==1)
			if(aManual==0)
				return;
		// The flag is set before the query runs, so a failed query still counts as checked.
		FCheckedUpdate=1;
		REQUEST_CODE_DownApk=aREQUEST_CODE_DownApk;
		try	{
			Common_LoadDataThread th_Common=new Common_LoadDataThread();
			th_Common.th_Style=100;
			th_Common.start();
		}catch (Exception exp){
			exp.printStackTrace();
		}
	}

	public int GetNewVersion() throws Exception {
		int result=-1;
		try {
			// Expects JSON whose "status" is 0, with the version in "returnobj" passed through
			// ObjectToIntDef with 0. A non-200 reply or an exception leaves -1.
			String serverUrl = CommonFunction.string2Utf8("http://vendorsoft.example/news/handler.ashx?action=GetNewVersion&aPara1="+verKey+custshopid);
			HttpURLConnection  connection = (HttpURLConnection) new URL(serverUrl).openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() == 200) {
				InputStream inputStream = connection.getInputStream();
				String jsonString =CommonFunction.inputStream2String(inputStream);
				JSONObject jsonObj = new JSONObject(jsonString);
				if(jsonObj.getInt("status")==0)
					result=CommonFunction.ObjectToIntDef(jsonObj.getString("returnobj"),0);
				connection.disconnect(); //断开连接
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 显示信息提示框
	 * @param aMsg
	 */
	private void showInfoDialog(String aMsg){
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(R.string.text_notice);
		builder.setMessage(aMsg);
		builder.setNegativeButton(R.string.text_ok,new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog aDialog=builder.create();
		aDialog.setCanceledOnTouchOutside(false);
		aDialog.show();
	}

	/**
	 * 显示提示信息
	 * 
	 */
	private void showNoticeDialog() {
		int tmpCurVerisonCode=CommonFunction.GetCurVersionCode(mContext);
		// Only equality with the installed code counts as up to date. Any other non-negative code
		// shows the prompt.
		if((newVersion<0)||(newVersion==tmpCurVerisonCode)){
			// For automatic checks nothing is shown when there is no update.
			if(ManualCheckUpdate==1){
				showInfoDialog(MyApplication.getInstance().getResources().getString(R.string.text_updateapptip3));
			}
			return;
		}
		String msg=MyApplication.getInstance().getResources().getString(R.string.text_updateapptip5)+"...";
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(R.string.text_updateapptip4);
		builder.setMessage(msg);
		// 更新
		builder.setPositiveButton(R.string.text_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 显示下载对话框
						showDownloadDialog(0);
					}
				});
		// 稍后更新
		builder.setNegativeButton(R.string.text_updateapptip6,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		noticeDialog = builder.create();
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.show();
	}

	/**
	 * 检测最新版本时的进度条
	 */
	private void showCheckVerDialog() {
		// Only manual checks show this dialog. closeCheckVerDialog skips a null dialog for
		// automatic ones.
		if(ManualCheckUpdate==1){
			CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(mContext);
			builder.setMessage(R.string.text_updateapptip7);
			checkVerDialog = builder.create(); // 创建对话框
			checkVerDialog.setCanceledOnTouchOutside(false);
			checkVerDialog.show(); // 显示对话框
		}
	}
	private void closeCheckVerDialog() {
		if(checkVerDialog!=null)
			checkVerDialog.dismiss();
	}

	/**
	 * If storage access is granted, the download starts. Otherwise an argument of 0 requests
	 * permission with the stored REQUEST_CODE_DownApk. A nonzero argument does nothing more.
	 */
	public void showDownloadDialog(int aREQUEST_CODE_DownApk) {
		//申请WRITE_EXTERNAL_STORAGE权限
		if(PermissionUtils.isGrantExternalRW(mContext,0,1)){
			showDownloadDialogDoIt();
		}else{
			if(aREQUEST_CODE_DownApk==0)
				PermissionUtils.isGrantExternalRW(mContext,REQUEST_CODE_DownApk,0);
		}
	}
	/**
	 * 显示下载对话框
	 * 
	 */
	private void showDownloadDialogDoIt(){
		CustomDialogProgress.Builder builder = new CustomDialogProgress.Builder(mContext);
		builder.setHorizontal(true);
		builder.setTitle(R.string.text_updateapptip8);
		builder.setMessage(R.string.text_updateapptip9);
		builder.setNegativeButton(R.string.text_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling sets interceptFlag, which downloadApk checks after each chunk
						// is written, ending the loop without DOWN_END.
						dialog.dismiss();
						// 设置取消状态
						interceptFlag = true;
					}
				});
		downloadDialog = builder.create(); // 创建对话框
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show(); // 显示对話框
		// 开始下载最新版本
		interceptFlag = false;
		// interceptFlag is reset just before this, so an earlier cancel does not stop the new
		// download.
		Thread_DownLoadApk();
	}
	private void closeDownloadDialog() {
		if(downloadDialog!=null)
			downloadDialog.dismiss();
	}

	boolean Common_GetNewVersionCode_Loadding=false;
	boolean Common_DOWNLOADAPK_Loadding=false;
	/**
	 * Prevents two download threads running at once.
	 */
	private void Thread_DownLoadApk(){
		if(Common_DOWNLOADAPK_Loadding)
			return;
		if (!CommonFunction.checkNetwork(mContext)) {
			Toast.makeText(mContext, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
			return;
		}
		try	{
			Common_LoadDataThread th_Common=new Common_LoadDataThread();
			th_Common.th_Style=200;
			th_Common.start();
		}catch (Exception exp){
			exp.printStackTrace();
		}
	}
	/**
	 * th_Style chooses the job. Each branch raises its loading flag for the job's duration and
	 * clears it in finally, even when the job throws.
	 */
	protected class Common_LoadDataThread extends Thread {
		public int th_Style;
		public int th_IntArg1;
		public String th_StrArg1;
		public void run() {
			switch (th_Style) {
				case 100:
					Common_GetNewVersionCode_Loadding=true;
					try {
						Message finishMsg = mHandler.obtainMessage(
								MSGCOMMON_GETNEWVERSIONCODE_BEGIN, 0, 0);
						mHandler.sendMessage(finishMsg);
						// newVersion is written on this thread and read by the handler once END is
						// delivered.
						newVersion=GetNewVersion();
						finishMsg = mHandler.obtainMessage(
								MSGCOMMON_GETNEWVERSIONCODE_END, 0, 0);
						mHandler.sendMessage(finishMsg);
					} catch (Exception exp) {
						exp.printStackTrace();
					} finally {
						Common_GetNewVersionCode_Loadding=false;
					}
					break;
				case 200:
					Common_DOWNLOADAPK_Loadding=true;
					try {
						downloadApk();
					} catch (Exception exp) {
						exp.printStackTrace();
					} finally {
						Common_DOWNLOADAPK_Loadding=false;
					}
					break;
			}
		}
	}

	/**
	 * 下载apk文件
	 * 
	 */
	public void downloadApk() {
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
				URL url = new URL(apkUrl);
				// 创建连接
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// 获取文件大小
				int length = conn.getContentLength();
				// 创建输入流
				is = conn.getInputStream();

				// A missing folder is created with mkdir, which makes one level only.
				File file = new File(savePath); /// 保存下载的新版本APK文件
				// 判断文件目录是否存在
				if (!file.exists()) {
					file.mkdir();
				}
				File ApkFile = new File(saveFileName); /// 保存下载的新版本APK文件
				fos = new FileOutputStream(ApkFile);
				int count = 0;
				// 缓存
				byte buf[] = new byte[1024];
				// 写入到文件中
				do {
					// At end of stream read returns -1, which is added to count before the check.
					// Example with length 2,048: after 1,024 bytes progress is 50, after 2,048 it
					// is 100. The final read makes count 2,047 and progress 99 just before
					// DOWN_END.
					int numread = is.read(buf);
					count += numread;
					// 计算进度条位置
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(MSGCOMMON_DOWN_UPDATE);
					// Only end of stream sends DOWN_END. A cancel or an exception leaves the loop
					// without starting the install.
					if (numread <= 0) {
						// 下载完成
						mHandler.sendEmptyMessage(MSGCOMMON_DOWN_END);
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Streams are closed in finally whether the loop ended normally, by cancel or by
				// error.
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) conn.disconnect();
		}

	}

	/**
	 * 安装apk
	 * 
	 */
	private void InstallApkFile() {
		// Installs the file at the saveFileName built in the constructor.
		InstallApkFile(saveFileName);
	}

	public void InstallApkFile(String aSaveFileName) {
		// An empty path or a missing file returns without any message.
		if (aSaveFileName.equals(""))
			return;
		File apkfile = new File(aSaveFileName);
		if (!apkfile.exists()) {
			return;
		}
        Uri UriApkFile=null;
		if (Build.VERSION.SDK_INT >= 24) {
			// 安装apk，7.0及以上需要使用Provider然后做非web资源转换
			UriApkFile= FileProvider.getUriForFile(mContext, CommonInfo.file_provider, apkfile);
		} else {
			UriApkFile= Uri.fromFile(apkfile);
		}
		Intent i = new Intent();
		if (Build.VERSION.SDK_INT < 24) {
			i.setAction("android.intent.action.INSTALL_PACKAGE");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(UriApkFile, "application/vnd.android.package-archive");
			i.putExtra("android.intent.extra.RETURN_RESULT", true);
			i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true); // 你这里把它设置成true了，它就是可以忽略未知源了。
		} else {
			i.setAction(Intent.ACTION_INSTALL_PACKAGE);
			i.setData(UriApkFile);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true); // 你这里把它设置成true了，它就是可以忽略未知源了。
		}
		try {
			// MyApplication.App_Close runs before the installer starts. If startActivity throws,
			// its message is shown as a toast.
			MyApplication.App_Close();
			mContext.startActivity(i);
		}catch (Exception exp){
			Toast.makeText(mContext, exp.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
