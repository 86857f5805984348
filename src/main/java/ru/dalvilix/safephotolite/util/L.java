/*
 * Logging helpers that keep their state in static fields. e writes an exception's full stack trace
 * to logcat and, when activity is set, also shows it in DlgError. d writes one debug line of
 * bracketed values, and only while active is true. Both catch their own failures, so logging never
 * throws into the caller.
 */
package ru.dalvilix.safephotolite.util;

import android.app.Activity;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import ru.dalvilix.safephotolite.util.dialog.DlgError;

public class L {

    /**
     * This flag gates only d(); e() logs whether or not it is set.
     */
    public static boolean active = true;// Global Offon
    /**
     * Held statically; while it is null, e only writes to logcat.
     */
    public static Activity activity;

    public static void e(String TAG, Throwable e) {
        try {

            String stacktrace = getStackTrace(e);
            Log.e(TAG, stacktrace, e);// LOG
            if (activity != null) {
                DlgError.show(activity, stacktrace, null);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Renders the trace into a StringWriter through a PrintWriter that is closed in finally.
     */
    private static String getStackTrace(Throwable throwable) {
        StringWriter writer = null;
        PrintWriter printWriter = null;
        String stacktrace = null;
        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            stacktrace = writer.toString();
        } finally {
            if (printWriter != null)
                printWriter.close();
        }
        return stacktrace;
    }

    public static void d(String TAG, Object... obj) {
        try {
            if (active)
                Log.d(TAG, format(obj));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each argument becomes " [value]", and null becomes " [null]". For example, ("a", null, 1)
     * gives " [a] [null] [1]", and no arguments give "".
     */
    private static String format(Object... obj) {
        String s = "";
        for (Object o : obj)
            s += " [" + (o == null ? "null" : o.toString()) + "]";
        return s;
    }

    /**
     * Wraps the default handler. Uncaught exceptions are logged at debug level, as thread name and
     * message, while active is true, and then handed on to the handler installed before.
     */
    public static void catchAll() {
        // The previous handler is captured first so the new handler can chain to it. Calling
        // catchAll twice wraps the wrapper, so each exception is logged twice.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((Thread thread, Throwable e) -> {
            d("Uncaught", "Exception in thread: " + thread.getName(), e.toString());
            if (previous != null)
                previous.uncaughtException(thread, e);
        });
    }

}
