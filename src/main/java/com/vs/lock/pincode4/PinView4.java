/*
 * Runs a four-digit PIN lock screen laid over an activity's own content, which sits in the
 * childView container. The constructor binds the ten digit buttons and the delete button to
 * onClick and looks up the four indicator circles. onClick collects digits in lsPass and lights
 * one circle per digit. At four digits, handleChangePass takes the entry while a PIN change is
 * running; otherwise it is compared with callback.getPass. onPause stores a pause time and
 * onResume uses it with the saved lock interval to decide whether to show the PIN screen. lsPass,
 * mPinViewShowing and changePass are shared by the input, the delayed hide and these lifecycle
 * hooks.
 */
package com.vs.lock.pincode4;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vs.dialog.DlgError;
import com.vs.lock.ILock;
import com.vs.lock.R;
import com.vs.lock.SavePass;

import java.util.ArrayList;

/**
 * Must be created after the activity has inflated the layout from getBaseActivityLayoutResId,
 * because the constructor looks up its views there.
 */
public class PinView4 implements  View.OnClickListener, ILock {

    private static final String TAG = "PinView4";
    /**
     * Digits entered so far, one string per digit, never more than four; it is cleared after every
     * finished attempt.
     */
    private ArrayList<String> lsPass = null;
    private ImageView circle1, circle2, circle3, circle4;
    private Activity baseActivity;
    private PinView_Callback callback;
    /**
     * Set true by showPinView and set false only when the delayed hide runs; onResume reads it to
     * show the screen again.
     */
    private boolean mPinViewShowing = false;
    private ChangePass changePass;

    public static int getBaseActivityLayoutResId() {
        return R.layout.pass_pin_view_4_activity_base;
    }

