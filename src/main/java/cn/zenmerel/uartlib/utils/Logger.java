/*
 * Writes messages to logcat under the tag WCHUARTLib, but only while WCHUARTManager is in debug
 * mode.
 */
package cn.zenmerel.uartlib.utils;

import android.util.Log;

import cn.zenmerel.uartlib.WCHUARTManager;

/**
 * 调试日志，只在调试模式下输出
 */
public class Logger {
    private static final String TAG = "WCHUARTLib";

    public static void log(String message) {
        if (WCHUARTManager.isDebugMode()) {
            Log.d(TAG, String.valueOf(message));
        }
    }
}
