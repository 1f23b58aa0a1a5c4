/*
 * Drives Activity_Login through its widgets under Robolectric against the business server. It
 * covers logging in, choosing among books or departments, refusing bad input, remembering
 * credentials, the privacy prompt, and the server-scheme pages. The helpers type and tap login,
 * poll for an Activity_Main start, pick from list dialogs, find settings rows by style, and switch
 * pager pages with the main looper drained.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen as a user drives it: type, tap, swipe between its pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	ActivityController<Activity_Login> controller;
	Activity_Login login;

	@Before
	public void setUp() throws Exception {
		TestEnv.pointAppAtServer();
		// Without this flag the screen would start the privacy screen first, as
		// privacyIsAskedUntilAgreed shows.
		prefs().edit().putBoolean("privacy", true).commit();
		controller = Robolectric.buildActivity(Activity_Login.class).setup();
		login = controller.get();
	}

	static SharedPreferences prefs() {
		return MyApplication.getInstance().getSharedPreferences(CommonInfo.SETTINGS_INFO, Context.MODE_PRIVATE);
	}

	void typeAndLogin(String user, String pwd) {
		login.page1_edittext_userid.setText(user);
		login.page1_edittext_userpwd.setText(pwd);
		login.page1_btn_login.performClick();
	}

	boolean mainStarted() {
		Intent next = shadowOf(login).peekNextStartedActivity();
		// peek leaves the intent queued, so later checks can still see it.
		return next != null && next.getComponent().getClassName().equals(Activity_Main.class.getName());
	}

	/** Waits for the list dialog that offers this item, and taps it. */
	void choose(String item) throws Exception {
		TestEnv.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			ListView list = d == null ? null : d.findViewById(R.id.dialog_list);
			// Row 1 is the row matched and tapped, and the match is by prefix of its text.
			// Checking isShown and the count avoids tapping an older dialog or a list not yet
			// filled.
			return list != null && list.isShown() && list.getAdapter().getCount() > 1 && list.getAdapter().getItem(1).toString().startsWith(item);
		});
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		list.performItemClick(null, 1, 1);
	}

	@Test
	public void loginOpensTheMainScreen() throws Exception {
		typeAndLogin("u1", "123");
		TestEnv.waitUntil(this::mainStarted);
		// Login finishes itself once it has started the main screen.
		assertTrue(login.isFinishing());
		assertEquals("张三", CommonInfo.userInfo.userName);
		assertTrue(CommonInfo.userIsLogined());
	}

	@Test
	public void closingTheScreenDuringLoginOpensNothing() throws Exception {
		// Resetting the flag makes the wait below see this login's answer, not state left by an
		// earlier test.
		CommonInfo.userInfo.logined = 0;
		typeAndLogin("u1", "123");
		login.onBackPressed();
		controller.pause().stop().destroy();
		TestEnv.waitUntil(CommonInfo::userIsLogined); // the answer comes after the screen is gone
		// The pause gives late work time to be posted before the looper runs it and the check is
		// made.
		Thread.sleep(200);
		MainScreenTest.idle(); // whatever the login thread posted
		assertFalse(mainStarted());
	}

	@Test
	public void severalBooksOrDepartmentsAreChosenFromAList() throws Exception {
		typeAndLogin("u2", "456");
		choose("测试账套");
		TestEnv.waitUntil(this::mainStarted);
		assertEquals("EM02", CommonInfo.userInfo.dataBase);
		// Clearing the first start means mainStarted waits for the second login's own start.
		shadowOf(login).getNextStartedActivity(); // started activities are kept per application

		// A fresh login screen, because the first one has already gone on to the main screen.
		login = Robolectric.buildActivity(Activity_Login.class).setup().get();
		typeAndLogin("u3", "789");
		choose("门店");
		TestEnv.waitUntil(this::mainStarted);
		// 11 is the ID of the department row u3 is offered under that name.
		assertEquals(11, CommonInfo.userInfo.topGroupID);
	}

	@Test
	public void wrongPasswordAndEmptyUserAreRefused() throws Exception {
		typeAndLogin("u1", "bad");
		// The failure appears in a dialog whose message starts with the login_faild text.
		TestEnv.waitUntil(() -> TestEnv.dialogMessage().startsWith(login.getString(R.string.login_faild)));
		assertFalse(mainStarted());

		typeAndLogin("  ", "x");
		// The blank user is refused at once with a toast, since this is asserted without waiting.
		assertEquals(login.getString(R.string.login_invaliduserid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectionTestShowsTheServersAnswer() throws Exception {
		login.page1_btn_test.performClick();
		TestEnv.waitUntil(() -> TestEnv.dialogMessage().startsWith("连接成功"));
	}

	@Test
	public void userIdAndPasswordAreRemembered() {
		login.page1_edittext_userid.setText("u1");
		login.page1_edittext_userpwd.setText("123");
		login.page1_chk_savepwd.setChecked(true);
		// The values must survive a full destroy and rebuild of the screen.
		controller.pause().stop().destroy();
		ActivityController<Activity_Login> again = Robolectric.buildActivity(Activity_Login.class).setup();
		assertEquals("u1", again.get().page1_edittext_userid.getText().toString());
		assertEquals("123", again.get().page1_edittext_userpwd.getText().toString());

		again.get().page1_chk_savepwd.setChecked(false);
		// Stopping alone is enough for the preferences to be written: the password is cleared and
		// the user ID kept.
		again.pause().stop();
		assertEquals("the password is forgotten without save password", "", prefs().getString("userpwd", "x"));
		assertEquals("u1", prefs().getString("userid", ""));
	}

	@Test
	public void privacyIsAskedUntilAgreed() {
		prefs().edit().putBoolean("privacy", false).commit();
		Activity_Login first = Robolectric.buildActivity(Activity_Login.class).setup().get();
		// With privacy unset, the screen starts App_Privacy for a result as soon as it is set up.
		Intent asked = shadowOf(first).getNextStartedActivityForResult().intent;
		assertEquals(App_Privacy.class.getName(), asked.getComponent().getClassName());

		ActivityController<App_Privacy> privacy = Robolectric.buildActivity(App_Privacy.class, asked).setup();
		privacy.get().findViewById(R.id.button_ok).performClick();
		// The privacy screen's result is handed back to the login screen by hand.
		shadowOf(first).receiveResult(asked, shadowOf(privacy.get()).getResultCode(), shadowOf(privacy.get()).getResultIntent());
		assertTrue(prefs().getBoolean("privacy", false));
		assertFalse(first.isFinishing());

		Intent refuse = new Intent().putExtra("result", 1);
		// Result code 2000 with extra result 1 is treated as a refusal: the flag is reset and the
		// screen finishes.
		shadowOf(first).receiveResult(asked, 2000, refuse);
		assertFalse(prefs().getBoolean("privacy", true));
		assertTrue("refusing leaves the login screen", first.isFinishing());
	}

	/** The edit box of the settings row with this style (0 name, 1 url, 2 port, 3 path, 4 file). */
	android.widget.TextView settingsField(int style) {
		// Draining the looper lets the list lay out its rows, because only laid-out children are
		// searched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = login.page3_mid_listView;
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			// Rows are matched by a TKeyValue tag with flag 0 and the wanted style, and the first
			// match wins.
			if (tag instanceof CommonCls.TKeyValue && ((CommonCls.TKeyValue) tag).flag == 0 && ((CommonCls.TKeyValue) tag).style == style)
				return list.getChildAt(i).findViewById(R.id.list_text_detail);
		}
		throw new AssertionError("no row " + style);
	}

	void showPage(int page) {
		// Passing false skips the paging animation, so the page is current at once.
		login.viewpager.setCurrentItem(page, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void serverSchemesAreAddedSavedSwitchedAndDeleted() {
		showPage(1);
		login.page2_title_addbtn.performClick(); // new scheme: the settings page with defaults
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("http://", settingsField(1).getText().toString());
		settingsField(0).setText("门店");
		settingsField(1).setText("http://10.0.0.9");
		login.page3_button_save.performClick();
		assertEquals(login.getString(R.string.text_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("http://10.0.0.9", SQLiteFunction.ServerScheme_getContent(login, "门店").server_url);

		login.page3_button_add.performClick(); // save as
		settingsField(0).setText("门店二");
		login.page3_button_save.performClick();
		assertNotNull(SQLiteFunction.ServerScheme_getContent(login, "门店二"));
		assertNotNull(SQLiteFunction.ServerScheme_getContent(login, "门店"));

		login.page3_button_default.performClick();
		assertEquals(String.valueOf(CommonInfo.defSettingItem.server_port), settingsField(2).getText().toString());

		showPage(1); // the list: tap another scheme to make it current
		ListView list = login.page2_mid_listView;
		// The position of 门店 is looked up in the adapter rather than assumed from the list order.
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("门店".equals(((CommonCls.TSettingItem) list.getAdapter().getItem(i)).server_scheme)) pos = i;
		// getView supplies a row view to go with the click.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		assertEquals("门店", CommonInfo.curSettingItem.server_scheme);

		showPage(2);
		// The settings page now shows the current scheme.
		assertEquals("门店", settingsField(0).getText().toString());
		login.page3_button_del.performClick(); // asks first
		// Confirms the delete prompt through its positive button.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertEquals(null, SQLiteFunction.ServerScheme_getContent(login, "门店"));
		// After the current scheme is deleted, a different one becomes current.
		assertFalse("门店".equals(CommonInfo.curSettingItem.server_scheme));
	}

	@Test
	public void settingsAreSharedAsAQrCodePicture() {
		showPage(2);
		android.view.View share = null;
		ListView list = login.page3_mid_listView;
		// Scrolling to the last row brings the share row into view, so it exists as a child that
		// can be clicked.
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.list_textshare) != null) share = list.getChildAt(i).findViewById(R.id.list_textshare);
		share.performClick();
		// Sharing starts a chooser that wraps an ACTION_SEND, whose stream URI must come from the
		// app's file provider.
		Intent chooser = shadowOf(login).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(CommonInfo.file_provider, uri.getAuthority());
	}

	@Test
	public void scannedSettingsFillTheSettingsPage() {
		// The camera permission is granted so that the scan button goes straight to the capture
		// screen.
		shadowOf(login.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		showPage(2);
		login.page3_title_scanbtn.performClick();
		Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scan text is comma-separated as name, URL, port, path and file. It is fed back with
		// the result code read from the request intent's ResultCode extra.
		shadowOf(login).receiveResult(scan, scan.getIntExtra("ResultCode", 0), new Intent().putExtra("result", "仓库,http://10.1.1.1,8080,EM,S.asmx"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("仓库", settingsField(0).getText().toString());
		assertEquals("8080", settingsField(2).getText().toString());
	}
}
