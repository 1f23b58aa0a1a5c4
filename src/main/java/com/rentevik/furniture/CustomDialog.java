/*
 * Dialog with the app's own look, built through a chained Builder. Setters store the title,
 * message and button texts with their listeners, and create() inflates the layout and fills it
 * through fill(). Subclasses reuse fill() on their own dialog type.
 */
package com.rentevik.furniture;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 程序统一样式的对话框：标题、内容、确定/取消按钮；按钮的事件自己决定是否关闭对话框。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
	}

	public static class Builder {
		protected Context context;
		private CharSequence title, message, positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			return setTitle(context.getText(title));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			return setMessage(context.getText(message));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			positiveText = context.getText(text);
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			negativeText = context.getText(text);
			negativeListener = listener;
			return this;
		}

		public Dialog create() {
			return fill(new CustomDialog(context));
		}

		/**
		 * Generic so subclass builders get back their own dialog type without a cast.
		 */
		protected <T extends CustomDialog> T fill(final T dialog) {
			show(dialog, R.id.dialog_title, title);
			show(dialog, R.id.dialog_message, message);
			button(dialog, R.id.dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			button(dialog, R.id.dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private static void show(Dialog dialog, int id, CharSequence text) {
			TextView view = (TextView) dialog.findViewById(id);
			view.setText(text);
			// An unset title, message or button text hides its view.
			view.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}

		private static void button(final Dialog dialog, int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
			show(dialog, id, text);
			dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE;
					// nothing here dismisses the dialog, so the listener must call dismiss()
					// itself.
					if (listener != null) listener.onClick(dialog, which);
				}
			});
		}
	}
}
