/*
 * Wraps the system document picker in an RxJava Maybe. pick adds a headless PickerFragment that
 * carries the emitter and the multiple flag. The fragment launches ACTION_OPEN_DOCUMENT from
 * onCreate, and onResult turns the returned Intent into a list of Uris and then removes the
 * fragment. The emitter field is the only link between the Maybe and the fragment, and it is set
 * before the fragment is committed.
 */
package com.vs.io.saf.v1;

import android.app.Activity;
import android.content.Intent;
import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * Picks documents with the system picker (ACTION_OPEN_DOCUMENT) and hands their Uris on. A
 * cancelled pick calls neither consumer. Clearing the CompositeDisposable drops a pending result.
 */
public class SAF_pickFilesRx {

    public static void start(FragmentActivity activity, CompositeDisposable disposable,
                             Consumer<Throwable> errorConsumer, Consumer<List<Uri>> successConsumer) {
        disposable.add(pick(activity, true).subscribe(successConsumer, errorConsumer));
    }

    /**
     * Nothing happens until subscription, and each subscription adds its own fragment and opens
     * its own picker.
     */
    static Maybe<List<Uri>> pick(FragmentActivity activity, boolean multiple) {
        return Maybe.create(emitter -> {
            PickerFragment fragment = new PickerFragment();
            Bundle args = new Bundle();
            args.putBoolean(PickerFragment.MULTIPLE, multiple);
            fragment.setArguments(args);
            // Must be set before commitNow, because commitNow runs onCreate synchronously, and
            // onCreate may already report a launch failure through the emitter.
            fragment.emitter = emitter;
            activity.getSupportFragmentManager().beginTransaction()
                    .add(fragment, PickerFragment.class.getName())
                    .commitNow();
        });
    }

    /**
     * Headless: it launches the picker once it is created and removes itself when the result is
     * in. Re-created after a configuration change it does not launch again; the result it then
     * receives has no subscriber left.
     */
    public static class PickerFragment extends Fragment {
        static final String MULTIPLE = "multiple";

        MaybeEmitter<List<Uri>> emitter;

        /**
         * Registered as a field initializer, because the Activity Result API requires registration
         * before the fragment is created.
         */
        private final ActivityResultLauncher<Intent> launcher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onResult);

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A saved state means re-creation; the picker from the first creation is still the
            // pending one, so it is not launched again.
            if (savedInstanceState == null) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, requireArguments().getBoolean(MULTIPLE));
                try {
                    launcher.launch(intent);
                } catch (Exception e) {
                    // The fragment is removed first, and tryOnError then reports the failure
                    // without throwing when the subscriber is already gone.
                    finish();
                    if (emitter != null) emitter.tryOnError(e);
                }
            }
        }

        private void onResult(@NonNull ActivityResult result) {
            // Removes the fragment before any early return, so it never outlives its result.
            finish();
            if (emitter == null || emitter.isDisposed()) return;
            List<Uri> uris = new ArrayList<>();
            Intent data = result.getData();
            if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                // With several selections the Uris arrive as ClipData items; a single pick arrives
                // only through getData.
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            // A cancelled pick (a non-OK result code) or a result with no Uris ends the Maybe
            // empty.
            if (uris.isEmpty()) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(uris);
            }
        }

        private void finish() {
            if (isAdded()) {
                // Uses commitAllowingStateLoss because the result can arrive after the activity
                // saved its state; the isAdded check skips a fragment that is already removed.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
