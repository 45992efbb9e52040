/*
 * Forwards the app's logging to android.util.Log, gating debug, info and warning output on
 * BrEnvironment's static LOGD, LOGI and LOGW flags so that one switch silences them, while error
 * calls pass straight through; callers use it in place of android.util.Log.
 */
package com.obvovan.mfc.brimgvwr;

/**
 * The app's log: hands on to android.util.Log. d, i and w write only while Brother/iv.log.on
 * exists (BrEnvironment's LOG flags); e always writes.
 */
public class Log {
	public static void d(String tag, String msg) {
		if (BrEnvironment.LOGD) android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (BrEnvironment.LOGD) android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (BrEnvironment.LOGI) android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (BrEnvironment.LOGW) android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (BrEnvironment.LOGW) android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
