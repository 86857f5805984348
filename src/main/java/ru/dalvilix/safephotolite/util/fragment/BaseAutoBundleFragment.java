/*
 * Gives screens a fixed lifecycle frame: onCreateView inflates layout() into mView, the Android
 * callbacks call init, resume, pause and destroy, and any exception from them goes to error
 * instead of propagating. Fields annotated @BundleArgument are found by reflection. They are
 * written into the saved-state Bundle in onSaveInstanceState and read back in onCreate on
 * re-creation, so they hold their values before init runs in onViewCreated.
 */
package ru.dalvilix.safephotolite.util.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.ajalt.autobundle.BundleArgument;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.dalvilix.safephotolite.base._IError;

/**
 * Base of the screens: inflates layout(), runs init/resume/pause/destroy from the lifecycle with
 * their errors sent to the screen's _IError, and keeps the fields marked @BundleArgument across
 * re-creation.
 */
public abstract class BaseAutoBundleFragment<C> extends Fragment {

    protected View mView;
    /**
     * Set in onAttach and null again after onDetach.
     */
    protected Context mContext;

    protected abstract int layout();

    protected abstract void init() throws Exception;

    protected abstract void resume() throws Exception;

    protected abstract void pause() throws Exception;

    protected abstract void destroy() throws Exception;

    protected String TAG() {
        return getClass().getSimpleName();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on re-creation; on first creation the fields keep whatever the subclass set.
        if (savedInstanceState != null) {
            try {
                restoreArguments(savedInstanceState);
            } catch (Exception e) {
                error(e);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(layout(), container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Runs each time a view is created, including when the fragment comes back from the
            // back stack with a new view.
            init();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            resume();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            pause();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            destroy();
        } catch (Exception e) {
            error(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            saveArguments(outState);
        } catch (Exception e) {
            error(e);
        }
    }

    private void error(Exception e) {
        // A screen implementing _IError gets the exception; any other screen only logs it.
        if (this instanceof _IError) {
            ((_IError) this).e(e);
        } else {
            Log.e(TAG(), "", e);
        }
    }

    private List<Field> bundleFields() {
        List<Field> fields = new ArrayList<>();
        // Walks from the concrete class up to, but not including, this base, so annotated fields
        // in subclasses at every level are found.
        for (Class<?> c = getClass(); c != null && c != BaseAutoBundleFragment.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(BundleArgument.class)) {
                    // Opened so private fields can be read and written.
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private void saveArguments(Bundle out) throws Exception {
        for (Field f : bundleFields()) {
            Class<?> type = f.getType();
            // Only int, String and List fields are handled; any other type throws, and the
            // remaining fields are then not saved.
            if (type == int.class) {
                out.putInt(f.getName(), f.getInt(this));
            } else if (type == String.class) {
                out.putString(f.getName(), (String) f.get(this));
            } else if (List.class.isAssignableFrom(type)) {
                // List<Long> is the only list type marked.
                List<?> list = (List<?>) f.get(this);
                // A null list is not saved, so restore finds no key and leaves the field as
                // initialised.
                if (list == null) continue;
                long[] values = new long[list.size()];
                // Each element is unboxed as Long; a null or non-Long element throws and stops the
                // save.
                for (int i = 0; i < values.length; i++) values[i] = (Long) list.get(i);
                out.putLongArray(f.getName(), values);
            } else {
                throw new IllegalStateException("@BundleArgument type not handled: " + f);
            }
        }
    }

    private void restoreArguments(Bundle in) throws Exception {
        for (Field f : bundleFields()) {
            // A missing key leaves the field as it is.
            if (!in.containsKey(f.getName())) continue;
            Class<?> type = f.getType();
            if (type == int.class) {
                f.setInt(this, in.getInt(f.getName()));
            } else if (type == String.class) {
                f.set(this, in.getString(f.getName()));
            } else if (List.class.isAssignableFrom(type)) {
                // Always restored as a new ArrayList, whatever list class was saved.
                List<Long> list = new ArrayList<>();
                for (long v : in.getLongArray(f.getName())) list.add(v);
                f.set(this, list);
            } else {
                throw new IllegalStateException("@BundleArgument type not handled: " + f);
            }
        }
    }
}
