/*
 * Stores and shapes images. It resolves subfolders of internal storage, shrinks bitmaps to fit a
 * bound, writes bitmaps as PNG into the cache directory for sharing, and renders a QR code into a
 * bitmap. Every method is static, and GetFileDir reaches a Context through
 * MyApplication.getInstance.
 */
package com.rentevik.furniture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件与图片：程序文件目录、缩图、缓存图片、二维码。
 */
public class Common_File {
	static final int SmallImageMax = 1280; // 缩图的最长边

	// 程序文件目录（下载的安装包、拍照的图片），sub 为子目录
	public static String GetFileDir(String sub) {
		// Directories are created on first use under internal storage, which other apps cannot
		// read.
		File dir = new File(MyApplication.getInstance().getFilesDir(), sub);
		if (!dir.exists()) dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static Bitmap SmallImage(Bitmap bitmap) {
		return SmallImage(bitmap, SmallImageMax, SmallImageMax);
	}

	// 等比缩小到 maxWidth x maxHeight 之内，不放大
	public static Bitmap SmallImage(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null) return null;
		// Scale is the tighter of the two ratios, capped at 1; for 2560x1440 within 1280x1280 it
		// is min(0.5, 0.89) = 0.5, giving 1280x720.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		// Bitmaps already within bounds come back as the same instance, not a copy.
		if (scale >= 1f) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	// 图片存入缓存目录，返回文件；失败时为 null
	public static File saveImageToCache(Context context, Bitmap bitmap, String name) {
		// The ".png" suffix is appended, and a file with the same name is overwritten.
		File file = new File(context.getCacheDir(), name + ".png");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap createQRCode(String content, int size) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			// The encoder may return a larger matrix than requested when the content needs more
			// modules, so the pixel array is sized from the matrix, not from size.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
