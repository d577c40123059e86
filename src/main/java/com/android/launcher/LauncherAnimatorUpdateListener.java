/*
 * Splits the animator's current float b into the pair (1 - b, b) for subclasses; b = 0.25 gives a
 * = 0.75.
 */
package com.android.launcher;

import android.animation.ValueAnimator;

abstract class LauncherAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float b = (Float) animation.getAnimatedValue();
        float a = 1 - b;
        onAnimationUpdate(a, b);
    }
    abstract void onAnimationUpdate(float a, float b);
}
