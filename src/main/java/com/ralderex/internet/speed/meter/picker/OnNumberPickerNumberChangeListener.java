/*
 * Callback the picker calls with the newly selected one-based number.
 */
package com.ralderex.internet.speed.meter.picker;

public interface OnNumberPickerNumberChangeListener {

    public void onNumberChanged(int number);
}
