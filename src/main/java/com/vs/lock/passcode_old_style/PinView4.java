/*
 * Drives a PIN lock screen drawn over an activity's own content. Digit and delete buttons build
 * the entry in lsPass, and four circle images plus a dots image mirror its length. The confirm
 * button either checks the entry against the callback's passcode or, while a change is in
 * progress, runs the enter-then-confirm flow held in ChangePass. The activity calls onPause and
 * onResume, which use SavePass's stored pause time and lock interval to decide whether the lock
 * shows again. Showing is immediate, but hiding and resetting the entry run 500 ms later on a
 * Handler, so mPinViewShowing stays true until then.
 */
package com.vs.lock.passcode_old_style;

import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import java.util.List;

/**
 * The constructor registers this object as the click listener of all twelve keypad buttons, so one
 * onClick serves digits, delete and confirm.
 */
public class PinView4 implements View.OnClickListener, ILock {

    private static final String TAG = PinView4.class.getSimpleName();

    private final Activity baseActivity;
    private final PinView_Callback callback;
    /**
     * Entered digits, one single-character string each, in entry order. Entries beyond four are
     * kept and shown only through the dots image.
     */
    private final List<String> lsPass;
    private final ChangePass changePass;
    private final ImageView circle1;
    private final ImageView circle2;
    private final ImageView circle3;
    private final ImageView circle4;
    /**
     * Made visible once more than four digits are entered, standing for every digit past the
     * fourth.
     */
    private final ImageView dots3;
    /**
     * Set by showPinView and cleared only inside the delayed hide runnable.
     */
    public boolean mPinViewShowing;


    @Override
    public void onClick(final View view) {
        // Any throwable from view lookups or callbacks is logged and not rethrown.
        try {
            final int size = lsPass.size();
            if (view.getId() == R.id.pass_tv_del) {
                // size is the count before removal, so size 1 clears circle1 and size 4 clears circle4.
                if (size > 0) {
                    lsPass.remove(size - 1);
                    // Removing from five or fewer digits leaves at most four, so the dots are
                    // hidden. From six the dots stay, since five digits still exceed four.
                    if (size < 6) {
                        dots3.setVisibility(View.INVISIBLE);
                    }
                    if (size == 1) {
                        circle1.setImageResource(R.drawable.pin_circle_invisible);
                    } else if (size == 2) {
                        circle2.setImageResource(R.drawable.pin_circle_invisible);
                    } else if (size == 3) {
                        circle3.setImageResource(R.drawable.pin_circle_invisible);
                    } else if (size == 4) {
                        circle4.setImageResource(R.drawable.pin_circle_invisible);
                    }
                }
                return;
            }
            // The confirm button joins the digits into one string, e.g. ["1","9","0","4"] gives
            // "1904". A change in progress takes priority over the normal check.
            if (view.getId() == R.id.pass_tv_empty_1) {
                String pass = "";
                for (final String item : lsPass) {
                    pass += item;
                }

                if (handleChangePass(pass))
                    return;

                // On a match the lock hides after its delay while okPass runs at once. On a
                // mismatch the shake starts before badPass is called.
                if (callback.getPass().equals(pass)) {
                    hidePinView();
                    callback.okPass();
                } else {
                    onWrongPass();
                    callback.badPass();
                }
                return;
            }
            if (view.getId() == R.id.pass_tv_one) {
                lsPass.add("1");
            } else if (view.getId() == R.id.pass_tv_two) {
                lsPass.add("2");
            } else if (view.getId() == R.id.pass_tv_three) {
                lsPass.add("3");
            } else if (view.getId() == R.id.pass_tv_four) {
                lsPass.add("4");
            } else if (view.getId() == R.id.pass_tv_five) {
                lsPass.add("5");
            } else if (view.getId() == R.id.pass_tv_six) {
                lsPass.add("6");
            } else if (view.getId() == R.id.pass_tv_seven) {
                lsPass.add("7");
            } else if (view.getId() == R.id.pass_tv_eight) {
                lsPass.add("8");
            } else if (view.getId() == R.id.pass_tv_nine) {
                lsPass.add("9");
            } else if (view.getId() == R.id.pass_tv_zero) {
                lsPass.add("0");
            }
            // Only the circle for the new length is lit, so earlier circles keep their image. Any
            // length above four repaints the dots in white, which also undoes a red wrong-entry
            // display.
            final int newSize = lsPass.size();
            if (newSize == 1) {
                circle1.setImageResource(R.drawable.pin_circle_white);
            } else if (newSize == 2) {
                circle2.setImageResource(R.drawable.pin_circle_white);
            } else if (newSize == 3) {
                circle3.setImageResource(R.drawable.pin_circle_white);
            } else if (newSize == 4) {
                circle4.setImageResource(R.drawable.pin_circle_white);
            } else if (newSize > 4) {
                dots3.setImageResource(R.drawable.pass_dots_3_white);
                dots3.setVisibility(View.VISIBLE);
            }

        } catch (final Throwable e) {
            Log.e(TAG, "", e);
        }
    }


