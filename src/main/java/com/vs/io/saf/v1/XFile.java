/*
 * Works out a MIME type from the extension of a path and falls back to a generic value when none
 * is known.
 */
package com.vs.io.saf.v1;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class XFile
{
	public static String getExtension(String p_file)
	{
		int i = p_file.lastIndexOf(".");
		String extension = "";

		// The last dot wins, and a trailing dot gives no extension: "a.tar.gz" gives "gz", while
		// "name." and "name" give "".
		if (i != -1 && i != p_file.length() - 1)
		 extension = p_file.substring(i + 1);
		
		return extension;
	}
	
	public static String getMimeType(String p_file)
	{
		String extension = getExtension(p_file);
		
		String mimeType = null;
		if (!TextUtils.isEmpty(extension))
		 mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		// Covers both a missing extension and one that MimeTypeMap does not know.
		if (TextUtils.isEmpty(mimeType))
		 mimeType = "file/*"; // Nothing matched
		
		return mimeType;
	}
}
