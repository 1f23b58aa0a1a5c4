/*
 * Barcode-scanning screen that reuses CaptureActivity and only changes the title text.
 */
package com.rentevik.furniture;

import android.os.Bundle;
import android.widget.TextView;

// 扫描面料条形码：同 CaptureActivity，返回码为传入的 ResultCode
public class GetMaterialByCameraActivity extends CaptureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title_text)).setText(R.string.text_scanmaterial);
	}
}
