/*
 * Plain data holder for one entry of the app's virtual file tree: a row id, the parent's row id, a
 * display name, a uuid that names the encrypted file on disk, a directory flag, a modification
 * time and two free fields. Fields carry Gson @Expose marks and the class is Serializable, so the
 * same object serves the database layer, JSON and Java serialization.
 */
package ru.dalvilix.safephotolite.dao;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import ru.dalvilix.safephotolite.util.io.XIO;

public class DFile implements Serializable {

	private static final long serialVersionUID = 1l;

	@Expose
	private long fileId;

	@Expose
	private long parentFileId;

	@Expose
	private String name;

	@Expose
	private String uuid;

	@Expose
	private boolean isDir;

	@Expose
	private long lastModified;

	/**
	 * backupParentUuid and backupUuid are never written or read by DFileDao, so they live only in
	 * JSON or Java serialization, not in the database table.
	 */
	@Expose
	private String backupParentUuid;

	@Expose
	private String backupUuid;

	@Expose
	private int passChangeFlag;

	/**
	 * Holds the favourite mark that DFileFav reads: "1" means on, null means off.
	 */
	@Expose
	private String extra;

	public int fileCount;

	public DFile() {
	}

	/**
	 * The constructor stores the name as given, while setName passes it through XIO first; rows
	 * read back through DFileDao.decode go through setName.
	 */
	public DFile(long fileId, long parentFileId, String name, String uuid,
			boolean isDir, long lastModified) {
		super();
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.name = name;
		this.uuid = uuid;
		this.isDir = isDir;
		this.lastModified = lastModified;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getParentFileId() {
		return parentFileId;
	}

	public void setParentFileId(long parentFileId) {
		this.parentFileId = parentFileId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isDirectory() {
		return isDir;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = XIO.replaceReservedSymbolsWith_(name);
	}

	private static final String ICON_SUFFIX = "I";

	/**
	 * The icon is stored under the entry's uuid with "I" appended, so a uuid "abc" gives the icon
	 * uuid "abcI".
	 */
	public String getIconUuid() {
		return getUuid() + ICON_SUFFIX;
	}

	public String getBackupParentUuid() {
		return backupParentUuid;
	}

	public void setBackupParentUuid(String backupParentUuid) {
		this.backupParentUuid = backupParentUuid;
	}

	public String getBackupUuid() {
		return backupUuid;
	}

	public void setBackupUuid(String backupUuid) {
		this.backupUuid = backupUuid;
	}

	public int getPassChangeFlag() {
		return passChangeFlag;
	}

	public void setPassChangeFlag(int passChangeFlag) {
		this.passChangeFlag = passChangeFlag;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

}
