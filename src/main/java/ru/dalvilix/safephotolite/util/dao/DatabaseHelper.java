/*
 * Provides an SQLite open helper that hands database creation and upgrades to the supplied Scheme
 * objects, in list order. Android calls onCreate for a new database and onUpgrade when the stored
 * version is older than the version given here.
 */
package ru.dalvilix.safephotolite.util.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    private List<Scheme<SQLiteDatabase>> schemes = new ArrayList<Scheme<SQLiteDatabase>>();

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version, List<Scheme<SQLiteDatabase>> schemes) {
        super(context, name, factory, version);
        // The list is kept as given, not copied, and must not be null, because both callbacks
        // iterate over it.
        this.schemes = schemes;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Scheme<SQLiteDatabase> scheme : schemes) {
            scheme.createScheme(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every scheme receives the same oldVersion and newVersion pair and must itself apply each
        // step between them.
        for (Scheme<SQLiteDatabase> scheme : schemes) {
            scheme.updateScheme(db, oldVersion, newVersion);
        }
    }

}
