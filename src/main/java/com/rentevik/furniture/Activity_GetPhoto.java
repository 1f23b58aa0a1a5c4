/*
 * Gets one photo from the camera or a picker app and returns it as a base64 JPEG. onClick launches
 * either the camera, writing to a fixed file through a FileProvider URI, or a content picker.
 * onActivityResult reads the image back, shrinks it with Common_File.SmallImage, compresses it and
 * hands the string to the static delegate with the caller's pid. Back and close report a cancel
 * instead.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 拍照或从相册选图，图片缩小后以 JPEG 的 base64 交给代理；styleFlag 1 直接拍照，2 直接选图。
 */
public class Activity_GetPhoto extends Activity implements View.OnClickListener {
	static final int REQUEST_CAMERA = 1;
	static final int REQUEST_ALBUM = 2;
	static IGetPhotoViewDelegate FDelegate;
	int pid;
	/**
	 * A fixed file the camera writes into; each capture overwrites the previous one.
	 */
	File photoFile;

	public static void showMe(Activity activity, IGetPhotoViewDelegate delegate, int pid, int styleFlag, String title) {
		FDelegate = delegate;
		Intent intent = new Intent(activity, Activity_GetPhoto.class);
		intent.putExtra("pid", pid);
		intent.putExtra("styleFlag", styleFlag);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getphoto);
		pid = getIntent().getIntExtra("pid", 0);
		photoFile = new File(Common_File.GetFileDir(""), "photo.jpg");
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
		// There is no confirm step: a successful pick returns at once.
		findViewById(R.id.button_ok).setVisibility(View.GONE);
		for (int id : new int[]{R.id.title_backbtn, R.id.button_close, R.id.button_camera, R.id.button_album})
			findViewById(id).setOnClickListener(this);
		int styleFlag = getIntent().getIntExtra("styleFlag", 0);
		// Skipped on recreation so that a restored screen does not launch the camera or picker a
		// second time.
		if (savedInstanceState == null && (styleFlag == 1 || styleFlag == 2))
			onClick(findViewById(styleFlag == 1 ? R.id.button_camera : R.id.button_album));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_camera) {
			// Without camera permission the click does nothing further.
			if (!PermissionUtils.isGrantCAMERA(this, 0, 0)) return;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, CommonInfo.file_provider, photoFile));
			// The camera app needs write access to the FileProvider URI to store the picture
			// there.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if (v.getId() == R.id.button_album) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_ALBUM);
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		if (FDelegate != null) FDelegate.myGetPhotoViewCancel(pid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker leaves this screen open so the user can try again.
		if (resultCode != RESULT_OK) return;
		try {
			// The camera result carries no image, so the picture is read back from the file passed
			// as EXTRA_OUTPUT.
			Uri uri = requestCode == REQUEST_CAMERA ? Uri.fromFile(photoFile) : data.getData();
			InputStream is = getContentResolver().openInputStream(uri);
			Bitmap bitmap = Common_File.SmallImage(BitmapFactory.decodeStream(is));
			is.close();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 85; below, NO_WRAP keeps the base64 text on a single line.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			finish();
			if (FDelegate != null) FDelegate.myGetPhotoViewSelected(pid, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
		} catch (Exception e) {
			// Any read or decode failure leaves the screen open and the delegate uncalled.
			e.printStackTrace();
		}
	}
}
