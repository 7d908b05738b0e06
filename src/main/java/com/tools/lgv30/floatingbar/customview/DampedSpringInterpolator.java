/*
 * Maps animation progress to a decaying cosine around 1, giving a springy overshoot: the output is
 * 1 − e^(−input/damping)·cos(frequency·input), so an input of 0 yields 0.
 */
package com.tools.lgv30.floatingbar.customview;

import android.view.animation.Interpolator;

public final class DampedSpringInterpolator implements Interpolator {

    private double damping = 1.0;
    private double frequency = 10.0;

    public DampedSpringInterpolator() {
        // The constructor replaces both field defaults, so every instance uses damping 0.4 and
        // frequency 16.
        damping = 0.4;
        frequency = 16.0;
    }

    @Override
    public float getInterpolation(float input) {
        return (float)
                (-1.0
                        * Math.pow(Math.E, -input / damping) * Math.cos(frequency * input)
                        + 1.0);
    }
}
