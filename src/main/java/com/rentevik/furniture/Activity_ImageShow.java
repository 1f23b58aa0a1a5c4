/*
 * Shows a vertical list of images, given either as bitmaps or as URLs, optionally with a delete
 * button. showbmp and showurl store the list in static fields, empty the other list, and start
 * this screen for a result from an activity or a fragment. onCreate adds the bitmaps directly and
 * loads each URL on its own thread. Any button or the back key ends the screen with the result
 * code equal to requestCode, and flag is 1 only for delete.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示图片（图片或网址）。editflag 为 1 时可删除，返回 flag=1、value=editpara；
 * 关闭时以 requestCode 为返回码，flag=0。
 */
public class Activity_ImageShow extends Activity implements View.OnClickListener {
	/**
	 * Static so the lists need not go through the intent; each show call replaces them, and a
	 * later onCreate uses the latest pair.
	 */
	static List<Bitmap> FBitmaps = new ArrayList<Bitmap>();
	static List<String> FUrls = new ArrayList<String>();
	int requestCode;
	LinearLayout imageList;

	public static void showbmp(Object caller, String title, List<Bitmap> bitmaps, int editflag, String editpara, int requestCode) {
		FBitmaps = bitmaps;
		FUrls = new ArrayList<String>();
		show(caller, title, editflag, editpara, requestCode);
	}

	public static void showurl(Object caller, String title, List<String> urls, int editflag, String editpara, int requestCode) {
		FBitmaps = new ArrayList<Bitmap>();
		FUrls = urls;
		show(caller, title, editflag, editpara, requestCode);
	}

	private static void show(Object caller, String title, int editflag, String editpara, int requestCode) {
		// A Fragment caller gets the result in its own onActivityResult; any other caller must be
		// an Activity.
		Activity activity = caller instanceof Fragment ? ((Fragment) caller).getActivity() : (Activity) caller;
		Intent intent = new Intent(activity, Activity_ImageShow.class);
		intent.putExtra("title", title);
		intent.putExtra("editflag", editflag);
		intent.putExtra("editpara", editpara);
		intent.putExtra("requestCode", requestCode);
		if (caller instanceof Fragment) ((Fragment) caller).startActivityForResult(intent, requestCode);
		else activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageshow);
		requestCode = getIntent().getIntExtra("requestCode", 0);
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
		TextView edit = (TextView) findViewById(R.id.button_ok);
		edit.setText(R.string.text_delete);
		// The delete button appears only when editflag is exactly 1.
		edit.setVisibility(getIntent().getIntExtra("editflag", 0) == 1 ? View.VISIBLE : View.GONE);
		for (int id : new int[]{R.id.title_backbtn, R.id.button_close, R.id.button_ok})
			findViewById(id).setOnClickListener(this);
		imageList = (LinearLayout) findViewById(R.id.image_list);
		for (Bitmap bitmap : FBitmaps) addImage(imageList, bitmap);
		for (final String url : FUrls) {
			// One thread per URL, so images appear in the order their downloads finish, not in
			// list order; a URL that fails to load is skipped.
			new Thread() {
				public void run() {
					try {
						InputStream is = new URL(url).openStream();
						final Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						// Views may only be added on the UI thread, so the add is posted back to
						// it.
						runOnUiThread(new Runnable() {
							public void run() {
								addImage(imageList, bitmap);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	// 图片加到列表末尾（打印预览也用）
	static void addImage(LinearLayout list, Bitmap bitmap) {
		ImageView view = new ImageView(list.getContext());
		view.setAdjustViewBounds(true);
		view.setImageBitmap(bitmap);
		list.addView(view);
	}

	@Override
	public void onBackPressed() {
		// The back key behaves like close, so a result is always set.
		onClick(findViewById(R.id.button_close));
	}

	@Override
	public void onClick(View v) {
		boolean edited = v.getId() == R.id.button_ok;
		Intent data = new Intent();
		data.putExtra("flag", edited ? 1 : 0);
		data.putExtra("value", edited ? getIntent().getStringExtra("editpara") : "");
		// The result code is the caller's requestCode rather than RESULT_OK, so callers check the
		// flag extra to tell delete from close.
		setResult(requestCode, data);
		finish();
	}
}
