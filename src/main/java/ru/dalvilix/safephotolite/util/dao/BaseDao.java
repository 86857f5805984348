package ru.dalvilix.safephotolite.util.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Type data access object.
 */
public abstract class BaseDao<Type> implements Dao<Type> {

    /**
     * getId must return this for objects not yet stored. save() then inserts instead of updating.
     */
    public static final int NEW_ITEM_ID = -1;

    protected SQLiteDatabase database;

    public BaseDao(SQLiteDatabase database) {
        this.database = database;
    }

    public Type find(long id) {
        final Type result;

        // The id is passed as a bound argument, not formatted into the SQL.
        final Cursor cursor = database.query(getTable(), null, String.format(
                "%s=?", getIdColumn()), new String[] {Long.valueOf(id)
                .toString()}, null, null, null);
        try {
            // If several rows share the id, only the first is used.
            if (cursor.moveToNext()) {
                result = decode(cursor);
            } else {
                result = null;
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * columns and values are paired by index, so values must be at least as long as columns. Rows
     * come back in getOrderBy() order.
     */
    public List<Type> list(String[] columns, Object[] values) {
        final StringBuilder sb = produceWhere(columns, values);

        final List<Type> result = new ArrayList<Type>();
        final Cursor cursor = database.query(getTable(), null,
                sb.toString(), null, null, null,
                getOrderBy());
        try {
            while (cursor.moveToNext()) {
                result.add(decode(cursor));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Builds "a=1 and b='x'" from columns {a,b} and values {1,"x"}. Numbers go in unquoted, null
     * as "is null", anything else as a quoted string literal.
     */
    protected StringBuilder produceWhere(String[] columns, Object[] values) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            Object value = values[i];
            String columnName = columns[i];

            if (i > 0) {
                sb.append(" and ");
            }
            if (value == null) {
                sb.append(String.format("%s is null", columnName));
            } else if (value instanceof Number) {
                sb.append(String.format("%s=%s", columnName, value));
            } else {
                // quotes inside the literal are doubled so the value can't break out of it
                sb.append(String.format("%s='%s'", columnName,
                        String.valueOf(value).replace("'", "''")));
            }
        }
        return sb;
    }

    public List<Type> list(String column, Object value) {
        return list(new String[] {column}, new Object[] {value});
    }

    public Type find(String column, Object value) {
        final List<Type> list = list(new String[] {column}, new Object[] {value});
        // Returns the first match in getOrderBy() order, or null when nothing matches.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Unlike the filtered list, this one ignores getOrderBy().
     */
    public List<Type> list() {
        final List<Type> result = new ArrayList<Type>();
        final Cursor cursor = database.query(getTable(), null, null, null,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add(decode(cursor));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the new row id for an insert and the count of updated rows for an update. setId
     * receives whatever insert returned, including -1 when SQLite reports an error.
     */
    public long save(Type item) {
        final ContentValues values = encode(item);
        long id = getId(item);
        long result;
        if (id == NEW_ITEM_ID) {
            result = database.insert(getTable(), null, values);
            setId(item, result);
        } else {
            result = database.update(getTable(), values, String.format(
                    "%s=%d", getIdColumn(), id), null);
        }
        return result;
    }

    public long[] save(Type... items) {
        final long[] result = new long[items.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = save(items[i]);
        }
        return result;
    }

    public long remove(long id) {
        // Returns the number of deleted rows.
        return database.delete(getTable(), String.format("%s=%d", getIdColumn(),
                id), null);
    }

    public long remove(Type item) {
        return remove(getId(item));
    }

    public long[] remove(Type... items) {
        return remove(Arrays.asList(items));
    }

    /**
     * Result entries follow the collection's iteration order.
     */
    public long[] remove(Collection<Type> items) {
        final long[] result = new long[items.size()];

        int i = 0;
        final Iterator<Type> iterator = items.iterator();
        while (iterator.hasNext()) {
            result[i] = remove(iterator.next());
            i++;
        }
        return result;
    }

    public void removeAll() {
        // Deletes every row but keeps the table.
        database.execSQL("delete from " + getTable());
    }

    /**
     * Decode database object to java object.
     *
     * @param cursor database record.
     * @return java object.
     */
    public abstract Type decode(Cursor cursor);

    /**
     * Encode java object to database record.
     *
     * @param item java object.
     * @return database record
     */
    public abstract ContentValues encode(Type item);

    /**
     * Get type identification info.
     *
     * @param item java object.
     * @return identification value of type, -1 if not set (i.e. object not save in stable storage).
     */
    public abstract long getId(Type item);

    /**
     * Name of the identification column.
     */
    public abstract String getIdColumn();

    /**
     * Override it, if you need predefine order by.
     * Default is null value. In it case result will be related to default grouping of you source RDBMS .
     *
     * @return Order by sql string.
     */
    protected String getOrderBy() {
        return null;
    }

    /**
     * Name of the database table.
     */
    public abstract String getTable();

    /**
     * Set identification information of java object.
     *
     * @param item java object.
     * @param id   identification value.
     */
    public abstract void setId(Type item, long id);
}