    @Override
    public void onClick(View view) {
        try {

            // если четыре пароль уже введен ждем

            int size = lsPass.size();
            // Once four digits are in, every tap, delete included, is ignored until a shake
            // animation, a delayed reset or a hide clears the list.
            if (size >= 4)
                return;

            // Delete removes the last digit and empties its circle; with no digits entered it does
            // nothing.
            if (view.getId() == R.id.pass_tv_del) {
                if (size == 1) {
                    lsPass.remove(0);
                    circle1.setImageResource(R.drawable.pin_circle_empty);
                } else if (size == 2) {
                    lsPass.remove(1);
                    circle2.setImageResource(R.drawable.pin_circle_empty);
                } else if (size == 3) {
                    lsPass.remove(2);
                    circle3.setImageResource(R.drawable.pin_circle_empty);
                }
                return;
            } else if (view.getId() == R.id.pass_tv_one)
                lsPass.add("1");
            else if (view.getId() == R.id.pass_tv_two)
                lsPass.add("2");
            else if (view.getId() == R.id.pass_tv_three)
                lsPass.add("3");
            else if (view.getId() == R.id.pass_tv_four)
                lsPass.add("4");
            else if (view.getId() == R.id.pass_tv_five)
                lsPass.add("5");
            else if (view.getId() == R.id.pass_tv_six)
                lsPass.add("6");
            else if (view.getId() == R.id.pass_tv_seven)
                lsPass.add("7");
            else if (view.getId() == R.id.pass_tv_eight)
                lsPass.add("8");
            else if (view.getId() == R.id.pass_tv_nine)
                lsPass.add("9");
            else if (view.getId() == R.id.pass_tv_zero)
                lsPass.add("0");

            // The fourth circle is not lit here: a matching code lights it before hiding, while a
            // wrong code turns all circles red.
            size = lsPass.size();
            if (size == 1) {
                circle1.setImageResource(R.drawable.pin_circle_white);
            } else if (size == 2) {
                circle2.setImageResource(R.drawable.pin_circle_white);
            } else if (size == 3) {
                circle3.setImageResource(R.drawable.pin_circle_white);
            } else if (size == 4) {

                // For example, taps on 1, 9, 0, 5 give "1905".
                String passC = lsPass.get(0) + lsPass.get(1) + lsPass.get(2) + lsPass.get(3);

                // In change mode the entry is never checked against the current PIN; it is
                // consumed as the new code or as its confirmation.
                if (handleChangePass(passC)) return;

                if (callback.getPass().equals(passC)) {
                    circle4.setImageResource(R.drawable.pin_circle_white);
                    hidePinView();
                    callback.okPass();
                } else {
                    onWrongPass();
                    callback.badPass();
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    /**
     * Returns false when no change is running, so onClick goes on to the normal check. Otherwise
     * it always returns true. The first entry is stored. A second entry that matches is saved and
     * enabled. A mismatch keeps the first code, so the user retries only the confirmation.
     */
    private boolean handleChangePass(String passC) {
        if (!changePass.isOn()) {
            return false;
        }

        if (changePass.is1st()) {
            changePass.setPass(passC);
            circle4.setImageResource(R.drawable.pin_circle_white);
            // The 500 ms delay leaves the fourth circle visible; meanwhile lsPass still holds four
            // digits, so taps are ignored.
            new Handler().postDelayed(() -> {
                circlesAllEmpty();
                lsPass.clear();
                setPrompt(R.string.pin_code_confirm);
            }, 500);
        } else {
            if (passC.equals(changePass.getPass())) {
                circle4.setImageResource(R.drawable.pin_circle_white);
                new Handler().postDelayed(() -> {
                    try {
                        // hidePinView defers its own work by another 500 ms, so the toast, the
                        // save and callback.newPass all run before the screen actually hides and
                        // change mode is switched off.
                        hidePinView();
                        Toast.makeText(baseActivity, baseActivity.getString(R.string.pin_code_changed), Toast.LENGTH_SHORT).show();
                        SavePass.set_pass(baseActivity, passC);
                        SavePass.set_pass_enabled(baseActivity, true);
                        callback.newPass(passC);
                    } catch (Exception ex) {
                        Log.e(TAG, "", ex);
                        DlgError.show(baseActivity, ex.getMessage(), null);
                    }
                }, 500);
            } else {
                setPrompt(R.string.pin_code_wrong_try_again);
                onWrongPass();
            }
        }
        return true;
    }

    /**
     * Turns every circle red and shakes the circle container sideways for one second; translationX
     * steps are in pixels. Input reopens only when the animation ends and the digits are cleared.
     */
    @SuppressLint("ResourceAsColor") private void onWrongPass() {
        circlesAllRed();

        ObjectAnimator objectAnimator = ObjectAnimator
                .ofFloat(baseActivity.findViewById(R.id.container_circles), "translationX",
                new float[] {0, 25, -25, 25, -25, 15, -15, 6, -6, 0})
                .setDuration(1000);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {

            }
            @Override public void onAnimationEnd(Animator animator) {
                circlesAllEmpty();
                lsPass.clear();
            }
            @Override public void onAnimationCancel(Animator animator) {

            }
            @Override public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.start();
    }

    private void circlesAllEmpty() {
        circle1.setImageResource(R.drawable.pin_circle_empty);
        circle2.setImageResource(R.drawable.pin_circle_empty);
        circle3.setImageResource(R.drawable.pin_circle_empty);
        circle4.setImageResource(R.drawable.pin_circle_empty);
    }

    private void circlesAllRed() {
        circle1.setImageResource(R.drawable.pin_circle_red);
        circle2.setImageResource(R.drawable.pin_circle_red);
        circle3.setImageResource(R.drawable.pin_circle_red);
        circle4.setImageResource(R.drawable.pin_circle_red);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mPinViewShowing) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return false;
    }

    public PinView4(Activity activity, PinView_Callback callback) {

        if (SavePass.get_pass_enabled(activity)) {
            // FLAG_SECURE makes the system treat the window content as secure, blocking
            // screenshots; it is added only if a PIN was enabled when this object was built.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        baseActivity = activity;
        this.callback = callback;

        lsPass = new ArrayList<  >();

        changePass = new ChangePass();

        int[] arrTvId = new int[] {
                R.id.pass_tv_one, R.id.pass_tv_two, R.id.pass_tv_three,
                R.id.pass_tv_four, R.id.pass_tv_five, R.id.pass_tv_six,
                R.id.pass_tv_seven, R.id.pass_tv_eight, R.id.pass_tv_nine,
                R.id.pass_tv_zero,
                R.id.pass_tv_del
        };
        for (int id : arrTvId) {
            // findViewById must find each id in the activity's current layout, or
            // setOnClickListener fails on null.
            baseActivity.findViewById(id).setOnClickListener(this);
        }

        circle1 = baseActivity.findViewById(R.id.pass_circle_1);
        circle2 = baseActivity.findViewById(R.id.pass_circle_2);
        circle3 = baseActivity.findViewById(R.id.pass_circle_3);
        circle4 = baseActivity.findViewById(R.id.pass_circle_4);
    }

    @Override public void setBackColor(int color) {
        baseActivity.findViewById(R.id.pin).setBackgroundColor(color);
    }

    public void setPrompt(int promptResId) {
        ((TextView) baseActivity.findViewById(R.id.pass_tv_prompt)).setText(promptResId);
    }

    public void setAppNameC(String appName) {
        ((TextView) baseActivity.findViewById(R.id.pass_tv_app_name_c)).setText(appName);
    }

    @Override
    public void setContentView(Activity activity, int resId) {
        Log.d(TAG, "setContentView: ");
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The inflated layout becomes the protected content that is hidden while the PIN screen
        // shows.
        inflater.inflate(resId, (LinearLayout) activity.findViewById(R.id.childView));
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");

        // With no PIN enabled, pausing neither records a time nor hides anything.
        if (!SavePass.get_pass_enabled(baseActivity)) return;

        if (!isPinViewShowing()) {
            // While the PIN screen is up, the time stays at the 0 written by showPinView, so the
            // next resume always locks.
            SavePass.set_on_pause_time(baseActivity, System.currentTimeMillis());
        }

        if (baseActivity.getActionBar() != null) baseActivity.getActionBar().hide();
        // Content and action bar are hidden so the app's content is not shown while paused.
        baseActivity.findViewById(R.id.childView).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");

        // Three outcomes: no PIN enabled hides; a screen already showing or an expired interval
        // shows plain entry, cancelling any change in progress; otherwise it hides.
        if (!SavePass.get_pass_enabled(baseActivity)) {
            hidePinView();
        }
        else if (mPinViewShowing || isNonpassPeriodEnded(baseActivity)) {
            changePass.setOn(false);
            showPinView();
        } else {
            hidePinView();
        }
    }

    @Override
    public boolean onBackPressed() {
        // During a change, back cancels it, because hidePinView switches change mode off after its
        // delay, and the press is consumed; otherwise false lets the caller decide.
        if (changePass.isOn()) {
            hidePinView(); return true;
        }
        return false;
    }

    @Override
    public void changePinCode() {
        // Turning change mode on first lets showPinView skip the enabled check and show the "enter
        // new" prompt.
        changePass.setOn(true);
        showPinView();
    }

    @Override
    public void showPinView() {
        Log.d(TAG, "showPinView: ");

        if (!changePass.isOn() && !SavePass.get_pass_enabled(baseActivity)) return;

        circlesAllEmpty();
        lsPass.clear();

        // Change mode on its first step asks for a new code, on its second step asks for
        // confirmation, and outside change mode asks for the current code.
        setPrompt(
                changePass.isOn() ? (changePass.is1st()) ? R.string.pin_code_enter_new : R.string.pin_code_confirm : R.string.pin_code_enter
        );

        baseActivity.findViewById(R.id.pin).setVisibility(View.VISIBLE);
        baseActivity.findViewById(R.id.childView).setVisibility(View.INVISIBLE);
        mPinViewShowing = true;

        // нет неохраняемого периода когда открыт лок экран
        SavePass.set_on_pause_time(baseActivity, 0);

        // Hides any soft keyboard opened by the content underneath the PIN screen.
        KeyboardUtil.hideKeyboard(baseActivity);
    }

    /**
     * getPass supplies the stored PIN that entries are compared with; okPass and badPass follow a
     * normal check; newPass follows a confirmed change once it has been saved through SavePass.
     */
    public interface PinView_Callback {
        String getPass();
        void okPass();
        void badPass();
        void newPass(String newPass);
    }

    @Override
    public View getView1() {
        return baseActivity.findViewById(R.id.pass_circle_container);
    }
    @Override
    public View getView2() {
        return baseActivity.findViewById(R.id.pass_1234567890_container);
    }
    @Override
    public boolean isPinViewShowing() {
        return mPinViewShowing;
    }

    /**
     * All effects are deferred by 500 ms, and mPinViewShowing stays true until then, so a resume
     * within that window shows the PIN screen again.
     */
    private void hidePinView() {
        Log.d(TAG, "hidePinView: ");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                baseActivity.findViewById(R.id.childView).setVisibility(View.VISIBLE);
                baseActivity.findViewById(R.id.pin).setVisibility(View.INVISIBLE);
                if (baseActivity.getActionBar() != null) baseActivity.getActionBar().show();
                mPinViewShowing = false;
                circlesAllEmpty();
                lsPass.clear();
                changePass.setOn(false);
            }
        }, 500);
    }

    /**
     * Compares the milliseconds since the stored pause time with the lock interval, converted from
     * seconds. Example: an interval of 30 s and a resume 45000 ms after pausing give 45000 >
     * 30000, true, so the screen locks. An elapsed time exactly equal to the interval does not
     * lock. A pause time of 0 makes the elapsed value the whole clock reading, which exceeds any
     * usual interval.
     */
    public boolean isNonpassPeriodEnded(Context context) {
        Log.d(TAG, "isNonpassPeriodEnded: ");

        int LockIntervalSeconds = SavePass.get_lock_interval(context);
        long onPauseTime = SavePass.get_on_pause_time(context);
        Log.d(TAG, "isNonpassPeriodEnded: LockIntervalSeconds = " + LockIntervalSeconds);
        Log.d(TAG, "isNonpassPeriodEnded: System.currentTimeMillis() - onPauseTime = " + (System.currentTimeMillis() - onPauseTime));
        return (System.currentTimeMillis() - onPauseTime) > (LockIntervalSeconds * 1000);
    }
}
