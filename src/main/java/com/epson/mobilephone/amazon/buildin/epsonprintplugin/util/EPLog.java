/*
 * Forwards messages to android.util.Log only while a process-wide static flag is true. The flag
 * starts false and is set by isDebuggable(context) from the app's FLAG_DEBUGGABLE bit, so nothing
 * is printed until that method has been called for a debuggable app.
 */
package com.epson.mobilephone.amazon.buildin.epsonprintplugin.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class EPLog {

	/**
	 * Shared by every logging method and read on each call.
	 */
	private static boolean isDebuggable = false;
	
	public static boolean isDebuggable(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			isDebuggable = false;
		}
		
		// Only ever sets the flag to true. A package without the debuggable bit leaves the
		// previous value as it was.
		if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			isDebuggable = true;
		}
		
		return isDebuggable;
	}

	/**
	 * Each level method checks the same flag and drops the message when it is false.
	 */
	public static final void d(String tag, String message) {
		if (isDebuggable) {
			Log.d(tag, message);
		}
	}
	
	public static final void e(String tag, String message) {
		if (isDebuggable) {
			Log.e(tag, message);
		}
	}
	
	public static final void i(String tag, String message) {
		if (isDebuggable) {
			Log.i(tag, message);
		}
	}
	
	public static final void v(String tag, String message) {
		if (isDebuggable) {
			Log.v(tag, message);
		}
	}
	
	public static final void w(String tag, String message) {
		if (isDebuggable) {
			Log.w(tag, message);
		}
	}
}
