/*
 * Draws one circle per pager page in a horizontally centered row, with the current page white and
 * the others gray. setViewPager makes this view the pager's page-change listener. It redraws
 * whenever a page is selected and forwards all three callbacks to the listener set with
 * setOnPageChangeListener. Since this takes the pager's listener slot, other code should listen
 * here rather than on the pager.
 */
package com.syvavio.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page dots under a ViewPager, one per page with the current one highlighted. It is the pager's
 * page-change listener and passes every change on to its own listener.
 */
public class ViewPagerIndicator extends View {

    /**
     * Mirrors the pager's callbacks, so callers can still observe page changes after the indicator
     * has taken the pager's listener.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageScrollStateChanged(int state);
        void onPageSelected(int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3 dp in pixels; dot centers are four radii apart.
     */
    private final float radius;
    private ViewPager viewPager;
    private OnPageChangeListener listener;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) listener.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageSelected(int position) {
                // The current page changed, so the dots are redrawn before the event is forwarded.
                invalidate();
                if (listener != null) listener.onPageSelected(position);
            }
        });
        // Redraws at once in case the pager already has pages.
        invalidate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is four radii (two dot diameters) plus vertical padding, which
        // resolveSize adjusts to the parent's spec. The width takes what the parent offers.
        int height = resolveSize((int) (radius * 4) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No pager, no adapter or zero pages means nothing is drawn.
        int count = (viewPager != null && viewPager.getAdapter() != null) ? viewPager.getAdapter().getCount() : 0;
        if (count == 0) {
            return;
        }
        int current = viewPager.getCurrentItem();
        float gap = radius * 4;
        // Centers the row across the view's width, with dots spanning gap*(count-1) between the
        // outer centers. Example: width 300 and radius 6 give gap 24; with 3 pages the centers are
        // at (300-48)/2 = 126, then 150 and 174.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * gap, y, radius, paint);
        }
    }
}
