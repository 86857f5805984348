/*
 * Default debug logging tagged with the implementing class's simple name; any failure is printed,
 * never thrown.
 */
package ru.dalvilix.safephotolite.util.log;

import android.util.Log;

public interface ILoggable {
    default public  void d(String s) {
        try {
            Log.d(this.getClass().getSimpleName(), s);
        }


        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

}
