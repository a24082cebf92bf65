package com.ralderex.internet.speed.meter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Moves a WaveView's wave sideways, one wavelength a second, for as long as the app runs.
 */
public class WaveHelper {

    private final WaveView waveView;

    public WaveHelper(WaveView waveView) {
        this.waveView = waveView;
    }

    public void start() {
        ObjectAnimator shift = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        shift.setRepeatCount(ValueAnimator.INFINITE);
        shift.setDuration(1000);
        shift.setInterpolator(new LinearInterpolator());
        shift.start();
    }
}
