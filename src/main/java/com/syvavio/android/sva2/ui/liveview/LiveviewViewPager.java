/*
 * A ViewPager whose swipe paging can be switched off: while disabled it neither intercepts nor
 * handles touch events, so touches reach child views and only code can change the page.
 */
package com.syvavio.android.sva2.ui.liveview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LiveviewViewPager extends ViewPager {

    /**
     * Static, so setEnable on any instance switches swiping for every LiveviewViewPager in the
     * process, including ones created later.
     */
    private static boolean isEnable = true;

    public LiveviewViewPager(Context context) {
        super(context);
    }


    public LiveviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Swiping switches pages only while enabled
        return isEnable && super.onInterceptTouchEvent(event);
    }



    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swiping switches pages only while enabled
        return isEnable && super.onTouchEvent(event);
    }

    public void setEnable(boolean enable){
        isEnable = enable;
    }
}