    /**
     * Returns true whenever a change is in progress, so the caller skips the normal check, and
     * false otherwise.
     */
    private boolean handleChangePass(final String pass) {
        // Смена кода
        if (changePass.isOn()) {
            // First step: store the entry, which may be any length, light circle4, and after 500
            // ms clear the entry and ask for confirmation in the second color.
            if (changePass.is1st()) {
                changePass.setPass(pass);
                circle4.setImageResource(R.drawable.pin_circle_white);
                // new Handler() binds to the calling thread's looper, here the UI thread that
                // delivered the click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        circlesAllEmpty();
                        lsPass.clear();
                        setPrompt(R.string.pass_code_confirm, ChangePass._2ndColor);
                    }
                }, 500);
            }
            else {
                // hidePinView adds its own 500 ms delay, so on a matching confirmation the lock
                // disappears about a second after the tap. The save through SavePass, enabling the
                // lock, and newPass all run in the first delayed step, and any error there is
                // shown in an error dialog.
                if (pass.equals(changePass.getPass())) {
                    circle4.setImageResource(R.drawable.pin_circle_white);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                hidePinView();
                                Toast.makeText(baseActivity, baseActivity.getString(R.string.pass_code_changed), Toast.LENGTH_SHORT).show();
                                SavePass.set_pass(baseActivity, pass);
                                SavePass.set_pass_enabled(baseActivity, true);
                                callback.newPass(pass);
                            } catch (final Exception e) {
                                Log.e(TAG, "", e);
                                DlgError.show(baseActivity, e.getMessage(), null);
                            }
                        }
                    }, 500);
                }
                //
                // Pass wrong (changing pass)
                else {
                    // A mismatch keeps the first entry, so only the confirmation is retried.
                    setPrompt(R.string.pass_code_wrong_try_again, ChangePass._2ndColor);
                    onWrongPass();
                }
            }

            return true;
        }
        return false;
    }


    /**
     * Paints the entered circles red, then shakes the circle row for 1000 ms through translationX
     * keyframes. The entry is cleared only when the animation ends, so digits typed during the
     * shake are dropped with it.
     */
    private void onWrongPass() {
        circlesAllRed();
        final ObjectAnimator anim = ObjectAnimator.ofFloat(baseActivity.findViewById(R.id.container_circles), "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0)
                .setDuration(1000);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
            }


            @Override
            public void onAnimationEnd(final Animator animator) {
                circlesAllEmpty();
                lsPass.clear();
            }


            @Override
            public void onAnimationCancel(final Animator animator) {
            }


            @Override
            public void onAnimationRepeat(final Animator animator) {
            }
        });
        anim.start();
    }


    private void circlesAllEmpty() {
        circle1.setImageResource(R.drawable.pin_circle_invisible);
        circle2.setImageResource(R.drawable.pin_circle_invisible);
        circle3.setImageResource(R.drawable.pin_circle_invisible);
        circle4.setImageResource(R.drawable.pin_circle_invisible);
        dots3.setVisibility(View.INVISIBLE);
    }


    /**
     * Reddens one circle per entered digit, e.g. size 2 reddens circle1 and circle2. An empty
     * entry reddens all four circles and the dots image, but the dots keep whatever visibility
     * they had.
     */
    private void circlesAllRed() {
        final int size = lsPass.size();
        if (size == 0) {
            circle1.setImageResource(R.drawable.pin_circle_red);
            circle2.setImageResource(R.drawable.pin_circle_red);
            circle3.setImageResource(R.drawable.pin_circle_red);
            circle4.setImageResource(R.drawable.pin_circle_red);
            dots3.setImageResource(R.drawable.pass_dots_3_red);
        } else {
            if (size > 0) {
                circle1.setImageResource(R.drawable.pin_circle_red);
            }
            if (size > 1) {
                circle2.setImageResource(R.drawable.pin_circle_red);
            }
            if (size > 2) {
                circle3.setImageResource(R.drawable.pin_circle_red);
            }
            if (size > 3) {
                circle4.setImageResource(R.drawable.pin_circle_red);
            }
            if (size > 4) {
                dots3.setImageResource(R.drawable.pass_dots_3_red);
            }
        }
    }


    /**
     * Reports the menu key as handled only while the lock is showing. Every other key, and any key
     * while the lock is hidden, is left to the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mPinViewShowing && (keyCode == KeyEvent.KEYCODE_MENU);
    }


    /**
     * The activity's layout must already contain every keypad, circle and container id, because
     * they are looked up and given listeners right here.
     */
    public PinView4(final Activity baseActivity, final PinView_Callback callback) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It is added
        // only if the lock is enabled when this object is built.
        if (SavePass.get_pass_enabled(baseActivity)) {
            baseActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        this.baseActivity = baseActivity;
        this.callback = callback;
        lsPass = new ArrayList<>();
        changePass = new ChangePass();
        int[] ids = new int[]{
                R.id.pass_tv_one, R.id.pass_tv_two, R.id.pass_tv_three,
                R.id.pass_tv_four, R.id.pass_tv_five, R.id.pass_tv_six,
                R.id.pass_tv_seven, R.id.pass_tv_eight, R.id.pass_tv_nine,
                R.id.pass_tv_zero,
                R.id.pass_tv_del, R.id.pass_tv_empty_1};

        for (int id : ids) {
            this.baseActivity.findViewById(id).setOnClickListener(this);
        }

        circle1 = this.baseActivity.findViewById(R.id.pass_circle_1);
        circle2 = this.baseActivity.findViewById(R.id.pass_circle_2);
        circle3 = this.baseActivity.findViewById(R.id.pass_circle_3);
        circle4 = this.baseActivity.findViewById(R.id.pass_circle_4);
        dots3 = this.baseActivity.findViewById(R.id.pass_dots_3);
    }


    @Override
    public void setBackColor(final int backColor) {
        baseActivity.findViewById(R.id.pin).setBackgroundColor(backColor);
    }


    public void setPrompt(final int prompt_res, final int color) {
        final TextView tv_prompt = baseActivity.findViewById(R.id.pass_tv_prompt);
        tv_prompt.setText(prompt_res);
        tv_prompt.setTextColor(color);
    }


    public void setAppNameC(final String app_name) {
        final TextView tv = baseActivity.findViewById(R.id.pass_tv_app_name_c);
        tv.setText(app_name);
    }


    @Override
    public void setContentView(final Activity activity, final int res_id) {
        Log.d(TAG, "setContentView: ");
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(res_id, (LinearLayout) activity.findViewById(R.id.childView));
    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        // A disabled lock leaves the screen untouched on pause.
        if ( ! SavePass.get_pass_enabled(baseActivity)) {
            return;
        }

        // showPinView zeroes the pause time, so pausing while locked leaves it at zero and the
        // next resume shows the lock again.
        if (!isPinViewShowing()) {
            SavePass.set_on_pause_time(baseActivity, System.currentTimeMillis());
        }

        if (baseActivity.getActionBar() != null) {
            baseActivity.getActionBar().hide();
        }
        baseActivity.findViewById(R.id.childView).setVisibility(View.INVISIBLE);
    }


    @Override
    public void onResume() throws Exception {
        Log.d(TAG, "onResume: ");
        final boolean get_pass_enabled = SavePass.get_pass_enabled(baseActivity);
        final String pass = SavePass.get_pass(baseActivity);
        if (!get_pass_enabled) {
            hidePinView();
        } else if (pass == null || pass.isEmpty() || pass.equals(SavePass.DEFAULT_PASS)) {
            changePinCode();
        } else if (mPinViewShowing || isNonpassPeriodEnded(baseActivity)) {
            // Cancelling here drops any half-done change along with its first entry.
            changePass.setOn(false);
            showPinView();
        } else {
            hidePinView();
        }
    }


    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        if (changePass.isOn()) {
            Log.d(TAG, "onBackPressed: changePass.isOn()");
            hidePinView();
            return true;
        }
        return false;
    }


    @Override
    public void changePinCode() {
        // setOn(true) keeps any stored first entry, so calling this mid-change resumes at the
        // confirmation prompt that showPinView then chooses.
        changePass.setOn(true);
        showPinView();
    }


    @Override
    public void showPinView() {
        Log.d(TAG, "showPinView: ");
        // Outside a change, the lock is shown only when it is enabled.
        if (!changePass.isOn() && !SavePass.get_pass_enabled(baseActivity)) {
            return;
        }
        circlesAllEmpty();
        lsPass.clear();
        // The prompt is normal entry in the first color, new-code entry for a change's first step,
        // or confirmation in the second color for its second step.
        int resPrompt = R.string.pass_code_enter;
        int color = ChangePass._1stColor;
        if (changePass.isOn()) {
            if (changePass.is1st()) {
                resPrompt = R.string.pass_code_enter_new;
            } else {
                resPrompt = R.string.pass_code_confirm;
                color = ChangePass._2ndColor;
            }
        }
        setPrompt(resPrompt, color);

        baseActivity.findViewById(R.id.pin).setVisibility(View.VISIBLE);
        baseActivity.findViewById(R.id.childView).setVisibility(View.INVISIBLE);

        mPinViewShowing = true;
        // With the pause time at zero, the elapsed time is the whole current clock value, which
        // exceeds any interval until onPause records a real time.
        SavePass.set_on_pause_time(baseActivity, 0);
        KeyboardUtil.hideKeyboard(baseActivity);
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
     * Everything is done after 500 ms. Until then mPinViewShowing stays true, onResume treats the
     * lock as up, and keypad taps still reach onClick.
     */
    private void hidePinView() {
        Log.d(TAG, "hidePinView: ");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                baseActivity.findViewById(R.id.childView).setVisibility(View.VISIBLE);
                baseActivity.findViewById(R.id.pin).setVisibility(View.INVISIBLE);
                if (baseActivity.getActionBar() != null) {
                    baseActivity.getActionBar().show();
                }

                mPinViewShowing = false;
                circlesAllEmpty();
                lsPass.clear();
                // Ends any change, which also clears ChangePass's stored first entry.
                changePass.setOn(false);
            }
        }, 500);
    }


    /**
     * Implemented by the host. getPass supplies the code an entry must equal, okPass and badPass
     * report a normal check, and newPass receives a code once a completed change has been saved.
     */
    public interface PinView_Callback {
        String getPass();


        void okPass();


        void badPass();


        void newPass(String pass);
    }


    public static int getBaseActivityLayoutResId() {
        return R.layout.pass_pin_view_n_activity_base;
    }


    /**
     * True when more than the lock interval, stored in seconds, has passed since the recorded
     * pause. For an interval of 30, a pause 31000 ms ago gives 31000 > 30000, so the lock shows,
     * while exactly 30000 ms does not.
     */
    public boolean isNonpassPeriodEnded(Context context) {
        Log.d(TAG, "isNonpassPeriodEnded: ");
        int LockIntervalSeconds = SavePass.get_lock_interval(context);
        long onPauseTime = SavePass.get_on_pause_time(context);
        Log.d(TAG, "isNonpassPeriodEnded: LockIntervalSeconds = " + LockIntervalSeconds);
        Log.d(TAG, "isNonpassPeriodEnded: System.currentTimeMillis() - onPauseTime = " + (System.currentTimeMillis() - onPauseTime));

        return System.currentTimeMillis() - onPauseTime > LockIntervalSeconds * 1000;
    }
}
