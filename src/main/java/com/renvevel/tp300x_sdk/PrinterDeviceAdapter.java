/*
 * List adapter that shows printer names as single-line rows in a fixed text color.
 */
package com.renvevel.tp300x_sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

final class PrinterDeviceAdapter extends ArrayAdapter {

	/**
	 * Uses the platform's simple_list_item_1 row layout and ignores both the printer and
	 * textViewResourceId arguments.
	 */
	PrinterDeviceAdapter(NGXPOSPrinter printer, Context context, int textViewResourceId) {
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view=super.getView(position, convertView, parent);
		// The cast holds because that layout's root view is a TextView.
		TextView textView=(TextView) view;
		textView.setTextColor(Color.parseColor("#f4a460"));

		return view;
	}
}
