package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The small screens, each started through its caller's static start and read back the way the caller reads it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallScreensTest implements IGetPhotoViewDelegate, IDatePackerViewDelegate, ISettingViewDelegate {
	List<String> got = new ArrayList<String>();
	Activity caller;

	public void myGetPhotoViewCancel(int pid) { got.add("photo cancel " + pid); }
	public void myGetPhotoViewSelected(int pid, String photo) { got.add("photo " + pid + " " + photo); }
	public void myDatePackerViewCancel(int pid) { got.add("date cancel " + pid); }
	public void myDatePackerViewSelected(int pid, Date value) { got.add("date " + pid); }
	public void mySettingViewDone(int changed) { got.add("settings " + changed); }

	@Before
	public void setUp() throws Exception {
		TestEnv.pointAppAtServer();
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	<T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	@Test
	public void photoFromTheAlbumComesBackAsBase64() throws Exception {
		Activity_GetPhoto.showMe(caller, this, 5, 2, "照片"); // style 2: straight to the album
		Activity_GetPhoto photo = open(Activity_GetPhoto.class);
		Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Bitmap red = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/picked/1");
		shadowOf(photo.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(photo.isFinishing());
		String b64 = got.get(0).substring("photo 5 ".length());
		Bitmap back = CommonFunction.stringtoBitmap(b64);
		assertEquals("made small", 1280, back.getWidth());
		assertTrue("still red", android.graphics.Color.red(back.getPixel(10, 10)) > 200 && android.graphics.Color.green(back.getPixel(10, 10)) < 50);
	}

	@Test
	public void dateScreenReportsCancel() {
		Activity_DatePacker.showMe(caller, this, 8, "日期", "not a date", 1);
		Activity_DatePacker picker = open(Activity_DatePacker.class);
		picker.onBackPressed();
		assertEquals("date cancel 8", got.get(0));
	}

	@Test
	public void qrCodeScreenShowsTheValueAsACode() throws Exception {
		Activity_ShowQrCode.showMe(caller, "二维码", "SA001-价格");
		Activity_ShowQrCode screen = open(Activity_ShowQrCode.class);
		Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
		int[] px = new int[code.getWidth() * code.getHeight()];
		code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)))).getText();
		assertEquals("SA001-价格", text);
	}

	@Test
	public void settingsAreStoredAndApplied() {
		Activity_Setting.showMe(caller, this, "0,4,101");
		Activity_Setting screen = open(Activity_Setting.class);
		LinearLayout items = screen.findViewById(R.id.setting_items);
		assertEquals("four scan settings and the face one", 5, items.getChildCount());
		((CheckBox) items.getChildAt(0)).setChecked(false); // scan with sound
		screen.findViewById(R.id.button_ok).performClick();
		assertEquals("settings 1", got.get(0));
		assertEquals(0, CommonInfo.scanWithSound);

		CommonInfo.scanWithSound = 1;
		CommonInfo.RefreshCommonSetting(); // as the login screen does at start
		assertEquals(0, CommonInfo.scanWithSound);

		Activity_Setting.showMe(caller, this, "0");
		screen = open(Activity_Setting.class);
		assertEquals(4, ((LinearLayout) screen.findViewById(R.id.setting_items)).getChildCount());
		screen.findViewById(R.id.button_ok).performClick();
		assertEquals("settings 0", got.get(1));
		SQLiteFunction.commonSetting_SetItem("scanWithSound", "1");
		CommonInfo.RefreshCommonSetting();
	}
}
