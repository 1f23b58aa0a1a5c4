/*
 * Builder for a list-picking dialog. It reuses the base builder's title, message and buttons, then
 * shows the list view with one text row per item, and passes taps straight to the caller's item
 * listener.
 */
package com.rentevik.furniture;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 列表选择对话框：点一项时把位置交给 OnItemClickListener。
 */
public class CustomDialogItems {

	public static class Builder extends CustomDialog.Builder {
		/**
		 * Starts empty so create() works even when setItems is never called.
		 */
		private CharSequence[] items = new CharSequence[0];
		private AdapterView.OnItemClickListener listener;
		private boolean center = false;

		public Builder(Context context) {
			super(context);
		}

		public Builder setItems(CharSequence[] items, AdapterView.OnItemClickListener listener) {
			this.items = items;
			this.listener = listener;
			return this;
		}

		public Builder setCenter(boolean center) {
			this.center = center;
			return this;
		}

		@Override
		public Dialog create() {
			CustomDialog dialog = fill(new CustomDialog(context));
			ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
			list.setVisibility(View.VISIBLE);
			list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView view = (TextView) super.getView(position, convertView, parent);
					// The gravity is set on every getView call, because rows are recycled and may
					// have been laid out for another position.
					view.setGravity(center ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
					return view;
				}
			});
			// The listener gets the tapped position; the dialog stays open until the listener
			// dismisses it.
			list.setOnItemClickListener(listener);
			return dialog;
		}
	}
}
