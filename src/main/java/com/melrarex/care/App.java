/*
 * Sends info-level log messages through one static helper, switched on or off by the compile-time
 * DBG flag.
 */
package com.melrarex.care;

import android.app.Application;
import android.util.Log;

public class App extends Application {
	private static final boolean DBG = true;

	public static void Log(String tag, String msg) {
		if (DBG) {
			Log.i(tag, msg);
		}
	}

}
