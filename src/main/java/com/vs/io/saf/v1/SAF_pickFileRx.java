/*
 * Picks a single document by running the shared picker in single-selection mode and handing on
 * only its first Uri.
 */
package com.vs.io.saf.v1;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * One document through the system picker; see SAF_pickFilesRx.
 */
public class SAF_pickFileRx {

    public static void start(FragmentActivity activity, CompositeDisposable disposable,
                             Consumer<Throwable> errorConsumer, Consumer<Uri> successConsumer) {
        // get(0) cannot fail, because pick only emits success with a non-empty list and completes
        // empty otherwise.
        disposable.add(SAF_pickFilesRx.pick(activity, false).map(uris -> uris.get(0))
                .subscribe(successConsumer, errorConsumer));
    }
}
