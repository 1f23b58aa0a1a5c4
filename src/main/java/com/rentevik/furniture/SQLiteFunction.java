/*
 * Static access to the local settings database through MySQLiteHelper. One group manages server
 * schemes in tb_serverscheme, keeping CommonInfo.curSettingItem in step after each change.
 * Key-value items in tb_commonselect hold general settings, the main view and print defaults, each
 * identified by stylecode and maincode. A third group manages print servers in tb_prnserverpara.
 * Writes either report false on failure or run in transactions.
 */
package com.rentevik.furniture;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库的读写：服务器方案（serverscheme，flag=1 为当前方案）、通用设置及各项默认值
 * （commonselect，stylecode 分类、maincode 键、itemvalue 值）、打印服务（prnserverpara）。
 */
public class SQLiteFunction {
	// 尚未保存的新方案在界面上显示的名称
	public static final String scheme_blank = "(新方案)";

	static final String STYLE_COMMONSETTING = "commonsetting";
	static final String STYLE_MAINVIEW = "mainview";
	static final String STYLE_PRINTSTYLE = "printstyle";
	static final String STYLE_PRINTSERVERDEF = "printserverdef";
	static final String STYLE_PRINTFMTBODY = "printfmtbody";
	static final String STYLE_BTPRINTFMTBODY = "btprintfmtbody";
	static final String STYLE_BTPRINT = "btprint";

	private static SQLiteDatabase db() {
		return MySQLiteHelper.shareInstance().getWritableDatabase();
	}

