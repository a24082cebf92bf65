/*
 * ViewPager subclass that adds no behaviour: both constructors only pass their arguments to
 * ViewPager.
 */
package com.ralderex.internet.speed.meter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class UsageViewPager extends ViewPager {

    public UsageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsageViewPager(Context context) {
        super(context);
    }


}
