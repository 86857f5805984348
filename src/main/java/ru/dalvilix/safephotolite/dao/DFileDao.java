/*
 * Maps DFile objects to and from rows of the table that DFileScheme creates. It gives BaseDao the
 * column values, row decoding and id access that BaseDao's generic save, find, list and remove
 * calls use.
 */
package ru.dalvilix.safephotolite.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ru.dalvilix.safephotolite.util.dao.BaseDao;

public class DFileDao extends BaseDao<DFile> {

	public DFileDao(SQLiteDatabase database) {
		super(database);
	}

	@Override
	public ContentValues encode(DFile entry) {
		ContentValues values = new ContentValues();
		values.put(DFileScheme.COLUMN_PARENTFILEID, entry.getParentFileId());
		values.put(DFileScheme.COLUMN_NAME, entry.getName());
		values.put(DFileScheme.COLUMN_UUID, entry.getUuid());
		values.put(DFileScheme.COLUMN_ISDIR, entry.isDirectory() ? 1 : 0);
		values.put(DFileScheme.COLUMN_LASTMODIFIED, entry.getLastModified());
		values.put(DFileScheme.COLUMN_PASSCHANGEFLAG, entry.getPassChangeFlag());
		values.put(DFileScheme.COLUMN_EXTRA, entry.getExtra());
		return values;
	}

	@Override
	public DFile decode(Cursor cursor) {
		// Reads columns by position, so the cursor must return them in CREATE TABLE order: id,
		// parentfileid, name, uuid, isdir, lastmodified, passchangeflag, extra.
		DFile entry = new DFile();
		entry.setFileId(cursor.getLong(0));
		entry.setParentFileId(cursor.getLong(1));
		entry.setName(cursor.getString(2));
		entry.setUuid(cursor.getString(3));
		// encode stores 1 or 0; any positive value reads as a directory.
		entry.setDir(cursor.getInt(4) > 0);
		entry.setLastModified(cursor.getLong(5));
		entry.setPassChangeFlag(cursor.getInt(6));
		entry.setExtra(cursor.getString(7));
		return entry;
	}

	@Override
	public long getId(DFile entry) {
		return entry.getFileId();
	}

	@Override
	public void setId(DFile entry, long id) {
		entry.setFileId(id);
	}

	@Override
	public String getTable() {
		return DFileScheme.TABLE;
	}

	@Override
	public String getIdColumn() {
		// Must match the literal "id" that DFileScheme.createScheme uses as the primary key.
		return "id";
	}

	@Override
	public List<DFile> list() {
		return super.list();
	}

	@Override
	public void resetCache() {
	}

}
