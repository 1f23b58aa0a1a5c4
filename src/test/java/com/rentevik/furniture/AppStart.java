/*
 * Walks through app start under Robolectric with native graphics, as a user would see it. The
 * launcher activity is found through the package manager, the privacy screen is answered, the user
 * logs in, and the main screen and its menu are opened, with a PNG written at each step. picture
 * drains the main looper before drawing, so pending layout and posted work show up in the image.
 */
package com.rentevik.furniture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.PrintServer;
import stubserver.PrinterSink;

/**
 * The start: with the stand-ins running, opens the app from its manifest's launcher entry as a
 * user would, agrees to the privacy statement, logs in and writes a PNG of each screen reached to
 * target/screens. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	static void picture(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The decor view's current size sets the bitmap size, and drawing the decor view into a
		// Canvas renders the whole window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception {
		TestEnv.pointAppAtServer(); // the server scheme a user enters on the login screen's server pages
		// Both servers are created with port 0, and their actual ports are read back with port()
		// for the log line.
		PrintServer printServer = new PrintServer(0, "PRN-A,PRN-B");
		PrinterSink printer = new PrinterSink(0);
		System.out.println("stand-ins: business server " + TestEnv.server().port() + ", print server " + printServer.port() + ", printer " + printer.port());

		MyApplication app = MyApplication.getInstance();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent's class is loaded by name, so the cast to Activity_Login fails the
		// run if a different activity becomes the launcher.
		Activity_Login login = (Activity_Login) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		Intent privacyIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		// A start for a result is also recorded among plain started activities. This call discards
		// that entry, so the check after login sees the main screen's intent.
		shadowOf(login).getNextStartedActivity();
		App_Privacy privacy = Robolectric.buildActivity(App_Privacy.class, privacyIntent).setup().get();
		picture(privacy, "privacy");
		privacy.findViewById(R.id.button_ok).performClick();
		// The privacy screen's result is handed back to login by hand, because the two activities
		// are built separately.
		shadowOf(login).receiveResult(privacyIntent, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
		picture(login, "login");

		login.page1_edittext_userid.setText("u1");
		login.page1_edittext_userpwd.setText("123");
		login.page1_btn_login.performClick();
		// The login answer is waited for by polling until login starts another activity.
		TestEnv.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Activity_Main.class.getName(), next.getComponent().getClassName());
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class, next).setup().get();
		// The main screen's picture is taken only after the user image has loaded.
		TestEnv.waitUntil(() -> main.bitmap_UserImage != null);
		picture(main, "main");
		main.openMenu();
		// Forty 16 ms steps advance the clock by 640 ms. Each step draws a frame into a throwaway
		// 8x8 bitmap, letting the drawer's opening animation run to its end before the final
		// picture.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		}
		picture(main, "main_drawer");
	}
}
