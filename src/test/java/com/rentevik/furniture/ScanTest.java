/*
 * Runs CaptureActivity and GetMaterialByCameraActivity against Robolectric's camera shadow,
 * feeding preview frames by hand. First comes a frame of zeros that must not end the scan, then
 * one holding a QR code drawn with ZXing. The first test returns server settings to the login
 * screen; the second uses a server pattern and touch-to-continue mode. tearDown resets the static
 * scan settings the tests change, since they outlive each test.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scanner: camera frames holding a QR code come back to the caller with its result code. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.pointAppAtServer();
		// The scanner opens the camera only once this permission is held.
		shadowOf(MyApplication.getInstance()).grantPermissions(android.Manifest.permission.CAMERA);
	}

	@After
	public void tearDown() {
		// Static settings would otherwise carry into the next test.
		CommonInfo.scanTouchToContinue = 0;
		CommonInfo.initWxQrcodeRegExs();
	}

	/** A preview frame (NV21) of the camera's preview size showing a QR code of the text. */
	static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is a square as large as the shorter preview side, drawn in the top-left corner.
		int side = Math.min(size.width, size.height);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
				java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
		// NV21 holds a full-size luminance plane followed by half as many chroma bytes. A 640×480
		// preview therefore needs 640*480*3/2 = 460800 bytes.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		// Everything starts white (255), and dark modules are set to 0 in the luminance rows only,
		// at offset y * width + x.
		java.util.Arrays.fill(data, (byte) 255);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y)) data[y * size.width + x] = 0;
		return data;
	}

	CaptureActivity scan(Class<? extends CaptureActivity> type, Intent intent, String text) throws Exception {
		CaptureActivity capture = Robolectric.buildActivity(type, intent).setup().get();
		// Width*2 zero bytes is far shorter than a real frame and holds no code, so the scanner
		// must keep running.
		shadowOf(capture.camera).invokePreviewCallback(new byte[capture.camera.getParameters().getPreviewSize().width * 2]); // nothing in this frame
		assertFalse(capture.isFinishing());
		shadowOf(capture.camera).invokePreviewCallback(frame(capture.camera, text));
		return capture;
	}

	@Test
	public void scannedServerSettingsReachTheLoginScreen() throws Exception {
		// Marks the privacy terms as accepted, so the login screen opens without asking.
		LoginScreenTest.prefs().edit().putBoolean("privacy", true).commit();
		Activity_Login login = Robolectric.buildActivity(Activity_Login.class).setup().get();
		login.viewpager.setCurrentItem(2, false);
		login.page3_title_scanbtn.performClick();
		Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
		// The code holds comma-separated server settings: name, address, port, and two more
		// fields.
		CaptureActivity capture = scan(CaptureActivity.class, request, "总店,http://10.2.2.2,8081,EM,S.asmx");
		assertTrue(capture.isFinishing());
		// The scanner finishes with result code 1001, which is then delivered to the login screen
		// by hand.
		assertEquals(1001, shadowOf(capture).getResultCode());
		shadowOf(login).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The name and the address land at positions 1 and 2 of the server settings page's data.
		assertEquals("总店", login.page3_data.get(1).keyValue);
		assertEquals("http://10.2.2.2", login.page3_data.get(2).keyValue);
	}

	@Test
	public void serverPatternsPickTheMidAndTouchToContinueWaits() throws Exception {
		// With this pattern, the scan result is the first captured group, so MID:A42 yields A42.
		CommonInfo.WxQrcodeRegExs.add("^MID:(\\w+)$");
		// With touch-to-continue on, a decoded code is held until the viewfinder is tapped.
		CommonInfo.scanTouchToContinue = 1;
		Intent intent = new Intent(MyApplication.getInstance(), GetMaterialByCameraActivity.class).putExtra("ResultCode", 1002).putExtra("flag", 1);
		CaptureActivity capture = scan(GetMaterialByCameraActivity.class, intent, "MID:A42");
		assertFalse("waits for a tap", capture.isFinishing());
		capture.getViewfinderView().performClick();
		assertTrue(capture.isFinishing());
		assertEquals(1002, shadowOf(capture).getResultCode());
		assertEquals("A42", shadowOf(capture).getResultIntent().getStringExtra("result"));
		// The flag extra given to the scanner is passed back in its result.
		assertEquals(1, shadowOf(capture).getResultIntent().getIntExtra("flag", 0));
	}
}
