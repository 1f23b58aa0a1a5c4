/*
 * Groups plain data holders used across the app as nested static classes: a signed-in user record,
 * a server connection setting, key/value and content-view entries that round-trip through
 * comma-separated text, a general result carrier, and a material record filled from a JSON object.
 * TKeyValue and TContentView each pair a String constructor with getContain(), so text produced by
 * getContain() feeds straight back into that constructor. Their text fields pass through
 * CommonFunction's base64EnCode and base64DeCode, while their int fields are written as plain
 * digits. TMaterialInfo reads every JSON key through its private getters, which turn any lookup
 * failure into an empty string or the supplied default.
 */
package com.rentevik.furniture;

import java.util.List;

import org.json.JSONObject;

public class CommonCls {
	
	/**
	 * Holds the session user; CommonInfo.userIsLogined treats it as signed in only when logined is
	 * 1 and userId, userToken, dataBase and popedom are all non-empty.
	 */
	public static class TUserInfo {
		public String userId;
		public String userPwd;
		public String userName;
		public String popedom;
		public String popedomXml;
		public String dataBase;
		public String bookName;
		public int logined;
		public int freshed;
		public String userToken;
		public int topGroupID;
		public String topGroupName;
		public int topGroupParentID;
		public String topGroupParentName;
		public int topGroupStyle;
		public String tenantID;
		public int modleWord;
		public int clientStyle;
		public int flag;
		public String serverSeriesNo;

		/**
		 * Starts every String at "" and topGroupID, topGroupParentID and topGroupStyle at -1, so
		 * fields can be compared against "" and -1 without null checks.
		 */
		public TUserInfo() {
			userId = "";
			userPwd = "";
			userName = "";
			popedom = "";
			popedomXml = "";
			dataBase = "";
			bookName = "";
			logined = 0;
			freshed = 0;
			userToken = "";
			topGroupID = -1;
			topGroupName = "";
			topGroupParentID = -1;
			topGroupParentName = "";
			topGroupStyle = -1;
			tenantID = "";
			modleWord = 0;
			clientStyle = 0;
			flag = 0;
			serverSeriesNo = "";
		}

		/**
		 * Copies each argument into the matching field, with strtopgroupparentname going to
		 * topGroupParentName; nothing is checked or defaulted, so null arguments stay null.
		 */
		public TUserInfo(String userid, String userpwd,
						 String username, String popedom, String popedomxml,
						 String database, String bookname, int logined,
						 int freshed, String userToken, int topgroupid,
						 String topgroupname, int topgroupparentid,
						 String strtopgroupparentname, int topgroupstyle,
						 String tenantID, int modleWord,
						 int clientStyle, int flag, String serverSeriesNo) {
			super();
			this.userId = userid;
			this.userPwd = userpwd;
			this.userName = username;
			this.popedom = popedom;
			this.popedomXml = popedomxml;
			this.dataBase = database;
			this.bookName = bookname;
			this.logined = logined;
			this.freshed = freshed;
			this.userToken = userToken;
			this.topGroupID = topgroupid;
			this.topGroupName = topgroupname;
			this.topGroupParentID = topgroupparentid;
			this.topGroupParentName = strtopgroupparentname;
			this.topGroupStyle = topgroupstyle;
			this.tenantID = tenantID;
			this.modleWord = modleWord;
			this.clientStyle = clientStyle;
			this.flag = flag;
			this.serverSeriesNo = serverSeriesNo;
		}

		/**
		 * Sets only userId, userPwd and flag. Every other String field stays null and every other
		 * int stays 0, so topGroupID and the related ints are 0 here rather than the -1 the
		 * no-argument constructor gives.
		 */
		public TUserInfo(String userid, String userpwd, int flag) {
			super();
			this.userId = userid;
			this.userPwd = userpwd;
			this.flag = flag;
		}

	}

	/**
	 * One server endpoint as scheme, host, port, path and file, plus four int markers; obj starts
	 * null in both constructors.
	 */
	public static class TSettingItem {
		public String server_scheme;
		public String server_url;
		public int server_port;
		public String server_path;
		public String server_file;
		public int section;
		public int flag;
		public int style;
		public int checked;
		public Object obj;

