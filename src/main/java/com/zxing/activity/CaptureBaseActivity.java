/*
 * Abstract base for barcode-capture screens: subclasses supply the decode handler, result
 * handling, viewfinder drawing and exit, while this class records itself in the application as the
 * current activity.
 */
package com.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.Result;
import com.rentevik.furniture.ISettingViewDelegate;
import com.rentevik.furniture.MyApplication;
import com.zxing.view.ViewfinderView;

public abstract class CaptureBaseActivity extends Activity implements SurfaceHolder.Callback, ISettingViewDelegate {
	
	public abstract Handler getHandler();
	public abstract void handleDecode(Result result, Bitmap barcode);
	public abstract void drawViewfinder();
	public abstract ViewfinderView getViewfinderView();	
	public abstract void myExit();
		
	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, after super.onResume(), so the application's reference follows
		// whichever screen last came to the foreground.
		MyApplication.getInstance().setCurrentActivity(this);
	}
}
