/*
 * Drives the main screen under Robolectric after pointing the app at a local BusinessServer and
 * logging in as u1. Each test acts in one of two ways: through the drawer with tapMenu, or by
 * handing the visible page's WebViewClient a javascript.html URL, which is how the page calls into
 * the app. Replies come back as javascript:goback("base64") URLs loaded into the same web view,
 * and gobackValue decodes them. Tasks posted to the main looper run only when idle() is called, so
 * every helper idles after it acts. Conditions that depend on server replies are polled with
 * TestEnv.waitUntil.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.BusinessServer;

/** The main screen and its page calls, after a real login against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The server the app is pointed at; drawerOpensPagesAndBackGoesHome reads its sysLog to see
	 * what the app reported.
	 */
	BusinessServer server;
	Activity_Main main;

	@Before
	public void setUp() throws Exception {
		// This runs before login so that the login request below goes to the returned server.
		server = TestEnv.pointAppAtServer();
		TestEnv.login("u1", "123");
		// Clearing the stack here gives each test an empty one.
		// backKeyReturnsFromNestedModalsToTheirCallers relies on this when it asserts that the
		// stack is empty at its end.
		Main_ModalView.fromActivity.clear(); // a static stack, kept between tests
		// setup() runs create, start and resume, so the home page load has already been requested
		// when a test begins.
		main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		// Runs the tasks that setup left queued on the main looper.
		idle();
	}

	/**
	 * With Robolectric's paused looper, posted tasks stay queued until this runs every task that
	 * is due, without moving the clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first visible fragment, cast to Main_ContentView. It throws when nothing is
	 * visible, so it can only be used after setup.
	 */
	Main_ContentView page() {
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f.isVisible()) return (Main_ContentView) f;
		throw new AssertionError("no page");
	}

	/**
	 * The shadow records every URL passed to loadUrl, so this sees both page loads and javascript:
	 * replies.
	 */
	String lastUrl() {
		return shadowOf(page().mid_webview).getLastLoadedUrl();
	}

	/** A call from the page, as the web view hands it to the app. */
	void call(String java, String para0, String goback) {
		// Always targets whichever page is visible when the call is made.
		call(page().page_wvc, page().mid_webview, java, para0, goback);
	}

	/**
	 * Static and given the client and view explicitly, so that modal screens can be driven with
	 * their own page_wvc and mid_webview.
	 */
	static void call(WebViewClient client, WebView view, String java, String para0, String goback) {
		// java names the command, para0 is the Base64 of the text's bytes, and goback names the
		// page function that gets the reply. NO_WRAP keeps newlines out of the query. For example,
		// java=getversion with para0 null and goback gv gives a URL ending in
		// javascript.html?java=getversion&goback=gv.
		String url = CommonInfo.server_shorturl + "mobile/javascript.html?java=" + java
				+ (para0 == null ? "" : "&para0=" + Base64.encodeToString(para0.getBytes(), Base64.NO_WRAP)) + "&goback=" + goback;
		// The boolean result is ignored here. The tests check what the interception did, after
		// idle runs any work it posted.
		client.shouldOverrideUrlLoading(view, url);
		idle();
	}

	/**
	 * Builds the JSON a modalpage call takes by plain concatenation, so titles must not contain
	 * quotes. extflag is written as a string, e.g. modalPage("模态", "refresh", 1) holds
	 * "extflag":"1". popedom is always 0 unless the caller rewrites it.
	 */
	static String modalPage(String title, String rbutton, int extflag) {
		return "{\"key\":\"m\",\"title\":\"" + title + "\",\"rbutton\":\"" + rbutton + "\",\"initfun\":\"\",\"extflag\":\"" + extflag + "\",\"popedom\":\"0\"}";
	}

	/** The modal page the last modalpage call started. */
	Main_ModalView startedModal() {
		// getNextStartedActivity removes the intent from the shadow's list, so each started modal
		// can be taken only once.
		Intent modal = shadowOf(main).getNextStartedActivity();
		assertEquals(Main_ModalView.class.getName(), modal.getComponent().getClassName());
		// Robolectric records started activities without launching them, so the modal is built
		// from its intent here.
		return Robolectric.buildActivity(Main_ModalView.class, modal).setup().get();
	}

	/** The decoded argument of the last javascript:goback("...") call. */
	String gobackValue(String goback) {
		// The assertion message is the URL itself, so a failure shows what was loaded instead.
		String url = lastUrl();
		assertTrue(url, url.startsWith("javascript:" + goback + "("));
		// A reply looks like javascript:mr("UkVT"). Starting two characters after '(' skips the
		// quote, and dropping the last two characters removes the quote and ')', which leaves
		// UkVT, the Base64 of RES.
		String arg = url.substring(url.indexOf('(') + 2, url.length() - 2);
		return new String(Base64.decode(arg, Base64.DEFAULT));
	}

	void tapMenu(String key) {
		// The drawer adapter holds CommonCls.TKeyValue items. The first item whose keyValue
		// matches is clicked through a freshly made row view, with its position passed as both
		// position and id.
		ListView list = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CommonCls.TKeyValue item = (CommonCls.TKeyValue) list.getAdapter().getItem(i);
			if (item.keyValue.equals(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		// Reached only when no drawer item carries the key.
		throw new AssertionError("no menu item " + key);
	}

	@Test
	public void homePageGetsTheUserAndTheDrawerShowsHim() throws Exception {
		// The home page is loaded during setup, before any call. Robolectric's web view does not
		// call its client, so onPageFinished is called directly here and answered with
		// didFinishLoad.
		assertEquals(CommonInfo.server_shorturl + "mobile/index.html", lastUrl());
		page().page_wvc.onPageFinished(page().mid_webview, lastUrl());
		assertTrue(lastUrl().startsWith("javascript:didFinishLoad("));

		// The header is read only after the portrait bitmap has arrived from the server.
		TestEnv.waitUntil(() -> main.bitmap_UserImage != null);
		ListView list = main.findViewById(R.id.left_drawer);
		// Position 0 of the drawer adapter is the header, which shows the user code and the book.
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("u1", ((TextView) header.findViewById(R.id.textview_usercode)).getText().toString());
		assertTrue(((TextView) header.findViewById(R.id.textview_book)).getText().toString().contains("EM01"));
		header.findViewById(R.id.image_ico).performClick(); // the portrait, large
		assertEquals(Activity_ImageShow.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The portrait path is relative to the server, under images/users/<user>.png.
		assertTrue(CommonInfo.userImgPath.endsWith("images/users/u1.png"));
	}

	@Test
	public void drawerOpensPagesAndBackGoesHome() throws Exception {
		// The newpage JSON gives the title and the refresh button, and opening the page writes
		// 打开[订单] to the server's log.
		call("newpage", "{\"key\":\"orders\",\"title\":\"订单\",\"rbutton\":\"refresh\",\"initfun\":\"\"}", "x");
		assertEquals("订单", page().title_text.getText().toString());
		assertEquals(View.VISIBLE, page().title_refreshbtn.getVisibility());
		TestEnv.waitUntil(() -> server.sysLog.toString().contains("打开[订单]"));

		// Back on a page other than home returns to home.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("home", page().pageParameters.iKey);
		tapMenu("orders"); // the opened page is listed in the drawer
		assertEquals("orders", page().pageParameters.iKey);
		tapMenu("home");
		assertEquals("home", page().pageParameters.iKey);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// 60 frames of 16 ms cover 960 ms. Each frame is followed by a draw onto this 400×800
		// canvas, so the slide finishes before isDrawerOpen is checked.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 800, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) { // the drawer slides only while it is drawn
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			main.getWindow().getDecorView().draw(canvas);
		}
		assertTrue("back on home toggles the drawer", main.mDrawerLayout.isDrawerOpen(GravityCompat.START));

		// closeall removes the opened pages from the drawer list, so the orders entry must be
		// gone.
		tapMenu("closeall");
		boolean listed = false;
		ListView list = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) listed |= ((CommonCls.TKeyValue) list.getAdapter().getItem(i)).keyValue.equals("orders");
		assertFalse(listed);

		// reload loads the home page again.
		tapMenu("reload");
		assertEquals(CommonInfo.server_shorturl + "mobile/index.html", lastUrl());
		// privacy opens a modal screen on useragreement2.html.
		tapMenu("privacy");
		Intent modal = shadowOf(main).getNextStartedActivity();
		assertEquals(Main_ModalView.class.getName(), modal.getComponent().getClassName());
		assertTrue(modal.getStringExtra("iUrl").endsWith("useragreement2.html"));
		tapMenu("setting");
		assertEquals(Activity_Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The scanner is started for a result, with the extra flag set to 1.
		tapMenu("scanqrcode");
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(1, scan.getIntExtra("flag", 0));
	}

	@Test
	public void exitLogsOutAndReturnsToLogin() throws Exception {
		// exit clears the login. Restoring the old token afterwards lets LoginTimeCheck run with
		// it until it returns i == 1.
		String token = CommonInfo.userInfo.userToken;
		tapMenu("exit");
		assertEquals(Activity_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		CommonInfo.userInfo.userToken = token;
		TestEnv.waitUntil(() -> DataFunction.LoginTimeCheck().i == 1);
	}

	@Test
	public void updateIsOfferedDownloadedAndInstalled() throws Exception {
		// The update offer is a dialog whose message starts with text_updateapptip5. Granting
		// all-files access and adding external storage lets the download be written before the
		// dialog is confirmed.
		TestEnv.waitUntil(() -> TestEnv.dialogMessage().startsWith(main.getString(R.string.text_updateapptip5)));
		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		TestEnv.waitUntil(() -> {
			Intent next = shadowOf(main).peekNextStartedActivity();
			return next != null && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction());
		});
		// The install intent points at a content URI under the app's FileProvider authority, and
		// the downloaded AndroidFurniture.apk must not be empty.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(CommonInfo.file_provider, install.getData().getAuthority());
		assertTrue(new File(Common_File.GetFileDir(""), "AndroidFurniture.apk").length() > 0);
	}

	@Test
	public void parametersAndExpiredLoginsAreHandled() throws Exception {
		// Waits until the patterns fetched from the server include ^MID:(\w+)$.
		TestEnv.waitUntil(() -> CommonInfo.WxQrcodeRegExs.contains("^MID:(\\w+)$"));
		DataFunction.M_Logout("u1", "123", "", ""); // the server ends this login
		// A log entry is queued so that the flush below has something to send.
		systemLoger.shareInstance().Sys_SetBasSysLog(10, "x");
		systemLoger.shareInstance().logCacheFlash(); // the next log write checks the login
		// The ended login is reported in an AlertDialog, and its positive button leads to
		// Activity_Login.
		TestEnv.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Activity_Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31)); // the alert's own 30 s exit
		// The login screen was already started and taken above, so nothing else starts once the 30
		// s have passed.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Binding to port 0 and then closing yields a port with no listener, so the request below
		// cannot connect.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		CommonInfo.curSettingItem.server_port = closed.getLocalPort();
		// The toast count is taken before the request, so the wait below sees only a new toast.
		int toasts = ShadowToast.shownToastCount();
		new sysParameters(main).GetWxQrcodeRegExs(); // the server is not reached: the failure is shown
		TestEnv.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void modalPageNeedingStorageOpensOnceAllFilesAccessIsHeld() throws Exception {
		while (shadowOf(main).getNextStartedActivity() != null) ;
		org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
		// MODE_DEFAULT makes the app-op follow the permission, which is not granted yet, so
		// isGrant returns false.
		shadowOf(main.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				android.os.Process.myUid(), main.getPackageName(), android.app.AppOpsManager.MODE_DEFAULT); // decided by the permission
		assertFalse(PermissionUtils.isGrant(main, 1, 1, 1)); // check only: no settings screen
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		// popedom is raised to 1 so the modal needs storage. With the permission now held, the
		// modal loads its page and asks for no permission.
		call("modalpage", modalPage("存储", "", 0).replace("\"popedom\":\"0\"", "\"popedom\":\"1\""), "mr");
		Main_ModalView mv = startedModal();
		assertNotNull(shadowOf(mv.mid_webview).getLastLoadedUrl());
		assertEquals(null, shadowOf(mv).getLastRequestedPermission());
	}

	@Test
	public void pageCallsAreAnswered() throws Exception {
		// getversion replies through gv with the app version 2.0.
		call("getversion", null, "gv");
		assertEquals("2.0", gobackValue("gv"));
		// A javascript.html URL from another host is not intercepted: shouldOverrideUrlLoading
		// returns false.
		assertFalse(page().page_wvc.shouldOverrideUrlLoading(page().mid_webview, "http://other.example/mobile/javascript.html?java=getuserinfo&goback=fx"));
		idle();
		assertFalse(lastUrl(), lastUrl().startsWith("javascript:fx")); // another site's page gets no answer
		call("getuserinfo", null, "gu");
		assertTrue(gobackValue("gu").contains("\"userId\":\"u1\""));
		call("getsettinginfo", null, "gs");
		// getsettinginfo replies with the current server settings as JSON.
		assertTrue(gobackValue("gs").contains("\"server_scame\":\"测试\""));
		call("setsubtitle", "{\"subtitle\":\"副标题\"}", "x");
		assertEquals("副标题", page().subtitle_text.getText().toString());
		// copytoclipboard puts the decoded para0 on the primary clip.
		call("copytoclipboard", "复制的文字", "cc");
		assertEquals("复制的文字", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// openwebbrowser hands the URL to an ACTION_VIEW activity.
		call("openwebbrowser", "http://example.org/", "x");
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		// A tel: URL starts another activity.
		page().page_wvc.shouldOverrideUrlLoading(page().mid_webview, "tel:10086");
		assertNotNull(shadowOf(main).getNextStartedActivity());
		// sendinfo shows the decoded text as a toast.
		call("sendinfo", "你好", "x");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());

		call("modalpage", modalPage("模态", "", 0), "mr");
		Main_ModalView mv = startedModal();
		// modalpagereturn finishes the modal and loads the caller's goback, mr, with the Base64 of
		// RES, which is UkVT.
		call(mv.page_wvc, mv.mid_webview, "modalpagereturn", "RES", "x");
		idle();
		assertTrue(mv.isFinishing());
		assertEquals("javascript:mr(\"UkVT\")", lastUrl());
		tapMenu("privacy"); // a drawer page returns to nobody
		// Closing the privacy modal with its back button loads nothing into the main page, so the
		// last URL is still the earlier reply.
		startedModal().findViewById(R.id.title_backbtn).performClick();
		assertEquals("javascript:mr(\"UkVT\")", lastUrl());
	}

	@Test
	public void fileChooserCameraWritesThePhotoThePageGets() throws Exception {
		// A camera activity named cam.Camera is registered for ACTION_IMAGE_CAPTURE with
		// CATEGORY_DEFAULT, so the chooser includes a capture intent.
		ComponentName camera = new ComponentName("cam", "cam.Camera");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
		List<Uri[]> got = new ArrayList<Uri[]>();
		// got::add serves as the ValueCallback that receives the chosen URIs.
		page().page_wcc.onShowFileChooser(page().mid_webview, got::add, null);
		// The chooser wraps the file picker in EXTRA_INTENT and offers the capture intent first
		// among EXTRA_INITIAL_INTENTS.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(CommonInfo.file_provider, output.getAuthority());
		// Request code 1012 with RESULT_OK and no data makes the page pass it the photo file it
		// prepared for the camera.
		page().onActivityResult(1012, Activity.RESULT_OK, null);
		File photo = new File(got.get(0)[0].getPath());
		java.nio.file.Files.write(photo.toPath(), "JPEG".getBytes()); // as the camera writes it
		// Querying the provider URI gives the file's name and its size, which is 4 bytes for
		// "JPEG".
		try (Cursor c = main.getContentResolver().query(output, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(photo.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void modalCancelledScanLeavesThePage() throws Exception {
		call("modalpage", modalPage("模态", "", 0), "mr");
		Main_ModalView mv = startedModal();
		// Inside the modal, scancode starts CaptureActivity from the main screen's shadow.
		call(mv.page_wvc, mv.mid_webview, "scancode", null, "sc");
		assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		String before = shadowOf(mv.mid_webview).getLastLoadedUrl();
		// A cancelled scan under request code 1001 loads no reply and leaves the modal open.
		mv.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals(before, shadowOf(mv.mid_webview).getLastLoadedUrl());
		assertFalse(mv.isFinishing());
	}

	@Test
	public void backKeyReturnsFromNestedModalsToTheirCallers() throws Exception {
		call("modalpage", modalPage("模态", "", 0), "mr");
		Main_ModalView first = startedModal();
		// The second modal is opened from the first, with goback m2.
		call(first.page_wvc, first.mid_webview, "modalpage", modalPage("二", "", 0), "m2");
		Main_ModalView second = startedModal();
		// Back on the second modal answers the first through m2 with an empty argument. Back on
		// the first then answers the main page through mr, and the shared stack ends empty.
		second.onBackPressed();
		assertEquals("javascript:m2(\"\")", shadowOf(first.mid_webview).getLastLoadedUrl());
		first.onBackPressed();
		assertEquals("javascript:mr(\"\")", lastUrl());
		assertTrue(Main_ModalView.fromActivity.isEmpty());
	}

	@Test
	public void modalAppliesItsRefreshButtonAndHiddenTitleBar() throws Exception {
		// extflag 1 hides the title bar: its animation, started at 0, has faded to alpha 0 by 1000
		// ms. rbutton refresh shows the refresh button.
		call("modalpage", modalPage("模态", "refresh", 1), "mr");
		Main_ModalView mv = startedModal();
		assertEquals(View.VISIBLE, mv.title_refreshbtn.getVisibility());
		Animation fade = mv.top_title_effect.getAnimation();
		fade.setStartTime(0);
		Transformation t = new Transformation();
		fade.getTransformation(1000, t);
		assertEquals(0f, t.getAlpha(), 0.01f);
	}

	@Test
	public void modalTitleTapsSendQuotedCalls() throws Exception {
		call("modalpage", modalPage("预售下单", "", 0), "mr");
		Main_ModalView mv = startedModal();
		// Title and subtitle taps call titleclick and subtitleclick with the plain text in double
		// quotes, not in Base64.
		mv.title_text.performClick();
		assertEquals("javascript:titleclick(\"预售下单\")", shadowOf(mv.mid_webview).getLastLoadedUrl());
		call(mv.page_wvc, mv.mid_webview, "setsubtitle", "{\"subtitle\":\"副\"}", "x");
		mv.subtitle_text.performClick();
		assertEquals("javascript:subtitleclick(\"副\")", shadowOf(mv.mid_webview).getLastLoadedUrl());
	}

	@Test
	public void inputBarLooksUpTypedCodes() throws Exception {
		// inputBarShow with hidden 0 shows the input bar.
		call("inputBarShow", "{\"hidden\":\"0\",\"bottommargin\":\"0\"}", "ib");
		assertEquals(View.VISIBLE, page().inputbarView.getVisibility());
		page().inputbarView_edittext.setText("6901");
		// The typed code 6901 is looked up on the server, and the match comes back through ib with
		// MaterialIndex 1.
		page().inputbarView_btnsend.performClick();
		TestEnv.waitUntil(() -> lastUrl().startsWith("javascript:ib("));
		assertTrue(gobackValue("ib").contains("\"MaterialIndex\":\"1\""));

		page().inputbarView_edittext.setText("0000");
		// Codes 0000 and 6902 each fail with a different toast, and both toasts are prefixed with
		// Error:.
		page().inputbarView_btnsend.performClick();
		TestEnv.waitUntil(() -> ("Error:" + main.getString(R.string.text_modalviewtip1)).equals(ShadowToast.getTextOfLatestToast()));
		page().inputbarView_edittext.setText("6902");
		page().inputbarView_btnsend.performClick();
		TestEnv.waitUntil(() -> ("Error:" + main.getString(R.string.text_modalviewtip2)).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void scanAndSmallScreenCallsComeBackToThePage() throws Exception {
		call("scancode", null, "sc");
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// Request code 1001 with result code 1001 and a result extra is a successful scan, and the
		// text comes back in Base64 through sc.
		page().onActivityResult(1001, 1001, new Intent().putExtra("result", "ABC"));
		assertEquals("ABC", gobackValue("sc"));

		call("scanmaterialcode", null, "sm");
		scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(GetMaterialByCameraActivity.class.getName(), scan.getComponent().getClassName());
		// scanmaterialcode starts GetMaterialByCameraActivity and tells it to reply with result
		// code 1002.
		assertEquals(1002, scan.getIntExtra("ResultCode", 0));

		call("pickdatetime", "{\"pid\":\"7\",\"title\":\"日期\",\"date\":\"2026/03/04 05:06:00\",\"styleflag\":\"0\"}", "pd");
		Activity_DatePacker picker = Robolectric.buildActivity(Activity_DatePacker.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Pressing OK without any change splits the given date into date and time and echoes pid,
		// all as JSON through pd.
		picker.findViewById(R.id.button_ok).performClick();
		assertEquals("{\"pid\":\"7\",\"date\":\"2026/03/04\",\"time\":\"05:06:00\"}", gobackValue("pd"));

		call("getphotobycamera", "{\"pid\":\"3\",\"styleflag\":\"0\",\"title\":\"照片\"}", "gp");
		Activity_GetPhoto photo = Robolectric.buildActivity(Activity_GetPhoto.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Even closing the photo screen answers gp.
		photo.findViewById(R.id.button_close).performClick();
		assertTrue(lastUrl().startsWith("javascript:gp("));

		call("showqrcode", "{\"title\":\"码\",\"codevalue\":\"SA001\"}", "x");
		// showqrcode passes codevalue to the started screen as the codeValue extra.
		assertEquals("SA001", shadowOf(main).getNextStartedActivity().getStringExtra("codeValue"));

		call("showimage", "{\"title\":\"图\",\"editflag\":\"1\",\"editpara\":\"p1\",\"flag\":\"0\",\"imagesurl\":[\"images/users/u1.png\"]}", "si");
		// FUrls is static, so the resolved URLs can be read as soon as the screen is requested.
		Intent show = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(Activity_ImageShow.FUrls.get(0), Activity_ImageShow.FUrls.get(0).endsWith("/images/users/u1.png")); // subfolders stay folders
		Activity_ImageShow images = Robolectric.buildActivity(Activity_ImageShow.class, show).setup().get();
		images.findViewById(R.id.button_ok).performClick();
		// The image screen's result goes back to the page under request code 1004. With editflag
		// 1, the reply calls si with editpara in single quotes rather than Base64.
		page().onActivityResult(1004, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
		assertEquals("javascript:si('p1')", lastUrl());
	}
}
