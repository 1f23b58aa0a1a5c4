/*
 * Exercises the app's groundwork under Robolectric. It covers building the service URL from a
 * server scheme; saving, switching and deleting schemes; a failing SQL batch that must roll back;
 * rights bits from a hex string; text round trips of two record types; and a connection test
 * against a reachable and an unreachable server.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.pointAppAtServer();
	}

	@Test
	public void serverUrlIsBuiltFromTheScheme() {
		CommonCls.TSettingItem item = new CommonCls.TSettingItem("a", "HTTPS://Shop.Example/", 80, "EMFurniture", "ServiceYGA.asmx", 0, 0, 0, 0);
		// The scheme and host are lower-cased, the trailing slash is dropped and port 80 is left
		// out. With a middle argument of 0 the file name is appended; with 1, below, the URL ends
		// at the path.
		assertEquals("https://shop.example/EMFurniture/ServiceYGA.asmx", ServerUrlCls.shareInstance().getServerUrlStr(item, 0, false));
		item.server_port = 0; // no port: the default 5188
		item.server_url = "shop.example";
		assertEquals("http://shop.example:5188/EMFurniture/", ServerUrlCls.shareInstance().getServerUrlStr(item, 1, false));
	}

	@Test
	public void schemesAreSavedSwitchedAndDeleted() {
		MyApplication app = MyApplication.getInstance();
		// Port 8080 is kept in the built URL, as the check after setDef shows.
		CommonCls.TSettingItem other = new CommonCls.TSettingItem("门店", "http://10.0.0.9", 8080, "p", "f.asmx", 0, 0, 0, 0);
		assertTrue(SQLiteFunction.ServerScheme_save(app, "", other).r);
		// A second save under the same scheme name, with an empty old name, is refused.
		assertFalse("same name twice", SQLiteFunction.ServerScheme_save(app, "", other).r);
		// Saving alone does not switch the current scheme.
		assertEquals("测试", CommonInfo.curSettingItem.server_scheme);

		SQLiteFunction.ServerScheme_setDef(app, "门店");
		assertEquals("http://10.0.0.9:8080/p/f.asmx", ServerUrlCls.shareInstance().getServerUrlStr(0, false));
		List<CommonCls.TSettingItem> list = SQLiteFunction.ServerScheme_getList(app);
		assertEquals(2, list.size());
		assertEquals(1, list.get(1).section);

		other.server_scheme = "门店2"; // rename on save
		// Saving with the old name 门店 and a new name inside the item renames the scheme. The old
		// name is gone, and because it was current, the current scheme follows the new name.
		assertTrue(SQLiteFunction.ServerScheme_save(app, "门店", other).r);
		assertNull(SQLiteFunction.ServerScheme_getContent(app, "门店"));
		assertEquals("门店2", CommonInfo.curSettingItem.server_scheme);

		assertTrue(SQLiteFunction.ServerScheme_Del(app, "门店2"));
		assertEquals("the remaining scheme becomes current", "测试", CommonInfo.curSettingItem.server_scheme);
		SQLiteFunction.ServerScheme_Del(app, "测试");
		// Deleting the last scheme falls back to the default item itself, compared by identity.
		assertTrue(CommonInfo.curSettingItem == CommonInfo.defSettingItem);
	}

	@Test
	public void aFailedBatchIsRolledBackAndLeavesNoTransactionOpen() {
		MySQLiteHelper db = MySQLiteHelper.shareInstance();
		// The second statement fails, so with the transaction flag true the whole batch must be
		// undone.
		assertFalse(db.execSQLs(new String[] { "create table t1(a)", "insert into no_such_table values(1)" }, true));
		assertFalse(db.getWritableDatabase().inTransaction());
		// Creating t1 again succeeds only because the first statement was rolled back.
		assertTrue(db.execSQL("create table t1(a)")); // the failed batch left nothing behind
	}

	@Test
	public void popedomBitsComeFromTheHexRights() {
		// Each hex digit becomes four bits: 0, a and 0 give 0000, 1010 and 0000.
		assertEquals("000010100000", CommonFunction.HexToBinstr("0a0"));
		CommonInfo.userInfo.popedom = CommonFunction.HexToBinstr("0a0");
		// In this string the fifth character is 1 and the sixth is 0, matching the two results.
		assertTrue(CommonFunction.IsPopedomedB(5));
		assertFalse(CommonFunction.IsPopedomedB(6));
		// A position past the 12-character string gives false rather than an exception.
		assertFalse("beyond the string", CommonFunction.IsPopedomedC(741));
	}

	@Test
	public void keyValueAndContentViewSurviveTheirTextForm() {
		// A key containing a comma checks that getContain's text form keeps it intact through the
		// parsing constructor.
		CommonCls.TKeyValue kv = new CommonCls.TKeyValue("名,称", "值", "", 1, 2);
		CommonCls.TKeyValue kv2 = new CommonCls.TKeyValue(kv.getContain());
		assertEquals("名,称", kv2.keyName);
		assertEquals("值", kv2.keyValue);
		assertEquals(2, kv2.flag);

		// A URL with ? and & checks that those characters also survive the text form.
		CommonCls.TContentView v = new CommonCls.TContentView("k", "标题", "refresh", "img", "http://x/a?b=1&c=2", "init()", 3);
		CommonCls.TContentView v2 = new CommonCls.TContentView(v.getContain());
		assertEquals("http://x/a?b=1&c=2", v2.iUrl);
		assertEquals("init()", v2.initFun);
		assertEquals(3, v2.extFlag);
	}

	@Test
	public void soapCallReachesTheServerThroughTheKsoapReplacement() {
		// The first check reaches the configured server. The scheme is then switched to port 1 on
		// the local machine, which must report failure.
		assertTrue(DataFunction.ConnectionTest(MyApplication.getInstance()).startsWith("连接成功"));
		SQLiteFunction.ServerScheme_setDef(MyApplication.getInstance(), "none");
		CommonCls.TSettingItem item = new CommonCls.TSettingItem("坏", "http://127.0.0.1", 1, "x", "y", 0, 0, 0, 0);
		SQLiteFunction.ServerScheme_save(MyApplication.getInstance(), "", item);
		SQLiteFunction.ServerScheme_setDef(MyApplication.getInstance(), "坏");
		assertTrue(DataFunction.ConnectionTest(MyApplication.getInstance()).startsWith("连接失败"));
	}
}
