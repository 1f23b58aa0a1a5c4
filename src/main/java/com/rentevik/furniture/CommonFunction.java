/*
 * Static helpers shared across the app; apart from the CommonInfo fields they read or set, they
 * keep no state of their own. Converters turn objects, date strings and number strings into typed
 * values, and return a default or the input itself when parsing fails. Other helpers do Base64 and
 * percent encoding, re-decode scanned text, and check permissions against the current user's bit
 * string. The rest look up client identity and version, or provide small UI and bitmap tools.
 * ReSetClientToken fills CommonInfo.MachineName and MachineSerial, and GetClientInfo later joins
 * them into one string.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 公共函数：类型转换、编码、权限位、界面小工具。
 */
public class CommonFunction {

	/**
	 * Numbers are truncated by intValue, so 3.9 gives 3, while the string "3.9" fails parseInt and
	 * gives def; a null value throws inside the try and also gives def.
	 */
	public static int ObjectToIntDef(Object value, int def) {
		try {
			if (value instanceof Number) return ((Number) value).intValue();
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double ObjectToDoubleDef(Object value, double def) {
		try {
			if (value instanceof Number) return ((Number) value).doubleValue();
			return Double.parseDouble(value.toString().trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String ObjectToStrDef(Object value) {
		return ObjectToStrDef(value, "");
	}

	public static String ObjectToStrDef(Object value, String def) {
		return value == null ? def : value.toString();
	}

	// 日期字符串按 fmt 重新格式化；不能识别时原样返回
	public static String ObjectToDateStr(String value, String fmt) {
		// The date is parsed with one of the known patterns and written back with fmt; for example
		// "2000/01/02" with fmt "yyyy-MM-dd" comes back with dashes.
		Date date = StrToDate(value);
		return date == null ? value : DateToStrDef(date, fmt, value);
	}

	// 识别常见的日期时间格式；不能识别时为 null
	public static Date StrToDate(String value) {
		// Longer patterns must come first: parse() stops once its pattern is satisfied and ignores
		// trailing text, so a date-only pattern tried first would drop the time part. A null value
		// throws for every pattern and ends with null.
		String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"};
		for (String p : patterns) {
			try {
				// A new SimpleDateFormat for each attempt, because instances keep mutable state
				// and are not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
				sdf.setLenient(false);
				return sdf.parse(value.trim());
			} catch (Exception e) {
				// 试下一种格式
			}
		}
		return null;
	}

	public static String DateToStrDef(Date value, String fmt, String def) {
		try {
			return new SimpleDateFormat(fmt, Locale.US).format(value);
		} catch (Exception e) {
			return def;
		}
	}

	// 数字字符串按 DecimalFormat 格式化；不是数字时原样返回
	public static String formatDoubleStr(String value, String fmt) {
		try {
			// DecimalFormat rounds half-even: "3.14159" with "0.00" gives "3.14", and "2.5" with
			// "0" gives "2".
			return new DecimalFormat(fmt).format(Double.parseDouble(value.trim()));
		} catch (Exception e) {
			return value;
		}
	}

	public static String base64EnCode(String value) {
		return base64EnCode(value, Base64.NO_WRAP);
	}

	public static String base64EnCode(String value, int flags) {
		if (value == null) return "";
		// The default flags use NO_WRAP, so the result has no line breaks; a null value gives ""
		// rather than an encoded empty string.
		return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), flags);
	}

	public static String base64DeCode(String value) {
		try {
			// Malformed Base64 throws IllegalArgumentException, which is caught here, so bad input
			// and null both give "".
			return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 地址中的非ASCII字符和空格转成UTF-8的百分号编码
	public static String string2Utf8(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only characters above 0x7f and spaces are encoded, so "/", "?" and "&" keep their
			// meaning in the address. URLEncoder turns a space into "+", which is rewritten to
			// "%20", and "é" becomes "%C3%A9".
			if (c > 0x7f || c == ' ') {
				try {
					sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
				} catch (Exception e) {
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String inputStream2String(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
		return new String(bos.toByteArray(), "UTF-8");
	}

	/**
	 * 扫码结果里的汉字转码：条码库按ISO-8859-1给出字节时，按UTF-8（不合法时按GB2312）重新解码。
	 */
	public static String EncodingChineseStr(String value) {
		Charset latin = Charset.forName("ISO-8859-1");
		// If any character lies above U+00FF, the text cannot be raw Latin-1 bytes and is returned
		// unchanged.
		if (value == null || !latin.newEncoder().canEncode(value)) return value;
		byte[] bytes = value.getBytes(latin);
		try {
			// REPORT makes bad UTF-8 throw instead of inserting replacement characters; that
			// exception is what sends the bytes to the GB2312 fallback.
			CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
			return utf8.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (Exception e) {
			return new String(bytes, Charset.forName("GB2312"));
		}
	}

	// 去掉会破坏SQL或地址的字符；trimAll 时连空白一起去掉
	public static String ReplaceDangerCode(String value, boolean trimAll) {
		// Removes quote, double quote, semicolon, comma and "--"; "a'b -- c" becomes "ab  c", or
		// "abc" when trimAll is true.
		String s = value.replaceAll("['\";,]|--", "");
		return trimAll ? s.replaceAll("\\s", "") : s.trim();
	}

	// 分隔符左边的部分；没有分隔符时是整个字符串
	public static String StrLeft(String value, String separator) {
		int i = value.indexOf(separator);
		return i < 0 ? value : value.substring(0, i);
	}

	public static String jsonGetFieldDef(JSONObject obj, String key, String def) {
		return obj.has(key) ? obj.optString(key, def) : def;
	}

	// 十六进制权限串转成二进制位串，每个十六进制位4个二进制位
	public static String HexToBinstr(String hex) {
		StringBuilder sb = new StringBuilder();
		// Each hex digit becomes 4 bits, left-padded with zeros: "A3" gives "1010" plus "0011".
		// Non-hex characters are skipped, so the positions after them shift left.
		for (char c : hex.trim().toCharArray()) {
			int v = Character.digit(c, 16);
			if (v < 0) continue;
			String b = Integer.toBinaryString(v);
			sb.append("0000".substring(b.length())).append(b);
		}
		return sb.toString();
	}

	// 权限号从1开始，第N位为1时有此权限
	public static boolean IsPopedomedB(int popedomNo) {
		String popedom = CommonInfo.userInfo.popedom;
		// Positions count from 1, so with popedom "0100" only number 2 is granted; a number of 0
		// or less, past the end of the string, or a null popedom gives false.
		return popedomNo >= 1 && popedom != null && popedom.length() >= popedomNo && popedom.charAt(popedomNo - 1) == '1';
	}

	public static boolean IsPopedomedC(int popedomNo) {
		return IsPopedomedB(popedomNo);
	}

	// 登录时上报的客户端信息
	public static String GetClientInfo() {
		// Values are read as they stand at call time, so call ReSetClientToken first.
		return CommonInfo.App_Ver + "|" + CommonInfo.MachineName + "|" + CommonInfo.MachineSerial;
	}

	// 登录前刷新本机的标识
	public static void ReSetClientToken(Context context) {
		CommonInfo.MachineName = Build.MANUFACTURER + " " + Build.MODEL;
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		CommonInfo.MachineSerial = id == null ? "" : id;
	}

	public static String getversion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int GetCurVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds positive results: 9dp at density 1.5 is 13.5,
		// which becomes 14.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// 0：软键盘顶起页面；1：软键盘出现时页面缩小
	public static void chgSoftInputMode(Activity activity, int mode) {
		// Any mode other than 1 gives ADJUST_PAN.
		activity.getWindow().setSoftInputMode(mode == 1 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				: WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	public static void closeSoftInputPan(Activity activity) {
		View view = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null && imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static Bitmap stringtoBitmap(String base64) {
		try {
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	// 裁成直径为 size 的圆形头像；没有图片时为 null
	public static Bitmap getCroppedRoundBitmap(Bitmap bmp, int size) {
		if (bmp == null) return null;
		// The circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle is
		// opaque. size must be positive, or createBitmap throws.
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int side = Math.min(bmp.getWidth(), bmp.getHeight());
		// The source is the centered square of the shorter side; for 400x300 it is
		// (50,0)-(350,300), which is then scaled to size x size.
		Rect src = new Rect((bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, (bmp.getWidth() + side) / 2, (bmp.getHeight() + side) / 2);
		canvas.drawBitmap(bmp, src, new Rect(0, 0, size, size), paint);
		return output;
	}

	// 通过FileProvider分享图片文件
	public static void ShareImage(Activity activity, File file) {
		if (file == null) return;
		// The file must lie under a path configured for the CommonInfo.file_provider authority, or
		// getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(activity, CommonInfo.file_provider, file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// Lets the receiving app open the content URI without access to the app's private files.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
