/*
 * Waiting dialog that shows either the spinner or the horizontal bar from the shared layout. The
 * Builder's horizontal flag picks which one, and the flag is fixed when the dialog is constructed.
 */
package com.rentevik.furniture;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * 等待对话框：转圈，或 setHorizontal 时显示进度条（setProgress 0-100）。
 */
public class CustomDialogProgress extends CustomDialog {

	public CustomDialogProgress(Context context, boolean horizontal) {
		super(context);
		findViewById(horizontal ? R.id.dialog_progress_horizontal : R.id.dialog_progress).setVisibility(View.VISIBLE);
	}

	/**
	 * This always writes to the horizontal bar, even when it is hidden in spinner mode.
	 */
	public void setProgress(int progress) {
		((ProgressBar) findViewById(R.id.dialog_progress_horizontal)).setProgress(progress);
	}

	public static class Builder extends CustomDialog.Builder {
		private boolean horizontal = false;

		public Builder(Context context) {
			super(context);
		}

		public Builder setHorizontal(boolean horizontal) {
			this.horizontal = horizontal;
			return this;
		}

		@Override
		public CustomDialogProgress create() {
			return fill(new CustomDialogProgress(context, horizontal));
		}
	}
}
