/*
 * Hosts one web page in a WebView inside a fragment and serves as the native end of a URL-based
 * bridge. Navigations to specially shaped URLs on the configured server are caught by the
 * WebViewClient, split into query parameters and dispatched by porcessPageJs to native actions
 * such as scanning, photo capture, date picking, printing, modal pages and an input bar. Results
 * go back by loading javascript: URLs that call a page-supplied goback function name, usually with
 * a Base64-encoded argument. Each action stores its own goback field, so a later result reaches
 * the callback that asked for it. Page settings live in pageParameters, which is saved to and
 * rebuilt from the instance Bundle. Input-bar text is looked up on a background thread, posted to
 * myHandler and checked on the main thread, while a layout listener moves the bar with the soft
 * keyboard.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment acts as delegate for the modal, date-picker and photo screens, so their results
 * come back through the interface callbacks below rather than through onActivityResult.
 */
public class Main_ContentView extends StatedFragment
		implements
			IModalViewDelegate,
			IDatePackerViewDelegate,
			IGetPhotoViewDelegate {

	/**
	 * Serves both as a Handler message code and as the request code for the modal page started in
	 * modalWebViewShow; GETNETDATA is the message code that carries an input-bar lookup result.
	 */
	static final int SETTITLEBG = 1000;
	static final int GETNETDATA = 2000;

	// 界面参数
	CommonCls.TContentView pageParameters = new CommonCls.TContentView();

	// 自定义
	Activity_Main activity_main = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * handleMessage runs there and may touch views, while Common_LoadDataThread only posts to it.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SETTITLEBG :
					if (top_title != null) {
						top_title.setBackgroundResource(R.drawable.shape_title_bg2);
					}
					break;
				case GETNETDATA : // 接收网络返回信息
					// arg1 100 matches the obtainMessage call in Common_LoadDataThread, which
					// sends it only for th_Style 100; any other arg1 is ignored.
					if (msg.arg1 == 100) {
						String value = msg.getData().getString("value");
						CommonCls.TOuter tOuter = (CommonCls.TOuter) msg.obj;
						inputBar_Chk(value, tOuter);
					}
					break;
				default :
					break;
			}
		}
	};

	/**
	 * Marked volatile because the worker thread clears it while the UI thread reads it in
	 * inputBar_Got; while it is true, further submissions are dropped, not queued.
	 */
	volatile boolean Common_GetNetData_Loadding = false;

	// 控件参数
	FrameLayout top_title = null;
	LinearLayout top_title_effect = null;
	View top_stausblank = null;
	TextView title_text = null;
	TextView subtitle_text = null;
	ImageView title_leftmenubtn = null;
	ImageView title_homebtn = null;
	ImageView title_menubtn = null;
	ImageView title_refreshbtn = null;
	WebView mid_webview = null;
	ProgressBar progressBar = null;

	// 输入条参数
	LinearLayout inputbarView = null;
	ImageView inputbarView_btnle = null;
	ImageView inputbarView_btndel = null;
	ImageView inputbarView_btnsend = null;
	EditText inputbarView_edittext = null;

	// 获取输入法状态
	View decorview = null;
	ViewTreeObserver.OnGlobalLayoutListener decorViewListener = null;
	/**
	 * Last keyboard height measured by KeyboardOnGlobalChangeListener, in pixels; 0 while the
	 * keyboard is hidden, and it can come out negative, which inputBar_adjust clamps for the
	 * WebView margin.
	 */
	int mKeyboardHeight = 0;

	/**
	 * On a fresh launch, applies pageParameters to the title bar and loads iUrl once;
	 * refreshPage(false) does nothing if a load has already happened.
	 */
	@Override
	protected void onFirstTimeLaunched() {
		super.onFirstTimeLaunched();
		resetUIByPageParameters();
		refreshPage(false);
	}

	/**
	 * Rebuilds pageParameters from the string written in onSaveState, then forces a reload,
	 * because isLoaded is a fresh field on the restored instance and the restored WebView needs
	 * its page again.
	 */
	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
		// 恢复参数
		String pageParamStr = savedInstanceState.getString("pageParameters");
		pageParameters = new CommonCls.TContentView(pageParamStr);
		// 引用参数更新界面
		resetUIByPageParameters();
		refreshPage(true);
	}

	@Override
	protected void onSaveState(Bundle outState) {
		super.onSaveState(outState);
		// 保存状态
		outState.putString("pageParameters", pageParameters.getContain());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// 获取宿主
		activity_main = (Activity_Main) getActivity();
		// 载入控件
		return inflater.inflate((activity_main.myThemeCls.ScreenStyle < 4
				&& activity_main.myThemeCls.ScreenStyle < 3)
						? R.layout.main_content_view
						: R.layout.main_content_view_xlarge,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 初始化控件
		top_title = (FrameLayout) view.findViewById(R.id.top_title);
		top_title_effect = (LinearLayout) view
				.findViewById(R.id.top_title_effect);
		top_stausblank = view.findViewById(R.id.top_stausblank);
		title_text = (TextView) view.findViewById(R.id.title_text);
		subtitle_text = (TextView) view.findViewById(R.id.subtitle_text);
		title_leftmenubtn = (ImageView) view
				.findViewById(R.id.title_leftmenubtn);
		title_homebtn = (ImageView) view.findViewById(R.id.title_homebtn);
		title_menubtn = (ImageView) view.findViewById(R.id.title_menubtn);
		title_refreshbtn = (ImageView) view.findViewById(R.id.title_refreshbtn);

		// 注册响应事件
		title_text.setOnClickListener(new title_btn_onclick());
		subtitle_text.setOnClickListener(new title_btn_onclick());
		title_leftmenubtn.setOnClickListener(new title_btn_onclick());
		title_homebtn.setOnClickListener(new title_btn_onclick());
		title_menubtn.setOnClickListener(new title_btn_onclick());
		title_refreshbtn.setOnClickListener(new title_btn_onclick());

		inputbarView = (LinearLayout) view.findViewById(R.id.inputbarView);
		inputbarView_btnle = (ImageView) view
				.findViewById(R.id.inputbarView_btnle);
		inputbarView_btndel = (ImageView) view
				.findViewById(R.id.inputbarView_btndel);
		inputbarView_btnsend = (ImageView) view
				.findViewById(R.id.inputbarView_btnsend);
		inputbarView_edittext = (EditText) view
				.findViewById(R.id.inputbarView_edittext);

		inputbarView_btnle.setOnClickListener(new inputbarView_btn_onclick());
		inputbarView_btndel.setOnClickListener(new inputbarView_btn_onclick());
		inputbarView_btnsend.setOnClickListener(new inputbarView_btn_onclick());

		// The Enter key on the edit field submits the text the same way the send button does.
		inputbarView_edittext.setOnKeyListener(new inputbarView_onKeyListener());

		progressBar = (ProgressBar) view.findViewById(R.id.top_progressbar);
		mid_webview = (WebView) view.findViewById(R.id.mid_webview);

		// 设置webview参数
		WebSettings webSettings = mid_webview.getSettings();
		// JavaScript must stay enabled: every native-to-page reply in this class is delivered by
		// loading a javascript: URL.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 设置编码格式
		webSettings.setDefaultTextEncodingName("UTF-8");
		// 允许进行文件访问
		webSettings.setAllowContentAccess(true);

		// 注册事件
		mid_webview.setWebViewClient(page_wvc);
		mid_webview.setWebChromeClient(page_wcc);
		mid_webview.setOnTouchListener(page_touchListener);

		// 初始化界面
		initInputSoftPan();
	}

	/**
	 * Lays out the title bar from pageParameters. When the theme needs a status-bar spacer, the
	 * spacer takes statusHeight and the effect layer's existing height grows by the same amount on
	 * each call, e.g. 100 + 60 = 160.
	 */
	private void resetUIByPageParameters() {
		// 调整状态栏高度
		if (activity_main.myThemeCls.setstatusneed == 1) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, activity_main.myThemeCls.statusHeight);
			top_stausblank.setLayoutParams(params);
			top_stausblank.setVisibility(View.VISIBLE);
			// 重新设置效果层高度
			ViewGroup.LayoutParams layoutparam = top_title_effect
					.getLayoutParams();
			layoutparam.height += activity_main.myThemeCls.statusHeight;
			top_title_effect.setLayoutParams(layoutparam);
		} else {
			top_stausblank.setVisibility(View.GONE);
		}
		// 标题栏及按钮设置
		setNavEffectHidden(pageParameters.extFlag & 1);

		title_text.setText(pageParameters.iTitle);
		subtitle_text.setText(pageParameters.iSubTitle);

		// The page keyed "home" shows the side-menu button; every other page shows the home button
		// in its place.
		if (pageParameters.iKey.equals("home")) {
			title_leftmenubtn.setVisibility(View.VISIBLE);
			title_homebtn.setVisibility(View.GONE);
		} else {
			title_leftmenubtn.setVisibility(View.GONE);
			title_homebtn.setVisibility(View.VISIBLE);
		}
		// The refresh button is only switched on here; for any other iRbutton it keeps the
		// visibility given in the layout.
		if (pageParameters.iRbutton.equals("refresh")) {
			title_refreshbtn.setVisibility(View.VISIBLE);
		}
	}

	/* 解决输入法出现遮键盘的问题 */
	private void initInputSoftPan() {
		decorViewListener = new KeyboardOnGlobalChangeListener();
		// 注册键盘事件
		decorview = activity_main.getWindow().getDecorView();
		decorview.getViewTreeObserver()
				.addOnGlobalLayoutListener(decorViewListener);
	}

	/**
	 * Skips removal when nothing was registered; clearing the field makes any repeat call do
	 * nothing.
	 */
	private void removeInputSoftPan() {
		// 取消键盘事件
		if (decorview != null && decorViewListener != null) {
			decorview.getViewTreeObserver()
					.removeOnGlobalLayoutListener(decorViewListener);
		}
		decorViewListener = null;
	}

	/**
	 * Each time the page comes to the front, the host is set as the application's current activity
	 * and its menu highlights this page's key.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 设置全局上下文
		MyApplication.getInstance().setCurrentActivity(activity_main);
		// 更新目录选中状态
		activity_main.refreshMenuItemState(pageParameters.iKey);
	}

	/**
	 * Fragments switched by hide/show do not pass through onResume, so the menu selection is also
	 * resynced when this page becomes visible again.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden == false) {
			// 更新目录选中状态
			activity_main.refreshMenuItemState(pageParameters.iKey);
		}
	}

	@Override
	public void onDestroy() {
		removeInputSoftPan();
		super.onDestroy();
	}

	/**
	 * Pending callback for the older, non-override openFileChooser path; answered and cleared in
	 * the FILECHOOSER_RESULTCODE branch of onActivityResult.
	 */
	ValueCallback<Uri> mUploadMessage; // openFileChooser 使用
	final int FILECHOOSER_RESULTCODE = 1011;

	/**
	 * Pending callback for onShowFileChooser; takePhotoPath holds the camera output file created
	 * for that request, so onActivityResult can fall back to it when the picker returns no data.
	 */
	ValueCallback<Uri[]> mUploadMessage5; // onShowFileChooser 使用
	String takePhotoPath = null;
	final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 1012;

	/**
	 * Drives the progress bar and answers the page's file inputs by opening system pickers whose
	 * results come back through onActivityResult.
	 */
	final WebChromeClient page_wcc = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			progressBar.setProgress(progress);
			if (progress == 100) {
				progressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, progress);
		}

		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
			view.requestFocus();
		}

		// These overloads have no @Override; each chains to the three-argument form, which ignores
		// acceptType and capture and always asks for any file type.
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "*/*");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			openFileChooser(uploadMsg, acceptType, null);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(
					Intent.createChooser(i, "File Browser"),
					FILECHOOSER_RESULTCODE);
		}

		// At most one request may be pending: an earlier callback is answered with null first so
		// the WebView is not left waiting. Returning true commits this class to calling
		// filePathCallback later, which onActivityResult does; on an exception the callback is
		// dropped and false is returned.
		public boolean onShowFileChooser(WebView webView,
				ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			if (mUploadMessage5 != null) {
				mUploadMessage5.onReceiveValue(null);
				mUploadMessage5 = null;
			}
			mUploadMessage5 = filePathCallback;
			takePhotoPath = null;
			try {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = null;
				// A camera entry is offered next to the gallery picker when a camera app resolves;
				// if the output file cannot be created, the camera intent is dropped and only the
				// picker remains.
				if (takePictureIntent.resolveActivity(activity_main.getPackageManager()) != null) {
					file = createImageFile();
					if (file != null) {
						takePhotoPath = file.getAbsolutePath();
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(activity_main, CommonInfo.file_provider, file));
						takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						takePictureIntent = null;
					}
				}
				Intent contentSelectionIntent = new Intent(
						Intent.ACTION_GET_CONTENT);
				contentSelectionIntent
						.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT,
						contentSelectionIntent);
				if (takePictureIntent != null) {
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							new Intent[]{takePictureIntent});
				}
				startActivityForResult(
						Intent.createChooser(chooserIntent, "Select images"),
						FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
			} catch (Exception e) {
				e.printStackTrace();
				mUploadMessage5 = null;
				return false;
			}
			return true;
		}
	};

	/**
	 * Intercepts phone links and bridge URLs, reports load errors, and after each finished page
	 * runs the init function and hands the page its start-up data.
	 */
	WebViewClient page_wvc = new WebViewClient() {
		// Set when shouldOverrideUrlLoading has already handled a URL, so onPageStarted does not
		// dispatch it a second time; it is reset only in onPageFinished, and only for a logged-in
		// user.
		boolean isLoadUrl = false; // 判定 对于onPageStarted还是shouldOverrideUrlLoading进入

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (myLoadUrl(view, url)) {
				isLoadUrl = true;
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showprogressbar();
			if (!isLoadUrl) {
				myLoadUrl(view, url);
			}
		}

		// Matching uses a lowercased, trimmed copy while the original URL is passed on, so Base64
		// parameters keep their case. For example, a URL starting with server_shorturl and
		// containing "javascript.html?java=scancode&goback=onScan" goes to porcessPageJs, and any
		// URL containing "tel:" opens the dialer.
		private boolean myLoadUrl(WebView view, String url) {
			String urltemp = url.toLowerCase().trim();
			// 如果是拨打电话
			if (urltemp.contains("tel:")) {
				dialTelephone(url);
				return true;
			}
			// 如果是页面js方法调用
			if ((urltemp.contains("javascript.html?")
					|| urltemp.contains("?java=newpage")
					|| urltemp.contains("?java=modalpage"))
					&& urltemp.startsWith(CommonInfo.server_shorturl.toLowerCase())) {
				try {
					porcessPageJs(url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Every certificate error cancels the load, so a page with an SSL error is not
			// displayed.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) { // 断网或者网络连接超时
			// Shows the platform's error description, for example when the network is down or the
			// connection times out.
			Toast.makeText(activity_main, "Error." + description,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (CommonInfo.userInfo.logined == 0) // 未登录
				return;
			isLoadUrl = false;
			execInitFun();
			// 返回信息
			String userInfoStr = "'{\"topBarHeight\":\""
					+ CommonFunction.px2dip(activity_main,
							top_title.getMeasuredHeight())
					+ "\",\"userInfo\":\""
					+ Base64.encodeToString(CommonInfo.getUserInfo().getBytes(),
							Base64.DEFAULT) + "\"}'";
			String arg = "didFinishLoad(" + userInfoStr + ")";
			arg = "javascript:" + arg;
			mid_webview.loadUrl(arg);

			setTitleBg();
		}
	};

	View.OnTouchListener page_touchListener = new View.OnTouchListener() {
		// Gives the WebView focus on touch so the soft keyboard targets page inputs; returning
		// false leaves the event for the WebView to handle.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
				case R.id.mid_webview : // 获得焦点
				{
					mid_webview.requestFocus();
					break;
				}
			}
			return false;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 文件选择按请求码区分，其余按返回码区分
		switch (requestCode == FILECHOOSER_RESULTCODE
				|| requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5
						? requestCode
						: resultCode) {
			case FILECHOOSER_RESULTCODE :
				// A result arriving with no pending callback is ignored, which also covers a
				// second delivery after the callback was cleared.
				if (null == mUploadMessage) {
					return;
				}
				Uri result1 = null;
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = intent == null || intent.getData() == null
							? null
							: intent.getData();
					if (uri != null) {
						result1 = uri;
					} else {
						activity_main.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://" + takePhotoPath)));
						result1 = Uri.parse("file://" + takePhotoPath);
					}
				}
				// The callback is answered exactly once, with null on cancel, then cleared so the
				// next file input can open a chooser.
				mUploadMessage.onReceiveValue(result1);
				mUploadMessage = null;
				break;
			case FILECHOOSER_RESULTCODE_FOR_ANDROID_5 :
				if (null == mUploadMessage5) {
					return;
				}
				Uri[] result = null;
				if (resultCode == Activity.RESULT_OK) {
					// parseResult extracts the picked URIs; if it yields none but a camera file
					// path was prepared, that photo is returned and announced to the media
					// scanner.
					result = intent == null
							? null
							: WebChromeClient.FileChooserParams
									.parseResult(resultCode, intent);
					if (result == null && takePhotoPath != null) {
						activity_main.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://" + takePhotoPath)));
						result = new Uri[]{
								Uri.parse("file://" + takePhotoPath)};
					}
				} else {
					// On cancel, the empty camera file created for this request is deleted; the
					// path is cleared only when the delete succeeds.
					if (takePhotoPath != null && !takePhotoPath.equals("")) {
						try {
							File file = new File(takePhotoPath);
							if (file.exists() && file.isFile()) {
								if (file.delete()) {
									takePhotoPath = null;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// A null result tells the WebView nothing was chosen, which frees the page's file
				// input for another attempt.
				mUploadMessage5.onReceiveValue(result);
				mUploadMessage5 = null;
				break;
			case Input_ScanCode : {
				// Scanner and image-edit screens are expected to return extras; their handlers
				// read fields from the Bundle directly.
				Bundle extras = intent.getExtras();
				qrcodeVCGot(extras);
				break;
			}
			case Input_ScanMaterial : {
				Bundle extras = intent.getExtras();
				scanMaterialVCGot(extras);
				break;
			}
			case Input_ScanCodeAndFind : {
				Bundle extras = intent.getExtras();
				qrcodeAndFindVCGot(extras);
				break;
			}
			case Input_OpenImageEdit : {
				Bundle extras = intent.getExtras();
				openShowImageReturn(extras);
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Set by the first refreshPage so that later non-forced calls do not reload the page.
	 */
	boolean isLoaded = false;

	// 用于连接主框架
	public void refreshPage(boolean forced) {
		if (!isLoaded || forced) {
			if (pageParameters.iUrl != null && !pageParameters.iUrl.equals("")) {
				mid_webview.loadUrl(pageParameters.iUrl);
			}
			isLoaded = true;
		}
	}

	// 清除webview缓存
	public void clearWebViewCache() {
		// LOAD_NO_CACHE stays in effect for later loads of this WebView; clearCache(true) also
		// clears disk files, and the empty document blanks the view.
		mid_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mid_webview.clearCache(true);
		mid_webview.destroyDrawingCache();

		mid_webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
	}

	/**
	 * initFun is loaded as a javascript: URL, so it must be a complete script expression; an empty
	 * value skips the call.
	 */
	public void execInitFun() {
		if (!pageParameters.initFun.equals("")) {
			String initfuncall = "javascript:" + pageParameters.initFun;
			mid_webview.loadUrl(initfuncall);
		}
	}

	/**
	 * Flag 1 fades the effect layer out and sets bit 0 of extFlag; any other value fades it in and
	 * clears the bit, e.g. extFlag 6 becomes 7 on hide and 7 becomes 6 on show. Storing the bit in
	 * pageParameters lets a restored page reapply it, and setFillAfter keeps the final alpha after
	 * the 500 ms fade.
	 */
	public void setNavEffectHidden(int flag) {
		if (top_title_effect == null) {
			return;
		}
		if (flag == 1) { //隐藏
			pageParameters.extFlag |= 1;

			AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(500);
			fadeOut.setFillAfter(true);

			top_title_effect.startAnimation(fadeOut);
		} else { // 显示
			pageParameters.extFlag &= ~1;

			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			fadeIn.setFillAfter(true);

			top_title_effect.startAnimation(fadeIn);
		}
	}

	/**
	 * Stores the subtitle in pageParameters so it survives save and restore, and hides the view
	 * when it is empty.
	 */
	private void setSubTitle(String subTitle) {
		pageParameters.iSubTitle = subTitle;
		subtitle_text.setText(subTitle);
		subtitle_text.setVisibility(
				subTitle.equals("") ? View.GONE : View.VISIBLE);
	}

	private void titleClick() {
		// Passes the current title, wrapped in double quotes, to the page's titleclick function.
		String jsfuncall = "javascript:titleclick(\"" + pageParameters.iTitle
				+ "\")";
		mid_webview.loadUrl(jsfuncall);
	}

	private void subtitleClick() {
		String jsfuncall = "javascript:subtitleclick(\""
				+ pageParameters.iSubTitle + "\")";
		mid_webview.loadUrl(jsfuncall);
	}

	/**
	 * One handler serves all title controls, branching on the clicked view's id.
	 */
	class title_btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.title_text : {
					titleClick();
					break;
				}
				case R.id.subtitle_text : {
					subtitleClick();
					break;
				}
				case R.id.title_leftmenubtn : {
					// The keyboard is closed before the menu opens or the app returns home, so it
					// does not stay over the next screen.
					CommonFunction.closeSoftInputPan(activity_main);
					activity_main.openMenu();
					break;
				}
				case R.id.title_homebtn : {
					CommonFunction.closeSoftInputPan(activity_main);
					activity_main.toHome(true);
					break;
				}
				case R.id.title_menubtn : {
					// The menu button reports index 1 and the refresh button index 2 to the page's
					// rightBtnClick.
					menubtnclick(1);
					break;
				}
				case R.id.title_refreshbtn : {
					menubtnclick(2);
					break;
				}
			}
		}
	}

	private void menubtnclick(int buttonindex) {
		String jsfuncall = "javascript:rightBtnClick(" + buttonindex + ")";
		mid_webview.loadUrl(jsfuncall);
	}

	private void showprogressbar() {
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
	}

	private File createImageFile() throws IOException {
		// createTempFile appends a generated number to the "Img" + yyyyMMdd prefix, so several
		// photos on the same day get distinct names; it throws IOException if the directory is
		// unusable.
		String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String imageFileName = "Img" + timeStamp;
		File storageDir = new File(Common_File.GetFileDir(""));
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	private void dialTelephone(String telUrl) {
		// Removes every "tel:" and prefixes one again; ACTION_DIAL only fills in the dialer and
		// does not place the call.
		String phoneNum = telUrl.replace("tel:", "");
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ phoneNum));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	String modalWebViewGoBack = "";

	/**
	 * Starts Main_ModalView through the host activity with request code SETTITLEBG, so the result
	 * goes to the activity, not to this fragment's onActivityResult. Registering the fragment with
	 * Main_ModalView is what lets it call modalViewReturn later.
	 */
	private void modalWebViewShow(String ikey, String ititle, String irbutton,
			String iurl, String initfun, int extFlag, int popedom,
			final String goback) {
		modalWebViewGoBack = goback;
		Intent intent = new Intent(getActivity(), Main_ModalView.class);
		intent.putExtra("iKey", ikey);
		intent.putExtra("iTitle", ititle);
		intent.putExtra("iSubTitle", "");
		intent.putExtra("iRbutton", irbutton);
		intent.putExtra("iImage", "");
		intent.putExtra("iUrl", iurl);
		intent.putExtra("initFun", initfun);
		intent.putExtra("extFlag", extFlag);
		intent.putExtra("popedom", popedom);
		intent.putExtra("iFlag", 0);
		
		getActivity().startActivityForResult(intent, SETTITLEBG);

		Main_ModalView.addFromActivity(this);
	}
	
	/**
	 * Undoes the registration made in modalWebViewShow, then hands the modal result, in double
	 * quotes and not encoded, to the stored goback function.
	 */
	public void modalViewReturn(String modalResult) {
		Main_ModalView.popFromActivity();
		String jsfuncall = "javascript:" + modalWebViewGoBack + "(\""
				+ modalResult + "\")";
		mid_webview.loadUrl(jsfuncall);
	}

	/**
	 * Each code is passed to its screen both as the request code and as the "ResultCode" extra;
	 * onActivityResult matches on the result code, so both values must stay in sync.
	 */
	final int Input_ScanCode = 1001; // 扫描框调用
	final int Input_ScanMaterial = 1002;
	final int Input_ScanCodeAndFind = 1003;
	final int Input_OpenImageEdit = 1004;

	String scanQrCodeGoBack = "";
	private void scanQrCode(String goback) {
		// Only one scan may be pending at a time: a second scan request replaces the stored goback
		// before the first returns.
		scanQrCodeGoBack = goback;
		Intent intent = new Intent(activity_main, CaptureActivity.class);
		intent.putExtra("ResultCode", Input_ScanCode);
		intent.putExtra("row", 0);
		intent.putExtra("col", 0);
		intent.putExtra("flag", 0);
		startActivityForResult(intent, Input_ScanCode);
	}

	/**
	 * A blank scan result is dropped without calling the page; any other result is Base64-encoded
	 * before being passed to goback.
	 */
	private void qrcodeVCGot(Bundle extras) {
		String result = extras.getString("result");
		if (result.trim().equals("")) {
			return;
		}
		String funccall = "";
		if (!result.equals("")) {
			funccall = CommonFunction.base64EnCode(result);
		}
		String jsfuncall = "javascript:" + scanQrCodeGoBack + "(\"" + funccall
				+ "\")";
		mid_webview.loadUrl(jsfuncall);
	}

	/**
	 * Requests the scanner in mode 1 with no goback of its own; the page function called
	 * afterwards depends on the flag the scanner returns.
	 */
	public void scanQrCodeAndFind() {
		Intent intent = new Intent(activity_main, CaptureActivity.class);
		intent.putExtra("ResultCode", Input_ScanCodeAndFind);
		intent.putExtra("row", 0);
		intent.putExtra("col", 0);
		intent.putExtra("flag", 1);
		startActivityForResult(intent, Input_ScanCodeAndFind);
	}

	private void qrcodeAndFindVCGot(Bundle extras) {
		String result = extras.getString("result");
		int flag = extras.getInt("flag");
		if (result.trim().equals("")) {
			return;
		}
		String funccall = "";
		if (!result.equals("")) {
			funccall = CommonFunction.base64EnCode(result);
		}
		// Flag 1 opens the material view; any other flag, including a missing one read as 0, opens
		// the scan view.
		if (flag == 1) {
			String jsfuncall = "javascript:scanshowmaterialnewpage(\""
					+ funccall + "\")";
			mid_webview.loadUrl(jsfuncall);
		} else {
			String jsfuncall = "javascript:scanshowscannewpage(\"" + funccall
					+ "\")";
			mid_webview.loadUrl(jsfuncall);
		}
	}

	String scanMaterialCodeGoBack = "";
	/**
	 * Like scanQrCode, but uses the camera-based material screen and its own goback field.
	 */
	private void scanMaterialCode(String goback) {
		scanMaterialCodeGoBack = goback;
		Intent intent = new Intent(activity_main, GetMaterialByCameraActivity.class);
		intent.putExtra("ResultCode", Input_ScanMaterial);
		startActivityForResult(intent, Input_ScanMaterial);
	}

	private void scanMaterialVCGot(Bundle extras) {
		String result = extras.getString("result");
		if (result.trim().equals(""))
			return;
		// The text goes through EncodingChineseStr before Base64, matching inputBar_Send, so the
		// page decodes both the same way.
		result = CommonFunction.EncodingChineseStr(result);
		String funccall = "";
		if (!result.equals("")) {
			funccall = CommonFunction.base64EnCode(result);
		}
		String jsfuncall = "javascript:" + scanMaterialCodeGoBack + "(\""
				+ funccall + "\")";
		mid_webview.loadUrl(jsfuncall);
	}

	String getPhotoByCameraGoBack = "";

	/**
	 * The photo screen answers through myGetPhotoViewCancel or myGetPhotoViewSelected with the
	 * same pid, which the page uses to match the reply to its request.
	 */
	public void getPhotoByCamera(int pid, int styleFlag, String title,
			String goback) {
		this.getPhotoByCameraGoBack = goback;
		Activity_GetPhoto.showMe(activity_main, this, pid, styleFlag, title);
	}

	@Override
	public void myGetPhotoViewCancel(int pid) {
		// Cancel still answers the page, with the pid and empty data.
		String params = "{\"pid\":\"" + pid + "\",\"data\":\"\"}";
		getPhotoByCameraGot(params);
	}

	@Override
	public void myGetPhotoViewSelected(int pid, String pres) {
		// pres is placed inside the JSON string without escaping, and the whole JSON is then
		// Base64-encoded by getPhotoByCameraGot.
		String params = "{\"pid\":\"" + pid + "\",\"data\":\"" + pres + "\"}";
		getPhotoByCameraGot(params);
	}

	private void getPhotoByCameraGot(String params) {
		String funccall = "";
		if (!params.equals("")) {
			funccall = CommonFunction.base64EnCode(params);
		}
		// This reply uses single quotes around the argument, unlike the scanner replies.
		String jsfuncall = "javascript:" + getPhotoByCameraGoBack + "('"
				+ funccall + "')";
		Log.i("debug", "getPhotoByCameraGot->" + jsfuncall);
		mid_webview.loadUrl(jsfuncall);
	}

	/**
	 * Goback for looked-up input-bar text, and the page-requested gap in pixels between the bar
	 * and the keyboard or screen bottom.
	 */
	String inputBarGoBack = "";
	int inputBarBottommargin = 0;
	/**
	 * Hidden 0 shows the bar, storing its goback and margin and placing it at once; any other
	 * value makes it INVISIBLE, which keeps its layout space. The margin is truncated, e.g. 12.7
	 * becomes 12.
	 */
	private void inputBarShow(int hidden, double bottomMargin, final String goback) {
		if (hidden == 0) {
			inputBarGoBack = goback;
			inputBarBottommargin = (int) bottomMargin;
			inputBar_adjust();
			inputbarView.setVisibility(View.VISIBLE);
		} else {
			inputbarView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Acts only on the release of Enter; returning false lets the EditText apply its default key
	 * handling as well.
	 */
	class inputbarView_onKeyListener implements View.OnKeyListener {
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN : // 键按下
					break;
				case KeyEvent.ACTION_UP : // 键抬起
					if (view.getId() == R.id.inputbarView_edittext
							&& keyCode == KeyEvent.KEYCODE_ENTER) {
						String input = inputbarView_edittext.getText()
								.toString();
						inputBar_Got(input);
					}
					break;
			}
			return false;
		}
	}

	class inputbarView_btn_onclick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.inputbarView_btnle : {
					CommonFunction.closeSoftInputPan(activity_main);
					break;
				}
				case R.id.inputbarView_btndel : {
					inputbarView_edittext.setText("");
					break;
				}
				case R.id.inputbarView_btnsend : {
					String input = inputbarView_edittext.getText().toString();
					inputBar_Got(input);
					break;
				}
			}
		}
	}

	/**
	 * Receives the material JSON built by getMaterialJsonStr; a blank string, as produced when no
	 * valid row was found, sends nothing. After a send, the field is cleared and refocused for the
	 * next entry.
	 */
	private void inputBar_Send(String result) {
		final String goback = inputBarGoBack;
		String funccall = "";
		if (result.trim().equals("")) {
			return;
		}
		result = CommonFunction.EncodingChineseStr(result);
		if (!result.equals("")) {
			funccall = CommonFunction.base64EnCode(result);
		}

		String jsfuncall = "javascript:" + goback + "(\"" + funccall + "\")";
		mid_webview.loadUrl(jsfuncall);
		inputbarView_edittext.setText("");
		inputbarView_edittext.requestFocus();
	}

	/**
	 * Runs on every global layout pass of the window. With ScreenHeight 1920 and a visible frame
	 * ending at 1200, the keyboard height is 720; with the keyboard gone, r.bottom is 1920 and the
	 * height is 0. The bar is moved only when the value changes.
	 */
	class KeyboardOnGlobalChangeListener
			implements
				ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			/* screenHeight 其实就是activity的高度, r.bottom是键盘的顶部位置 */
			decorview.getWindowVisibleDisplayFrame(r);
			int screenHeight = activity_main.myThemeCls.ScreenHeight;
			int keyboardHeight = screenHeight - r.bottom;
			if (mKeyboardHeight != keyboardHeight) {
				// 判断状态，防止执行两次
				mKeyboardHeight = keyboardHeight;
				inputBar_adjust();
			}
		}
	}

	/**
	 * Bar height is the theme-scaled 150, the bottom margin is the page margin plus the keyboard
	 * height, and the top margin fills the rest. For example, ScreenHeight 1920, statusHeight 72
	 * when setstatusneed is not 1, bar 225, margin 0 and keyboard 720 give 1920 − 72 − 225 − 720 =
	 * 903.
	 */
	private void inputBar_adjust() {
		int _bh = activity_main.myThemeCls.getScaledSize(150);
		int _bottommargin = inputBarBottommargin + mKeyboardHeight;
		int _topmargin = activity_main.myThemeCls.ScreenHeight
				- (activity_main.myThemeCls.setstatusneed == 1
						? 0
						: activity_main.myThemeCls.statusHeight)
				- _bh - _bottommargin;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, _bh);
		params.setMargins(0, _topmargin, 0, _bottommargin);
		inputbarView.setLayoutParams(params);
		FrameLayout.LayoutParams params1 = (android.widget.FrameLayout.LayoutParams) mid_webview
				.getLayoutParams();
		// The WebView shrinks by the keyboard height so page content stays above it; negative
		// heights are treated as 0.
		params1.setMargins(0, 0, 0,
				mKeyboardHeight < 0 ? 0 : mKeyboardHeight);
		mid_webview.setLayoutParams(params1);
	}

	/**
	 * Blank text is ignored, and text submitted while a lookup is running is dropped. The flag is
	 * set before start, so a second Enter pressed before the thread runs is also dropped.
	 */
	private void inputBar_Got(String result) {
		if (result.trim().equals("")) {
			return;
		}
		if (!Common_GetNetData_Loadding) {
			if (!CommonFunction.checkNetwork(activity_main)) {
				Toast.makeText(activity_main,
						R.string.invalidnetwork, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			try {
				Common_LoadDataThread pthread = new Common_LoadDataThread();
				pthread.th_Style = 100;
				pthread.th_StrArg1 = result;
				Common_GetNetData_Loadding = true;
				pthread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sorts the lookup result into one outcome: a missing, failed or empty response shows tip4
	 * plus the error text; unparsable JSON shows tip3; a missing or empty "Table" shows tip1; more
	 * than one row shows tip2; exactly one row succeeds. Errors play the second beep and a toast,
	 * while success sends the material JSON and plays the first beep.
	 */
	private void inputBar_Chk(String scanedStr, CommonCls.TOuter getinfos) {
		int errflag = -1;
		String errStr = "";
		JSONObject jsonObj = null;
		JSONArray jsonInfos = null;
		if (getinfos == null || !getinfos.r || getinfos.s.equals("")) {
			errStr = getResources().getString(R.string.text_modalviewtip4)
					+ (getinfos == null ? "null" : getinfos.ErrorInfo);
			errflag = -1;
		} else {
			try {
				jsonObj = new JSONObject(getinfos.s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObj == null) {
				errflag = -1;
				errStr = getResources().getString(R.string.text_modalviewtip3);
			} else {
				// 解析查询json信息返回
				try {
					jsonInfos = jsonObj.getJSONArray("Table");
					errflag = 0;
				} catch (JSONException e) {
					errflag = -1;
					e.printStackTrace();
				}
				// 判定返回
				if (jsonInfos == null || jsonInfos.length() == 0) {
					errflag = -1;
					errStr = getResources()
							.getString(R.string.text_modalviewtip1);
				} else if (jsonInfos.length() > 1) {
					errflag = -1;
					errStr = getResources()
							.getString(R.string.text_modalviewtip2);
				} else {
					errflag = 0;
				}
			}
		}
		if (errflag != 0) {
			playBeep(1);
			Toast.makeText(activity_main, "Error:" + errStr,
					Toast.LENGTH_SHORT).show();
		} else {
			String strTemp = getMaterialJsonStr(jsonInfos);
			inputBar_Send(strTemp);

			playBeep(0);
		}
	}

	/**
	 * Builds {"MaterialIndex":"…","CustomeMIndex":"…"} from the first row, but only when
	 * MaterialIndex is above 0; otherwise it returns "", which inputBar_Send ignores. A missing or
	 * unreadable row also plays the error beep.
	 */
	private String getMaterialJsonStr(JSONArray jsonInfos) {
		String strTemp = "";
		if (jsonInfos != null && jsonInfos.length() > 0) {
			JSONObject object = null;
			try {
				object = jsonInfos.getJSONObject(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (object != null) {
				CommonCls.TMaterialInfo matinfo = new CommonCls.TMaterialInfo(
						object);
				if (matinfo.MaterialIndex > 0) {
					strTemp = "{\"MaterialIndex\":\"" + matinfo.MaterialIndex
							+ "\",\"CustomeMIndex\":\"" + matinfo.CustomeMIndex
							+ "\"}";
				}
			} else {
				playBeep(1);
			}

		} else {
			playBeep(1);
		}
		return strTemp;
	}

	/**
	 * Each beep player is created on first use and then reused; the first is loaded with sound 01
	 * and the second with sound 02.
	 */
	Common_Beep common_beep = null;
	Common_Beep common_beep2 = null;

	/**
	 * Flag 0 uses the first player and any other value the second; each plays sound or vibration
	 * only when the matching global setting is 1.
	 */
	private void playBeep(int flag) {
		if (flag == 0) {
			if (common_beep == null) {
				common_beep = new Common_Beep(this.activity_main);
				common_beep.initBeepSound01();
			}
			if (common_beep != null) {
				if (CommonInfo.scanWithSound == 1) {
					common_beep.playBeep();
				}
				if (CommonInfo.scanWithVibrate == 1) {
					common_beep.playVibrate();
				}
			}
		} else {
			if (common_beep2 == null) {
				common_beep2 = new Common_Beep(this.activity_main);
				common_beep2.initBeepSound02();
			}
			if (common_beep2 != null) {
				if (CommonInfo.scanWithSound == 1) {
					common_beep2.playBeep();
				}
				if (CommonInfo.scanWithVibrate == 1) {
					common_beep2.playVibrate();
				}
			}
		}
	}

	String pickDateTimeGoBack = "";
	/**
	 * The page's date string is passed as the picker's filter and its styleflag as extFlag; the
	 * result comes back through the date-picker delegate methods.
	 */
	private void pickDateTime(int pid, String title, String filter, int extFlag, final String goback) {
		pickDateTimeGoBack = goback;

		Activity_DatePacker.showMe(activity_main, this, pid, title, filter,
				extFlag);
	}

	@Override
	public void myDatePackerViewCancel(int pid) {
		// Cancel answers with the pid and empty date and time fields.
		String strTemp = "{\"pid\":\"" + pid + "\",\"date\":\"" + "\",\"time\":\"" + "\"}";
		pickDateTimeGot(strTemp);
	}

	@Override
	public void myDatePackerViewSelected(int pid, Date value) {
		// Date and time are formatted separately from the same value, e.g. "2/3/4"-style
		// yyyy/MM/dd and HH:mm:ss, each falling back to "" if formatting fails.
		String strTemp = "{\"pid\":\"" + pid + "\",\"date\":\""
				+ CommonFunction.DateToStrDef(value, "yyyy/MM/dd", "") + "\",\"time\":\""
				+ CommonFunction.DateToStrDef(value, "HH:mm:ss", "") + "\"}";
		pickDateTimeGot(strTemp);
	}

	private void pickDateTimeGot(String strTemp) {
		String funccall = "";
		if (!strTemp.equals("")) {
			funccall = CommonFunction.base64EnCode(strTemp);
		}
		// The Base64-encoded JSON is passed in single quotes.
		String jsfuncall = "javascript:" + pickDateTimeGoBack + "('" + funccall + "')";
		mid_webview.loadUrl(jsfuncall);
	}

	String printBillGoBack = "";
	/**
	 * The print screen reports completion through myPrintViewDone, which answers the stored
	 * goback.
	 */
	private void printBill(String billno, int billstyle, int extflag, final String goback) {
		printBillGoBack = goback;
		Activity_PrintView.Print(activity_main, this, billno, billstyle, extflag);
	}

	@Override
	public void myPrintViewDone(int flag) {
		// The print flag is wrapped as {"flag":"…"} and Base64-encoded before it reaches the page.
		String strTemp = "{\"flag\":\"" + flag + "\"}";
		myPrintViewReturn(strTemp);
	}
	
	private void myPrintViewReturn(String strTemp) {
		String funccall = "";
		if (!strTemp.equals("")) {
			funccall = CommonFunction.base64EnCode(strTemp);
		}
		String jsfuncall = "javascript:" + printBillGoBack + "(\"" + funccall
				+ "\")";
		mid_webview.loadUrl(jsfuncall);
	}
	
	String btPrintBillGoBack = "";
	/**
	 * Same flow as printBill, but through the Bluetooth print screen and its own goback field, so
	 * both kinds of print job can be pending at once.
	 */
	private void btPrintBill(String billno, int billstyle, int extflag, final String goback) {
		btPrintBillGoBack = goback;
		Activity_Bluetooth_Print.Print(activity_main, this, billno, billstyle, extflag);
	}
	
	@Override
	public void myBtPrintViewDone(int flag) {
		String strTemp = "{\"flag\":\"" + flag + "\"}";
		myBtPrintViewReturn(strTemp);
	}
	
	private void myBtPrintViewReturn(String strTemp) {
		String funccall = "";
		if (!strTemp.equals("")) {
			funccall = CommonFunction.base64EnCode(strTemp);
		}
		String jsfuncall = "javascript:" + btPrintBillGoBack + "(\"" + funccall
				+ "\")";
		mid_webview.loadUrl(jsfuncall);
	}
	
	private void showQrCode(String title, String codeValue) {
		Activity_ShowQrCode.showMe(activity_main, title, codeValue);
	}
	
	private void getVersion(String goback) {
		// The version text is encoded with the two-argument base64EnCode, unlike the
		// single-argument replies elsewhere.
		String result = CommonFunction.getversion(activity_main);
		String funccall = CommonFunction.base64EnCode(result, 2);
		String jsfuncall = "javascript:" + goback + "(\"" + funccall
				+ "\")";
		mid_webview.loadUrl(jsfuncall);
	}

	private void checkUpdate() {
		UpdateManager upgradeManager = new UpdateManager(activity_main);
		upgradeManager.checkUpdate(1, 0);
	}
	
	private void chgSoftInputMode(int mode) {
		CommonFunction.chgSoftInputMode(activity_main, mode);
	}
	
	private void copytoClipboard(String text, String goback) { // 复制到剪切板
		// Copies under the label "text"; the page is told only when it supplied a non-blank
		// goback, and it receives the encoded copied text.
		ClipboardManager cmb = (ClipboardManager) activity_main.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setPrimaryClip(ClipData.newPlainText("text", text));
		
		if (!goback.trim().equals("")) {
			String funccall = CommonFunction.base64EnCode(text, 2);
			String jsfuncall = "javascript:" + goback + "(\"" + funccall + "\")";
			mid_webview.loadUrl(jsfuncall);
		}
	}
	
	private void openWebbrowser(String text, String goback) { // 打开浏览器
		// Opens the decoded text as a URI with ACTION_VIEW, then echoes the text to goback when
		// one was given.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(text);
		intent.setData(content_url);
		startActivity(intent);
		
		if (!goback.trim().equals("")) {
			String funccall = CommonFunction.base64EnCode(text, 2);
			String jsfuncall = "javascript:" + goback + "(\"" + funccall + "\")";
			mid_webview.loadUrl(jsfuncall);
		}
	}
	
	/**
	 * Calls the page's logoutJs function.
	 */
	public void logoutJs() {
		mid_webview.loadUrl("javascript:logoutJs()");
	}

	String openShowImageGoBack = "";
	/**
	 * Expects JSON with "title", optional "editflag"/"editpara", and either "images" (Base64
	 * bitmaps, decoded and shrunk) or "imagesurl". Both optional edit fields are read in one try,
	 * so if editflag is missing, editpara stays "" too. Any other failure, such as a missing
	 * title, abandons the request after logging.
	 */
	public void openShowImage(String objectStr, final String goback) {
		openShowImageGoBack = goback;
		try {
			JSONObject object = new JSONObject(objectStr);
			String title = object.getString("title");
			int editflag = 0;
			String editpara = "";
			JSONArray imagesbase64nullarray = null;
			JSONArray imagesurlarray = null;
			try {
				editflag = CommonFunction.ObjectToIntDef(object.getString("editflag"),
						0);
				editpara = CommonFunction.ObjectToStrDef(object.getString("editpara"), "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				imagesbase64nullarray = object.getJSONArray("images");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (imagesbase64nullarray != null) {
				List<Bitmap> imagelist = new ArrayList<Bitmap>();
				for (int f = 0; f < imagesbase64nullarray.length(); f++) {
					String strtemp = imagesbase64nullarray.getString(f);
					Bitmap smallpic = CommonFunction.stringtoBitmap(strtemp);
					smallpic = Common_File.SmallImage(smallpic);
					imagelist.add(smallpic);
				}
				
				Activity_ImageShow.showbmp(this, title, imagelist, editflag, editpara,
						Input_OpenImageEdit);
			} else {
				int flag = 0;
				try {
					flag = object.getInt("flag"); //0 ../ 1 ~
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					imagesurlarray = object.getJSONArray("imagesurl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (imagesurlarray != null) {
					String httppath = "";
					// With flag 0 the URLs are treated as paths on the server, so server_shorturl
					// gets a trailing "/" if it lacks one; any other flag uses the URLs unchanged.
					if (flag == 0) {
						httppath = CommonInfo.server_shorturl;
						if (!httppath.endsWith("/")) {
							httppath += "/";
						}
					}
					
					List<String> imagelist = new ArrayList<String>();
					for (int f = 0; f < imagesurlarray.length(); f++) {
						String strtemp = CommonFunction.ObjectToStrDef(imagesurlarray.get(f));
						if (flag == 0) {
							// Removes every "../" and a leading "/", then percent-encodes while
							// keeping spaces as %20 and slashes as "/". For example "../img/a
							// b.jpg" becomes "img/a%20b.jpg" and is appended to server_shorturl
							// plus "/".
							strtemp = strtemp.replace("../", "");
							if (strtemp.startsWith("/")) {
								strtemp = strtemp.substring(1);
							}
							strtemp = URLEncoder.encode(strtemp, "utf-8").replaceAll("\\+", "%20").replace("%2F", "/");
							strtemp = httppath + strtemp;
						}
						imagelist.add(strtemp);
					}
					
					Activity_ImageShow.showurl(this, title, imagelist, editflag, editpara,
							Input_OpenImageEdit);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The page is called only when the viewer reports flag 1 with a non-empty value and a goback
	 * exists; the value is passed in single quotes without Base64 encoding.
	 */
	private void openShowImageReturn(Bundle extras) {
		final String goback = openShowImageGoBack;
		int flag = 0;
		String value = "";
		try {
			flag = extras.getInt("flag", 0);
			value = extras.getString("value", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (flag == 1 && !goback.equals("") && !value.equals("")) {
			String jsfuncall = "javascript:" + goback + "('" + value + "')";
			mid_webview.loadUrl(jsfuncall);
		}
	}
	
	/**
	 * Applies the flag, then echoes it to goback when one was given.
	 */
	private void navEffectHidden(int flag, String goback) {
		setNavEffectHidden(flag);
		
		if (!goback.trim().equals("")) {
			String jsfuncall = "javascript:" + goback + "(\"" + flag + "\")";
			mid_webview.loadUrl(jsfuncall);
		}
	}
	
	/**
	 * The part before the first "?" becomes mywapurl, the page URL for newpage and modalpage; only
	 * the section after it is read as "&"-separated pairs, and values are not URL-decoded. For
	 * "para0=abc==", split drops the trailing empty strings, giving ["para0","abc"], so the pair
	 * is kept and the value becomes "abc==", padding intact. A bare "k=" splits to one element and
	 * is skipped.
	 */
	private void porcessPageJs(String javascriptParams) throws JSONException {
		String url = javascriptParams;
		String[] ps = url.split("\\?");
		Map<String, String> map = new HashMap<String, String>();
		String mywapurl = "";
		if (ps.length > 1) {
			mywapurl = ps[0];
			url = ps[1];
			String[] part = url.split("&");
			for (int i = 0; i < part.length; i++) {
				String[] qz = part[i].split("=");
				if (qz.length > 1) {
					map.put(qz[0],
							part[i].replace(qz[0] + "=", ""));
				}
			}
		}

		// The java parameter must be present: it selects the action below, and goback names the
		// page function that receives the reply.
		String jsfile = map.get("java");
		String goback = map.get("goback");
		if (jsfile.equals("sendinfo")) { // 发送信息给客户端
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));

			// para0 is Base64 text that is shown as a short toast.
			Toast.makeText(activity_main, arg, Toast.LENGTH_SHORT)
					.show();
		} else if (jsfile.equals("getuserinfo")) { // 获取用户信息
			// 返回信息
			String userinfojsfuncall = "javascript:" + goback + "(\""
					+ Base64.encodeToString(
							CommonInfo.getUserInfo().getBytes(), Base64.DEFAULT)
					+ "\")";
			// User info goes back Base64-encoded with Base64.DEFAULT, the same encoding
			// didFinishLoad uses.
			mid_webview.loadUrl(userinfojsfuncall);
		} else if (jsfile.equals("getsettinginfo")) { // 获取设置信息
			// 返回信息
			String userinfojsfuncall = "javascript:" + goback + "(\""
					+ Base64.encodeToString(
							CommonInfo.getSettingInfo().getBytes(),
							Base64.DEFAULT) + "\")";
			mid_webview.loadUrl(userinfojsfuncall);
		} else if (jsfile.equals("newpage")) { // 打开新的界面
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			String ikey = jsonObj.getString("key");
			String ititle = jsonObj.getString("title");
			String irbutton = jsonObj.getString("rbutton");
			String initfunc = jsonObj.getString("initfun");
			int extFlag = 0;
			try {
				extFlag = CommonFunction.ObjectToIntDef(jsonObj.getString("extflag"), 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Opens a new content page through the host with the JSON's key, title, right button
			// and init function, the "icopaper" image and mywapurl as its URL; extflag is optional
			// and defaults to 0.
			activity_main.toContentView(ikey, ititle, irbutton, "icopaper", mywapurl,
					initfunc, extFlag, true);
		} else if (jsfile.equals("scancode")) { // 扫描条码
			// 扫描
			scanQrCode(goback);
		} else if (jsfile.equals("scanmaterialcode")) { // 扫描面料条形码
			// 扫描
			scanMaterialCode(goback);
		} else if (jsfile.equals("detectfacecode")) { // 人脸识别，未实现
		} else if (jsfile.equals("getphotobycamera")) { // 添加图片
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			int pid = CommonFunction.ObjectToIntDef(jsonObj.getString("pid"),
					0);
			int styleFlag = CommonFunction.ObjectToIntDef(
					jsonObj.getString("styleflag"), 0);
			String title = jsonObj.getString("title");
			// 拍照获取
			getPhotoByCamera(pid, styleFlag, title, goback);
		} else if (jsfile.equals("modalpage")) { // 弹出新的JS界面
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);

			String ikey = jsonObj.getString("key");
			String ititle = jsonObj.getString("title");
			String irbutton = jsonObj.getString("rbutton");
			String initfunc = jsonObj.getString("initfun");
			int extflag = 0;
			int popedom = 0;
			try {
				extflag = CommonFunction.ObjectToIntDef(jsonObj.getString("extflag"),
						0);
				popedom = CommonFunction.ObjectToIntDef(jsonObj.getString("popedom"),
						0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// extflag and popedom are read in one try, so if extflag is missing, popedom also
			// stays 0.
			modalWebViewShow(ikey, ititle, irbutton, mywapurl, initfunc,
					extflag, popedom, goback);
		} else if (jsfile.equals("inputBarShow")) { // 显示输入条
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			int hidden = CommonFunction.ObjectToIntDef(jsonObj.getString("hidden"),
					0); // 是否要隐藏
			double bottommargin = CommonFunction
					.ObjectToDoubleDef(jsonObj.getString("bottommargin"), 0.00);

			// bottommargin defaults to 0.00 when it cannot be parsed.
			inputBarShow(hidden, bottommargin, goback);
		} else if (jsfile.equals("setsubtitle")) { // 设置子标题
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			String subtitle = jsonObj.getString("subtitle");

			setSubTitle(subtitle);
		} else if (jsfile.equals("pickdatetime")) { // 选择时间
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			int pid = CommonFunction.ObjectToIntDef(jsonObj.getString("pid"),
					0);
			String title = jsonObj.getString("title");
			String date = jsonObj.getString("date");
			int styleFlag = CommonFunction.ObjectToIntDef(
					jsonObj.getString("styleflag"), 0);

			// 弹出时间选择框
			pickDateTime(pid, title, date, styleFlag, goback);
		} else if (jsfile.equals("pickfromlist")) { // 从列表选择
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			int pid = CommonFunction.ObjectToIntDef(jsonObj.getString("pid"),
					0);
			String title = jsonObj.getString("title");
			String items = jsonObj.getString("items");
			String ids = jsonObj.getString("ids");
			int selIdx = CommonFunction.ObjectToIntDef(jsonObj.getString("selIdx"),
					0);
			int extFlag = CommonFunction.ObjectToIntDef(jsonObj.getString("extFlag"),
					0);
		} else if (jsfile.equals("printbill")) { // 打印单据
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			String billno = jsonObj.getString("billno");
			// billstyle defaults to -1 when unparsable, while extflag defaults to 0.
			int billstyle = CommonFunction.ObjectToIntDef(jsonObj.getString("billstyle"), -1);
			int extFlag = CommonFunction.ObjectToIntDef(jsonObj.getString("extflag"), 0);
			
			printBill(billno, billstyle, extFlag, goback);
		} else if (jsfile.equals("btprintbill")) { // 蓝牙打印单据
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			String billno = jsonObj.getString("billno");
			int billstyle = CommonFunction.ObjectToIntDef(jsonObj.getString("billstyle"), -1);
			int extFlag = CommonFunction.ObjectToIntDef(jsonObj.getString("extflag"), 0);
			
			btPrintBill(billno, billstyle, extFlag, goback);
		} else if (jsfile.equals("showqrcode")) { // 显示二维码
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);

			String title = jsonObj.getString("title");
			String codevalue = jsonObj.getString("codevalue");
			
			showQrCode(title, codevalue);
		} else if (jsfile.equals("getversion")) { // 版本
			getVersion(goback);
		} else if (jsfile.equals("checkupdate")) { // 检查更新
			checkUpdate();
		} else if (jsfile.equals("setsoftinputmode")) { // 设置输入法模式
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);

			// The soft-input mode is read from the "extflag" key.
			int mode = CommonFunction.ObjectToIntDef(jsonObj.getString("extflag"), 0);
			
			chgSoftInputMode(mode);
		} else if (jsfile.equals("copytoclipboard")) { // 复制到剪切板
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			
			copytoClipboard(arg, goback);
		} else if (jsfile.equals("openwebbrowser")) { // 打开浏览器
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			
			openWebbrowser(arg, goback);
		} else if (jsfile.equals("showimage")) { // 显示图片
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			
			openShowImage(arg, goback);
		} else if (jsfile.equals("naveffecthidden")) { // 显导航条效果隐藏
			String arg = new String(
					Base64.decode(map.get("para0"), Base64.DEFAULT));
			JSONObject jsonObj = new JSONObject(arg);
			int flag = CommonFunction.ObjectToIntDef(jsonObj.getString("flag"), 0);
			
			navEffectHidden(flag, goback);
		} else {
			// By this point url holds only the query part after "?", which is what gets logged for
			// an unrecognised action.
			Log.i("debug", "porcessPageJselse -> " + url);
		}
	}

	private void setTitleBg() {
	}
	
	/**
	 * An inner class, so it shares the fragment's loading flag and handler. Only th_Style 100
	 * performs work: it fetches material info synchronously and posts the result to myHandler with
	 * arg1 100, the submitted text in the Bundle and the response as obj.
	 */
	protected class Common_LoadDataThread extends Thread {
		private Message msg;
		public int th_Style = 0;
		public int th_IntArg1 = 0;
		public int th_IntArg2 = 0;
		public boolean th_BlnArg1 = false;
		public String th_StrArg1;

		@Override
		public void run() {
			CommonCls.TOuter getinfo = null;
			if (th_Style == 100) {
				Common_GetNetData_Loadding = true;
				try {
					// 获取信息
					getinfo = DataFunction.M_GetMaterialInfos(th_StrArg1, 1);
					// 发送消息提示
					msg = myHandler.obtainMessage(GETNETDATA, 100, 0);
					Bundle bundle = new Bundle();
					bundle.putString("value", th_StrArg1);
					msg.setData(bundle);
					msg.obj = getinfo;
					myHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Cleared in finally so a failed fetch does not block later submissions; after
					// an exception no message is posted, and the page gets no reply.
					Common_GetNetData_Loadding = false;
				}
			}
		}
	}
}
