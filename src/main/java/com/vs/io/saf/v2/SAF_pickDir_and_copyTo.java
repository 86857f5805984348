/*
 * Chains folder picking with an asynchronous copy. SAF_pickDir_v2 gets a success consumer that
 * receives the chosen DocumentFile and starts copyAsync of src into it, passing the activity as
 * the Context. The same error consumer gets both picking failures and copy failures.
 */
package com.vs.io.saf.v2;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vs.io.saf.v1.ITransform;

import io.reactivex.functions.Consumer;

import java.util.List;

public class SAF_pickDir_and_copyTo {

    public static <T> void start(FragmentActivity activity, Fragment fragment, boolean toActivity, T src, ITransform<T> transform, Consumer<String> successConsumer, Consumer<Throwable> errorConsumer){
        // The Disposable returned by copyAsync is not kept, so the copy cannot be cancelled from
        // here.
        SAF_pickDir_v2.start(activity, fragment, toActivity, dirDest -> SAF_copyEntryToDirAsync.copyAsync(activity, src, dirDest, transform, successConsumer, errorConsumer), errorConsumer);
    }

    public static <T> void start(FragmentActivity activity, Fragment fragment, boolean toActivity, List<T> src, ITransform<T> transform, Consumer<String> successConsumer, Consumer<Throwable> errorConsumer){
        SAF_pickDir_v2.start(activity, fragment, toActivity, dirDest -> SAF_copyEntryToDirAsync.copyAsync(activity, src, dirDest, transform, successConsumer, errorConsumer), errorConsumer);
    }
}
