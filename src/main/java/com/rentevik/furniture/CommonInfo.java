/*
 * Holds app-wide static state: fixed names, server and token strings, the current server setting,
 * the signed-in user and scanner preferences. Other code reads and changes these fields directly.
 * RefreshServerFullUrl and RefreshCommonSetting refill them through SQLiteFunction. getToken,
 * getSettingInfo and getUserInfo build their text from userInfo and curSettingItem at call time,
 * so the result reflects whatever those hold at that moment.
 */
package com.rentevik.furniture;

import java.util.ArrayList;
import java.util.List;

public class CommonInfo {
	public static final String SETTINGS_INFO = "settings_info";
	public static final String AppRootPathName = "AndroidFurniture";
	public static String EMWEBSITE = "https://vendor.example";
	public static String App_Ver = "android 2.0";
	public static String packageName = "com.rentevik.furniture";
	public static String file_provider = packageName + ".file_provider";

	public static String App_TokenA = "{APP_TOKEN_A_PLACEHOLDER}";
	public static String Client_TokenA = "{CLIENT_TOKEN_A_PLACEHOLDER}";
	public static String Client_TokenB = "{CLIENT_TOKEN_B_PLACEHOLDER}";
	public static String NAMESPACE = "http://www.vendor.example";

	public static Activity_Main activity_Main = null;

	public static String MyDataBase = "MyDataBase";
	public static int MyDataBaseVer = 20;

	public static String tb_serverscheme = "serverscheme";
	public static String tb_commonselect = "commonselect";
	public static String tb_prnserverpara = "prnserverpara";

	public static String tb_inventory = "tb_inventory";
	public static String tb_shopcart = "tb_shopcart";

	/**
	 * Evaluated when CommonInfo is first loaded, so MyApplication.getInstance() and its resources
	 * must be ready before any field of this class is touched. server_scheme receives the text of
	 * R.string.text_default.
	 */
	public static CommonCls.TSettingItem defSettingItem = new CommonCls.TSettingItem(MyApplication.getInstance().getResources().getString(R.string.text_default),
			"http://vendor.example", 5188, "EMFurniture","ServiceYGA.asmx", 0, 1, 0, 0);
	/**
	 * Starts as the same object as defSettingItem, so writing its fields also changes
	 * defSettingItem until curSettingItem is reassigned.
	 */
	public static CommonCls.TSettingItem curSettingItem = defSettingItem;
	public static List<CommonCls.TSettingItem> settingItems;
	public static String server_fullurl = "";
	public static String server_shorturl = "";
	public static String LocalIpAddress = "";
	public static String MachineSerial = "";
	public static String MachineName = "";
	public static CommonCls.TUserInfo userInfo = new CommonCls.TUserInfo();
	public static String ClientInfo = "";
	public static String userImgPath = "";

	public static int scanWithSound = 1;// 扫描时发出声音
	public static int scanWithVibrate = 1;// 扫描时震动
	public static int scanZoomFactor = 1;// 允许扫描时缩放
	public static int scanTouchToContinue = 0;// 扫描时手工点击进行继续扫描
	public static int detectFaceTouchToGot = 1;// 人脸检测时是否手工确认才进行识别

	public static List<String> WxQrcodeRegExs = new ArrayList<String>();

	public static void initWxQrcodeRegExs() {
		WxQrcodeRegExs.clear();
		WxQrcodeRegExs.add("^https?://.*emweixin/.+/?.*mid=([^&]+)");

	}

	public static boolean userIsLogined() {
		if ((CommonInfo.userInfo.logined == 1) && (!CommonInfo.userInfo.userId.equals(""))
				&& (!CommonInfo.userInfo.userToken.equals("")) && (!CommonInfo.userInfo.dataBase.equals("")) && (!CommonInfo.userInfo.popedom.equals(""))) {
			return true;
		}
		return false;
	}

	/**
	 * Joins the three fixed tokens and the user token with commas; before sign-in userToken is "",
	 * so the result ends in a comma.
	 */
	public static String getToken() {
		String toKen = "";
		toKen += App_TokenA + ",";
		toKen += Client_TokenA + ",";
		toKen += Client_TokenB + ",";
		toKen += CommonInfo.userInfo.userToken;
		return toKen;
	}

