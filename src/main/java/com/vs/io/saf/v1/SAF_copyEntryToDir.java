/*
 * Copies a tree of entries of any type T into a Storage Access Framework folder. An ITransform
 * supplies each entry's name, kind, backing File and children. Files are written through
 * SAF_copySingleFile, and per-file failures are gathered into a text report. A folder that cannot
 * be created ends the copy with an exception.
 */
package com.vs.io.saf.v1;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.vs.io.R;

import java.io.File;
import java.util.List;

public class SAF_copyEntryToDir
{
	public static <T> String copy(Context p_context, List<T> p_entries, DocumentFile p_parentDoc, ITransform<T> p_transformer) throws Exception
	{
		StringBuilder report = new StringBuilder();

		for (T entry : p_entries)
		{
		 // Resets the transformer's cursor so that iterating each top-level entry starts at its
		 // first child.
		 p_transformer.pos(0);
		 report.append(copy(p_context, entry, p_parentDoc, p_transformer));
		}

		return report.toString();
	}

	public static <T> String copy(Context p_context, T p_entry, DocumentFile p_parentDoc, ITransform<T> p_transformer) throws Exception
	{
		StringBuilder report = new StringBuilder();

		String name = p_transformer.name(p_entry);
		if (!p_transformer.isDirectory(p_entry))
		{
			report.append(createDocFile(p_context, p_entry, p_parentDoc, p_transformer, name));
		}
		else
		{
			DocumentFile parentDoc_target = p_parentDoc.createDirectory(name);

			if (parentDoc_target == null)
			 throw new Exception(p_context.getString(R.string.sdcard_off) + p_parentDoc.getUri());

			// iterate returns the next child of p_entry based on the transformer's position, and
			// null once none remain.
			T next = p_transformer.iterate(p_entry);
			while (next != null)
			{
				// One position is shared by every recursion level, so it is saved, set to zero for
				// the child and then restored. This lets the loop resume where it stopped; without
				// it, walking the child would disturb the parent's walk.
				int savedPos = p_transformer.pos();

				p_transformer.pos(0);
				report.append(copy(p_context, next, parentDoc_target, p_transformer));
				p_transformer.pos(savedPos);

				next = p_transformer.iterate(p_entry);
			}
		}

		return report.toString();
	}

	private static <T> String createDocFile(Context p_context, T p_entry, DocumentFile p_parentDoc, ITransform<T> p_transformer, String p_name)
	{
		StringBuilder report = new StringBuilder();

		try
		{
			File java = p_transformer.file(p_entry);

			DocumentFile f_where = p_parentDoc.createFile(XFile.getMimeType(java.getAbsolutePath()), p_name);

			SAF_copySingleFile.copyFileToDocumentFileUri(p_context, java, f_where);
		}
		catch (Throwable err)
		{
			// Each failure adds "name: message" and a blank line, so two failed files give two
			// such blocks, and an empty report means no file failed.
			report.append(p_name).append(": ").append(err.getMessage()).append("\n\n");
		}

		return report.toString();
	}
}
