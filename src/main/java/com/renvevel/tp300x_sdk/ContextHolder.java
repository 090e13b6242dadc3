/*
 * Holds an Android Context that stays null until setContext is called; the constructor ignores its
 * printer argument.
 */
package com.renvevel.tp300x_sdk;

import android.content.Context;

public final class ContextHolder {
	private Context context;

	protected ContextHolder(NGXPOSPrinter printer) {
	}

	public final Context getContext() {
		return context;
	}

	public final void setContext(Context context) {
		this.context = context;
	}
}
