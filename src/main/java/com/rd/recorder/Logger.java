/*
 * Sends trace lines and throwables, with their stack traces, to the Android log under one tag.
 */
package com.rd.recorder;

import android.util.Log;

/**
 * Recorder trace log, written to android.util.Log.
 */
class Logger {
	private static final String TAG = "RdRecorder";

	static void writeLog(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	static void writeThrowable(Throwable t) {
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}
}
