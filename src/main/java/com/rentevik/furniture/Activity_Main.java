/*
 * Runs the app's main screen: a left drawer menu beside a frame that holds one web-page fragment
 * (Main_ContentView) per opened module, each found by its key as the fragment tag. Opened modules
 * are kept in contentViews, and currentView holds the key of the one on show; toContentViewDoIt is
 * the single path that switches fragments, records the back stack, rebuilds the menu and saves the
 * current key. The menu list is rebuilt from fixed buttons plus one row per stored module, and its
 * click handler routes to home, reload, close-all, settings, scan, privacy or exit. One AsyncTask
 * class runs the logout, user-image and login-time calls, and a Handler sequences the
 * session-expiry alert, its 30-second timeout and the exit that returns to the login screen.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_Main extends FragmentActivity implements ISettingViewDelegate {
    /**
     * Registry of opened modules keyed by page key; it feeds toContentView(key) and the module
     * rows of the drawer menu, and is created lazily by every accessor.
     */
    private HashMap<String, CommonCls.TContentView> contentViews;
    mListAdapter menu_adapter;
    List<CommonCls.TKeyValue> menu_data;
    DrawerLayout mDrawerLayout;
    DrawerLayout.SimpleDrawerListener mDrawerListener;
    FrameLayout content_Frame;
    MyThemeCls myThemeCls;
    ListView mDrawerList;
    /**
     * Drawer list width in pixels, cached at each drawer state change so the slide callback can
     * shift the content frame without measuring again; it stays 0 until the drawer first changes
     * state.
     */
    int DrawerListW = 0;

    /**
     * Registered in onCreate and removed in onDestroy; its body does nothing, so back-stack
     * changes trigger no work here.
     */
    FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
        }
    };

    /**
     * Request code shared by the update check, its permission request and its activity result;
     * both result callbacks reopen the download dialog when they see it.
     */
    static final int REQUEST_CODE_DownApk = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this activity through a static field so other code can reach the main screen.
        CommonInfo.activity_Main = this;
        myThemeCls = new MyThemeCls(this);
        CommonFunction.chgSoftInputMode(this, 1);
        // Screen styles below 3 get the standard layout; styles 3 and above get the xlarge layout,
        // matching the rule the menu adapter uses for its rows.
        if (myThemeCls.ScreenStyle < 4 && myThemeCls.ScreenStyle < 3) {
            this.setContentView(R.layout.activity_main);
        } else {
            this.setContentView(R.layout.activity_main_xlarge);
        }
        content_Frame = (FrameLayout) findViewById(R.id.content_frame);

        // Menu setup runs before toHome because toContentViewDoIt reads mDrawerLayout for its
        // animation choice and refreshes menu_adapter.
        initMainMenu();
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        // Opens the home page with no animation as the first fragment, so currentView becomes
        // "home" from here on.
        toHome(false);
        new UpdateManager(Activity_Main.this).checkUpdate(0, REQUEST_CODE_DownApk);
        // The local patterns are set up first, then the server request for them is started.
        CommonInfo.initWxQrcodeRegExs();
        new sysParameters(this).GetWxQrcodeRegExs();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DownApk) {
            new UpdateManager(Activity_Main.this).showDownloadDialog(1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_DownApk) {
            new UpdateManager(Activity_Main.this).showDownloadDialog(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this as the current activity, which doLoginTimeCheckPre reads to decide how to
        // show a session-expiry message.
        MyApplication.getInstance().setCurrentActivity(this);
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate so the fragment manager keeps no reference to it.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
    }

    /**
     * 返回键处理
     **/
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the home page toggles the drawer; on any other page it returns to home, and the
        // key is always consumed so Back never closes this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(currentView.equals("home")){
                switchMenu();
            }else{
                toHome(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the visible module key through SQLiteFunction rather than the Bundle, and
        // onRestoreInstanceState reads it back from the same store.
        SQLiteFunction.setMainViewCurrent(currentView);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String mainViewCurrent = SQLiteFunction.getMainViewCurrent();
        // The registry is rebuilt from the fragments the system restored before switching, because
        // contentViews is empty in a recreated activity.
        resetContentViews(mainViewCurrent);
        // An empty key means no module was recorded, so no switch is made.
        if (!mainViewCurrent.equals("")) {
            toContentView(mainViewCurrent);
        }
    }

    //恢复后只保留当前模块，其余fragment隐藏
    private void resetContentViews(String key) {
        // Hides every restored fragment except the one tagged with key, and stores only that one's
        // page parameters; other restored fragments stay in the manager but are dropped from the
        // registry and so from the menu.
        if (contentViews == null) {
            contentViews = new HashMap<String, CommonCls.TContentView>();
        } else {
            contentViews.clear();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fmTransaction = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            String tag = f.getTag();
            CommonCls.TContentView pageParameters;
            try {
                // A fragment that is not a Main_ContentView fails the cast; it is logged and its
                // parameters are treated as null.
                pageParameters = ((Main_ContentView) f).pageParameters;
            } catch (Exception e) {
                e.printStackTrace();
                pageParameters = null;
            }
            // Example: with restored tags "home" and "A" and key "A", "home" is hidden and only
            // "A" goes into contentViews.
            if (!tag.equals(key)) {
                fmTransaction.hide(f);
                continue;
            }
            contentViews.put(tag, pageParameters);
        }
        fmTransaction.commit();
    }


    /*
    * 横向滑动菜单
     */

    public void openMenu() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeMenu() {
        mDrawerLayout.closeDrawers();
    }

    //菜单选择操作
    private AdapterView.OnItemClickListener menu_onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int p, long id) {
            // Reads the menu item stored on the row by the adapter; flag 0 is the user row, 2 a
            // module row that reopens a stored page, and flag 1 buttons are told apart by
            // keyValue, while the blank flag 3 row matches no branch.
            CommonCls.TKeyValue tag = (CommonCls.TKeyValue) v.getTag();
            if (tag.flag == 0) {
                showAbout();
            } else if (tag.flag == 2) {
                toContentView(tag.keyValue);
            } else if (tag.keyValue.equals("home")) {
                toHome(true);
            } else if (tag.keyValue.equals("exit")) {
                myExit();
            } else if (tag.keyValue.equals("reload")) {
                reloadPage();
            } else if (tag.keyValue.equals("closeall")) {
                closeAllView();
            } else if (tag.keyValue.equals("privacy")) {
                showprivacy();
            } else if (tag.keyValue.equals("setting")) {
                Activity_Setting.showMe(Activity_Main.this, Activity_Main.this, "0,4,101");
            } else if (tag.keyValue.equals("scanqrcode")) {
                scanQrcode();
            } else if (tag.keyValue.equals("test")) {
                myTest();
            }
        }
    };

    //初始化
    private void initMainMenu() {
        // Drawer before list because the drawer listener reads mDrawerList's width; the user image
        // is fetched last, asynchronously, and lands in the header row when it arrives.
        initDrawerLayout();
        initListView();
        getUserImage(myThemeCls.getScaledSize(70));
    }

    public void switchMenu() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    private void initDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //抽屉滑动
        mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
            }

            //当抽屉滑动状态改变的时候被调用 状态值是STATE_IDLE（闲置-0），STATE_DRAGGING（拖拽的-1），STATE_SETTLING（设置中-2）其中之一。
            @Override
            public void onDrawerStateChanged(int newState) {
                // Measured here, as the drawer starts to move, so onDrawerSlide has a current
                // width before the first slide offset arrives.
                DrawerListW = mDrawerList.getMeasuredWidth();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            //当抽屉被滑动的时候调用此方法  arg1 表示 滑动的幅度（0-1）
            @Override
            public void onDrawerSlide(View drawerView, float arg1) {
                // Shifts the content along with the drawer instead of letting the drawer overlay
                // it.
                moveContentFrame(arg1);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerListener);
    }

    //移动contentview左边距
    private void moveContentFrame(float arg1) {
        // Width stays fixed at the screen width so the frame is pushed right rather than squeezed;
        // example: list width 300 px and slide offset 0.5 give a left margin of 150 px.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(myThemeCls.ScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        param.setMargins((int) (DrawerListW * arg1), 0, 0, 0);//listView宽度乘以（0-1）
        content_Frame.setLayoutParams(param);
    }

    private void initListView() {
        // Passes false because menu_adapter does not exist yet; the adapter is built from the
        // filled list on the next lines.
        refreshMenuData(false);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        menu_adapter = new mListAdapter(Activity_Main.this, menu_data);
        mDrawerList.setAdapter(menu_adapter);
        mDrawerList.setOnItemClickListener(menu_onItemClickListener);
    }

    class menu_itemtext_onclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tapping the user picture in the header opens it in the current page's image viewer;
            // the listener is only attached once the image has been loaded.
            if (v.getId() == R.id.image_ico) {  //显示个人肖像
                String fileName = CommonInfo.userImgPath;
                ShowImage(fileName);
            }
        }
    }

    /**
     * Menu adapter over menu_data; it shares the same list object, so refreshMenuData changes what
     * it shows once notifyDataSetChanged is called.
     */
    class mListAdapter extends BaseAdapter {
        private List<CommonCls.TKeyValue> list;
        private Activity context;

        public mListAdapter(Activity context, List<CommonCls.TKeyValue> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh view for every row and ignores convertView, so each rebuild binds
            // current values such as the highlight for currentView.
            View view = null;
            CommonCls.TKeyValue item = list.get(position);
            try {
                //未知类型不生成视图
                if (item.flag != 0 && item.flag != 1 && item.flag != 2 && item.flag != 3) {
                    return null;
                }
                // Layout chosen by flag: 0 user header, 1 and 2 button rows, 3 blank spacer; the
                // xlarge variant replaces it for screen style 3 and above.
                int layoutID = R.layout.main_menu_user;
                if (item.flag == 1 || item.flag == 2) {
                    layoutID = R.layout.main_menu_btn;
                } else if (item.flag == 3) {
                    layoutID = R.layout.main_menu_blank;
                }
                //不同屏幕大小规格不同的布局
                if (myThemeCls.ScreenStyle >= 4 || myThemeCls.ScreenStyle >= 3) {
                    if (layoutID == R.layout.main_menu_user) {
                        layoutID = R.layout.main_menu_user_xlarge;
                    } else if (layoutID == R.layout.main_menu_btn) {
                        layoutID = R.layout.main_menu_btn_xlarge;
                    } else if (layoutID == R.layout.main_menu_blank) {
                        layoutID = R.layout.main_menu_blank_xlarge;
                    }
                }
                view = context.getLayoutInflater().inflate(layoutID, null);
                if (item.flag == 0) {		//Flag:0个人信息,1按钮,2模块,3空白区
                    ImageView image_ico = (ImageView) view.findViewById(R.id.image_ico);
                    TextView textview_usercode = (TextView) view.findViewById(R.id.textview_usercode);
                    TextView textview_username = (TextView) view.findViewById(R.id.textview_username);
                    TextView textview_book = (TextView) view.findViewById(R.id.textview_book);
                    TextView textview_scope = (TextView) view.findViewById(R.id.textview_scope);
                    TextView textview_url = (TextView) view.findViewById(R.id.textview_url);
                    if (bitmap_UserImage != null) {
                        image_ico.setImageBitmap(bitmap_UserImage);
                        image_ico.setOnClickListener(new menu_itemtext_onclick());
                    }
                    // Header text comes straight from the logged-in user data and the current
                    // server setting, so it reflects those globals at the moment the list is
                    // rebuilt.
                    textview_usercode.setText(CommonInfo.userInfo.userId);
                    textview_username.setText(CommonInfo.userInfo.userName);
                    textview_book.setText(CommonInfo.userInfo.bookName + "[" + CommonInfo.userInfo.dataBase + "]");
                    textview_scope.setText(CommonInfo.userInfo.topGroupName + "[" + CommonInfo.userInfo.topGroupID + "]");
                    textview_url.setText(getResources().getString(R.string.text_serveraddress) + "[" + CommonInfo.curSettingItem.server_scheme + "]:" + ServerUrlCls.shareInstance().getServerUrlStr(1));
                    // The tag is what the item click listener casts back to decide the action.
                    view.setTag(item);//在view上设置一个自定义的数据对象
                } else if (item.flag == 1 || item.flag == 2) {
                    ImageView image_ico = (ImageView) view.findViewById(R.id.image_ico);
                    TextView textview_title = (TextView) view.findViewById(R.id.textview_title);
                    image_ico.setImageResource(item.style);
                    textview_title.setText(item.keyName);
                    // The row whose key equals currentView is drawn in the focused colour and all
                    // others in grey, which is why the menu is rebuilt whenever currentView
                    // changes.
                    textview_title.setTextColor(context.getResources().getColor(item.keyValue.equals(currentView) ? R.color.focused : R.color.grgray));
                    // Exit, setting, reload and home get a larger top gap (20) than the other rows
                    // (3).
                    if (item.keyValue.equals("exit") || item.keyValue.equals("setting") || item.keyValue.equals("reload") || item.keyValue.equals("home")) {
                        view.setPadding(0, 20, 0, 0); //分别表示左上右下的间距
                    } else {
                        view.setPadding(0, 3, 0, 0); //分别表示左上右下的间距
                    }
                    view.setTag(item);//在view上设置一个自定义的数据对象
                } else if (item.flag == 3) {
                    // The trailing spacer gets bottom padding scaled from 50 so the last real row
                    // is not at the very bottom edge.
                    view.setPadding(0, 0, 0, myThemeCls.getScaledSize(50)); //分别表示左上右下的间距
                    view.setTag(item);//在view上设置一个自定义的数据对象
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

    }

    //刷新列表项
    private void refreshMenuData(boolean refresh) {
        // Rebuilds the whole list in a fixed order: user header, seven buttons, one row per stored
        // module except home, then a blank spacer.
        if (menu_data == null) {
            menu_data = new ArrayList<CommonCls.TKeyValue>();
        }
        menu_data.clear();
        menu_data.add(new CommonCls.TKeyValue("", "", "", 0, 0));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menuexit), "exit", "", R.drawable.icoexit, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_privacy), "privacy", "", R.drawable.privacy, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_setting), "setting", "", R.drawable.setting, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menuscanqrcode), "scanqrcode", "", R.drawable.icoscan, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menureload), "reload", "", R.drawable.icorefresh, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menucloseall), "closeall", "", R.drawable.icocloseall, 1));
        menu_data.add(new CommonCls.TKeyValue(getResources().getString(R.string.text_menuhome), "home", "", R.drawable.icohome, 1));
        if (contentViews != null) {
            // Module rows follow HashMap iteration order, not the order in which modules were
            // opened; null registry entries, such as from a failed cast in resetContentViews, are
            // skipped.
            for (Map.Entry<String, CommonCls.TContentView> entry : contentViews.entrySet()) {
                CommonCls.TContentView v = entry.getValue();
                if (v != null) {
                    if (!v.iKey.equals("home")) {
                        menu_data.add(new CommonCls.TKeyValue(v.iTitle, v.iKey, v.iUrl, R.drawable.icopaper, 2));
                    }
                }
            }
        }
        menu_data.add(new CommonCls.TKeyValue("", "", "", 0, 3));


        if (refresh) {
            // Only redraws when asked, since during startup the adapter has not been created yet.
            menu_adapter.notifyDataSetChanged();
        }
    }

    /*
    * 动态控制模块，保存区
     */
    private String currentView = "";

    private void contentViewsSet(String key, CommonCls.TContentView content) {
        // Empty keys are never stored, so the registry has no entry for "".
        if (!key.equals("") && key != null) {
            if (contentViews == null) {
                contentViews = new HashMap<String, CommonCls.TContentView>();
            }
            contentViews.put(key, content);
        }
    }

    private CommonCls.TContentView contentViewsGet(String key) {
        if (contentViews == null) {
            contentViews = new HashMap<String, CommonCls.TContentView>();
        }
        return contentViews.get(key);
    }

    public void contentViewsClear() {
        if (contentViews == null) {
            contentViews = new HashMap<String, CommonCls.TContentView>();
        }
        contentViews.clear();
    }

    /**
     * Reopens only a module already in the registry; an unknown key returns without effect, and
     * iFlag is set to 1 so the switch re-shows the page without reloading it.
     */
    public void toContentView(String key) {
        CommonCls.TContentView pageParameters = contentViewsGet(key);
        if (pageParameters == null) {
            return;
        }
        pageParameters.iFlag = 1;
        toContentViewDoIt(pageParameters, true);
    }

    /**
     * First call for a key stores new parameters with the given flag; later calls reuse the stored
     * entry, setting iFlag to 1 and replacing initFun so the page runs the new init function.
     */
    public void toContentView(String key, String title, String subTitle, String image, String url, String initFun, int flag, boolean animation) {
        if (key.equals("")) {
            return;
        }
        CommonCls.TContentView pageParameters = contentViewsGet(key);
        if (pageParameters == null) {
            pageParameters = new CommonCls.TContentView(key, title, subTitle, image, url, initFun, flag);
            contentViewsSet(key, pageParameters);
        } else {
            pageParameters.iFlag = 1;
            pageParameters.initFun = initFun;
        }
        toContentViewDoIt(pageParameters, animation);
    }

    /**
     * Three cases: the target is already current, the target fragment exists but another is shown,
     * or no fragment has the key yet and one is created.
     */
    private void toContentViewDoIt(CommonCls.TContentView pageParameters, boolean animation) {
        if (pageParameters == null) {
            return;
        }
        if (pageParameters.iKey.equals("")) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Main_ContentView cur = (Main_ContentView) fm.findFragmentByTag(pageParameters.iKey);
        Main_ContentView pre = (Main_ContentView) fm.findFragmentByTag(currentView);	//tag中，被隐藏也能找到
        // Same fragment as the current one: it is shown if hidden, then either reloaded (iFlag 0,
        // not home) or given its new initFun, and the method returns before the back stack, menu,
        // saved key and log are touched.
        if (cur != null && pre != null && pre.equals(cur)) {
            if (!cur.isVisible()) {
                fm.beginTransaction().hide(pre).show(cur).commit();
            }
            if (pageParameters.iFlag == 0 && !pageParameters.iKey.equals("home")) {	//刷新
                cur.refreshPage(true);
            } else if (!pageParameters.initFun.equals("")) {//更新行为参数
                cur.pageParameters.initFun = pageParameters.initFun;
                cur.execInitFun();
            }
            return;
        }
        FragmentTransaction fmTransaction = fm.beginTransaction();
        if (animation) {
            // Animation choice: drawer open uses right-in/right-out; going home slides in from the
            // left; any other page slides in from the right and pushes the old one out left.
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                fmTransaction.setCustomAnimations(R.anim.slide_fragment_horizontal_right_in, R.anim.slide_fragment_horizontal_right_out);
            } else if (pageParameters.iKey.equals("home")) {
                fmTransaction.setCustomAnimations(R.anim.slide_fragment_horizontal_left_in, R.anim.slide_fragment_horizontal_right_out);
            } else {
                fmTransaction.setCustomAnimations(R.anim.slide_fragment_horizontal_right_in, R.anim.slide_fragment_horizontal_left_out);
            }
        }
        if (cur != null) {			//加载过，用下面最快，不会重新fragment
            if (pageParameters.iFlag == 0) {	//刷新
                cur.refreshPage(true);
            }
            // An existing fragment always runs the incoming initFun, even when it is empty.
            cur.pageParameters.initFun = pageParameters.initFun;
            cur.execInitFun();
            if (cur.isAdded()) {		//隐藏其它界面
                // Hides every other fragment, not only the previous one, so exactly one page is
                // visible after the commit.
                for (Fragment f : fm.getFragments()) {
                    if (!f.equals(cur)) {
                        fmTransaction.hide(f);
                    }
                }
                fmTransaction.show(cur);
            } else {					//除第一次加载，否则不会进入此处
                fmTransaction.add(cur, pageParameters.iKey);
            }
        } else {
            if (pre != null) {	//隐藏上一个
                fmTransaction.hide(pre);
            }
            // A new fragment gets its parameters two ways: serialized in the arguments bundle and
            // set directly on the field.
            cur = new Main_ContentView();
            Bundle b = new Bundle();
            b.putString("pageParameters", pageParameters.getContain());
            cur.setArguments(b);
            cur.pageParameters = pageParameters;
            // Added into content_frame with the key as tag, which is how findFragmentByTag finds
            // it on later switches.
            fmTransaction.add(R.id.content_frame, cur, pageParameters.iKey);
        }
        // Each switch is pushed under its key; onKeyDown consumes Back, so the system back key
        // does not pop these entries.
        fmTransaction.addToBackStack(pageParameters.iKey);
        fmTransaction.commit();
        // currentView is updated after the commit so the menu rebuild on the next line highlights
        // the new page.
        currentView = pageParameters.iKey;
        refreshMenuData(true);
        SQLiteFunction.setMainViewCurrent(currentView);

        // Every non-home page switch writes a log entry with the page title and flushes the log
        // cache.
        if (!pageParameters.iKey.equals("home")) {
            systemLoger.shareInstance().Sys_SetBasSysLog(10, pageParameters.iTitle);
            systemLoger.shareInstance().logCacheFlash();
        }
    }

    public void toHome(boolean animation) {
        // Home is always keyed "home" with a title built from the app caption and user name, and
        // its page URL is built on the current server address.
        toContentView("home", getResources().getString(R.string.app_caption) + "(" + CommonInfo.userInfo.userName + ")", "", "icohome2", ServerUrlCls.shareInstance().getServerUrlStr(1) + "mobile/index.html", "", 1, animation);
    }

    private void closeAllView() {
        FragmentManager fm = getSupportFragmentManager();		//tag中，被隐藏也能找到
        FragmentTransaction fmTransaction = fm.beginTransaction();
        // Every fragment is hidden and has its web view cache cleared; the fragments themselves
        // stay in the manager.
        for (Fragment f : fm.getFragments()) {
            fmTransaction.hide(f);
            ((Main_ContentView) f).clearWebViewCache();
        }
        fmTransaction.commit();
        contentViewsClear();
        // Clearing currentView makes toHome take the full switching path instead of the
        // already-current shortcut; with the registry cleared the menu also loses all module rows.
        currentView = "";
        toHome(true);
    }

    private void reloadPage() {
        FragmentManager fm = getSupportFragmentManager();		//tag中，被隐藏也能找到
        // Reloads only the page on show; hidden pages keep their state.
        Main_ContentView cur = (Main_ContentView) fm.findFragmentByTag(currentView);
        if (cur != null) {
            cur.refreshPage(true);
        }
    }

    /**
     * Lets other code sync the highlighted menu row; the menu is rebuilt only when the key
     * actually changes.
     */
    public void refreshMenuItemState(String view) {
        if (!currentView.equals(view)) {
            currentView = view;
            refreshMenuData(true);
        }
    }

    /*
    * 动态控制模块，保存区结束
     */

    static final int MSGEXITCODE = 1000;
    static final int MSGALERTEXITCODE = 1001;
    static final int MSGALERTSHOWCODE = 1002;
    /**
     * Message codes: MSGEXITCODE exits at once, MSGALERTEXITCODE dismisses the alert in obj and
     * exits (the 30-second timeout), MSGALERTSHOWCODE retries the session message held in obj.
     */
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGEXITCODE:
                    myExit();
                    break;
                case MSGALERTEXITCODE:
                    try {
                        Dialog myAlertDialog = (Dialog) msg.obj;
                        if (myAlertDialog != null) {
                            myAlertDialog.dismiss();
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                    myExit();
                    break;
                case MSGALERTSHOWCODE:
                    try {
                        String message = (String) msg.obj;
                        doLoginTimeCheckPre(message);
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Exit order: close all pages and go home, call the page's logout script, close the app, start
     * the server logout, then finish and open the login screen.
     */
    private void myExit() {
        closeAllView();
        // Runs against whichever fragment is current after closeAllView switched to home.
        logoutJs();
        MyApplication.App_Close();
        doLogOut();
        finish();
        Intent intent = new Intent(Activity_Main.this,Activity_Login.class);

        startActivity(intent);
    }

    private void doLogOut(){
        // Without a network the server logout is skipped with a toast; myExit still finishes and
        // goes to login.
        if(!CommonFunction.checkNetwork(this)){
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        myAsyncTask task = new myAsyncTask();
        task.execute("M_Logout");//在子线程中执行doInBackground
    }


    /*
    * 异步任务
     */
    Bitmap bitmap_UserImage = null;

    /**
     * Each instance runs one command named by its first parameter; cmdStr is kept so
     * onPostExecute, on the UI thread, knows which result it has.
     */
    class myAsyncTask extends AsyncTask<String, Integer, CommonCls.TOuter> {
        String cmdStr = "";
        int userImageSize = 70;
        @Override
        protected CommonCls.TOuter doInBackground(String... params) {
            CommonCls.TOuter tOuter = new CommonCls.TOuter();
            // Any failure, including a failed image download, is logged and the task returns
            // whatever tOuter holds at that point.
            try {
                cmdStr = params[0];
                if(cmdStr.equals("M_Logout")){
                    tOuter = DataFunction.M_Logout(CommonInfo.userInfo.userId, CommonInfo.userInfo.userPwd,CommonInfo.userInfo.dataBase, CommonFunction.GetClientInfo());
                }else if(cmdStr.equals("GetUserImage")){
                    // The second parameter is the target image size in pixels; a value that cannot
                    // be read keeps the default of 70.
                    userImageSize = CommonFunction.ObjectToIntDef(params[1], userImageSize);
                    tOuter = DataFunction.M_GetDBImage(1, CommonInfo.userInfo.userId, -1, 1, 0);
                    if(tOuter.r){
                        // The returned relative path is joined to the server address and kept
                        // globally, which is the path the header picture opens when tapped.
                        CommonInfo.userImgPath = ServerUrlCls.shareInstance().getServerUrlStr(1) + tOuter.s;
                        URL url = new URL(CommonInfo.userImgPath);
                        InputStream is = url.openStream(); // 获得输入流
                        Bitmap bmap = BitmapFactory.decodeStream(is);
                        is.close();
                        tOuter.obj = bmap;
                    }
                }else if(cmdStr.equals("LoginTimeCheck")){
                    tOuter = DataFunction.LoginTimeCheck();
                }
            } catch (Exception E) {
                E.printStackTrace();
            }
            return tOuter;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(CommonCls.TOuter tOuter) {
            super.onPostExecute(tOuter);
            if(cmdStr.equals("M_Logout")){
                if (tOuter.r) {//注销成功
                    // A successful logout marks the user as not logged in.
                    CommonInfo.userInfo.logined = 0;
                }
            }else if(cmdStr.equals("GetUserImage")){
                if (tOuter.r) {
                    // Crops the downloaded bitmap to a round image of the requested size and
                    // redraws the menu so the header row picks it up.
                    bitmap_UserImage = CommonFunction.getCroppedRoundBitmap((Bitmap)tOuter.obj, userImageSize);
                    menu_adapter.notifyDataSetChanged();
                }
            }else if(cmdStr.equals("LoginTimeCheck")){
                if (tOuter.r) {
                    // A successful check with a non-zero result means the session is no longer
                    // valid, and ErrorInfo is shown to the user.
                    if(tOuter.i != 0){
                        doLoginTimeCheckPre(tOuter.ErrorInfo);
                    }
                }
            }
        }
    }

    private void getUserImage(int userImageSize){
        if(!CommonFunction.checkNetwork(this)){
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        myAsyncTask task = new myAsyncTask();
        // Size travels as a string because all task parameters are strings.
        task.execute("GetUserImage", String.valueOf(userImageSize));//在子线程中执行doInBackground
    }

    long lastCheckLoginTime = 0;
    public void doLoginTimeCheck(){
        if(!CommonFunction.checkNetwork(this)){
            Toast.makeText(this, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        if(showCheckLoginTime){return;}
        // The difference is in seconds; lastCheckLoginTime starts at 0, so the first call always
        // runs, and later calls within 180 seconds, e.g. 100 s after the last one, are skipped.
        long msTime = (System.currentTimeMillis() - lastCheckLoginTime)/1000;
        if(msTime >= 180){//3分钟一次检查登录
            myAsyncTask task = new myAsyncTask();
            task.execute("LoginTimeCheck");//在子线程中执行doInBackground
            // The time is recorded when the task starts, so a slow or failed check still blocks
            // the next one for 180 seconds.
            lastCheckLoginTime = System.currentTimeMillis();
        }
    }

    /**
     * Set when the session alert is shown; while true, doLoginTimeCheck returns without checking.
     */
    boolean showCheckLoginTime = false;
    private void doLoginTimeCheckPre(String errorInfo) {
        //获取当前Activity
        Activity currentActivity = MyApplication.getInstance().getCurrentActivity();
        // With no current activity recorded the message is dropped.
        if(currentActivity == null){
            return;
        }
        if(currentActivity instanceof BaseActivity){
            ((BaseActivity)currentActivity).myExit();
            // The current activity is asked to exit first, and this method is called again after
            // 300 ms through the handler, so the message is shown on whatever activity is current
            // by then.
            Message m = new Message();
            m.what = MSGALERTSHOWCODE;
            m.obj = errorInfo;
            myhandler.sendMessageDelayed(m, 300);
        }else if(currentActivity instanceof FragmentActivity){
            doLoginTimeCheckAlert(errorInfo);
        }else{
            Toast.makeText(Activity_Main.this, errorInfo, Toast.LENGTH_SHORT).show();
        }
    }
    private void doLoginTimeCheckAlert(String errorInfo){
        Dialog myAlertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(errorInfo)
                .setPositiveButton(getResources().getString(R.string.text_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Pressing OK cancels the pending 30-second auto-exit so exit runs
                                // only once, then exits through the handler.
                                myhandler.removeMessages(MSGALERTEXITCODE);
                                Message m = myhandler.obtainMessage(MSGEXITCODE, 0, 0);
                                myhandler.sendMessage(m);
                            }
                        })
                .create();
        // Only touches outside the dialog are blocked from closing it.
        myAlertDialog.setCanceledOnTouchOutside(false);
        myAlertDialog.show();
        showCheckLoginTime = true;
        //30秒自己隐藏
        Message m = new Message();
        m.what = MSGALERTEXITCODE;
        m.obj = myAlertDialog;
        // After 30 seconds without OK the handler dismisses this dialog and exits.
        myhandler.sendMessageDelayed(m, 30 * 1000);
    }

    private void showAbout() {
        // The about page is built on the current server address, while the privacy page below uses
        // CommonInfo.EMWEBSITE.
        modalWebViewShow("about", getResources().getString(R.string.about_title), "", ServerUrlCls.shareInstance().getServerUrlStr(1) + "mobile/view/about/about.html", "", "about");
    }

    private void showprivacy() {
        modalWebViewShow("app_privacy", "用户协议", "", CommonInfo.EMWEBSITE + "/view/useragreement/useragreement2.html", "", "");
    }

    /**
     * Opens a modal web page activity with its parameters passed as intent extras; iSubTitle and
     * iImage are always empty and iFlag is 0.
     */
    private void modalWebViewShow(String key, String title, String rightImg, String url, String initFun, String javascriptFun) {
        Intent intent = new Intent(Activity_Main.this, Main_ModalView.class);
        intent.putExtra("iKey", key);
        intent.putExtra("iTitle", title);
        intent.putExtra("iSubTitle", "");
        intent.putExtra("iRbutton", rightImg);
        intent.putExtra("iImage", "");
        intent.putExtra("iUrl", url);
        intent.putExtra("initFun", initFun);
        intent.putExtra("iFlag", 0);
        // Started with request code 1000; onActivityResult only acts on REQUEST_CODE_DownApk.
        startActivityForResult(intent, 1000);
    }

    private void scanQrcode(){
        FragmentManager fm = getSupportFragmentManager();		//tag中，被隐藏也能找到
        // Scanning is delegated to the current page; with no current fragment nothing happens and
        // the drawer stays open.
        Main_ContentView cur = (Main_ContentView) fm.findFragmentByTag(currentView);
        if (cur != null) {
            closeMenu();
            cur.scanQrCodeAndFind();
        }
    }

    private void ShowImage(String fileName) {
        // The path is empty until the user image has been fetched, and then nothing is shown.
        if(fileName.equals("")){return;}
        FragmentManager fm = getSupportFragmentManager();		//tag中，被隐藏也能找到
        Main_ContentView cur = (Main_ContentView) fm.findFragmentByTag(currentView);
        if (cur != null) {
            closeMenu();
            // Builds a one-image viewer request in JSON with the path inserted as given.
            String imageJson = "{"+
                    "\"title\":\"图片\"," +
                    "\"flag\":\"1\"," +
                    "\"imagesurl\":[\"" + fileName + "\"]" +
                    "}";
            cur.openShowImage(imageJson, "blank");
        }
    }
    private void logoutJs(){
        FragmentManager fm = getSupportFragmentManager();		//tag中，被隐藏也能找到
        Main_ContentView cur = (Main_ContentView) fm.findFragmentByTag(currentView);
        if (cur != null) {
            cur.logoutJs();
        }
    }

    /**
     * Closes the drawer and starts a print with fixed arguments.
     */
    private void myTest(){
        closeMenu();
        Activity_Bluetooth_Print.Print(this, null, "SA008190900001", 3001, 1);
    }

    /**
     * Settings callback from ISettingViewDelegate; closing the settings screen triggers no action
     * here.
     */
    @Override
    public void mySettingViewDone(int changed) {

    }




}
