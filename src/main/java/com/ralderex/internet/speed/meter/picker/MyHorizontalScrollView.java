/*
 * Forwards each horizontal scroll offset to an optional listener after the normal scroll handling
 * has run.
 */
package com.ralderex.internet.speed.meter.picker;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every change of its scroll x to the listener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    private OnScrollViewScrolListener mListener;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public void setOnScrollViewScrollListener(OnScrollViewScrolListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener stays null until set, and only the new x offset is passed on; the vertical
        // values are dropped.
        if (mListener != null)
            mListener.onScroll(l);
    }
}