	/**
	 * Exceptions are logged and turned into false, so callers only see success or failure.
	 */
	private static boolean exec(String sql, Object... args) {
		try {
			db().execSQL(sql, args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A missing row or SQL NULL in the first column gives def; the cursor is closed in finally on
	 * every path.
	 */
	private static String queryStr(String sql, String def, String... args) {
		Cursor c = MySQLiteHelper.shareInstance().querySQL(sql, args);
		if (c == null) return def;
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : def;
		} finally {
			c.close();
		}
	}

	// ---------- 服务器方案 ----------

	private static CommonCls.TSettingItem schemeFromCursor(Cursor c) {
		// Column order must match the select lists below; any flag other than 1 is stored in
		// section as 0.
		CommonCls.TSettingItem item = new CommonCls.TSettingItem(c.getString(0), c.getString(1), c.getInt(2), c.getString(3),
				c.getString(4), c.getInt(5) == 1 ? 1 : 0, 0, 0, 0);
		return item;
	}

	public static List<CommonCls.TSettingItem> ServerScheme_getList(Context context) {
		List<CommonCls.TSettingItem> list = new ArrayList<CommonCls.TSettingItem>();
		Cursor c = MySQLiteHelper.shareInstance().querySQL(
				"select scheme,url,port,path,file,flag from " + CommonInfo.tb_serverscheme + " order by recno", null);
		if (c == null) return list;
		while (c.moveToNext()) list.add(schemeFromCursor(c));
		c.close();
		return list;
	}

	public static CommonCls.TSettingItem ServerScheme_getContent(Context context, String scheme) {
		CommonCls.TSettingItem item = null;
		Cursor c = MySQLiteHelper.shareInstance().querySQL(
				"select scheme,url,port,path,file,flag from " + CommonInfo.tb_serverscheme + " where scheme=?", new String[]{scheme});
		if (c == null) return null;
		if (c.moveToFirst()) item = schemeFromCursor(c);
		c.close();
		return item;
	}

	/**
	 * 当前方案成为 CommonInfo.curSettingItem；没有标记当前的方案时第一个方案成为当前，
	 * 一个方案都没有时用默认设置。
	 */
	public static void ServerScheme_chkDef(Context context) {
		List<CommonCls.TSettingItem> list = ServerScheme_getList(context);
		CommonCls.TSettingItem cur = null;
		for (CommonCls.TSettingItem item : list) {
			// The first flagged scheme wins if more than one row has flag=1.
			if (item.section == 1) {
				cur = item;
				break;
			}
		}
		if (cur == null && list.size() > 0) {
			cur = list.get(0);
			cur.section = 1;
			// Persists the promotion so later calls find the same current scheme.
			exec("update " + CommonInfo.tb_serverscheme + " set flag=1 where scheme=?", cur.server_scheme);
		}
		// With no schemes at all, the default setting item becomes current.
		CommonInfo.curSettingItem = cur != null ? cur : CommonInfo.defSettingItem;
	}

	public static void ServerScheme_setDef(Context context, String scheme) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// Both updates commit together. If the name matches no row, every flag ends at 0, and
			// ServerScheme_chkDef then promotes the first scheme.
			db.execSQL("update " + CommonInfo.tb_serverscheme + " set flag=0");
			db.execSQL("update " + CommonInfo.tb_serverscheme + " set flag=1 where scheme=?", new Object[]{scheme});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		ServerScheme_chkDef(context);
	}

	/**
	 * 保存方案：oldScheme 为空时新增（另存为），否则修改（可改名）。方案名为空、地址为空或与别的方案重名时不保存。
	 */
	public static CommonCls.TOuter ServerScheme_save(Context context, String oldScheme, CommonCls.TSettingItem content) {
		CommonCls.TOuter r = new CommonCls.TOuter();
		String scheme = content.server_scheme.trim();
		// The placeholder name is treated like no old name, so saving it inserts a new row.
		String old = oldScheme == null || oldScheme.equals(scheme_blank) ? "" : oldScheme;
		if (scheme.equals("") || scheme.equals(scheme_blank) || content.server_url.trim().equals("")) {
			r.ErrorInfo = context.getString(R.string.text_saveerrtip2);
			return r;
		}
		// The duplicate check is skipped when the name is unchanged, so a plain edit of the same
		// scheme is allowed.
		if (!scheme.equals(old) && ServerScheme_getContent(context, scheme) != null) {
			r.ErrorInfo = context.getString(R.string.text_saveerrtip3);
			return r;
		}
		// If the old name no longer exists, the row is inserted instead of updated.
		if (!old.equals("") && ServerScheme_getContent(context, old) != null) {
			r.r = exec("update " + CommonInfo.tb_serverscheme + " set scheme=?,url=?,port=?,path=?,file=? where scheme=?",
					scheme, content.server_url.trim(), content.server_port, content.server_path.trim(), content.server_file.trim(), old);
		} else {
			// New rows start with flag 0; ServerScheme_chkDef makes one current only if none is
			// flagged.
			r.r = exec("insert into " + CommonInfo.tb_serverscheme + "(scheme,url,port,path,file,flag) values(?,?,?,?,?,0)",
					scheme, content.server_url.trim(), content.server_port, content.server_path.trim(), content.server_file.trim());
		}
		if (r.r) ServerScheme_chkDef(context);
		return r;
	}

	public static boolean ServerScheme_Del(Context context, String scheme) {
		boolean r = exec("delete from " + CommonInfo.tb_serverscheme + " where scheme=?", scheme);
		// Deleting the current scheme lets ServerScheme_chkDef promote the oldest remaining one,
		// or the default setting item.
		ServerScheme_chkDef(context);
		return r;
	}

	// ---------- commonselect ----------

	private static String getItem(String style, String key, String def) {
		return queryStr("select itemvalue from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=?", def, style, key);
	}

	private static boolean setItem(String style, String key, String value) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// Delete then insert acts as an upsert keyed on stylecode and maincode, and leaves at
			// most one row per key. itemname is filled with the key.
			db.execSQL("delete from " + CommonInfo.tb_commonselect + " where stylecode=? and maincode=?", new Object[]{style, key});
			db.execSQL("insert into " + CommonInfo.tb_commonselect + "(stylecode,maincode,itemname,itemvalue) values(?,?,?,?)",
					new Object[]{style, key, key, value});
			db.setTransactionSuccessful();
			// endTransaction in finally still runs after this return and commits, because
			// setTransactionSuccessful was already called.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 通用设置；items 为逗号分隔的设置名，为空时取全部。
	 */
	public static List<CommonCls.TKeyValue> commonSetting_GetItems(String items) {
		List<CommonCls.TKeyValue> list = new ArrayList<CommonCls.TKeyValue>();
		Cursor c = MySQLiteHelper.shareInstance().querySQL("select maincode,itemvalue from " + CommonInfo.tb_commonselect
				+ " where stylecode=? order by recno", new String[]{STYLE_COMMONSETTING});
		if (c == null) return list;
		// Commas around both sides give whole-name matching: items "a,b" gives ",a,b,", which
		// matches ",a," but not ",ab,".
		String filter = "," + items + ",";
		while (c.moveToNext()) {
			if (items.equals("") || filter.contains("," + c.getString(0) + ","))
				list.add(new CommonCls.TKeyValue(c.getString(0), c.getString(1), "", 0, 0));
		}
		c.close();
		return list;
	}

	public static boolean commonSetting_SetItem(String keyName, String keyValue) {
		return setItem(STYLE_COMMONSETTING, keyName, keyValue);
	}

	public static String getMainViewCurrent() {
		return getItem(STYLE_MAINVIEW, "current", "");
	}

	public static boolean setMainViewCurrent(String key) {
		return setItem(STYLE_MAINVIEW, "current", key);
	}

	// ---------- 打印 ----------

	public static int getPrintStyle(int def) {
		// A missing or non-numeric stored value falls back to def.
		return CommonFunction.ObjectToIntDef(getItem(STYLE_PRINTSTYLE, "style", ""), def);
	}

	public static boolean setPrintStyle(int style) {
		return setItem(STYLE_PRINTSTYLE, "style", String.valueOf(style));
	}

	public static String getPrintFmtBodyDef(int prnFmtID) {
		return getItem(STYLE_PRINTFMTBODY, String.valueOf(prnFmtID), "");
	}

	public static boolean setPrintFmtBodyDef(int prnFmtID, String formatItemID) {
		return setItem(STYLE_PRINTFMTBODY, String.valueOf(prnFmtID), formatItemID);
	}

	public static String getBluetoothPrintFmtBodyDef(int prnFmtID) {
		return getItem(STYLE_BTPRINTFMTBODY, String.valueOf(prnFmtID), "");
	}

	public static boolean setBluetoothPrintFmtBodyDef(int prnFmtID, String formatItemID) {
		return setItem(STYLE_BTPRINTFMTBODY, String.valueOf(prnFmtID), formatItemID);
	}

	public static String getBluetoothPrint() {
		return getItem(STYLE_BTPRINT, "name", "");
	}

	public static boolean setBluetoothPrint(String name) {
		return setItem(STYLE_BTPRINT, "name", name);
	}

	public static String[] getPrintServers() {
		List<String> list = new ArrayList<String>();
		Cursor c = MySQLiteHelper.shareInstance().querySQL("select prnserver from " + CommonInfo.tb_prnserverpara + " order by recno", null);
		if (c != null) {
			while (c.moveToNext()) list.add(c.getString(0));
			c.close();
		}
		return list.toArray(new String[0]);
	}

	// 打印服务的 IP 和端口
	public static String[] getPrintServerContent(String server) {
		String[] r = null;
		Cursor c = MySQLiteHelper.shareInstance().querySQL("select ip,port from " + CommonInfo.tb_prnserverpara + " where prnserver=?", new String[]{server});
		if (c == null) return null;
		if (c.moveToFirst()) r = new String[]{c.getString(0), c.getString(1)};
		c.close();
		return r;
	}

	/**
	 * oldName 不为空时修改该打印服务（可改名），否则新增。
	 */
	public static boolean setPrintServerContent(String name, String oldName, String ip, String port, String prn) {
		// prn is written only on insert; an update keeps the stored printer. A non-empty oldName
		// that matches no row also leads to an insert.
		if (!oldName.equals("") && getPrintServerContent(oldName) != null)
			return exec("update " + CommonInfo.tb_prnserverpara + " set prnserver=?,ip=?,port=? where prnserver=?", name, ip, port, oldName);
		return exec("insert into " + CommonInfo.tb_prnserverpara + "(prnserver,ip,port,prn) values(?,?,?,?)", name, ip, port, prn);
	}

	public static boolean delPrintServerContent(String server) {
		return exec("delete from " + CommonInfo.tb_prnserverpara + " where prnserver=?", server);
	}

	public static String getPrintServerPrn(String server) {
		return queryStr("select prn from " + CommonInfo.tb_prnserverpara + " where prnserver=?", "", server);
	}

	public static String getPrintServerDef() {
		return getItem(STYLE_PRINTSERVERDEF, "server", "");
	}

	// 记住最近用的打印服务和它的打印机
	public static boolean setPrintServerDef(String server, String prn) {
		// The result of this update is ignored, and only the default server's save decides the
		// return value.
		exec("update " + CommonInfo.tb_prnserverpara + " set prn=? where prnserver=?", prn, server);
		return setItem(STYLE_PRINTSERVERDEF, "server", server);
	}
}
