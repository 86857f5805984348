/*
 * The lock-screen contract that BaseActivity uses: it hosts the activity layout, receives
 * lifecycle, key and back events, and returns true when it has consumed one.
 */
package com.vs.lock;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

public interface ILock {
    void onPause();

    boolean onBackPressed();

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean isPinViewShowing();

    void changePinCode();

    void onResume() throws Exception;

    void showPinView();

    void setContentView(Activity activity, int layoutResId);

    void setBackColor(int backColor);

    View getView1();

    View getView2();
}
