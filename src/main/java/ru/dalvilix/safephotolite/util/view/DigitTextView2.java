/*
 * Compound view that shows one integer and changes it one unit at a time, sliding the text out on
 * each step. setValue slides the text a full view height up when the number falls or down when it
 * rises. When the slide ends it shows the next number, snaps the text back and calls itself again
 * until the target is shown. getValue reads the number back from the text.
 */
package ru.dalvilix.safephotolite.util.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import ru.dalvilix.safephotolite.R;

public class DigitTextView2 extends FrameLayout {
    TextView currentTextView;
    /**
     * Length in milliseconds of each one-unit step, so a change of n units takes about n times 250
     * ms.
     */
    private static int ANIMATION_DURATION = 250;

    public DigitTextView2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DigitTextView2(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * If the inflated text is empty, setValue(0) shows 0 at once with no animation.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.digit_text_view_2, this);
        currentTextView = getRootView().findViewById(R.id.currentTextView);
        setValue(0);
    }

    /**
     * Parses the shown text, so while steps are still running it returns the number on screen, not
     * the pending target.
     */
    public int getValue() {
        return Integer.parseInt(currentTextView.getText().toString());
    }

    public void setValue_withoutAnimation(int value) {
        currentTextView.setText(String.format(Locale.getDefault(),"%d", value));
    }

    // steps the shown number one by one towards desiredValue, animating each step
    public void setValue(int desiredValue) {
        final int oldValue;
        // Empty text is set to the target itself, so the comparisons below find the two equal and
        // nothing animates.
        if (currentTextView.getText() == null || currentTextView.getText().length() == 0)
            currentTextView.setText(String.format(Locale.getDefault(),"%d", desiredValue));
        oldValue = Integer.parseInt(currentTextView.getText().toString());
        if ((oldValue > desiredValue)) {
            // Example: shown 3, target 1: slide up, show 2, recurse, slide up, show 1, and stop
            // after two 250 ms steps.
            currentTextView.animate().translationY(-getHeight()).setDuration(ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    currentTextView.setText(String.format(Locale.getDefault(),"%d", oldValue - 1));
                    currentTextView.setTranslationY(0);
                    // Recursion stops once the number just shown equals the target; each new call
                    // reads the text again as its start value.
                    if (oldValue - 1 != desiredValue) {
                        setValue(desiredValue);
                    }
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {

                }
            }).start();
        } else if ((oldValue < desiredValue)) {
            // Mirrors the branch above: slide down by the view height, then show oldValue + 1.
            currentTextView.animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    currentTextView.setText(String.format(Locale.getDefault(),"%d", oldValue + 1));
                    currentTextView.setTranslationY(0);
                    if (oldValue + 1 != desiredValue) {
                        setValue(desiredValue);
                    }
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {

                }
            }).start();
        }

    }
}
