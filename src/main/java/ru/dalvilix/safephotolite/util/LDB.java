/*
 * traceAllTables hands the DFile class to the generic traceTableT, which accepts a context and any
 * class.
 */
package ru.dalvilix.safephotolite.util;

import android.content.Context;

import ru.dalvilix.safephotolite.dao.DFile;

public class LDB {// LogDB

    private static final String TAG = "LDB";

    public static void traceAllTables(Context context) {
        traceTableT(context, DFile.class);
    }

    public static <T> void traceTableT(Context context, Class<T> cls) {
    }

}