		/**
		 * Defaults to port 5188, path EMFurniture and file ServiceYGA.asmx, with an empty scheme
		 * and host and every marker at 0.
		 */
		public TSettingItem() {
			this.server_scheme = "";
			this.server_url = "";
			this.server_port = 5188;
			this.server_path = "EMFurniture";
			this.server_file = "ServiceYGA.asmx";
			this.section = 0;
			this.flag = 0;
			this.style = 0;
			this.checked = 0;
			this.obj = null;
		}

		public TSettingItem(String server_scheme, String server_url, int server_port,String server_path,String server_file, int section, int flag,
				int style, int checked) {
			super();
			this.server_scheme = server_scheme;
			this.server_url = server_url;
			this.server_port = server_port;
			this.server_path = server_path;
			this.server_file = server_file;
			this.section = section;
			this.flag = flag;
			this.style = style;
			this.checked = checked;
			this.obj = null;
		}
	}

	/**
	 * Name/value pair with a second value and two int markers; saved as text by getContain() and
	 * restored by the String constructor.
	 */
	public static class TKeyValue {
		String keyName;
		String keyValue;
		String keyValue2;
		int style;
		int flag;
		Object obj;

		TKeyValue() {
			keyName = "";
			keyValue = "";
			keyValue2 = "";
			style = 0;
			flag = 0;
			obj = null;
		}

		TKeyValue(String keyname, String keyvalue, String keyvalue2, int style, int flag) {
			this.keyName = keyname;
			this.keyValue = keyvalue;
			this.keyValue2 = keyvalue2;
			this.style = style;
			this.flag = flag;
			this.obj = null;
		}

		/**
		 * Parses the getContain() layout: five comma-separated fields, the first three decoded
		 * with base64DeCode and the last two parsed as ints defaulting to 0. With fewer than five
		 * fields every member is reset to its empty default, and fields past the fifth are
		 * ignored. A null argument throws NullPointerException from split.
		 */
		TKeyValue(String contain) {
			String[] sa = contain.split(",");
			if (sa.length >= 5) {
				keyName = CommonFunction.base64DeCode(sa[0]);
				keyValue = CommonFunction.base64DeCode(sa[1]);
				keyValue2 = CommonFunction.base64DeCode(sa[2]);
				style = CommonFunction.ObjectToIntDef(sa[3], 0);
				flag = CommonFunction.ObjectToIntDef(sa[4], 0);
				obj = null;
			} else {
				keyName = "";
				keyValue = "";
				keyValue2 = "";
				style = 0;
				flag = 0;
				obj = null;
			}
		}

		/**
		 * Writes five fields, each followed by a comma; for example encoded N, V and W with style
		 * 2 and flag 0 give "N,V,W,2,0,". String.split drops the trailing empty piece, so the
		 * constructor sees exactly five fields.
		 */
		public String getContain() {
			String contain = "";
			contain += CommonFunction.base64EnCode(keyName) + ",";
			contain += CommonFunction.base64EnCode(keyValue) + ",";
			contain += CommonFunction.base64EnCode(keyValue2) + ",";
			contain += style + ",";
			contain += flag + ",";
			return contain;
		}
	}

	/**
	 * Content entry holding key, title, subtitle, right-button, image, URL and init-function
	 * strings plus three int flags, with the same text round trip as TKeyValue but over ten
	 * fields.
	 */
	public static class TContentView {
		String iKey;
		String iTitle;
		String iSubTitle;
		String iRbutton;
		String iImage;
		String iUrl;
		String initFun;
		int extFlag;
		int iFlag;
		int popedom;
	
		TContentView() {
			iKey = "";
			iTitle = "";
			iSubTitle = "";
			iRbutton = "";
			iImage = "";
			iUrl = "";
			initFun = "";
			extFlag = 0;
			iFlag = 0;
			popedom = 0;
		}
	
