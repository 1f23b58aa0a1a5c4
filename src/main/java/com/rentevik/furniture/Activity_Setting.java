/*
 * Shows checkboxes for the setting groups named in items and saves the ones that changed. onCreate
 * builds one box per key of each requested group, checked when CommonInfo holds 1. OK writes only
 * the keys whose state differs, reloads CommonInfo, and reports to the static delegate whether
 * anything changed; close also calls the delegate, with 0.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用设置，存入 commonselect 后由 CommonInfo.RefreshCommonSetting 生效。
 * items 为逗号分隔的设置组：0 扫描（声音、震动、缩放、点击继续），4 人脸识别（手工确认）；其它组没有本程序读取的设置。
 */
public class Activity_Setting extends Activity implements View.OnClickListener {
	static ISettingViewDelegate FDelegate;

	/**
	 * The first entry of each row is the group id matched against items; the rest are setting
	 * keys, and each key needs a matching setting_ string resource.
	 */
	static final String[][] GROUPS = {
			{"0", "scanWithSound", "scanWithVibrate", "scanZoomFactor", "scanTouchToContinue"},
			{"4", "detectFaceTouchToGot"}};

	List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

	public static void showMe(Activity activity, ISettingViewDelegate delegate, String items) {
		FDelegate = delegate;
		Intent intent = new Intent(activity, Activity_Setting.class);
		intent.putExtra("items", items);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.title_text)).setText(R.string.text_setting);
		findViewById(R.id.title_backbtn).setOnClickListener(this);
		findViewById(R.id.button_close).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
		// Commas on both ends make the match exact: items "0,4" becomes ",0,4,", which contains
		// ",0," and ",4,", while "10" would not match group 0.
		String items = "," + getIntent().getStringExtra("items") + ",";
		LinearLayout container = (LinearLayout) findViewById(R.id.setting_items);
		for (String[] group : GROUPS) {
			if (!items.contains("," + group[0] + ",")) continue;
			for (int i = 1; i < group.length; i++) {
				CheckBox box = new CheckBox(this);
				box.setTag(group[i]);
				box.setText(getResources().getIdentifier("setting_" + group[i], "string", getPackageName()));
				box.setChecked(getValue(group[i]) == 1);
				container.addView(box);
				checkBoxes.add(box);
			}
		}
	}

	/**
	 * Any key not listed falls through to detectFaceTouchToGot.
	 */
	private static int getValue(String key) {
		if (key.equals("scanWithSound")) return CommonInfo.scanWithSound;
		if (key.equals("scanWithVibrate")) return CommonInfo.scanWithVibrate;
		if (key.equals("scanZoomFactor")) return CommonInfo.scanZoomFactor;
		if (key.equals("scanTouchToContinue")) return CommonInfo.scanTouchToContinue;
		return CommonInfo.detectFaceTouchToGot;
	}

	@Override
	public void onClick(View v) {
		int changed = 0;
		if (v.getId() == R.id.button_ok) {
			for (CheckBox box : checkBoxes) {
				int value = box.isChecked() ? 1 : 0;
				if (value != getValue((String) box.getTag())) {
					changed = 1;
					// Values are stored as the strings "1" or "0".
					SQLiteFunction.commonSetting_SetItem((String) box.getTag(), String.valueOf(value));
				}
			}
			// Reloaded on OK even when nothing changed.
			CommonInfo.RefreshCommonSetting();
		}
		finish();
		if (FDelegate != null) FDelegate.mySettingViewDone(changed);
	}
}
