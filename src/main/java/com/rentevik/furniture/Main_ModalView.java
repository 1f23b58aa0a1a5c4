/*
 * Hosts a server web page in a WebView inside a modal screen with a native title bar, a progress
 * bar and a text/scan input bar, and acts as the native bridge for that page. The page sends
 * commands by navigating to specially formed URLs on the configured server;
 * shouldOverrideUrlLoading passes them to porcessPageJs, which parses the query, decodes the
 * Base64 JSON in para0 and starts native actions such as scanners, camera, date picker, printing
 * or a nested modal. Results come back later through onActivityResult or delegate callbacks and
 * reach the page by loading "javascript:<goback>(...)", where goback is the callback name stored
 * when the action started. Nested modals share the static fromActivity stack: a parent pushes
 * itself when it opens a child, the child takes index 0 as its delegate in onStart and hands it
 * currentReturn on exit. Input-bar text is looked up on a worker thread whose result is posted to
 * myHandler and checked on the UI thread.
 */
package com.rentevik.furniture;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
 * One activity class serves every modal page; each instance is configured only by the intent
 * extras read in onCreate, and it receives results from the date picker, photo and print screens
 * through the three delegate interfaces.
 */
public class Main_ModalView extends BaseActivity implements IModalViewDelegate,IDatePackerViewDelegate,IGetPhotoViewDelegate {
    /**
     * Screen metrics (ScreenStyle, ScreenHeight, statusHeight, setstatusneed) used to pick the
     * layout, size the status-bar spacer and place the input bar above the keyboard.
     */
    MyThemeCls myThemeCls;