		/**
		 * Leaves iSubTitle empty and iFlag and popedom at 0, because this form takes none of them.
		 */
		TContentView(String iKey, String iTitle, String iRbutton, String iImage, String iUrl, String initfun, int extFlag) {
			this.iKey = iKey;
			this.iTitle = iTitle;
			this.iSubTitle = "";
			this.iRbutton = iRbutton;
			this.iImage = iImage;
			this.iUrl = iUrl;
			this.initFun = initfun;
			this.extFlag = extFlag;
			this.iFlag = 0;
			this.popedom = 0;
		}
	
		/**
		 * Needs at least ten comma-separated fields: seven decoded strings, then extFlag, iFlag
		 * and popedom as ints defaulting to 0. Any shorter input resets all ten members.
		 */
		TContentView(String contain) {	
			String[] sa = contain.split(",");
			if (sa.length >= 10) {
				this.iKey = CommonFunction.base64DeCode(sa[0]);
				this.iTitle = CommonFunction.base64DeCode(sa[1]);
				this.iSubTitle = CommonFunction.base64DeCode(sa[2]);
				this.iRbutton = CommonFunction.base64DeCode(sa[3]);
				this.iImage = CommonFunction.base64DeCode(sa[4]);
				this.iUrl = CommonFunction.base64DeCode(sa[5]);
				this.initFun = CommonFunction.base64DeCode(sa[6]);
				this.extFlag = CommonFunction.ObjectToIntDef(sa[7],0);
				this.iFlag = CommonFunction.ObjectToIntDef(sa[8],0);
				this.popedom = CommonFunction.ObjectToIntDef(sa[9],0);
			} else {
				this.iKey = "";
				this.iTitle = "";
				this.iSubTitle = "";
				this.iRbutton = "";
				this.iImage = "";
				this.iUrl = "";
				this.initFun = "";
				this.extFlag = 0;
				this.iFlag = 0;
				this.popedom = 0;
			}
		}
	
		/**
		 * Emits the ten fields in the order the String constructor reads them, each
		 * comma-terminated, so split yields ten pieces and the text parses back.
		 */
		public String getContain(){
			String contain = "";
			contain += CommonFunction.base64EnCode(iKey)+",";
			contain += CommonFunction.base64EnCode(iTitle)+",";
			contain += CommonFunction.base64EnCode(iSubTitle)+",";
			contain += CommonFunction.base64EnCode(iRbutton)+",";
			contain += CommonFunction.base64EnCode(iImage)+",";
			contain += CommonFunction.base64EnCode(iUrl)+",";
			contain += CommonFunction.base64EnCode(initFun)+",";
			contain += extFlag+",";
			contain += iFlag+",";
			contain += popedom+",";
			return contain;
		}
	
	}
	
	/**
	 * Mutable result carrier whose fields all start at fixed defaults. ls and obj are the only
	 * fields that start null; every String, including the six xmlData/xmlSchema pairs and
	 * ErrorInfo, starts empty.
	 */
	public static class TOuter {
		public int i = -1;
		public int i2 = 0;
		public boolean r = false;
		public String s = "";
		public String s2 = "";
		public double d = 0;
		public String dt = "";
		public List<String> ls = null;
		public Object obj = null;
		public String ErrorInfo = "";
		public String xmlData = "";
		public String xmlSchema = "";
		public String xmlData1 = "";
		public String xmlSchema1 = "";
		public String xmlData2 = "";
		public String xmlSchema2 = "";
		public String xmlData3 = "";
		public String xmlSchema3 = "";
		public String xmlData4 = "";
		public String xmlSchema4 = "";
		public String xmlData5 = "";
		public String xmlSchema5 = "";
		public int PageCount = 0;
	}

