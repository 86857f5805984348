/*
 * Counts a TextView's text from one integer to another over 1.5 seconds using a ValueAnimator.
 */
package ru.dalvilix.safephotolite.util.animation;

import android.animation.ValueAnimator;
import android.widget.TextView;

public class AnimationUtil {
    public void animateTextView(int initialValue, int finalValue, final TextView textview) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener (new ValueAnimator.AnimatorUpdateListener () {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the current interpolated integer; for example, animating 0 to
                // 100 shows rising values that end at 100.
                textview.setText(animation.getAnimatedValue().toString());
            }
        });
        valueAnimator.start();
    }
}
