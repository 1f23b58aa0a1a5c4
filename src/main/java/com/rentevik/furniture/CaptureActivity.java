/*
 * Scans codes from the camera preview. onResume opens the camera once permission is granted and
 * requests a single preview frame. The callback decodes that frame with zxing and either asks for
 * the next frame or passes the result to handleDecode. handleDecode beeps or vibrates per setting,
 * reduces matching QR text to its first group, and either returns at once or waits for a tap on
 * the viewfinder. onPause releases the camera, and the surface callbacks attach the preview
 * display whenever both camera and surface exist.
 */
package com.rentevik.furniture;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.activity.CaptureBaseActivity;
import com.zxing.view.ViewfinderView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫码：相机预览帧交给 zxing 识别。识别结果以传入的 ResultCode 为返回码，带回 result、flag、row、col。
 * 符合 CommonInfo.WxQrcodeRegExs 的二维码返回其中的 mid（第1组）。按设置发声、震动、允许双指缩放、点击后才返回。
 */
public class CaptureActivity extends CaptureBaseActivity {
	static final int REQUEST_CAMERA = 3000;

	final Handler handler = new Handler();
	final MultiFormatReader reader = new MultiFormatReader();
	Camera camera;
	/**
	 * Tracks whether the surface exists, since the camera may open before or after it is created.
	 */
	boolean hasSurface = false;
	SurfaceHolder surfaceHolder;
	ViewfinderView viewfinderView;
	Common_Beep beep;
	/**
	 * Non-null once a code has been read while tap-to-continue is on; it stops further frame
	 * requests and marks that a tap should return it.
	 */
	String pendingResult = null;
	ScaleGestureDetector scaleDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		surfaceHolder = ((ResizeAbleSurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
		// A tap on the viewfinder returns a pending result; before a code is read it does nothing.
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.title_backbtn) myExit();
				else if (v.getId() == R.id.title_setting) Activity_Setting.showMe(CaptureActivity.this, CaptureActivity.this, "0");
				else if (pendingResult != null) returnResult(pendingResult);
			}
		};
		findViewById(R.id.title_backbtn).setOnClickListener(click);
		findViewById(R.id.title_setting).setOnClickListener(click);
		viewfinderView.setOnClickListener(click);
		scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor());
				return true;
			}
		});
		// Called here to build the first beep player; Activity_Setting calls it again when the
		// settings screen closes.
		mySettingViewDone(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Pinch zoom is fed touches only when the zoom setting is 1; the event is still dispatched
		// normally either way.
		if (CommonInfo.scanZoomFactor == 1) scaleDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When permission is missing, opening waits for onRequestPermissionsResult.
		if (PermissionUtils.isGrantCAMERA(this, REQUEST_CAMERA, 0)) openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera();
	}

	void openCamera() {
		// onResume and the permission callback can both call this; the guard keeps a single camera
		// open.
		if (camera != null) return;
		try {
			camera = Camera.open();
			// If the surface is not ready yet, surfaceCreated attaches it later.
			if (hasSurface) camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			requestFrame();
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a camera that opened but failed to start, so a later onResume can try
			// again.
			closeCamera();
		}
	}

	void closeCamera() {
		if (camera == null) return;
		// Cleared before release so no callback reaches a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	void requestFrame() {
		// One-shot callbacks form a loop: each frame that fails to decode requests the next one,
		// and a decoded frame ends the loop.
		if (camera != null && pendingResult == null) camera.setOneShotPreviewCallback(previewCallback);
	}

	final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera cam) {
			Camera.Size size = cam.getParameters().getPreviewSize();
			try {
				// Uses the whole preview frame, luminance only, as zxing's input.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
				handleDecode(reader.decode(new BinaryBitmap(new HybridBinarizer(source))), null);
			} catch (Exception e) {
				requestFrame(); // 这一帧没有识别出来
			} finally {
				// Clears reader state between frames.
				reader.reset();
			}
		}
	};

	void zoom(float factor) {
		if (camera == null) return;
		Camera.Parameters params = camera.getParameters();
		if (!params.isZoomSupported()) return;
		// Scales the current zoom step and moves at least one more step in the gesture's
		// direction, so a zoom of 0 can still grow. At 0 with factor 1.2, round(0 + 1) = 1; at 10
		// with factor 0.9, round(9 - 1) = 8. The result is then clamped to 0 through the maximum
		// zoom.
		int zoom = Math.round(params.getZoom() * factor + (factor > 1 ? 1 : factor < 1 ? -1 : 0));
		params.setZoom(Math.max(0, Math.min(params.getMaxZoom(), zoom)));
		camera.setParameters(params);
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		if (CommonInfo.scanWithSound == 1) beep.playBeep();
		if (CommonInfo.scanWithVibrate == 1) beep.playVibrate();
		String text = result.getText();
		// The first pattern that matches and has a capture group replaces the text with group 1;
		// if none matches, the full text is returned.
		for (String regex : CommonInfo.WxQrcodeRegExs) {
			Matcher m = Pattern.compile(regex).matcher(text);
			if (m.find() && m.groupCount() >= 1) {
				text = m.group(1);
				break;
			}
		}
		// With tap-to-continue on, the result is shown and kept, and returning waits for a tap on
		// the viewfinder.
		if (CommonInfo.scanTouchToContinue == 1) {
			pendingResult = text;
			viewfinderView.setResultText(text);
		} else {
			returnResult(text);
		}
	}

	void returnResult(String text) {
		Intent intent = getIntent();
		Intent data = new Intent();
		data.putExtra("result", text);
		// flag, row and col are echoed from the launching intent, each defaulting to 0.
		data.putExtra("flag", intent.getIntExtra("flag", 0));
		data.putExtra("row", intent.getIntExtra("row", 0));
		data.putExtra("col", intent.getIntExtra("col", 0));
		// The caller chooses the result code through the ResultCode extra; without it, RESULT_OK
		// is used.
		setResult(intent.getIntExtra("ResultCode", RESULT_OK), data);
		finish();
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.invalidate();
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public void myExit() {
		finish();
	}

	// 设置改变后重新准备提示音
	@Override
	public void mySettingViewDone(int changed) {
		// A new player is built each time so that a changed sound setting takes effect.
		beep = new Common_Beep(this);
		if (CommonInfo.scanWithSound == 1) beep.initBeepSound();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		try {
			if (camera != null) {
				// A camera opened before the surface existed gets its display here.
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared; the camera itself is released in onPause.
		hasSurface = false;
	}
}
