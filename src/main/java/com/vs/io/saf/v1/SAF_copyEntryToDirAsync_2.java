/*
 * Copies java.io.File entries, recursing into folders, into a Storage Access Framework folder and
 * reports progress as CopyResult items. Each file yields a result with its name, plus the error if
 * the copy failed. A folder that cannot be created or listed yields one error result in place of
 * its contents. The stream completes after the last top-level entry.
 */
package com.vs.io.saf.v1;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class SAF_copyEntryToDirAsync_2
{
	/**
	 * Copies on the io scheduler and delivers one CopyResult per file to p_action on the main thread; the
	 * returned Disposable cancels delivery.
	 */
	public static Disposable copyAsync(final Context p_context, final List<File> p_entries, final DocumentFile p_parentDoc
														, final Function<File, File> p_transform_file
														, DisposableObserver<CopyResult> p_action)
	{
		// subscribeWith returns the observer that was passed in, and that observer is the
		// Disposable the caller gets.
		return  Observable.create(new ObservableOnSubscribe<CopyResult>()
		{
			@Override
			public void subscribe(final ObservableEmitter<CopyResult> emitter) throws Exception
			{
				for (File entry : p_entries)
					copy(p_context, entry, p_parentDoc, p_transform_file, emitter);

				// Reached only if no exception escapes copy. An exception thrown from subscribe
				// goes to the observer's onError instead.
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(p_action);
	}

	private static void copy(Context p_context, File parentJava, DocumentFile parentDoc_target
														, Function<File, File> p_transform_file
														, ObservableEmitter<CopyResult> p_callbacks)
	{
		// Anything that is not a regular file, including a path that does not exist, is treated as
		// a folder.
		if (parentJava.isFile())
		{
			try
			{
				// The name and MIME type come from the original file, while the bytes are read
				// from the file that p_transform_file maps it to.
				DocumentFile f_where = parentDoc_target.createFile(XFile.getMimeType(parentJava.getAbsolutePath()), parentJava.getName());

				SAF_copySingleFile.copyFileToDocumentFileUri(p_context, p_transform_file.apply(parentJava), f_where);

				p_callbacks.onNext(new CopyResult(parentJava.getName()));
			}
			catch (Throwable err)
			{
				p_callbacks.onNext(new CopyResult(parentJava.getName(), err));
			}
		}
		else
		{
			// The target folder is created before the listing is checked, so a source that cannot
			// be listed can still leave an empty folder behind.
			DocumentFile newParentDoc_target = parentDoc_target.createDirectory(parentJava.getName());

			File[] javas = parentJava.listFiles();
			if (newParentDoc_target == null || javas == null)
			{
				p_callbacks.onNext(new CopyResult(parentJava.getName(), new Exception("Cannot copy the folder")));
				return;
			}
			for (File java : javas)
			 copy(p_context, java, newParentDoc_target, p_transform_file, p_callbacks);
		}
	}

	public static class CopyResult
	{
		public String fileName;
		public Throwable error;

		public CopyResult(String p_fileName, Throwable p_err)
		{
			fileName       = p_fileName;
			error          = p_err;
		}

		public CopyResult(String p_fileName)
		{
			fileName       = p_fileName;
			error          = null;
		}

		@Override
		public String toString()
		{
			// A success prints only the name; a failure adds " - " and the error message.
			if (error == null)
			 return fileName;

			return fileName +" - " +error.getMessage();
		}
	}
}
