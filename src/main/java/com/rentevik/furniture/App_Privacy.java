/*
 * Shows the user agreement page in a WebView and returns the user's answer with result code
 * RESULT_PRIVACY.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

// 用户协议与隐私声明：同意返回 result=0，拒绝返回 1（登录页随即退出）；返回键不作决定
public class App_Privacy extends Activity implements View.OnClickListener {
	static final int RESULT_PRIVACY = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		((TextView) findViewById(R.id.title_text)).setText(R.string.text_privacy);
		((TextView) findViewById(R.id.button_close)).setText(R.string.text_refuse);
		((TextView) findViewById(R.id.button_ok)).setText(R.string.text_agree);
		findViewById(R.id.title_backbtn).setOnClickListener(this);
		findViewById(R.id.button_close).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
		WebView webview = (WebView) findViewById(R.id.mid_webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(CommonInfo.EMWEBSITE + "/view/useragreement/useragreement2.html");
	}

	@Override
	public void onClick(View v) {
		// The title back button, like the back key, closes without setting a result, so the caller
		// gets RESULT_CANCELED and no answer.
		if (v.getId() != R.id.title_backbtn) {
			Intent data = new Intent();
			data.putExtra("result", v.getId() == R.id.button_ok ? 0 : 1);
			setResult(RESULT_PRIVACY, data);
		}
		finish();
	}
}
