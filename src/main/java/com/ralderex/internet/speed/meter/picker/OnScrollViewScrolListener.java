/*
 * Callback taking a horizontal scroll offset, which the picker snaps to cells.
 */
package com.ralderex.internet.speed.meter.picker;

public interface OnScrollViewScrolListener {

    public void onScroll(int x);
}
