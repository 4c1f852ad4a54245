/*
 * Logs a throwable at error level under one tag; a null message prints as "null".
 */
package com.wellaren.helper;

import android.util.Log;

public final class AppLog {

	private static final String TAG = "Forum";

	private AppLog() {
	}

	public static void log(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
	}
}