	/**
	 * Material record; both constructors fall back to -1 for MaterialIndex, CustomeMIndex and
	 * ColorMIndex and to 0 for the other numbers.
	 */
	public static class TMaterialInfo {
		int MaterialIndex;
		String MaterialID;
		String MaterialID2;
		String MaterialName;
		String MaterialSpec;
		String MaterialQuality;
		String MaterialSubQuality;
		String MaterialColor;
		String BaseUnit;
		double Qty;
		double Price;
		double Price2;
		double MaterialWeight;
		double MaterialCubage;
		String ReMark;
		String PArea;
		String SourcePrv;
		String SourcePrvName;
		String Brand;
		String BarCode;
		int Flag;
		int Picture;
		int PictureFlag;
		int CustomeMIndex;
		int ColorMIndex;
		int ColorMFlag;
		int LoadFlag;
		int SelFlag;
		int RecNo;
		TMaterialInfo(){
			MaterialIndex = -1;
			MaterialID = "";
			MaterialID2 = "";
			MaterialName = "";
			MaterialSpec = "";
			MaterialQuality = "";
			MaterialSubQuality = "";
			MaterialColor = "";
			BaseUnit = "";
			Qty = 0;
			Price = 0;
			Price2 = 0;
			MaterialWeight = 0;
			MaterialCubage = 0;
			ReMark = "";
			PArea = "";
			SourcePrv = "";
			SourcePrvName = "";
			Brand = "";
			BarCode = "";
			Flag = 0;
			Picture = 0;
			PictureFlag = 0;
			CustomeMIndex = -1;
			ColorMIndex = -1;
			ColorMFlag = 0;
			LoadFlag = 0;
			SelFlag = 0;
			RecNo = 0;
		}
		/**
		 * Fills each field from the JSON key of the same name. LoadFlag, SelFlag and RecNo are
		 * never read from the JSON and always start at 0. A missing key gives "" for strings,
		 * while number fields hand "" to ObjectToIntDef or ObjectToDoubleDef together with the
		 * default shown.
		 */
		TMaterialInfo(JSONObject obj){
			MaterialIndex = jsonGetInt(obj,"MaterialIndex",-1);
			MaterialID = josonGetStr(obj,"MaterialID");
			MaterialID2 = josonGetStr(obj,"MaterialID2");
			MaterialName = josonGetStr(obj,"MaterialName");
			MaterialSpec = josonGetStr(obj,"MaterialSpec");
			MaterialQuality = josonGetStr(obj,"MaterialQuality");
			MaterialSubQuality = josonGetStr(obj,"MaterialSubQuality");
			MaterialColor = josonGetStr(obj,"MaterialColor");
			BaseUnit = josonGetStr(obj,"BaseUnit");
			Qty = jsonGetDouble(obj,"Qty",0);
			Price = jsonGetDouble(obj,"Price",0);
			Price2 = jsonGetDouble(obj,"Price2",0);
			MaterialWeight = jsonGetDouble(obj,"MaterialWeight",0);
			MaterialCubage = jsonGetDouble(obj,"MaterialCubage",0);
			ReMark = josonGetStr(obj,"ReMark");
			PArea = josonGetStr(obj,"PArea");
			SourcePrv = josonGetStr(obj,"SourcePrv");
			SourcePrvName = josonGetStr(obj,"SourcePrvName");
			Brand = josonGetStr(obj,"Brand");
			BarCode = josonGetStr(obj,"BarCode");
			Flag = jsonGetInt(obj,"Flag",0);
			Picture = jsonGetInt(obj,"Picture",0);
			PictureFlag = jsonGetInt(obj,"PictureFlag",0);
			CustomeMIndex = jsonGetInt(obj,"CustomeMIndex",-1);
			ColorMIndex = jsonGetInt(obj,"ColorMIndex",-1);
			ColorMFlag = jsonGetInt(obj,"ColorMFlag",0);
			LoadFlag = 0;
			SelFlag = 0;
			RecNo = 0;
		}
		/**
		 * Returns "" after printing the stack trace whenever getString throws, including for a
		 * null obj or a missing key, so a partial JSON object still builds a full record.
		 */
		private String josonGetStr(JSONObject obj, String key){
			String s = "";
			try {
				s = obj.getString(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}
		/**
		 * Converts the text from josonGetStr using ObjectToIntDef and def, so a failed lookup
		 * still reaches the conversion, as "".
		 */
		private int jsonGetInt(JSONObject obj, String key, int def){
			return CommonFunction.ObjectToIntDef(josonGetStr(obj,key),def);
		}
		/**
		 * Same path as jsonGetInt, but through ObjectToDoubleDef.
		 */
		private double jsonGetDouble(JSONObject obj, String key, double def){
			return CommonFunction.ObjectToDoubleDef(josonGetStr(obj,key),def);
		}
	}

}
