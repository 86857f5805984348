package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import com.vs.lock.SavePass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// MyApplication does not compile yet: a plain Application hosts the test.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavePassTest {

    @Test
    public void storesAndReadsBackThePin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(SavePass.DEFAULT_PASS, SavePass.get_pass(context));

        SavePass.set_pass(context, "2580");

        assertNotEquals("2580", context.getSharedPreferences("app_preferences", 0).getString("pass", null));
        assertEquals("2580", SavePass.get_pass(context));
    }
}
