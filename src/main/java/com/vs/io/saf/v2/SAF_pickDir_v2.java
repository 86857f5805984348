/*
 * Opens the system folder picker (ACTION_OPEN_DOCUMENT_TREE) through InlineActivityResult, hosted
 * by either the activity or the fragment, and turns the outcome into a DocumentFile for the
 * success consumer or a Throwable for the error consumer. On a successful result the private
 * onSuccess checks the returned intent, wraps the tree Uri and takes persistable read/write
 * permission before it notifies the caller.
 */
package com.vs.io.saf.v2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.florent37.inlineactivityresult.InlineActivityResult;
import com.github.florent37.inlineactivityresult.Result;

import io.reactivex.functions.Consumer;

public class SAF_pickDir_v2 {
    public static void start(FragmentActivity activity,
                             Fragment fragment, boolean toActivity,
                             Consumer<DocumentFile> successConsumer, Consumer<Throwable> errorConsumer) {

        // toActivity chooses which host receives the result. The fragment branch still passes
        // activity to onSuccess, so a null activity is reported as an error in either branch.
        if (toActivity) {
            new InlineActivityResult(activity)
                    .startForResult(new Intent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)))
                    .onSuccess(result -> onSuccess(activity, result, errorConsumer, successConsumer))
                    .onFail(result -> {
                        try {
                            // onFail covers a cancelled or failed pick. Consumer.accept declares
                            // Exception, hence the try/catch; an exception thrown by the consumer
                            // itself is only printed.
                            errorConsumer.accept(new Throwable("fail"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        } else {
            new InlineActivityResult(fragment)
                    .startForResult(new Intent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)))
                    .onSuccess(result -> onSuccess(activity, result, errorConsumer, successConsumer))
                    .onFail(result -> {
                        try {
                            // This branch reports "0" where the activity branch reports "fail", so
                            // callers cannot rely on one message text.
                            errorConsumer.accept(new Throwable("0"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Each failed check throws, so every problem ends in the single catch and reaches
     * errorConsumer. successConsumer.accept runs inside the try as well, so an exception it throws
     * is also passed to errorConsumer.
     */
    private static void onSuccess(Activity activity, Result result, Consumer<Throwable> errorConsumer, Consumer<DocumentFile> successConsumer) {
        try {
            if (activity == null) {
                Log.d("SAF_pickDir_v2", "a == null");
                throw new Throwable("SAF_pickDir_v2::a == null");
            }
            if (result.getData() == null) {
                Log.d("SAF_pickDir_v2", "result.getData() == null");
                throw new Throwable("SAF_pickDir_v2::result.getData() == null");
            }
            if (result.getData().getData() == null) {
                Log.d("SAF_pickDir_v2", "result.getData().getData() == null");
                throw new Throwable("SAF_pickDir_v2::result.getData().getData() == null");
            }
            Uri uri_dir = result.getData().getData();
            // fromTreeUri can return null, and that case is reported as an error instead of
            // passing null on.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(activity, uri_dir);
            if(pickedDir == null){
                throw new Throwable("SAF_pickDir_v2::pickedDir == null");
            }
            activity.grantUriPermission(activity.getPackageName(), uri_dir, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Taking the persistable grant keeps read/write access to the folder across app and
            // device restarts. If the grant cannot be taken, the SecurityException is caught below
            // and sent to errorConsumer, and successConsumer is not called.
            activity.getContentResolver().takePersistableUriPermission(uri_dir, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            successConsumer.accept(pickedDir);
        } catch (Throwable e) {
            try {
                errorConsumer.accept(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