	/**
	 * Builds a JSON object by string concatenation. Every value, including the numeric topGroupID
	 * and server_port, is written as a quoted string, and the scheme is stored under the key
	 * server_scame exactly as spelled.
	 */
	public static String getSettingInfo() {// 用户的必要设置信息
		String str = "";
		str = "\"userId\":\"" + CommonInfo.userInfo.userId + "\",";
		str += "\"userName\":\"" + CommonInfo.userInfo.userName + "\",";
		str += "\"servername\":\"" + ServerUrlCls.shareInstance().getServerUrlStr(1, true) + "\",";
		str += "\"dataBase\":\"" + CommonInfo.userInfo.dataBase + "\",";
		str += "\"bookName\":\"" + CommonInfo.userInfo.bookName + "\",";
		str += "\"topGroupID\":\"" + CommonInfo.userInfo.topGroupID + "\",";
		str += "\"topGroupName\":\"" + CommonInfo.userInfo.topGroupName + "\",";
		str += "\"server_scame\":\"" + curSettingItem.server_scheme + "\",";
		str += "\"server_url\":\"" + curSettingItem.server_url + "\",";
		str += "\"server_port\":\"" + curSettingItem.server_port + "\",";
		str += "\"server_path\":\"" + curSettingItem.server_path + "\",";
		str += "\"server_file\":\"" + curSettingItem.server_file + "\"";
		return "{" + str + "}";
	}

	/**
	 * Uses the same quoted-string layout as getSettingInfo, with toKen taken from getToken().
	 */
	public static String getUserInfo() {// 用户的必要信息
		String str = "";
		str = "\"toKen\":\"" + getToken() + "\",";
		str += "\"userId\":\"" + CommonInfo.userInfo.userId + "\",";
		str += "\"userPwd\":\"" + CommonInfo.userInfo.userPwd + "\",";
		str += "\"dataBase\":\"" + CommonInfo.userInfo.dataBase + "\",";
		str += "\"topGroupID\":\"" + CommonInfo.userInfo.topGroupID + "\",";
		str += "\"topGroupStyle\":\"" + CommonInfo.userInfo.topGroupStyle + "\",";
		str += "\"topGroupParentID\":\"" + CommonInfo.userInfo.topGroupParentID + "\"";
		return "{" + str + "}";
	}

	/**
	 * ServerScheme_chkDef runs before both URL reads, so both strings are taken after it; argument
	 * 0 fills the full URL and argument 1 the short one.
	 */
	public static void RefreshServerFullUrl() {
		SQLiteFunction.ServerScheme_chkDef(MyApplication.getInstance());
		server_fullurl = ServerUrlCls.shareInstance().getServerUrlStr(0);
		server_shorturl = ServerUrlCls.shareInstance().getServerUrlStr(1);
	}

	/**
	 * Passes "" to commonSetting_GetItems and applies whatever list comes back.
	 */
	public static void RefreshCommonSetting() {
		List<CommonCls.TKeyValue> list = SQLiteFunction.commonSetting_GetItems("");
		RefreshCommonSetting(list);
	}

	/**
	 * Matches keys exactly. Unknown keys are skipped, missing keys keep the current value, and a
	 * later duplicate overrides an earlier one. The default passed to ObjectToIntDef is 1 for
	 * every key except scanTouchToContinue, which gets 0, matching the fields' initial values.
	 */
	public static void RefreshCommonSetting(List<CommonCls.TKeyValue> list) {
		CommonCls.TKeyValue item;
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item.keyName.equals("scanWithSound")) {
				scanWithSound = CommonFunction.ObjectToIntDef(item.keyValue, 1);
			} else if (item.keyName.equals("scanWithVibrate")) {
				scanWithVibrate = CommonFunction.ObjectToIntDef(item.keyValue, 1);
			} else if (item.keyName.equals("scanZoomFactor")) {
				scanZoomFactor = CommonFunction.ObjectToIntDef(item.keyValue, 1);
			} else if (item.keyName.equals("scanTouchToContinue")) {
				scanTouchToContinue = CommonFunction.ObjectToIntDef(item.keyValue, 0);
			} else if (item.keyName.equals("detectFaceTouchToGot")) {
				detectFaceTouchToGot = CommonFunction.ObjectToIntDef(item.keyValue, 1);
			}
		}
	}

}
