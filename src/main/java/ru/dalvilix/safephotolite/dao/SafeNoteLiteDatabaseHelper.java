/*
 * Gives DatabaseHelper the database file name, version 1 and the schemes to create;
 * DatabaseDaoFactory supplies DFileScheme, whose updateScheme is empty.
 */
package ru.dalvilix.safephotolite.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.dalvilix.safephotolite.util.dao.DatabaseHelper;
import ru.dalvilix.safephotolite.util.dao.Scheme;

public class SafeNoteLiteDatabaseHelper extends DatabaseHelper {

    public static final String DB_NAME = "safephotolite.sqlite3";
    public static final int DB_VERSION = 1;


    public SafeNoteLiteDatabaseHelper(Context context,
                                      List<Scheme<SQLiteDatabase>> schemes) {
        super(context, DB_NAME, null, DB_VERSION, schemes);
    }

}
