// Stand-in for the com.sebbia.utils library, which can't be had here: only the members that this
// project calls, written from its callers.
package com.sebbia.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs to android.util.Log and appends each line to a log file, which the debug menu sends.
 */
public class Log {
    public static final boolean LOG_ENABLED = true;
    private static final String TAG = "Solitaire";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        append("D", tag, msg);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
        append("I", TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
        append("E", TAG, msg);
    }

    /**
     * On Android java.io.tmpdir is the app's cache folder.
     */
    public static File getLogFile() {
        return new File(System.getProperty("java.io.tmpdir"), "sebbia.log");
    }

    private static synchronized void append(String level, String tag, String msg) {
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.e(TAG, "Cannot write the log file", e);
        }
    }
}
