/*
 * Declares the name and columns of the single "file" table and creates it with an autoincrement
 * integer id as primary key. DFileDao.decode reads columns by index, so it relies on the column
 * order in the CREATE statement.
 */
package ru.dalvilix.safephotolite.dao;

import android.database.sqlite.SQLiteDatabase;

import ru.dalvilix.safephotolite.util.dao.Scheme;

public class DFileScheme implements
		Scheme<android.database.sqlite.SQLiteDatabase> {

	public static String TABLE = "file";
	public static String COLUMN_PARENTFILEID = "parentfileid";
	public static String COLUMN_NAME = "name";
	public static String COLUMN_UUID = "uuid";
	public static String COLUMN_ISDIR = "isdir";
	public static String COLUMN_LASTMODIFIED = "lastmodified";
	public static String COLUMN_PASSCHANGEFLAG = "passchangeflag";
	public static String COLUMN_EXTRA = "extra";

	@Override
	public void updateScheme(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void createScheme(SQLiteDatabase db) {
		// isdir and passchangeflag are integer columns, and DFileDao writes the directory flag as
		// 1 or 0.
		db.execSQL(String.format(
				"CREATE TABLE %s (%s integer primary key autoincrement not null, %s integer, %s text, %s text, %s integer, %s integer, %s integer, %s text );",
				TABLE,
				"id",
				COLUMN_PARENTFILEID,
				COLUMN_NAME,
				COLUMN_UUID,
				COLUMN_ISDIR,
				COLUMN_LASTMODIFIED,
				COLUMN_PASSCHANGEFLAG,
				COLUMN_EXTRA
		));

	}

}
