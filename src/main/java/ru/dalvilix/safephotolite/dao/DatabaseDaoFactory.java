/*
 * Holds the app's SQLite database and its DAOs for the whole process. getInstance builds the
 * single instance lazily with double-checked locking. It opens the database through
 * SafeNoteLiteDatabaseHelper with DFileScheme and registers a DFileDao for DFile, and getDao
 * returns the registered DAO by class. The static dao shortcut and clearAllTables need getInstance
 * to have run first.
 */
package ru.dalvilix.safephotolite.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.dalvilix.safephotolite.util.dao.Dao;
import ru.dalvilix.safephotolite.util.dao.DaoFactory;
import ru.dalvilix.safephotolite.util.dao.Scheme;

public class DatabaseDaoFactory implements DaoFactory {

    /**
     * volatile so that the unlocked read in getInstance sees a fully built instance.
     */
    private static volatile DatabaseDaoFactory instance;

    private static Object lock = new Object();

    private Map<Class, Object> register;

    public SQLiteDatabase database;

    private SafeNoteLiteDatabaseHelper databaseHelper;

    /**
     * Only the context from the first getInstance call is used.
     */
    private DatabaseDaoFactory(Context context) {
        register = new HashMap<Class, Object>();
        databaseHelper = new SafeNoteLiteDatabaseHelper(context, Arrays.asList(new Scheme[]{new DFileScheme()}));
        database = databaseHelper.getWritableDatabase();

        register.put(DFile.class, new DFileDao(database));

    }

    public static DatabaseDaoFactory getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DatabaseDaoFactory(context);
                }
            }
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public SafeNoteLiteDatabaseHelper getSafeNoteLiteDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Closes the current handle and opens a new one, then replaces the DFileDao so that getDao
     * returns a DAO built on the new handle.
     */
    public void reOpenDatabase() {
        database.close();
        database = databaseHelper.getWritableDatabase();
        register.clear();
        register.put(DFile.class, new DFileDao(database));
    }

    public static <T> Dao<T> dao(Class<T> cls) {
        DatabaseDaoFactory instance = DatabaseDaoFactory.instance;
        if (instance == null) {
            throw new IllegalStateException("DatabaseDaoFactory.instance is null");
        }
        return instance.getDao(cls);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Dao<T> getDao(Class<T> cls) {
        // Returns null for a class that was never registered; DFile is the only class registered.
        return (Dao<T>) register.get(cls);
    }

    @Override
    public Object getExtendedDao(Class cls) {
        return register.get(cls);
    }

    public void clearAllTables(Context ctx) {
        // Clears the file table through DFileDao's removeAll on the singleton.
        instance.getDao(DFile.class).removeAll();
    }

}
