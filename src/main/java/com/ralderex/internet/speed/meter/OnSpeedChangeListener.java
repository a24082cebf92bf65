/*
 * Callback that receives a counter, a speed in KB and the current statistics panel info.
 */
package com.ralderex.internet.speed.meter;

public interface OnSpeedChangeListener {
    void onSpeedChanged(int counter, float speedInKB, MainFragmentStatisticsPanelInfo info);

}
