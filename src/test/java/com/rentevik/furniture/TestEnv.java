package com.rentevik.furniture;

import java.io.File;
import java.lang.reflect.Field;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.BusinessServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: one business server stand-in for the whole run, and the app pointed at it. */
public class TestEnv {
	static BusinessServer server;

	static synchronized BusinessServer server() throws Exception {
		if (server == null) {
			server = BusinessServer.start(0, new File("stubs/data"));
			// the update check's fixed host reaches the stand-in as a proxy; loopback stays direct
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		return server;
	}

	/** Fresh database for this test's application, and the current scheme and EMWEBSITE on the stand-in. */
	static BusinessServer pointAppAtServer() throws Exception {
		Field f = MySQLiteHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// FileProvider caches its roots per authority; each test has its own data directory
		Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		BusinessServer s = server();
		CommonCls.TSettingItem item = new CommonCls.TSettingItem("测试", "http://127.0.0.1", s.port(), "EMFurniture", "ServiceYGA.asmx", 0, 0, 0, 0);
		SQLiteFunction.ServerScheme_save(MyApplication.getInstance(), "", item);
		SQLiteFunction.ServerScheme_setDef(MyApplication.getInstance(), "测试");
		CommonInfo.EMWEBSITE = "http://127.0.0.1:" + s.port();
		CommonInfo.userInfo = new CommonCls.TUserInfo();
		UpdateManager.FCheckedUpdate = 0;
		return s;
	}

	/** Logs in through DataFunction and fills CommonInfo.userInfo as the login screen does. */
	static void login(String user, String pwd) throws Exception {
		CommonCls.TOuter r = DataFunction.M_Login(user, pwd, "", -1, "");
		org.json.JSONObject o = new org.json.JSONObject(new org.json.JSONObject(r.s).getString("returnobj"));
		CommonInfo.userInfo.userId = user;
		CommonInfo.userInfo.userPwd = pwd;
		CommonInfo.userInfo.userToken = o.getString("UserToken");
		CommonInfo.userInfo.dataBase = o.getString("DataBase");
		CommonInfo.userInfo.popedom = CommonFunction.HexToBinstr(o.getString("PopedomXml"));
		CommonInfo.userInfo.serverSeriesNo = o.getString("ServerSeriesNo");
		CommonInfo.userInfo.userName = o.getString("UserName");
		CommonInfo.userInfo.logined = 1;
	}

	/** Runs the main looper until the condition holds (background threads post their results there). */
	static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The message of the newest CustomDialog, or "" when none shows. */
	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.findViewById(R.id.dialog_message) == null) return "";
		return ((TextView) d.findViewById(R.id.dialog_message)).getText().toString();
	}
}