    /**
     * Static, so every modal instance in the process shares it; index 0 is the top of the stack,
     * because addFromActivity inserts at 0 and popFromActivity removes index 0.
     */
    public static ArrayList<IModalViewDelegate> fromActivity = new ArrayList<IModalViewDelegate>();    //存储调用自Activity的集合
    /**
     * Set in onStart from the top of fromActivity, or null when the stack is empty; myExit hands
     * it currentReturn after finishing.
     */
    IModalViewDelegate delegate;
    static final  int SETTITLEBG=1000;
    /**
     * What-code for results posted by Common_LoadDataThread; arg1 picks the kind of lookup.
     */
    static final  int GETNETDATA=2000;
    /**
     * Used only as the permission request code given to PermissionUtils and matched in
     * onRequestPermissionsResult, so it never meets the handler's what-codes.
     */
    static final  int REQUEST_CODE_Permissions=2000;
    /**
     * Filled from intent extras in onCreate; bit 0 of extFlag is kept in step with whether the
     * title effect layer is faded out.
     */
    CommonCls.TContentView pageParameters = new CommonCls.TContentView();
    /**
     * Stays empty when the screen is closed by the back button, so the parent then receives an
     * empty string.
     */
    String currentReturn = "";
    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and its handleMessage may touch views even though the messages come from a worker thread.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SETTITLEBG:
                    if (top_title != null) top_title.setBackgroundResource(R.drawable.shape_title_bg2);  //设置背景图
                    break;
                case GETNETDATA:
                    // The scanned text travels in the message bundle under "value" and the server
                    // result in msg.obj; both go to inputBar_Chk for checking.
                    if (msg.arg1 == 100) {       //扫描图片识别物料
                        String content = msg.getData().getString("value");        //扫描值
                        CommonCls.TOuter outer = (CommonCls.TOuter) msg.obj;
                        inputBar_Chk(content, outer);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Written by the worker thread and read on the UI thread, hence volatile; while true,
     * inputBar_Got drops new input instead of starting a second lookup.
     */
    volatile boolean Common_GetNetData_Loadding = false;//网络数据加载中标识

    FrameLayout top_title = null;
    LinearLayout top_title_effect = null;
    View top_stausblank = null;
    TextView title_text = null;
    TextView subtitle_text = null;
    TextView title_backbtn = null;
    ImageView title_menubtn = null;
    ImageView title_refreshbtn = null;
    WebView mid_webview = null;
    ProgressBar progressBar = null;
    //各种扫描
    final int Input_ScanCode = 1001;  //扫描二维码
    /**
     * Each *GoBack field holds the name of the page function that receives one kind of result; it
     * is overwritten when the same action starts again, so only the latest pending request of a
     * kind gets its answer.
     */
    private String scanQrCodeGoBack = "";
    final int Input_ScanMaterial = 1002;  //扫描图片识别物料
    private String scanMaterialCodeGoBack = "";
    final int Input_ScanCodeAndFind = 1003;  //扫描二维码查找资料
    final int Input_OpenImageEdit = 1004;     //打开图片并编辑
    private String openShowImageGoBack = "";
    final int FILECHOOSER_RESULTCODE = 1011;  //选择文件
    /**
     * Callback from the older single-file chooser path; answered and cleared in onActivityResult
     * under FILECHOOSER_RESULTCODE.
     */
    ValueCallback<Uri> mUploadMessage;
    final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 1012;  //选择文件
    /**
     * Callback from onShowFileChooser; it must be answered exactly once, which onShowFileChooser
     * and onActivityResult both ensure before clearing it.
     */
    ValueCallback<Uri[]> mUploadMessage5;
    String modalWebViewGoBack = "";
    String getPhotoByCameraGoBack = "";
    String pickDateTimeGoBack = "";
    String printBillGoBack = "";
    String btPrintBillGoBack = "";
    /**
     * Decor view and its layout listener, kept so onDestroy can remove the same listener instance
     * that initInputSoftPan added.
     */
    View decorview=null;
    ViewTreeObserver.OnGlobalLayoutListener decorViewListener=null;
    /**
     * Keyboard height in pixels, measured by KeyboardOnGlobalChangeListener; 0 when the keyboard
     * is hidden and possibly negative, which inputBar_adjust clamps for the WebView margin.
     */
    int mKeyboardHeight=0;
    /**
     * Makes refreshPage load iUrl only once, so the initRefresh call in every onStart does not
     * reload the page after returning from another screen.
     */
    boolean isLoaded=false;

    LinearLayout inputbarView = null;
    ImageView inputbarView_btnle = null;
    ImageView inputbarView_btndel = null;
    ImageView inputbarView_btnsend = null;
    EditText inputbarView_edittext = null;
    /**
     * common_beep is the success sound and common_beep2 the error sound; playBeep creates each
     * lazily on first use.
     */
    Common_Beep common_beep = null;
    Common_Beep common_beep2 = null;


   /**
    * Touching the WebView gives it focus so page inputs can receive the soft keyboard; returning
    * false lets the WebView still handle the touch itself.
    */
   View.OnTouchListener page_touchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId()==R.id.mid_webview){
                mid_webview.requestFocus();
            }
            return false;
        }
    };
    //webview Chrome
    WebChromeClient page_wcc = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {   //显示滚动条
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        //适配H5获取焦点
        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
            view.requestFocus();
        }

        // Older WebView versions call these hidden overloads instead of onShowFileChooser; all of
        // them funnel into the three-argument form.
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "*/*");
        }

        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        // acceptType and capture are ignored: the picker always asks for any file type, and the
        // chosen Uri is delivered in onActivityResult.
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView webView,ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            if (mUploadMessage5 != null) {
                mUploadMessage5.onReceiveValue(null);
                mUploadMessage5 = null;
            }
            mUploadMessage5 = uploadMsg;
            // Cleared first so a path from an earlier chooser is never used as this chooser's
            // camera fallback.
            takePhotoPath =null;
            try {
                //照片
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String photoPathTmp=null;
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = createImageFile();
                    // The FileProvider Uri with a write grant lets the camera app write into the
                    // app's own temporary file; the absolute path is kept for the fallback in
                    // onActivityResult.
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Main_ModalView.this, CommonInfo.file_provider, photoFile));
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        photoPathTmp=photoFile.getAbsolutePath();
                    } else takePictureIntent = null;
                }

                // Gallery image picking is the main intent, and the camera capture is offered as
                // an extra initial choice in the same chooser.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                if(takePictureIntent != null){
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
                    // takePhotoPath is set only when the camera option is really offered, so
                    // onActivityResult falls back to it only in that case.
                    takePhotoPath=photoPathTmp;
                }
                startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                mUploadMessage5 =null;
                return false;
            }
        }


    };

    /**
     * Absolute path of the temporary file the camera writes into; onActivityResult uses it when
     * the camera returns no data Uri and deletes it on cancel.
     */
    String takePhotoPath=null;

    WebViewClient page_wvc = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The checks run on a lower-cased, trimmed copy, but the original url is passed on so
            // Base64 parameter values keep their case.
            String urlL=url.toLowerCase().trim();
            // Any URL containing "tel:" opens the dialer instead of navigating; returning true
            // stops the WebView from loading it.
            if (urlL.contains("tel:")) {
                dialTelephone(url);
                return true;
            }else if ((urlL.contains("javascript.html?") || urlL.contains("?java=newpage") || urlL.contains("?java=modalpage")) && urlL.startsWith(CommonInfo.server_shorturl.toLowerCase())) {
                try {
                    porcessPageJs(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;  //返回true
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops the load, so a page with a certificate error is not
            // shown.
            handler.cancel();// 证书错误时不继续加载
        }
        // Older error overload, shown to the user as a short toast with the WebView's description.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(Main_ModalView.this,"Error."+description, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onPageStarted(WebView view , String url,Bitmap b){
            super.onPageStarted( view, url, b);
            showprogressbar();
        }
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // Nothing below runs until a user is logged in, so the page gets neither its initFun
            // nor its didFinishLoad call before login.
            if (CommonInfo.userInfo.logined==0) return;
            execInitFun();//执行initfun
            // Builds a single-quoted JSON string for didFinishLoad: the title bar height converted
            // with px2dip and the user info as Base64; top_title must already be measured by now.
            String jscontent1="'{\"topBarHeight\":\""+CommonFunction.px2dip(Main_ModalView.this,top_title.getMeasuredHeight())+"\",\"userInfo\":\""+Base64.encodeToString(CommonInfo.getUserInfo().getBytes(),Base64.DEFAULT)+"\"}'";
            String js;
            js="didFinishLoad("+jscontent1+")";
            mid_webview.loadUrl("javascript:" + js);
            setTitleBg();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myThemeCls=new MyThemeCls(this);
        chgSoftInputMode(1);
        Intent myIntent=getIntent();
        pageParameters.iKey=myIntent.getStringExtra("iKey");
        pageParameters.iTitle=myIntent.getStringExtra("iTitle");
        pageParameters.iSubTitle=myIntent.getStringExtra("iSubTitle");
        pageParameters.iRbutton=myIntent.getStringExtra("iRbutton");
        pageParameters.iImage=myIntent.getStringExtra("iImage");
        pageParameters.iUrl=myIntent.getStringExtra("iUrl");
        pageParameters.initFun=myIntent.getStringExtra("initFun");
        pageParameters.extFlag=myIntent.getIntExtra("extFlag",0);
        pageParameters.popedom=myIntent.getIntExtra("popedom",0);
        pageParameters.iFlag=myIntent.getIntExtra("iFlag",0);
        SetMyView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The parent pushes itself right after starting this screen, so by the time this runs
        // index 0 is the caller; after a child of this screen returns it has popped this screen,
        // so index 0 is again this screen's own parent.
        if(fromActivity != null && fromActivity.size() != 0){      //被另一modal调用！
		    delegate = fromActivity.get(0);  //初始化添加this时添加到首位，即是调用者
        }else delegate=null;
        title_text.setText(pageParameters.iTitle);
        subtitle_text.setText(pageParameters.iSubTitle);
        // Passing 1 makes initRefresh check permissions; the page itself loads only once because
        // of isLoaded.
        initRefresh(1);
    }

    /** 销毁 */
    @Override
    public void onDestroy() {
        // The global layout listener is removed before destruction so it no longer refers to this
        // activity's views.
        removeInputSoftPan();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri result = null;
        Uri[] results = null;
        // File chooser results are matched by request code, all others by result code: the scanner
        // screens finish with their Input_* code, while a plain cancel (RESULT_CANCELED, 0) and
        // the nested modal's request 1000 match no case and nothing is sent to the page.
        switch (requestCode == FILECHOOSER_RESULTCODE || requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5 ? requestCode : resultCode) {
            case Input_ScanCode:
                Bundle bundle = data.getExtras();        //状态码
                qrcodeVCGot(bundle);
                break;
            case Input_ScanMaterial:
                Bundle bundle2 = data.getExtras();        //状态码
                scanMaterialVCGot(bundle2);
                break;
            case Input_ScanCodeAndFind:
                Bundle bundle4 = data.getExtras();        //状态码
                qrcodeAndFindVCGot(bundle4);
                break;
            case Input_OpenImageEdit:                //图片编辑返回
                openShowImageReturn(data.getExtras());
                break;
            case FILECHOOSER_RESULTCODE:
                // With no pending callback the result has nobody to go to, so it is dropped.
                if (null == mUploadMessage) return;
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData()!=null) {
                        result = data.getData();
                    } else {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + takePhotoPath)));
                        result=Uri.parse("file://" + takePhotoPath);
                    }
                }
                // The callback is answered even on cancel, with null, and then cleared so a later
                // chooser can start.
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;
            case FILECHOOSER_RESULTCODE_FOR_ANDROID_5:
                if (null == mUploadMessage5) return;
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    }
                    // Camera captures give no result Uri, so the prepared file is used; if the
                    // gallery returned nothing and no camera was offered, results stays null.
                    if (results == null && takePhotoPath != null) {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + takePhotoPath)));
                        results=new Uri[]{Uri.parse("file://" + takePhotoPath)} ;
                    }
                } else if (takePhotoPath != null && !takePhotoPath.equals("")){//删除可能已拍照的图片
                    try {
                        File imageFile = new File(takePhotoPath);
                        if (imageFile != null && imageFile.exists() && imageFile.isFile() && imageFile.delete()) takePhotoPath=null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mUploadMessage5.onReceiveValue(results);
                mUploadMessage5 = null;
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The page is loaded whatever the user answered, since passing 0 skips the permission
        // check.
        if (requestCode==Main_ModalView.REQUEST_CODE_Permissions) initRefresh(0);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void SetMyView() {
        int layoutid=R.layout.main_modal_view_xlarge;
        // The compact layout is used when ScreenStyle is below 3; larger styles get the xlarge
        // layout.
        if (myThemeCls.ScreenStyle<4 && myThemeCls.ScreenStyle<3) layoutid=R.layout.main_modal_view;

        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(layoutid,null);
        top_title = (FrameLayout) viewGroup.findViewById(R.id.top_title);
        top_title_effect = (LinearLayout) viewGroup.findViewById(R.id.top_title_effect);
        top_stausblank=viewGroup.findViewById(R.id.top_stausblank);
        title_text = (TextView) viewGroup.findViewById(R.id.title_text);
        subtitle_text = (TextView) viewGroup.findViewById(R.id.subtitle_text);
        title_backbtn = (TextView) viewGroup.findViewById(R.id.title_backbtn);
        title_menubtn = (ImageView) viewGroup.findViewById(R.id.title_menubtn);
        title_refreshbtn=(ImageView) viewGroup.findViewById(R.id.title_refreshbtn);
        // When the window draws under the status bar, the spacer takes the status bar height and
        // the effect layer grows by the same amount so it still covers the whole title area.
        if (myThemeCls.setstatusneed==1) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, myThemeCls.statusHeight);
            top_stausblank.setLayoutParams(lp);
            top_stausblank.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp_effect = top_title_effect.getLayoutParams();
            lp_effect.height += myThemeCls.statusHeight;
            top_title_effect.setLayoutParams(lp_effect);
        } else top_stausblank.setVisibility(View.GONE);
        // Applies the initial nav state at once: with bit 0 of extFlag set the effect layer starts
        // fading out.
        setNavEffectHidden(pageParameters.extFlag & 1); //导航栏
        title_text.setOnClickListener(new title_btn_onclick());
        subtitle_text.setOnClickListener(new title_btn_onclick());
        title_backbtn.setOnClickListener(new title_btn_onclick());
        title_menubtn.setOnClickListener(new title_btn_onclick());
        title_refreshbtn.setOnClickListener(new title_btn_onclick());
        // The refresh button stays hidden unless the caller asked for it; pressing it only tells
        // the page via rightBtnClick(2).
        if (pageParameters.iRbutton.equals("refresh")) title_refreshbtn.setVisibility(View.VISIBLE);

        inputbarView = (LinearLayout) viewGroup.findViewById(R.id.inputbarView);
        inputbarView_btnle=(ImageView) viewGroup.findViewById(R.id.inputbarView_btnle);
        inputbarView_btndel=(ImageView) viewGroup.findViewById(R.id.inputbarView_btndel);
        inputbarView_btnsend=(ImageView) viewGroup.findViewById(R.id.inputbarView_btnsend);
        inputbarView_edittext=(EditText)viewGroup.findViewById(R.id.inputbarView_edittext);
        inputbarView_btnle.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_btndel.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_btnsend.setOnClickListener(new inputbarView_btn_onclick());
        inputbarView_edittext.setOnKeyListener(new inputbarView_onKeyListener());

        progressBar = (ProgressBar) viewGroup.findViewById(R.id.top_progressbar);
        mid_webview = (WebView) viewGroup.findViewById(R.id.mid_webview);
        WebSettings webSettings = mid_webview.getSettings();
        // JavaScript is needed for every callback this class makes with loadUrl("javascript:...");
        // DOM storage and file/content access serve the hosted pages and the file chooser.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);//支持viewport
        webSettings.setLoadWithOverviewMode(true);//自适应屏幕
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);
        mid_webview.setWebViewClient(page_wvc);
        mid_webview.setWebChromeClient(page_wcc);
        mid_webview.setOnTouchListener(page_touchListener);

        // initInputSoftPan runs after setContentView so the decor view it observes already holds
        // this layout.
        setContentView(viewGroup);
        initInputSoftPan();
    }
    /**
     * Enter on the input field submits its text like the send button; returning false lets the
     * EditText still handle every key itself.
     */
    class inputbarView_onKeyListener implements View.OnKeyListener{
//        判断控件点了哪个按键，点一下，0下表示的是按下，1下表示的是抬起
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            boolean returnvalue=false;
            if ((keyEvent.getAction() == keyEvent.ACTION_UP)) {
                int id=view.getId();
                //铵键定义
                if (id == R.id.inputbarView_edittext) {
                    // 66 is KeyEvent.KEYCODE_ENTER, and only the key-up is acted on so one press
                    // submits once.
                    if (keyCode == 66) { //回车键。
                        String barcode=inputbarView_edittext.getText().toString();
                        inputBar_Got(barcode);
                    }
                }
            }
            return returnvalue;
        }
    };

    /**
     * One listener class serves all three input-bar buttons and tells them apart by view id.
     */
    class inputbarView_btn_onclick implements View.OnClickListener{  //框体按钮点击事件
        public void onClick(View v)  {
            int id = v.getId();
            switch (id) {
                case R.id.inputbarView_btnle:        //取消键盘
                    CommonFunction.closeSoftInputPan(Main_ModalView.this);
                    break;
                case R.id.inputbarView_btndel:        //清除文本框
                    inputbarView_edittext.setText("");
                    break;
                case R.id.inputbarView_btnsend:        //发出文本
                {
                    String barcode=inputbarView_edittext.getText().toString();
                    inputBar_Got(barcode);
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Title and subtitle taps are forwarded to the page with their current text, the back button
     * closes the modal, and the two right buttons call rightBtnClick with 1 (menu) or 2 (refresh).
     */
    class title_btn_onclick implements View.OnClickListener{  //标题点击事件
        public void onClick(View v)  {
            int id = v.getId();
            switch (id) {
                case R.id.title_text:
                    titleClick();
                    break;
                case R.id.subtitle_text:
                    subtitleClick();
                    break;
                case R.id.title_backbtn:
                    myExit();
                    break;
                case R.id.title_menubtn:
                    menubtnclick(1);
                    break;
                case R.id.title_refreshbtn:
                    menubtnclick(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Watches every layout pass of the window so keyboard height changes can move the input bar
     * and shrink the WebView.
     */
    private void initInputSoftPan(){
        decorViewListener =new KeyboardOnGlobalChangeListener();
        decorview=getWindow().getDecorView();
        decorview.getViewTreeObserver().addOnGlobalLayoutListener(decorViewListener);
    }
    private void removeInputSoftPan() {
        // Clearing the field afterwards makes a second call do nothing.
        if (decorview != null && decorViewListener !=null) decorview.getViewTreeObserver().removeOnGlobalLayoutListener(decorViewListener);
        decorViewListener =null;
    }
    @Override
    public void onBackPressed() {
        // Back goes through myExit so the parent modal still gets its return value.
        myExit();
    }

    /**
     * Closes the keyboard, finishes, then reports currentReturn; the delegate's modalViewReturn
     * pops the stack and either calls its page callback or passes the value further up.
     */
    protected void myExit() {
        CommonFunction.closeSoftInputPan(Main_ModalView.this);
        finish();
        if (delegate != null) delegate.modalViewReturn(currentReturn);
    }

    /**
     * 初始化时刷新页面，传递0时不检查权限
     *
     */
    private void initRefresh(int istemp) {
        // With istemp nonzero the page loads only if PermissionUtils.isGrant returns true for the
        // popedom flags; otherwise it waits for onRequestPermissionsResult, which calls this again
        // with 0.
        if (istemp == 0 || PermissionUtils.isGrant(this, Main_ModalView.REQUEST_CODE_Permissions, pageParameters.popedom, 0))  refreshPage(false);
    }
    /**
     * 刷新页面，传递true时强制重新加载网页
     *
     */
    public void refreshPage(boolean isforced) {
        // isLoaded is set even when iUrl is null or empty, so such a page stays blank on later
        // non-forced calls.
        if (!isLoaded || isforced){
            if (pageParameters.iUrl != null && !pageParameters.iUrl.equals("")) mid_webview.loadUrl(pageParameters.iUrl);
            isLoaded = true;
        }
    }

    /**
     * Switches this WebView to no-cache mode for the rest of its life, clears the cache including
     * disk files, and replaces the page with an empty document.
     */
    public void clearWebViewCache(){
        mid_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //清除网页访问留下的缓存
        mid_webview.clearCache(true);
        mid_webview.destroyDrawingCache();
        mid_webview.loadDataWithBaseURL(null,"", "text/html", "utf-8", null);
    }

    /**
     * initFun is run as raw JavaScript after every finished page load, not only the first; an
     * empty string skips it.
     */
    public void execInitFun() {
        if (pageParameters.initFun.equals("")) return;
        String js = "javascript:" + pageParameters.initFun;
        mid_webview.loadUrl(js);
    }

    /**
     * Any value other than 1 shows the layer; bit 0 of extFlag records the state, e.g. extFlag 5
     * with nEH 0 becomes 4, and with nEH 1 stays 5. fillAfter keeps the final alpha after the 500
     * ms fade.
     */
    public void setNavEffectHidden(int nEH) {
        if (top_title_effect == null) return;
        if (nEH == 1) {
            pageParameters.extFlag |= 1;
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            top_title_effect.startAnimation(animation);
        } else {
            pageParameters.extFlag &= ~1;
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            animation.setFillAfter(true);
            top_title_effect.startAnimation(animation);
        }
    }
    /**
     * Stores the subtitle so subtitleClick sends the new text, and hides the view when the
     * subtitle is empty.
     */
    private void setSubTitle(String subTitle) {
        pageParameters.iSubTitle=subTitle;
        subtitle_text.setText(subTitle);
        int vbl=android.view.View.GONE;
        if (!subTitle.equals("")) vbl=android.view.View.VISIBLE;
        subtitle_text.setVisibility(vbl);
    }

    private void titleClick() {
        // The title text is placed between double quotes as the argument of the page's titleclick
        // function.
        String js = "javascript:titleclick(\"" + pageParameters.iTitle + "\")";
        mid_webview.loadUrl(js);
    }

    private void subtitleClick() {
        String js = "javascript:subtitleclick(\"" + pageParameters.iSubTitle + "\")";
        mid_webview.loadUrl(js);
    }
    private void menubtnclick(int flag) {
        String js = "javascript:rightBtnClick(" + flag + ")";
        mid_webview.loadUrl(js);
    }

    private void showprogressbar() {
        // Reset to 0 so the bar does not briefly show the previous page's finished progress.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * createTempFile appends random digits between the "Img" plus day prefix and ".jpg", so
     * several photos on one day get distinct names; the file is created empty on disk at once.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String imageFileName = "Img" + timeStamp;
        File storageDir = new File(Common_File.GetFileDir(""));
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return imageFile;
    }
//######################################新页面
    /**
     * 拨打电话
     * @param url
     */
    private void dialTelephone(String url) {
        // Every "tel:" is stripped and one is added back, so the dialer gets a clean tel Uri;
        // ACTION_DIAL only fills in the number and places no call.
        String url2 = url.replace("tel:", "");
        Intent myIntentDial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url2));
        myIntentDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntentDial);
    }
    /**
     * 显示新窗口
     */
    private void modalWebViewShow(String key, String title, String rbutton, String url,String initFun,int extFlag,int popedom,String modalWebViewGoBack) {
        this.modalWebViewGoBack = modalWebViewGoBack;
        Intent myIntent = new Intent(this, Main_ModalView.class);
        myIntent.putExtra("iKey", key);
        myIntent.putExtra("iTitle", title);
        myIntent.putExtra("iSubTitle", "");
        myIntent.putExtra("iRbutton", rbutton);
        myIntent.putExtra("iImage", "");
        myIntent.putExtra("iUrl", url);
        myIntent.putExtra("initFun", initFun);
        myIntent.putExtra("extFlag", extFlag);
        myIntent.putExtra("popedom", popedom);
        myIntent.putExtra("iFlag", 0);
        startActivityForResult(myIntent, 1000);
        // Pushed after starting the child; the child reads it as its delegate in onStart, which
        // runs later.
        Main_ModalView.addFromActivity(Main_ModalView.this);
    }

    @Override
    public void modalViewReturn(String content) {
        // This screen pushed itself when it opened the child, so the popped entry is normally
        // this; the value then goes to the page through modalWebViewGoBack.
        IModalViewDelegate dg = Main_ModalView.popFromActivity();       //弹出最上层窗口出来,并返回此窗口，此窗口是this
        if (dg.equals(this)){
            String js = "javascript:" + modalWebViewGoBack + "(\"" + content + "\")";
            mid_webview.loadUrl(js);
        }else modalWebViewGot(content);
    }

    private void modalWebViewGot(String content) {
        // Stored so myExit hands it to this screen's own delegate.
        currentReturn=content;
        myExit();
    }

    public static void addFromActivity(IModalViewDelegate modal) {    //添加调用窗口！
        if (fromActivity != null) fromActivity.add(0, modal);
    }
    public static IModalViewDelegate popFromActivity() {    //出栈
        IModalViewDelegate dg=null;
        if (fromActivity != null && !fromActivity.isEmpty()) {
            dg=fromActivity.get(0);
            fromActivity.remove(0);
        }
        return dg;
    }

    /**
     * 扫描二维码
     */

    private void scanQrCode(String qrcodeGoBack) {
        this.scanQrCodeGoBack=qrcodeGoBack;
        Intent myIntentcaptrue = new Intent(this, CaptureActivity.class);
        myIntentcaptrue.putExtra("ResultCode",  Input_ScanCode);
        myIntentcaptrue.putExtra("row", 0);
        myIntentcaptrue.putExtra("col", 0);
        startActivityForResult(myIntentcaptrue, Input_ScanCode);            //调用二维码扫描 仿原
    }

    /**
     * 二维码扫描返回
     * @param bundle
     */
    private void qrcodeVCGot(Bundle bundle) {
        // Blank scans are ignored; otherwise the text goes through EncodingChineseStr and Base64,
        // whose output has no quotes and so fits the double-quoted JavaScript argument.
        String content = bundle.getString("result");        //扫描值
        String print = content.trim();
        if (print.equals("")) return;
        String contenttmp=CommonFunction.EncodingChineseStr(content);
        String js = "javascript:" + scanQrCodeGoBack + "(\"" + (contenttmp.equals("")?"":CommonFunction.base64EnCode(contenttmp))+ "\")";
        mid_webview.loadUrl(js);
    }

    /**
     * 扫描图片识别物料
     */

    private void scanMaterialCode(String qrcodeGoBack) {
        // Result comes back under Input_ScanMaterial and is handled by scanMaterialVCGot.
        this.scanMaterialCodeGoBack=qrcodeGoBack;
        Intent myIntentcaptrue = new Intent(this, GetMaterialByCameraActivity.class);
        myIntentcaptrue.putExtra("ResultCode",  Input_ScanMaterial);
        startActivityForResult(myIntentcaptrue, Input_ScanMaterial);            //调用图片扫描 仿原
    }


    /**
     * 扫描图片识别物料返回
     * @param bundle
     */
    private void scanMaterialVCGot(Bundle bundle) {
        // Same handling as qrcodeVCGot, but the result goes to the function registered by
        // scanMaterialCode.
        String content = bundle.getString("result");        //扫描值
        String print = content.trim();
        if (print.equals("")) return;
        String contenttmp=CommonFunction.EncodingChineseStr(content);
        String js = "javascript:" + scanMaterialCodeGoBack + "(\"" + (contenttmp.equals("")?"":CommonFunction.base64EnCode(contenttmp))+ "\")";
        mid_webview.loadUrl(js);
    }

    /**
     * 扫描二维码并查找资料
     */
    public void scanQrCodeAndFind() {
        Intent myIntentcaptrue = new Intent(this, CaptureActivity.class);
        myIntentcaptrue.putExtra("ResultCode",  Input_ScanCodeAndFind);
        myIntentcaptrue.putExtra("row", 0);
        myIntentcaptrue.putExtra("col", 0);
        // Sends flag 1; the returned flag decides which page function handles the result in
        // qrcodeAndFindVCGot.
        myIntentcaptrue.putExtra("flag", 1);    //返回时传递的标识．为1时返回资料，为0时不返回资料
        startActivityForResult(myIntentcaptrue, Input_ScanCodeAndFind);            //调用二维码扫描 仿原
    }

    /**
     * 二维码扫描返回(其中来自条码及图片识别的条码，原格式直接输出，待后续处理)
     * @param bundle
     */
    private void qrcodeAndFindVCGot(Bundle bundle) {
        // The raw scan text is Base64-encoded without EncodingChineseStr; flag 1 calls
        // scanshowmaterialmodalpage, any other value scanshowscanmodalpage, and blank scans are
        // ignored.
        String content = bundle.getString("result");        //扫描值
        int flag=bundle.getInt("flag");
        String print = content.trim();
        if (print.equals("")) return;
        String contentTmp="";
        //对传递值进行处理，在传递给页面前进行base64编码
        if (!content.equals("")) contentTmp=CommonFunction.base64EnCode(content);
        if (flag==1){
            String js = "javascript:scanshowmaterialmodalpage(\"" + contentTmp + "\")";
            mid_webview.loadUrl(js);
        } else {
            String js = "javascript:scanshowscanmodalpage(\"" + contentTmp + "\")";
            mid_webview.loadUrl(js);
        }
    }
    /**
     * 拍照获取新图片
     */

    public void getPhotoByCamera(int pid,int styleFlag,String title,String getPhotoBCGoBack) {
        // The photo screen reports back through myGetPhotoViewCancel or myGetPhotoViewSelected
        // with the same pid, which lets the page match the answer to its request.
        this.getPhotoByCameraGoBack=getPhotoBCGoBack;
        Activity_GetPhoto.showMe(this,this,pid,styleFlag,title);
    }

    @Override
    public void myGetPhotoViewCancel(int pid) {
        // A cancel sends the pid with empty data, e.g. pid 3 gives {"pid":"3","data":""}.
        String resultJStr="{\"pid\":\""+(pid)+"\",\"data\":\"\"}";
        getPhotoByCameraGot(resultJStr);
    }

    @Override
    public void myGetPhotoViewSelected(int pid, String photo) {
        // The photo string is placed into the JSON text as it is.
        String resultJStr="{\"pid\":\""+(pid)+"\",\"data\":\""+photo+"\"}";
        getPhotoByCameraGot(resultJStr);
    }

    /**
     * 拍照返回
     * @param content
     */
    private void getPhotoByCameraGot(String content) {
        // The whole JSON text is Base64-encoded before it becomes the double-quoted argument.
        String js = "javascript:" + getPhotoByCameraGoBack + "(\"" + (!content.equals("")?CommonFunction.base64EnCode(content):"") + "\")";
        mid_webview.loadUrl(js);
    }

    /**
     * Callback name and extra bottom offset last set by inputBarShow; inputBar_adjust reads the
     * offset again on every keyboard change.
     */
    String inputBarGoBack="";
    int inputBarBottommargin=0;
    private void inputBarShow(int hidden,double bottommargin,String inputBarGoBack) {
        // Hidden 0 shows and positions the bar, any other value hides it while keeping its layout
        // space; the fractional offset is truncated, so 12.7 becomes 12.
        if (hidden==0) {
            this.inputBarGoBack = inputBarGoBack;
            inputBarBottommargin= (int) bottommargin;
            inputBar_adjust();
            inputbarView.setVisibility(View.VISIBLE);
        }
        else inputbarView.setVisibility(View.INVISIBLE);
    }
    /**
     * 发出输入，返回输入框内容给页面
     *
     */
    private void inputBar_Send(String content) {
        String goback=inputBarGoBack;
        // Blank content is dropped, which includes the empty string getMaterialJsonStr returns
        // when no material matched.
        if (content.trim().equals("")) return;
        String tmp=CommonFunction.EncodingChineseStr(content);
        String js = "javascript:" + goback + "(\"" + (tmp.equals("")?"":CommonFunction.base64EnCode(tmp)) + "\")";
        mid_webview.loadUrl(js);
        // The field is cleared and refocused so the next scan or entry can follow at once.
        inputbarView_edittext.setText("");
        inputbarView_edittext.requestFocus();
    }
    private void inputBar_adjust() {
        // Worked example, if getScaledSize(150) gives 150, ScreenHeight is 1920, statusHeight 60,
        // setstatusneed 0, no keyboard and offset 0: top margin 1920-60-150-0 = 1710; with a 700
        // px keyboard it becomes 1010, keeping the bar just above the keyboard.
        int inputbarHeight=myThemeCls.getScaledSize(150);
        int tmpHeight=mKeyboardHeight+inputBarBottommargin;
        int inputbarTopmargin=myThemeCls.ScreenHeight-(myThemeCls.setstatusneed==1?0:myThemeCls.statusHeight)-inputbarHeight-tmpHeight;
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, inputbarHeight);
        lp.setMargins(0,inputbarTopmargin,0,tmpHeight);
        inputbarView.setLayoutParams(lp);
        FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The WebView gets the keyboard height as bottom margin so the page shrinks above the
        // keyboard; a negative measurement is treated as 0.
        lp2.setMargins(0,0,0,mKeyboardHeight<0?0:mKeyboardHeight);
        mid_webview.setLayoutParams(lp2);
    }

    /**
     * 输入结束，返回输入框内容给处理
     *
     */
    private void inputBar_Got(String content){
        // Input is ignored while a lookup is running; the flag is set before the thread starts so
        // a second Enter pressed before the thread runs is dropped too.
        if (content.trim().equals("")) return;
        if(!Common_GetNetData_Loadding){
            if (!CommonFunction.checkNetwork(Main_ModalView.this)) {
                Toast.makeText(Main_ModalView.this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                //启动线程！
                Common_LoadDataThread commonLoadDataThread = new Common_LoadDataThread();
                // Style 100 is the only kind the thread handles: it looks up material information
                // for the entered text.
                commonLoadDataThread.th_Style=100;
                commonLoadDataThread.th_StrArg1 = content;
                Common_GetNetData_Loadding = true;
                commonLoadDataThread.start();
            } catch (Exception ex) {//放在线程里面有可能会出错
                ex.printStackTrace();
            }
        }
    }

    /**
     * The do-while(false) block lets each check break out with an error text; artno ends as 0 only
     * when the reply parsed as JSON and its "Table" array holds exactly one row.
     */
    private void inputBar_Chk(String content,CommonCls.TOuter outer){
        int artno=-1;
        String errorinfo="";
        JSONArray jSnArray = null;
        do {
            if (outer == null) {
                // outer is null on this path, so the message always ends in "null".
                errorinfo += getResources().getString(R.string.text_modalviewtip4) + (outer != null ? outer.ErrorInfo : "null");
                artno = -1;
                break;
            }
            if (!outer.r || outer.s.equals("")) {
                errorinfo += getResources().getString(R.string.text_modalviewtip4) + outer.ErrorInfo;
                artno = -1;
                break;
            }
            JSONObject jSns = null;
            try {
                jSns = new JSONObject(outer.s);
            } catch (JSONException e) {
                e.printStackTrace();
                errorinfo += getResources().getString(R.string.text_modalviewtip3);
                artno = -1;
                break;
            }
            if (jSns == null) {
                errorinfo += getResources().getString(R.string.text_modalviewtip3);
                artno = -1;
                break;
            }
            artno = 0;
            try {
                jSnArray = jSns.getJSONArray("Table");
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing "Table" leaves jSnArray null, which the next check reports as the
                // no-rows error.
                artno = -1;
            }
            if (jSnArray == null || jSnArray.length() == 0) {
                errorinfo += getResources().getString(R.string.text_modalviewtip1);
                artno = -1;
                break;
            }
            // More than one row means the text matched several materials, e.g. two rows give the
            // tip2 error instead of a result.
            if (jSnArray.length() > 1) {
                errorinfo += getResources().getString(R.string.text_modalviewtip2);
                artno = -1;
                break;
            }
        } while (false);
        // Errors play the error sound and show a toast; success sends the material JSON through
        // the input bar callback and plays the success sound.
        if (artno != 0) {
            playBeep(artno);
            Toast.makeText(this, "Error:" + errorinfo, Toast.LENGTH_SHORT).show();
        } else {
            inputBar_Send(getMaterialJsonStr(jSnArray));
            playBeep(artno);
        }
    }

    /**
     * Reads only the first row; e.g. MaterialIndex 35 and CustomeMIndex 7 give
     * {"MaterialIndex":"35","CustomeMIndex":"7"}, while a MaterialIndex of 0 or less returns ""
     * and nothing is sent.
     */
    private String getMaterialJsonStr(JSONArray jSnArray){
        //返回{"MaterialIndex":"","CustomeMIndex":""}json字符串
        String re="";
        CommonCls.TMaterialInfo tmpMaterialInfo=null;
        JSONObject jObject=null;
        do {
            if (jSnArray==null || jSnArray.length()<=0){
                playBeep(1);
                break;
            }
            try {
                jObject=jSnArray.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jObject==null) {
                playBeep(1);
                break;
            }
            tmpMaterialInfo=new CommonCls.TMaterialInfo(jObject);
            if (tmpMaterialInfo.MaterialIndex>0)
                re="{\"MaterialIndex\":\""+tmpMaterialInfo.MaterialIndex+"\",\"CustomeMIndex\":\""+tmpMaterialInfo.CustomeMIndex+"\"}";
        }while (false);
        return re;
    }

    /**
     * The caller sets th_Style and th_StrArg1 before start; run does the network lookup off the UI
     * thread and posts the result to myHandler.
     */
    protected class Common_LoadDataThread extends Thread {
        public int th_Style;
        private Message msg;
        public String th_StrArg1;
        public int th_IntArg1;
        public int th_IntArg2;
        public boolean th_BlnArg1;

        public void run() {
            if (th_Style ==100) {     //输入扫描框，实际识别物料
                Common_GetNetData_Loadding = true;
                try {
                    // Runs on the worker thread; the result and the original text go to the
                    // handler, and an exception means no message is posted at all.
                    CommonCls.TOuter outer = DataFunction.M_GetMaterialInfos(th_StrArg1, 1);
                    msg = myHandler.obtainMessage(GETNETDATA, 100, 0);
                    Bundle bundle = new Bundle();
                    bundle.putString("value", th_StrArg1);
                    msg.setData(bundle);
                    msg.obj = outer;
                    myHandler.sendMessage(msg);
                } catch (Exception ex) {//放在线程里面有可能会出错
                    ex.printStackTrace();
                }finally {
                    // Cleared even on failure so input is not blocked for good; it is cleared
                    // right after posting, so a new lookup may start before the handler has
                    // processed this result.
                    Common_GetNetData_Loadding = false;
                }
            }
        }
    }



    /**
     * 选择时间与日期
     */
    private void pickDateTime(int pid,String title,String date,int styleFlag,String datetimeGoBack) {
        // The picker reports back through myDatePackerViewCancel or myDatePackerViewSelected with
        // the same pid.
        this.pickDateTimeGoBack=datetimeGoBack;
        Activity_DatePacker.showMe(this,this,pid,title,date,styleFlag);
    }

    @Override
    public void myDatePackerViewCancel(int pid) {
        // A cancel returns the pid with empty date and time fields.
        String resultJStr="{\"pid\":\""+(pid)+"\",\"date\":\"\",\"time\":\"\"}";
        pickDateTimeGot(resultJStr);
    }

    @Override
    public void myDatePackerViewSelected(int pid, Date value) {
        // The chosen value is split into a yyyy/MM/dd date and an HH:mm:ss time in one JSON text.
        String resultJStr="{\"pid\":\""+(pid)+"\",\"date\":\""+CommonFunction.DateToStrDef(value,"yyyy/MM/dd","")+"\",\"time\":\""+CommonFunction.DateToStrDef(value,"HH:mm:ss","")+"\"}";
        pickDateTimeGot(resultJStr);
    }

    /**
     * 选择时间与日期返回
     * @param content
     */
    private void pickDateTimeGot(String content) {
        // Unlike the other callbacks, this one passes its Base64 argument in single quotes.
        String js = "javascript:" + pickDateTimeGoBack + "('" + (!content.equals("")?CommonFunction.base64EnCode(content):"") + "')";
        mid_webview.loadUrl(js);
    }

    /**
     * 打印
     */
    private void printBill(String billNo,int billStyle,int extFlag,String printBillGoBack) {
        //billNo 单号，billStyle 单据类型，extFlag 扩展标识
        this.printBillGoBack=printBillGoBack;
        // printBillGoBack is shared with btPrintBill, so only the latest print request of either
        // kind receives its answer.
        Activity_PrintView.Print(this,this,billNo,billStyle,extFlag);
    }

    @Override
    public void myPrintViewDone(int flag) {
        // The print result flag is wrapped as {"flag":"<flag>"} and then Base64-encoded for the
        // page.
        String jstr="{\"flag\":\""+(flag)+"\"}";
        myPrintViewReturn(jstr);
    }

    /**
     * 打印返回
     * @param jstr
     */
    private void myPrintViewReturn(String jstr) {
        String js = "javascript:" + printBillGoBack + "(\"" + (!jstr.equals("")?CommonFunction.base64EnCode(jstr):"") + "\")";
        mid_webview.loadUrl(js);
    }

    /**
     * 蓝牙打印
     */
    private void btPrintBill(String billNo,int billStyle,int extFlag,String printBillGoBack) {
        //billNo 单号，billStyle 单据类型，extFlag 扩展标识
        this.printBillGoBack=printBillGoBack;
        // Same pattern as printBill, with myBtPrintViewDone as the completion callback.
        Activity_Bluetooth_Print.Print(this,this,billNo,billStyle,extFlag);
    }

    @Override
    public void myBtPrintViewDone(int flag) {
        String jstr="{\"flag\":\""+(flag)+"\"}";
        myBtPrintViewReturn(jstr);
    }

    /**
     * 蓝牙打印返回
     * @param jstr
     */
    private void myBtPrintViewReturn(String jstr) {
        String js = "javascript:" + printBillGoBack + "(\"" + (!jstr.equals("")?CommonFunction.base64EnCode(jstr):"") + "\")";
        mid_webview.loadUrl(js);
    }
    /**
     * 显示二维码
     */
    private void showQrCode(String title,String value) {
        // Shows the code screen only; the page gets no callback.
        Activity_ShowQrCode.showMe(this,title,value);
    }

    /**
     * 取版本号
     * @param getversionGoBack
     */
    private void getVersion(String getversionGoBack) {
       String v=CommonFunction.getversion(this);
       // NO_WRAP keeps the Base64 text on one line so it stays a valid JavaScript string literal.
       String v_base64=CommonFunction.base64EnCode(v,Base64.NO_WRAP);
       String js = "javascript:" + getversionGoBack + "(\"" + v_base64+ "\")";
       mid_webview.loadUrl(js);
    }

    /**
     * 检查新版本
     */
    private void checkUpdate() {
       // The check runs natively and sends no result to the page.
       UpdateManager um=new UpdateManager(this);
       um.checkUpdate(1,0);
    }

    /**
     * 修改键盘模式
     * @param sMode
     */
    private void chgSoftInputMode(int sMode) {
        // onCreate sets mode 1; the page can change it later with the setsoftinputmode command.
        CommonFunction.chgSoftInputMode(this,sMode);
    }

    /**
     * 复制到剪贴板
     * @param content，值
     * @param resMark，返回值
     */
    private void copytoClipboard(String content,String resMark) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("text", content);
        cm.setPrimaryClip(mClipData);
        // The copied text is echoed back Base64-encoded to resMark, which is called without
        // checking whether it is empty.
        String value=CommonFunction.base64EnCode(content,Base64.NO_WRAP);
        String js = "javascript:" + resMark + "(\"" + value+ "\")";
        mid_webview.loadUrl(js);
    }

    /**
     * 外部浏览器打开
     * @param content，值
     * @param resMark，返回值
     */
    private void openWebbrowser(String content,String resMark) {
        // The decoded text is opened with ACTION_VIEW in whatever app handles that Uri; the
        // callback runs only when resMark is not blank.
        Intent intent= new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri url  = Uri.parse(content);
        intent.setData(url);
        startActivity(intent);
        //返回值
        if (!resMark.trim().equals("")) {
            String value = CommonFunction.base64EnCode(content, Base64.NO_WRAP);
            String js = "javascript:" + resMark + "(\"" + value + "\")";
            mid_webview.loadUrl(js);
        }
    }

    public void openShowImage(String content,String resMark){
        this.openShowImageGoBack=resMark;
        // Expects JSON with "title", optional "editflag" and "editpara", and either an "images"
        // array of encoded bitmaps or an "imagesurl" array of server paths; "images" wins when
        // both exist.
        JSONObject jSns = null;
        try {
            jSns = new JSONObject(content);
            String title=jSns.getString("title");
            int editflag=0;String editpara="";
            JSONArray bitmapsArray = null,urlsArray=null;
            try {
                // Both optional keys share one try, so a missing "editflag" also leaves editpara
                // at its default "".
                editflag=CommonFunction.ObjectToIntDef(jSns.getString("editflag"),0);
                editpara=CommonFunction.ObjectToStrDef(jSns.getString("editpara"),"");
            } catch (JSONException e1){
                e1.printStackTrace();
            }
            try {
                bitmapsArray = jSns.getJSONArray("images");
            } catch (JSONException e){
                e.printStackTrace();
            }
            if (bitmapsArray !=null){
                List<Bitmap> sources = new ArrayList<>();
                for( int i=0;i<bitmapsArray.length();i++){
                    // Each string becomes a bitmap and is shrunk by Common_File.SmallImage before
                    // display; any failure here reaches the outer catch and nothing is shown.
                    Bitmap bmp = CommonFunction.stringtoBitmap(bitmapsArray.getString(i));
                    bmp = Common_File.SmallImage(bmp);
                    sources.add(bmp);
                }
                Activity_ImageShow.showbmp(this,title,sources,editflag,editpara,Input_OpenImageEdit);
            }else{
                try {
                    urlsArray = jSns.getJSONArray("imagesurl");
                } catch (JSONException e){
                    e.printStackTrace();
                }
                if (urlsArray!=null){
                    List<String> sources = new ArrayList<>();
                    String shorturl=CommonInfo.server_shorturl;
                    // Paths are made relative to the server root, e.g. "../img/a b.jpg" becomes
                    // "img/a b.jpg", is encoded to "img%2Fa+b.jpg", then turned back into
                    // "img/a%20b.jpg" and appended to the server address ending in "/".
                    if (!shorturl.endsWith("/")) shorturl+="/";
                    for( int i=0;i<urlsArray.length();i++){
                        String url=CommonFunction.ObjectToStrDef(urlsArray.get(i));
                        url=url.replace("../","");
                        if (url.startsWith("/")) url=url.substring(1);
                        String urlTmp=URLEncoder.encode(url, "utf-8");
                        urlTmp=urlTmp.replaceAll("\\+", "%20").replace("%2F", "/");
                        url=shorturl+urlTmp;
                        sources.add(url);
                    }
                    Activity_ImageShow.showurl(this,title,sources,editflag,editpara,Input_OpenImageEdit);
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    //图片编辑返回
    private  void openShowImageReturn(Bundle bundle){
        // Calls the page only when the image screen reports flag 1 with a non-empty value and a
        // callback was given; a null bundle throws inside the try and leaves the defaults, so
        // nothing is sent.
        String goback=openShowImageGoBack;
        int flag=0;
        String newvalue="";
        try {
            flag = bundle.getInt("flag",0);
            newvalue = bundle.getString("value","");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        if(flag ==1  && !goback.equals("") && !newvalue.equals("")){
            // The returned value is placed between single quotes as it is.
            String js="javascript:"+goback+"('"+newvalue+"')";
            mid_webview.loadUrl(js);
        }
    }

    /**
     * 导航栏显示变换
     * @param flag 0 显示，1 隐藏
     * @param resMark，返回值
     */
    private void navEffectHidden(int flag,String resMark) {
        setNavEffectHidden(flag);
        //返回值
        if (!resMark.trim().equals("")) {
            // The applied flag is echoed back to the page when a callback name was given.
            String js = "javascript:" + resMark + "(\"" + flag + "\")";
            mid_webview.loadUrl(js);
        }
    }

    /**
     * 解析PageJs
     * @param purl
     * @throws JSONException
     */
    private void porcessPageJs(String purl) throws JSONException {
        // Only the text between the first and second "?" is used as the query; baseurl, the part
        // before it, becomes the page URL when a modal page is opened.
        String[] purls = purl.split("\\?");
        String baseurl = purl;
        String querystr = purl;
        Map<String, String> mapRequest = new HashMap<String, String>();
        if (purls.length > 1) {
            baseurl = purls[0];
            querystr = purls[1];
            String[] arrSplit = querystr.split("&");
            for (String strSplit : arrSplit) {
                String[] arrSplitEqual = strSplit.split("=");
                // Each value is the pair with "name=" removed rather than the second split part,
                // so Base64 padding survives: "para0=xyz==" stores "xyz==". Pairs with no value,
                // such as "a=", are skipped, and values are not URL-decoded.
                if (arrSplitEqual.length > 1) mapRequest.put(arrSplitEqual[0], strSplit.replace(arrSplitEqual[0]+"=",""));
            }
        }
        // "java" selects the command and "goback" names the page function that receives the
        // answer; most commands take their arguments as Base64 JSON in para0.
        String cmdstr = mapRequest.get("java");
        String goback = mapRequest.get("goback");
        if (cmdstr.equals("sendinfo")) {                 //发送值
            // Shows the decoded para0 text as a toast; no callback is made.
            byte[] bytearr = Base64.decode(mapRequest.get("para0"),Base64.DEFAULT);
            String value = new String(bytearr);
            Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
        } else if (cmdstr.equals("getuserinfo")) {               //返回用户信息
            // Base64.DEFAULT is used here, unlike the NO_WRAP used for the version and clipboard
            // callbacks.
            String js = "javascript:" + goback + "(\"" + Base64.encodeToString(CommonInfo.getUserInfo().getBytes(),Base64.DEFAULT) + "\")";
            mid_webview.loadUrl(js);
        } else if (cmdstr.equals("getsettinginfo")) {               //返回设置信息
            String js = "javascript:" + goback + "(\"" + Base64.encodeToString(CommonInfo.getSettingInfo().getBytes(),Base64.DEFAULT) + "\")";
            mid_webview.loadUrl(js);
        } else if (cmdstr.equals("scancode")) {            //扫描
            scanQrCode(goback);
        } else if (cmdstr.equals("scanmaterialcode")) {            //扫描图片识别物料
            scanMaterialCode(goback);
        } else if (cmdstr.equals("detectfacecode")) {

        } else if (cmdstr.equals("getphotobycamera")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            int pid=CommonFunction.ObjectToIntDef(jSns.getString("pid"),0);
            int styleFlag=CommonFunction.ObjectToIntDef(jSns.getString("styleflag"),0);
            String title=jSns.getString("title");
            getPhotoByCamera(pid,styleFlag,title,goback);
        } else if (cmdstr.equals("modalpagereturn")) {
            // para0 is taken as the return value without Base64 decoding, and this modal then
            // closes, handing it to its parent.
            String param0 = mapRequest.get("para0");
            modalWebViewGot(param0);

        } else if (cmdstr.equals("modalpage")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            String key=jSns.getString("key");
            String title=jSns.getString("title");
            // key, title, rbutton and initfun are required, and a missing one throws JSONException
            // to shouldOverrideUrlLoading, where it is only printed; extflag and popedom are
            // optional and default to 0.
            String rbutton=jSns.getString("rbutton");String initfun=jSns.getString("initfun");
            int extFlag=0,popedom=0;
            try {
                extFlag=CommonFunction.ObjectToIntDef(jSns.getString("extflag"),0);
                popedom=CommonFunction.ObjectToIntDef(jSns.getString("popedom"),0);
            } catch (JSONException e){
                e.printStackTrace();
            }
            modalWebViewShow(key,title,rbutton,baseurl,initfun,extFlag,popedom,goback);
        } else if (cmdstr.equals("inputBarShow")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            int hidden=CommonFunction.ObjectToIntDef(jSns.getString("hidden"),0);
            // The JSON keys are lower-case here although the command name is camel-case
            // "inputBarShow".
            double bottommargin=CommonFunction.ObjectToDoubleDef(jSns.getString("bottommargin"),0);
            inputBarShow(hidden,bottommargin,goback);
        }else if (cmdstr.equals("setsubtitle")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            String subtitle=jSns.getString("subtitle");
            setSubTitle(subtitle);
        }else if (cmdstr.equals("pickdatetime")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            int pid=CommonFunction.ObjectToIntDef(jSns.getString("pid"),0);
            String title=jSns.getString("title");
            String value=jSns.getString("date");
            int styleFlag=CommonFunction.ObjectToIntDef(jSns.getString("styleflag"),0);
            pickDateTime(pid,title,value,styleFlag,goback);
        }else if (cmdstr.equals("pickfromlist")) {               //只解析参数，暂不处理
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            int pid=CommonFunction.ObjectToIntDef(jSns.getString("pid"),0);
            String title=jSns.getString("title");
            String items=jSns.getString("items");
            String ids=jSns.getString("ids");
            int selIdx=CommonFunction.ObjectToIntDef(jSns.getString("selIdx"),0);
            int extFlag=CommonFunction.ObjectToIntDef(jSns.getString("extFlag"),0);
        }else if (cmdstr.equals("printbill")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            String billno=jSns.getString("billno");
            // A missing or non-numeric billstyle defaults to -1, extflag to 0.
            int billstyle=CommonFunction.ObjectToIntDef(jSns.getString("billstyle"),-1);
            int extFlag=CommonFunction.ObjectToIntDef(jSns.getString("extflag"),0);
            printBill(billno,billstyle,extFlag,goback);
        }else if (cmdstr.equals("btprintbill")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            String billno=jSns.getString("billno");
            int billstyle=CommonFunction.ObjectToIntDef(jSns.getString("billstyle"),-1);
            int extFlag=CommonFunction.ObjectToIntDef(jSns.getString("extflag"),0);
            btPrintBill(billno,billstyle,extFlag,goback);
        }else if (cmdstr.equals("showqrcode")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            String title=jSns.getString("title");
            String value=jSns.getString("codevalue");
            showQrCode(title,value);
        }else if (cmdstr.equals("getversion")) {               //取版本号
            getVersion(goback);
        }else if (cmdstr.equals("checkupdate")) {       //检查新版本
            checkUpdate();
        }else if (cmdstr.equals("setsoftinputmode")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            int extFlag=CommonFunction.ObjectToIntDef(jSns.getString("extflag"),0);
            chgSoftInputMode(extFlag);
        }else if (cmdstr.equals("copytoclipboard")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            copytoClipboard(param0,goback);
        }else if (cmdstr.equals("openwebbrowser")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            openWebbrowser(param0,goback);
        }else if (cmdstr.equals("showimage")) {               //显示图片框
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            openShowImage(param0,goback);
        }else if (cmdstr.equals("naveffecthidden")) {
            String param0 = new String(Base64.decode(mapRequest.get("para0"),Base64.DEFAULT));
            JSONObject jSns = new JSONObject(param0);
            int extFlag=CommonFunction.ObjectToIntDef(jSns.getString("flag"),0);
            navEffectHidden(extFlag,goback);
        }else {
            // Unknown commands are only logged with their query string.
            Log.i("debug", "porcessPageJs -> " + querystr);
        }
    }


    private void setTitleBg() {}


    /**
     * Errornum 0 plays the success sound and any other value the error sound; each player is built
     * once and reused, and sound and vibration follow the scanWithSound and scanWithVibrate
     * settings independently.
     */
    private void playBeep(int errornum) {
        if (errornum==0) {
            if (common_beep == null) {
                common_beep = new Common_Beep(this);
                common_beep.initBeepSound01();
            }
            if (common_beep != null) {
                if(CommonInfo.scanWithSound == 1) common_beep.playBeep();
                if(CommonInfo.scanWithVibrate == 1) common_beep.playVibrate();
            }
        }else {
            if (common_beep2 == null) {
                common_beep2 = new Common_Beep(this);
                common_beep2.initBeepSound02();
            }
            if (common_beep2 != null) {
                if(CommonInfo.scanWithSound == 1) common_beep2.playBeep();
                if(CommonInfo.scanWithVibrate == 1) common_beep2.playVibrate();
            }
        }
    }

    /**
     * Derives the keyboard height from the visible window frame on every layout pass, e.g.
     * ScreenHeight 2000 and visible bottom 1300 give 700; the input bar and WebView are re-laid
     * only when the value changes, which avoids a layout loop.
     */
    class KeyboardOnGlobalChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorview.getWindowVisibleDisplayFrame(r);
            int curhigh= myThemeCls.ScreenHeight-r.bottom;
            if (mKeyboardHeight!=curhigh){
                mKeyboardHeight=curhigh;
                inputBar_adjust();
            }
        }
    };
}
