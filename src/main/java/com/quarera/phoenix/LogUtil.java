/*
 * Wraps android.util.Log, tagging each message with the simple class name of the executor object
 * and substituting "(null)" for a null executor or message. d and v discard their arguments, so
 * only i, w and e produce output.
 */
package com.quarera.phoenix;

import android.util.Log;

public final class LogUtil {
	public static void d(Object executor, String msg) {
	}
	
	public static void v(Object executor, String msg) {
	}
	
	public static void i(Object executor, String msg) {
		Log.i(executor == null ? "(null)" : executor.getClass().getSimpleName(), msg == null ? "(null)" : msg);
	}
	
	public static void w(Object executor, String msg) {
		Log.w(executor == null ? "(null)" : executor.getClass().getSimpleName(), msg == null ? "(null)" : msg);
	}
	
	public static void e(Object executor, String msg) {
		Log.e(executor == null ? "(null)" : executor.getClass().getSimpleName(), msg == null ? "(null)" : msg);
	}
}
