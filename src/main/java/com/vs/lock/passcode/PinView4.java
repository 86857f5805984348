/*
 * Runs a PIN lock screen drawn over the host activity's content. Digit buttons fill lsPass, four
 * circles plus a dots image show how many digits are entered, and the pass_tv_empty_1 button
 * submits the joined digits. A submission goes either to the two-step change flow in changePass or
 * is compared with callback.getPass(), which leads to okPass or badPass. onPause records when the
 * app left. onResume shows the PIN view again once the stored lock interval has run out, and
 * forces a change when no real PIN is stored. Hiding always happens 500 ms later and also clears
 * the entry and any change.
 */
package com.vs.lock.passcode;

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

public class PinView4 implements View.OnClickListener,
        ILock
{
    /**
     * Hooks to the host. getPass supplies the PIN to check against, and okPass or badPass reports
     * the result of a check. newPass receives the PIN after a confirmed change, once it has
     * already been written to SavePass.
     */
    public interface PinView_Callback
    {
        void okPass();
        void badPass();
        void newPass(String new_pass);
        String getPass();
    }

    private static final String TAG = "PinView4";
    /**
     * circle1 to circle4 show the first four digits, and dots3 stands for every digit beyond the
     * fourth.
     */
    private ImageView circle1, circle2, circle3, circle4, dots3;
    private ChangePass changePass;
    private Activity baseActivity;
    /**
     * Holds the digits typed so far, one single-character string per press, with no upper limit on
     * length.
     */
    private List<String> lsPass;
    private PinView_Callback callback;
    /**
     * Set to true by showPinView and back to false only when the delayed hide runs. onPause,
     * onResume and onKeyUp read it.
     */
    public boolean mPinViewShowing;

    /**
     * Removes a digit, submits the entry, or adds a digit, depending on the clicked id, then
     * updates the indicator for the new length. Any Throwable is logged and goes no further, so a
     * failed press simply has no effect.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            int count = lsPass.size();

            if (v.getId() == R.id.pass_tv_del)
            {
                // Pressing delete with nothing entered does nothing.
                if (count > 0)
                {
                    lsPass.remove(count - 1);

                    // count is the length before removal, so the circle cleared is the one for the
                    // removed position: with 3 digits, circle3 is hidden and two circles stay
                    // filled. dots3 is hidden for every removal that leaves four or fewer digits,
                    // for example going from 5 to 4.
                    if (count < 6)
                    {
                        dots3.setVisibility(View.INVISIBLE);
                    }

                    if (count == 1)
                    {
                        circle1.setImageResource(R.drawable.pin_circle_invisible);
                    }
                    else if (count == 2)
                    {
                        circle2.setImageResource(R.drawable.pin_circle_invisible);
                    }
                    else if (count == 3)
                    {
                        circle3.setImageResource(R.drawable.pin_circle_invisible);
                    }
                    else if (count == 4)
                    {
                        circle4.setImageResource(R.drawable.pin_circle_invisible);
                    }
                }

                return;
            }
            else if (v.getId() == R.id.pass_tv_empty_1)
            {
                // Joins the digits in press order, so presses 1, 2, 3, 4 give "1234".
                String pass = "";

                for (String digit: lsPass)
                {
                    pass += digit;
                }

                // While a change is on, the entry goes only to the change flow and is never
                // compared with the current PIN.
                if (handleChangePass(pass) == true)
                {
                    return;
                }

                // If getPass returns null, the exception is caught and logged, and the submit
                // press has no effect.
                if (callback.getPass().equals(pass) == true)
                {
                    circle4.setImageResource(R.drawable.pin_circle_white);
                    hidePinView();
                    // okPass is called right away, while the PIN view only hides 500 ms later.
                    callback.okPass();
                }
                else
                {
                    // The entry is cleared only when the shake animation ends, not here.
                    onWrongPass();
                    callback.badPass();
                }

                return;
            }
            else if (v.getId() == R.id.pass_tv_one)
            {
                lsPass.add("1");
            }
            else if (v.getId() == R.id.pass_tv_two)
            {
                lsPass.add("2");
            }
            else if (v.getId() == R.id.pass_tv_three)
            {
                lsPass.add("3");
            }
            else if (v.getId() == R.id.pass_tv_four)
            {
                lsPass.add("4");
            }
            else if (v.getId() == R.id.pass_tv_five)
            {
                lsPass.add("5");
            }
            else if (v.getId() == R.id.pass_tv_six)
            {
                lsPass.add("6");
            }
            else if (v.getId() == R.id.pass_tv_seven)
            {
                lsPass.add("7");
            }
            else if (v.getId() == R.id.pass_tv_eight)
            {
                lsPass.add("8");
            }
            else if (v.getId() == R.id.pass_tv_nine)
            {
                lsPass.add("9");
            }
            else if (v.getId() == R.id.pass_tv_zero)
            {
                lsPass.add("0");
            }

            // Only the circle for the newest position is filled, which relies on the earlier
            // circles already being filled. Any length above four shows a white dots3 and fills no
            // further circles.
            count = lsPass.size();

            if (count == 1)
            {
                circle1.setImageResource(R.drawable.pin_circle_white);
            }
            else if (count == 2)
            {
                circle2.setImageResource(R.drawable.pin_circle_white);
            }
            else if (count == 3)
            {
                circle3.setImageResource(R.drawable.pin_circle_white);
            }
            else if (count == 4)
            {
                circle4.setImageResource(R.drawable.pin_circle_white);
            }
            else if (count > 4)
            {
                dots3.setImageResource(R.drawable.pass_dots_3_white);
                dots3.setVisibility(View.VISIBLE);
            }
        }
        catch (Throwable throwable)
        {
            Log.e(TAG,"",throwable);
        }
    }

    /**
     * Returns false when no change is in progress, so onClick goes on to check the PIN. Otherwise
     * it uses up the entry and returns true. On the first entry it stores the PIN and, after 500
     * ms, clears the circles and asks for confirmation. On the second entry a match saves the PIN
     * and a mismatch shakes the circles.
     */
    private boolean handleChangePass(final String pass)
    {
        if (changePass.isOn() == false)
        {
            return false;
        }

        if (changePass.is1st() == true)
        {
            changePass.setPass(pass);
            circle4.setImageResource(R.drawable.pin_circle_white);
            // The 500 ms delay leaves the filled circles on screen briefly before the entry is
            // cleared for confirmation.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    circlesAllEmpty();
                    lsPass.clear();
                    setPrompt(R.string.pass_code_confirm);
                }
            }, 500);
        }
        else
        {
            if (pass.equals(changePass.getPass()) == true)
            {
                circle4.setImageResource(R.drawable.pin_circle_white);

                // Runs 500 ms after the match. hidePinView inside it posts another 500 ms, so the
                // toast and the save come first and the view hides about a second after the match.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            hidePinView();
                            Toast.makeText(baseActivity,baseActivity.getString(R.string.pass_code_changed), Toast.LENGTH_SHORT).show();
                            SavePass.set_pass(baseActivity, pass);
                            // Besides storing the new PIN, this enables it, so onPause and later
                            // resumes treat the app as locked.
                            SavePass.set_pass_enabled(baseActivity, true);
                            callback.newPass(pass);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG,"",e);
                            // A failure while saving is logged and reported in an error dialog,
                            // and newPass is not called.
                            DlgError.show(baseActivity,e.getMessage(),null);
                        }
                    }
                }, 500);
            }
            else
            {
                // A mismatch keeps the first entry in changePass, so the next submission is
                // checked as a confirmation again rather than starting a new PIN.
                setPrompt(R.string.pass_code_wrong_try_again);
                onWrongPass();
            }
        }

        return true;
    }

    /**
     * Turns the entered positions red and shakes the circle container sideways by the listed pixel
     * offsets over 1000 ms. Only when the shake ends are the circles emptied and the entry
     * cleared, so any digits typed during the shake are thrown away too.
     */
    private void onWrongPass()
    {
        circlesAllRed();

        ObjectAnimator anim = ObjectAnimator.ofFloat(baseActivity.findViewById(R.id.container_circles), "translationX",
                0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(1000);

        anim.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                circlesAllEmpty();
                lsPass.clear();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });

        anim.start();
    }

    /**
     * dots3 is only made invisible and keeps its image. onClick sets the white image again before
     * showing it.
     */
    private void circlesAllEmpty()
    {
        circle1.setImageResource(R.drawable.pin_circle_invisible);
        circle2.setImageResource(R.drawable.pin_circle_invisible);
        circle3.setImageResource(R.drawable.pin_circle_invisible);
        circle4.setImageResource(R.drawable.pin_circle_invisible);
        dots3.setVisibility(View.INVISIBLE);
    }

    /**
     * With an empty entry, all four circles and the dots image turn red, though dots3 stays as
     * visible or invisible as it was. Otherwise only positions that hold a digit turn red: two
     * digits turn circle1 and circle2 red.
     */
    private void circlesAllRed()
    {
        int count = lsPass.size();

        if (count == 0)
        {
            circle1.setImageResource(R.drawable.pin_circle_red);
            circle2.setImageResource(R.drawable.pin_circle_red);
            circle3.setImageResource(R.drawable.pin_circle_red);
            circle4.setImageResource(R.drawable.pin_circle_red);
            dots3.setImageResource(R.drawable.pass_dots_3_red);
        }
        else
        {
            if (count > 0) circle1.setImageResource(R.drawable.pin_circle_red);
            if (count > 1) circle2.setImageResource(R.drawable.pin_circle_red);
            if (count > 2) circle3.setImageResource(R.drawable.pin_circle_red);
            if (count > 3) circle4.setImageResource(R.drawable.pin_circle_red);
            if (count > 4) dots3.setImageResource(R.drawable.pass_dots_3_red);
        }
    }

    /**
     * Returning true consumes the menu key while the PIN view is up. Every other key, and the menu
     * key when the view is hidden, is left to the caller.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (mPinViewShowing && keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        }

        return false;
    }

    /**
     * The activity's content view must already hold the pin, childView and every pass_* view,
     * because they are looked up directly. If a button view is not found, the setOnClickListener
     * call below fails with a NullPointerException. FLAG_SECURE keeps the window out of
     * screenshots and the recents thumbnail. It is added only if a PIN is enabled when this object
     * is built.
     */
    public PinView4(Activity _baseActivity, PinView_Callback _callback)
    {
        if (SavePass.get_pass_enabled(_baseActivity)==true)
        {
            _baseActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        baseActivity = _baseActivity;
        callback = _callback;
        lsPass = new ArrayList<>();
        changePass = new ChangePass();
        final  int ids[] = {
                R.id.pass_tv_one,
                R.id.pass_tv_two,
                R.id.pass_tv_three,
                R.id.pass_tv_four,
                R.id.pass_tv_five,
                R.id.pass_tv_six,
                R.id.pass_tv_seven,
                R.id.pass_tv_eight,
                R.id.pass_tv_nine,
                R.id.pass_tv_zero,
                R.id.pass_tv_del,
                R.id.pass_tv_empty_1
        };

        for (int id: ids)
        {
            // This one object listens to all twelve buttons, and onClick tells them apart by id.
            baseActivity.findViewById(id).setOnClickListener(this);
        }

        circle1 = baseActivity.findViewById(R.id.pass_circle_1);
        circle2 = baseActivity.findViewById(R.id.pass_circle_2);
        circle3 = baseActivity.findViewById(R.id.pass_circle_3);
        circle4 = baseActivity.findViewById(R.id.pass_circle_4);
        dots3 = baseActivity.findViewById(R.id.pass_dots_3);
    }

    @Override
    public void setBackColor(int iColor)
    {
        baseActivity.findViewById(R.id.pin).setBackgroundColor(iColor);
    }

    public void setPrompt(int iRes)
    {
        TextView tv = baseActivity.findViewById(R.id.pass_tv_prompt);
        tv.setText(iRes);
    }

    public  void setAppNameC(String name)
    {
        TextView tv = baseActivity.findViewById(R.id.pass_tv_app_name_c);
        tv.setText(name);
    }

    /**
     * Inflates the host's layout into the childView container, which onPause, showPinView and
     * hidePinView hide and reveal opposite the pin layer.
     */
    @Override
    public void setContentView(Activity activity, int iResource)
    {
        Log.d(TAG,"setContentView: ");
        LayoutInflater inflater = (LayoutInflater)activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(iResource,
                (LinearLayout) activity.findViewById(R.id.childView));
    }

    /**
     * Does nothing while no PIN is enabled. Otherwise it records the pause time only when the PIN
     * view is not already up, so a pause while locked keeps the 0 set by showPinView. Then it
     * hides the content and action bar.
     */
    @Override
    public void onPause() {
        Log.d(TAG,"onPause: ");
        if (!SavePass.get_pass_enabled(baseActivity))
        {
            return;
        }

        if (!isPinViewShowing())
        {
            SavePass.set_on_pause_time(baseActivity,System.currentTimeMillis());
        }

        if (baseActivity.getActionBar()!=null)
        {
            baseActivity.getActionBar().hide();
        }
        baseActivity.findViewById(R.id.childView).setVisibility(View.INVISIBLE);
    }

    /**
     * Handles three cases. If the PIN is disabled, the view is hidden. If no PIN is stored, or it
     * is empty or DEFAULT_PASS, a forced change starts. Otherwise the PIN view is shown if it was
     * already up or the lock interval has run out.
     */
    @Override
    public void onResume() throws Exception
    {
        Log.d(TAG,"onResume: ");
        boolean enabled = SavePass.get_pass_enabled(baseActivity);
        String pass = SavePass.get_pass(baseActivity);

        if (!enabled)
        {
            hidePinView();
        }
        else if (pass == null || pass.isEmpty() == true || pass.equals(SavePass.DEFAULT_PASS) == true)
        {
            changePinCode();
        }
        else
        {
            if (!mPinViewShowing)
            {
                // With a 30 s interval and a pause 10 s ago, the period has not ended, so the
                // content returns without asking for the PIN.
                if (!isNonpassPeriodEnded(baseActivity))
                {
                    hidePinView();
                }
                else
                {
                    // Turning the change off first makes showPinView ask for the current PIN
                    // instead of a new one.
                    changePass.setOn(false);
                    showPinView();
                }
            }
            else
            {
                changePass.setOn(false);
                showPinView();
            }
        }
    }

    @Override
    public boolean onBackPressed() 
    {
        Log.d(TAG,"onBackPressed: ");
        // Back cancels a change in progress and reports that it was handled. The delayed hide also
        // resets changePass.
        if (changePass.isOn() == true)
        {
            Log.d(TAG,"onBackPressed: changePass.isOn()");
            hidePinView();

            return true;
        }
        
        return false;
    }

    /**
     * Turning the change on before showPinView lets the view appear even when no PIN is enabled.
     * is1st is left as it was, so a change that has already taken its first entry continues at
     * confirmation.
     */
    @Override
    public void changePinCode()
    {
        changePass.setOn(true);
        showPinView();
    }

    /**
     * Returns early only when no change is on and no PIN is enabled. Otherwise it empties the
     * entry, picks the prompt that matches the change step, and shows the pin layer while hiding
     * the content.
     */
    @Override
    public void showPinView()
    {
        Log.d(TAG,"showPinView: ");
        if (changePass.isOn() == false && SavePass.get_pass_enabled(baseActivity) == false)
        {
            return;
        }

        circlesAllEmpty();
        lsPass.clear();
        int iPrompt;

        if (changePass.isOn() == true)
        {
            if (changePass.is1st() == true)
            {
                iPrompt = R.string.pass_code_enter_new;
            }
            else
            {
                iPrompt = R.string.pass_code_confirm;
            }
        }
        else
        {
            iPrompt = R.string.pass_code_enter;
        }

        setPrompt(iPrompt);
        baseActivity.findViewById(R.id.pin).setVisibility(View.VISIBLE);
        baseActivity.findViewById(R.id.childView).setVisibility(View.INVISIBLE);
        mPinViewShowing = true;
        // A pause time of 0 stays in place while the view is up, because onPause does not
        // overwrite it then. isNonpassPeriodEnded therefore treats the period as ended on the next
        // resume.
        SavePass.set_on_pause_time(baseActivity, 0);

        // Closes any soft keyboard held by the focused view. hideKeyboard returns without acting
        // when nothing has focus.
        KeyboardUtil.hideKeyboard(baseActivity);
    }

    @Override
    public View getView1()
    {
        return baseActivity.findViewById(R.id.pass_circle_container);
    }

    @Override
    public View getView2()
    {
        return baseActivity.findViewById(R.id.pass_1234567890_container);
    }

    @Override
    public boolean isPinViewShowing()
    {
        return mPinViewShowing;
    }

    /**
     * Every step runs 500 ms later on a Handler bound to the calling thread's Looper. Until then,
     * mPinViewShowing stays true and presses still reach onClick. The runnable also empties the
     * entry and ends any change.
     */
    private void hidePinView()
    {
        Log.d(TAG,"hidePinView: ");
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                baseActivity.findViewById(R.id.childView).setVisibility(View.VISIBLE);
                baseActivity.findViewById(R.id.pin).setVisibility(View.INVISIBLE);
                if (baseActivity.getActionBar()!=null)
                {
                    baseActivity.getActionBar().show();
                }
                mPinViewShowing = false;
                circlesAllEmpty();
                lsPass.clear();
                changePass.setOn(false);
            }
        }, 500);
    }
    
    public static int getBaseActivityLayoutResId()
    {
        return R.layout.pass_code_view_activity_base;
    }

    /**
     * Returns true when more milliseconds than the lock interval have passed since the stored
     * pause time. With a 60 s interval, a pause 61000 ms ago gives 61000 > 60000 and returns true,
     * while exactly 60000 returns false. A stored time of 0 counts as a very old pause.
     */
    public boolean isNonpassPeriodEnded(Context context)
    {
        Log.d(TAG,"isNonpassPeriodEnded: ");
        int LockIntervalSeconds = SavePass.get_lock_interval(context);
        long onPauseTime = SavePass.get_on_pause_time(context);
        Log.d(TAG,"isNonpassPeriodEnded: LockIntervalSeconds = " + LockIntervalSeconds);
        Log.d(TAG,"isNonpassPeriodEnded: System.currentTimeMillis() - onPauseTime = " +
                String.valueOf((System.currentTimeMillis() - onPauseTime)));
        boolean boIsNonpassPeriodEnded = false;

        if ((System.currentTimeMillis() - onPauseTime) > LockIntervalSeconds*1000)
        {
            boIsNonpassPeriodEnded = true;
        }

        return boIsNonpassPeriodEnded;
    }
}
