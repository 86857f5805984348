/*
 * Runs SAF_copyEntryToDir.copy in the background for one entry or for a list, and hands the
 * resulting String to the success consumer or any thrown error to the error consumer, both on the
 * Android main thread. Each overload wraps the blocking copy in a Single, subscribes it on
 * RxJava's io scheduler and observes on the main thread. The returned Disposable lets the caller
 * stop delivery, for example when the screen goes away.
 */
package com.vs.io.saf.v2;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.vs.io.saf.v1.ITransform;
import com.vs.io.saf.v1.SAF_copyEntryToDir;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SAF_copyEntryToDirAsync {

    public static <T> Disposable copyAsync(Context context, T entry, DocumentFile dirDest, ITransform<T> transform, Consumer<String> successConsumer, Consumer<Throwable> errorConsumer)    {
        // fromCallable defers the copy until subscription, so it runs on the io thread rather than
        // the caller's thread, and any exception it throws becomes an onError sent to
        // errorConsumer.
        return Single.fromCallable(() -> SAF_copyEntryToDir.copy(context, entry, dirDest, transform))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(successConsumer, errorConsumer);
    }

    public static <T> Disposable copyAsync(Context context, List<T> entries, DocumentFile dirDest, ITransform<T> transform, Consumer<String> successConsumer, Consumer<Throwable> errorConsumer)    {
        return Single.fromCallable(() -> SAF_copyEntryToDir.copy(context, entries, dirDest, transform))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(successConsumer, errorConsumer);
    }
}
