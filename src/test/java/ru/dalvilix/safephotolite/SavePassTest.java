/*
 * Checks that the PIN store reports its default before any PIN is set, and that a stored PIN reads
 * back unchanged while the raw "pass" entry in the "app_preferences" shared preferences holds
 * something other than the PIN itself.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.vs.lock.SavePass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
