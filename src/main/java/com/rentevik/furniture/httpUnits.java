/*
 * Fetches a URL with a single GET and returns the body as text only for status 200, throwing for
 * any other status.
 */
package com.rentevik.furniture;

import java.net.HttpURLConnection;
import java.net.URL;

// 简单的HTTP请求
public class httpUnits {

	// GET 请求，返回响应内容；状态码不是200时抛出异常
	public static String doGet(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(CommonFunction.string2Utf8(url)).openConnection();
		connection.setRequestMethod("GET");
		// The connect limit is five seconds and the read limit is ten; either timeout surfaces as
		// an exception from the calls below.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		try {
			if (connection.getResponseCode() != 200)
				throw new Exception("HTTP " + connection.getResponseCode());
			return CommonFunction.inputStream2String(connection.getInputStream());
		} finally {
			// Disconnect runs after a successful read and after the non-200 throw alike.
			connection.disconnect();
		}
	}
}
