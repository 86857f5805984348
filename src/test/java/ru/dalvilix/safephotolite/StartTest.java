/*
 * Covers the lock flow from the first start on: setting and confirming the PIN, asking for it at
 * later starts, and locking again after the background interval or on the lock button. It also
 * covers the FLAG_SECURE screenshot block and the default uncaught-exception handler. Each test
 * starts the program through Program and reads the pad's prompt and state from it.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.vs.lock.SavePass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchSetsThePinThenShowsTheGallery() {
        Program app = Program.start();
        assertTrue(app.padShown());
        assertEquals(app.activity.getString(R.string.pass_code_enter_new), app.prompt());

        // A confirmation that differs shows the wrong-try-again prompt; the next 1234 ends with
        // the pad closed and the gallery visible.
        app.type("1234");
        assertEquals(app.activity.getString(R.string.pass_code_confirm), app.prompt());
        app.type("4321");
        assertEquals(app.activity.getString(R.string.pass_code_wrong_try_again), app.prompt());
        app.type("1234");

        assertFalse(app.padShown());
        assertNotNull(app.gallery());
        assertTrue(app.gallery().isVisible());
    }

    @Test
    public void laterStartAsksForThePinAndRefusesAWrongOne() {
        // Sets PIN 1234 in an earlier start, so the second start asks for it and refuses 9999.
        Program.startUnlocked("1234");

        Program app = Program.start();
        assertTrue(app.padShown());
        assertEquals(app.activity.getString(R.string.pass_code_enter), app.prompt());
        app.type("9999");
        assertTrue(app.padShown());
        app.type("1234");
        assertFalse(app.padShown());
        assertTrue(app.gallery().isVisible());
    }

    @Test
    public void locksAfterTheIntervalInTheBackgroundAndOnTheLockButton() throws Exception {
        Program app = Program.startUnlocked("1234");
        // With the interval left unchanged, an immediate stop and resume does not lock.
        app.controller.pause().stop();
        app.controller.start().resume();
        app.idle();
        assertFalse(app.padShown());

        // A 1-second interval and a 1.1-second stop lock the pad on resume; the lock button then
        // locks it without any wait.
        SavePass.set_lock_interval(app.activity, 1);
        app.controller.pause().stop();
        Thread.sleep(1100);
        app.controller.start().resume();
        assertTrue(app.padShown());
        app.type("1234");
        assertFalse(app.padShown());

        app.activity.findViewById(R.id.dirs_passlock).performClick();
        app.idle();
        assertTrue(app.padShown());
    }

    @Test
    public void screenshotsAreBlockedUnlessAllowed() {
        Program app = Program.startUnlocked("1234");
        assertTrue(secure(app));

        app.activity.prefs.set_allow_screenshots(true);
        app = Program.start();
        assertFalse(secure(app));
    }

    @Test
    public void anUncaughtExceptionStillReachesTheHandlerInstalledBefore() throws Exception {
        // Installs a recording handler before the program starts, so any handler the program
        // installs at start comes after it. An exception thrown on a plain thread must still reach
        // the recorder. The earlier handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            Program.startUnlocked("1234");
            IllegalStateException boom = new IllegalStateException("boom");
            Thread worker = new Thread(() -> {
                throw boom;
            });
            worker.start();
            worker.join();
            assertTrue(seen.contains(boom));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static boolean secure(Program app) {
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
