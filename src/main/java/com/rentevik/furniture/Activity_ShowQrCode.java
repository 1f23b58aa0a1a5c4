/*
 * Shows a QR code image and the text it encodes. showMe passes the title and text as extras.
 * onCreate draws the code with Common_File.createQRCode at 240 dp converted to pixels, and every
 * button closes the screen.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// 显示二维码
public class Activity_ShowQrCode extends Activity implements View.OnClickListener {

	public static void showMe(Activity activity, String title, String codeValue) {
		Intent intent = new Intent(activity, Activity_ShowQrCode.class);
		intent.putExtra("title", title);
		intent.putExtra("codeValue", codeValue);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showqrcode);
		String codeValue = getIntent().getStringExtra("codeValue");
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.qrcode_text)).setText(codeValue);
		((ImageView) findViewById(R.id.qrcode_image)).setImageBitmap(
				Common_File.createQRCode(codeValue, CommonFunction.dip2px(this, 240)));
		findViewById(R.id.title_backbtn).setOnClickListener(this);
		// Close and OK both just close; there is nothing to confirm.
		findViewById(R.id.button_close).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
