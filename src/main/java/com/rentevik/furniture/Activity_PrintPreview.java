/*
 * Shows the print pages as images, using the same layout and addImage helper as
 * Activity_ImageShow. showme stores the pages and the delegate in static fields. The print button
 * closes the screen and asks the delegate to print, while back or close only close it.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// 打印预览：显示打印服务返回的页面图片，打印按钮交给代理打印
public class Activity_PrintPreview extends Activity implements View.OnClickListener {
	/**
	 * Replaced by each showme call; a later onCreate shows the latest list.
	 */
	static List<Bitmap> FPages = new ArrayList<Bitmap>();
	static IPrintViewDelegate FDelegate;

	public static void showme(Context context, List<Bitmap> pages, IPrintViewDelegate delegate) {
		FPages = pages;
		FDelegate = delegate;
		context.startActivity(new Intent(context, Activity_PrintPreview.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageshow);
		((TextView) findViewById(R.id.title_text)).setText(R.string.text_preview);
		((TextView) findViewById(R.id.button_ok)).setText(R.string.text_print);
		for (int id : new int[]{R.id.title_backbtn, R.id.button_close, R.id.button_ok})
			findViewById(id).setOnClickListener(this);
		LinearLayout list = (LinearLayout) findViewById(R.id.image_list);
		for (Bitmap page : FPages) Activity_ImageShow.addImage(list, page);
	}

	@Override
	public void onClick(View v) {
		finish();
		// finish comes first; the delegate call still runs on this instance.
		if (v.getId() == R.id.button_ok && FDelegate != null) FDelegate.myPrintViewPrint(0);
	}
}
