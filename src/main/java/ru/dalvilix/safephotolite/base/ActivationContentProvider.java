/*
 * Marks the hosting process by setting MyApplication.IS_MAIN_PROCESS when Android creates this
 * provider, and otherwise serves no data. The query, insert, update, delete and getType calls all
 * return null or zero, so the provider does its work only at startup.
 */
package ru.dalvilix.safephotolite.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ru.dalvilix.safephotolite.MyApplication;
import ru.dalvilix.safephotolite.XBuildConfig;

public class ActivationContentProvider extends ContentProvider {
	
	/**
	 * Writes an info entry under the tag "bbb" only when XBuildConfig.isLogInRelease() returns
	 * true; otherwise the message is dropped.
	 */
	private void logInfo(String string) {
		if (XBuildConfig.isLogInRelease()) {
			Log.i("bbb", string);
		}
	}
	
	@Override
	public boolean onCreate() {
		logInfo("ActivationContentProvider.onCreate");
		// Android creates a process's content providers before the Application's onCreate runs, so
		// this flag is set early in that process's startup.
		MyApplication.IS_MAIN_PROCESS = true;
		// Returning true tells Android the provider loaded successfully.
		return true;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder) {
		return null;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
}
