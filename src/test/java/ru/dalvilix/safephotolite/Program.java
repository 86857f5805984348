package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.Map;

import ru.dalvilix.safephotolite.dao.DatabaseDaoFactory;

import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;

/** Starts the program in its host as Robolectric does from the manifest, and works the PIN pad. */
public class Program {
    public final ActivityController<TotalActivity> controller;
    public final TotalActivity activity;

    private Program(ActivityController<TotalActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static Program start() {
        // A device starts each run in a new process; in the host these statics outlive a test.
        ReflectionHelpers.setStaticField(DatabaseDaoFactory.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Program a = new Program(Robolectric.buildActivity(TotalActivity.class).setup());
        a.idle();
        return a;
    }

    /** Starts the program and sets the PIN on its first launch; the gallery is then shown. */
    public static Program startUnlocked(String pin) {
        Program a = start();
        a.type(pin);
        a.type(pin);
        return a;
    }

    public void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    /** Types the digits on the pad and presses OK. */
    public void type(String pin) {
        int[] keys = {R.id.pass_tv_zero, R.id.pass_tv_one, R.id.pass_tv_two, R.id.pass_tv_three,
                R.id.pass_tv_four, R.id.pass_tv_five, R.id.pass_tv_six, R.id.pass_tv_seven,
                R.id.pass_tv_eight, R.id.pass_tv_nine};
        for (char c : pin.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
        activity.findViewById(R.id.pass_tv_empty_1).performClick();
        idle();
    }

    public boolean padShown() {
        return activity.findViewById(R.id.pin).getVisibility() == View.VISIBLE;
    }

    public String prompt() {
        return ((TextView) activity.findViewById(R.id.pass_tv_prompt)).getText().toString();
    }

    public IOFragment gallery() {
        return activity.getFragmentIO();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Drives the main looper and waits, up to 10 s of real time, for work on other threads. */
    public static void waitUntil(Check done) throws Exception {
        for (int i = 0; i < 100 && !ok(done); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(ok(done));
    }

    /** A check that reads a list the gallery's loader is still sorting counts as not yet done. */
    private static boolean ok(Check done) throws Exception {
        try {
            return done.ok();
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }
}
