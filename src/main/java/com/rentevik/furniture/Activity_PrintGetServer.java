/*
 * Edits an IP address and port passed in as extras and returns them. Every button returns
 * RESULT_OK with the edited values; the boolean result extra is true only for OK, so callers must
 * check it.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

// 打印服务地址：传入 ip、port，确定时返回 result=true 和修改后的 ip、port
public class Activity_PrintGetServer extends Activity implements View.OnClickListener {
	EditText editIp, editPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printgetserver);
		((TextView) findViewById(R.id.title_text)).setText(R.string.text_serveraddress);
		editIp = (EditText) findViewById(R.id.edit_ip);
		editPort = (EditText) findViewById(R.id.edit_port);
		editIp.setText(getIntent().getStringExtra("ip"));
		// A missing port extra shows as 0.
		editPort.setText(String.valueOf(getIntent().getIntExtra("port", 0)));
		for (int id : new int[]{R.id.title_backbtn, R.id.button_close, R.id.button_ok})
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		data.putExtra("result", v.getId() == R.id.button_ok);
		data.putExtra("ip", editIp.getText().toString().trim());
		// Text that is not a number becomes port 0.
		data.putExtra("port", CommonFunction.ObjectToIntDef(editPort.getText().toString(), 0));
		setResult(RESULT_OK, data);
		finish();
	}
}
