/*
 * Sends tagged messages to logcat and, when saving is on, appends them to a log file under the
 * app's files directory. Each level method writes to logcat first and then calls save. Save opens
 * the writer on its first successful call and keeps it for all later calls. Saving needs a context
 * to have been set in CommonUtil first.
 */
package com.jieli.bluetooth.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The layer's log: to logcat when on, and also to "files/log/jl_log.txt" of the app when saving is on.
 */
public class JL_Log {
    private static boolean log = true;
    private static boolean saveLogFile;
    private static Writer writer;

    public static void setLog(boolean on) {
        log = on;
    }

    public static synchronized void setIsSaveLogFile(boolean save) {
        saveLogFile = save;
    }

    public static void i(String tag, String msg) {
        if (log) Log.i(tag, msg);
        save("I", tag, msg);
    }

    public static void d(String tag, String msg) {
        if (log) Log.d(tag, msg);
        save("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        if (log) Log.w(tag, msg);
        save("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        if (log) Log.e(tag, msg);
        save("E", tag, msg);
    }

    private static synchronized void save(String level, String tag, String msg) {
        // The log switch also gates saving, so turning logging off stops file output as well. With
        // no context set, nothing is written.
        if (!log || !saveLogFile || CommonUtil.getMainContext() == null) return;
        try {
            if (writer == null) {
                File dir = new File(CommonUtil.getMainContext().getFilesDir(), "log");
                // If the directory cannot be made, the message is dropped and writer stays null,
                // so the next call tries again.
                if (!dir.exists() && !dir.mkdirs()) return;
                // Opened in append mode, so lines from earlier runs stay in the file.
                writer = new FileWriter(new File(dir, "jl_log.txt"), true);
            }
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            // Flushing after each line puts every message in the file as soon as it is logged.
            writer.flush();
        } catch (IOException e) {
            // After a write error the writer is dropped, and the next call opens the file again in
            // append mode.
            writer = null;
        }
    }
}
