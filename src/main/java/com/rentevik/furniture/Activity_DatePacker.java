/*
 * Shows a date and time picker seeded from a date string and reports the choice through a static
 * delegate, tagged with the caller's pid. showMe stores the delegate and passes pid, title, date
 * and styleFlag as extras. onCreate hides the unused picker and seeds both pickers from the parsed
 * date or the current time. onClick, also reached from the back key, closes the screen and calls
 * either the selected or the cancel callback.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择，从 date 开始（不能识别时从现在开始）；styleFlag 1 只选日期，2 只选时间，其它日期和时间都选。
 */
public class Activity_DatePacker extends Activity implements View.OnClickListener {
	static IDatePackerViewDelegate FDelegate;
	/**
	 * The caller's own identifier, passed back unchanged in both callbacks so one delegate can
	 * tell several pickers apart.
	 */
	int pid;
	DatePicker datePicker;
	TimePicker timePicker;

	public static void showMe(Activity activity, IDatePackerViewDelegate delegate, int pid, String title, String date, int styleFlag) {
		FDelegate = delegate;
		Intent intent = new Intent(activity, Activity_DatePacker.class);
		intent.putExtra("pid", pid);
		intent.putExtra("title", title);
		intent.putExtra("date", date);
		intent.putExtra("styleFlag", styleFlag);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datepacker);
		Intent intent = getIntent();
		pid = intent.getIntExtra("pid", 0);
		int styleFlag = intent.getIntExtra("styleFlag", 0);
		((TextView) findViewById(R.id.title_text)).setText(intent.getStringExtra("title"));
		findViewById(R.id.title_backbtn).setOnClickListener(this);
		findViewById(R.id.button_close).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);
		datePicker = (DatePicker) findViewById(R.id.date_picker);
		timePicker = (TimePicker) findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		// A hidden picker keeps its seeded value. With styleFlag 1 the returned time of day is the
		// start date's, and with styleFlag 2 the returned date is the start date's.
		datePicker.setVisibility(styleFlag == 2 ? View.GONE : View.VISIBLE);
		timePicker.setVisibility(styleFlag == 1 ? View.GONE : View.VISIBLE);
		Calendar c = Calendar.getInstance();
		Date start = CommonFunction.StrToDate(intent.getStringExtra("date"));
		// A missing or unparseable date leaves the calendar at the current moment.
		if (start != null) c.setTime(start);
		datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
	}

	@Override
	public void onBackPressed() {
		// The back key counts as cancel and still notifies the delegate.
		onClick(findViewById(R.id.button_close));
	}

	@Override
	public void onClick(View v) {
		finish();
		if (FDelegate == null) return;
		if (v.getId() == R.id.button_ok) {
			Calendar c = Calendar.getInstance();
			// Clearing first leaves seconds and milliseconds at zero, so picking 14:30 yields
			// 14:30:00.000 instead of carrying over the current seconds.
			c.clear();
			c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			FDelegate.myDatePackerViewSelected(pid, c.getTime());
		} else {
			FDelegate.myDatePackerViewCancel(pid);
		}
	}
}
