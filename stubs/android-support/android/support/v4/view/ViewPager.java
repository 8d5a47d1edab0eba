// Stands in for android.support.v4.view.ViewPager: shows one page of its adapter (its neighbours
// made ready beside it), follows a horizontal drag, settles on the next or previous page after a
// fling or a drag past half a page (or on setCurrentItem), and reports it to its listener.
package android.support.v4.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final SparseArray<Object> items = new SparseArray<Object>();
    private final int touchSlop, flingDistance, flingVelocity;
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current, state;
    private boolean laidOut, dragging;
    private float downX, downY;
    private int downScrollX;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        flingDistance = (int) (25 * density);
        flingVelocity = (int) (400 * density);
    }

    public void setAdapter(PagerAdapter adapter) {
        // Unlike the support ViewPager, which destroys the old adapter's pages and resets the
        // current page to 0, this keeps both.
        this.adapter = adapter;
        if (laidOut) populate();
        else requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current && items.size() != 0) return;
        if (laidOut) {
            settle(item);
        } else {
            boolean selected = item != current;
            current = item;
            if (selected && listener != null) listener.onPageSelected(item);
            requestLayout();
        }
    }

    // Makes the current page and its neighbours, drops the others.
    private void populate() {
        int count = adapter.getCount();
        for (int i = items.size() - 1; i >= 0; i--) {
            int p = items.keyAt(i);
            if (p < current - 1 || p > current + 1 || p >= count) {
                adapter.destroyItem(this, p, items.valueAt(i));
                items.removeAt(i);
            }
        }
        int[] wanted = {current, current - 1, current + 1};
        for (int p : wanted) {
            if (p >= 0 && p < count && items.get(p) == null) items.put(p, adapter.instantiateItem(this, p));
        }
        adapter.finishUpdate(this);
    }

    // Moves to page item; the scroll ends (and the state goes idle) on the next turn of the loop.
    private void settle(final int item) {
        setState(SCROLL_STATE_SETTLING);
        boolean selected = item != current;
        current = item;
        populate();
        if (selected && listener != null) listener.onPageSelected(item);
        post(new Runnable() {
            @Override
            public void run() {
                if (dragging) return;
                // The page jumps into place without animation, whereas the support ViewPager
                // scrolls there smoothly.
                scrollTo(current * getWidth(), 0);
                setState(SCROLL_STATE_IDLE);
            }
        });
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        if (listener != null) listener.onPageScrollStateChanged(newState);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width > 0 && listener != null) {
            int position = l / width;
            int offset = l - position * width;
            listener.onPageScrolled(position, (float) offset / width, offset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (adapter != null && items.size() == 0 && adapter.getCount() > 0) populate();
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            // Pages fill the full width and ignore padding and page margin, which the support
            // ViewPager takes into account.
            if (position >= 0) child.layout(position * width, 0, (position + 1) * width, b - t);
        }
        laidOut = true;
        if (state == SCROLL_STATE_IDLE) scrollTo(current * width, 0);
    }

    private int positionOf(View child) {
        for (int i = 0; i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.valueAt(i))) return items.keyAt(i);
        }
        return -1;
    }

    // The page shown is kept when the view is rebuilt (e.g. its fragment detached and attached).
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("currentItem", current);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("superState"));
        current = b.getInt("currentItem");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            // No check is made whether a child can scroll sideways itself, whereas the support
            // ViewPager leaves such a drag to the child.
            startDrag(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) return false;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            down(ev);
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging) startDrag(ev);
            if (dragging) {
                int max = (adapter.getCount() - 1) * getWidth();
                // Scrolling stops at the first and last page without the overscroll glow that the
                // support ViewPager draws.
                scrollTo(Math.max(0, Math.min(max, downScrollX + (int) (downX - ev.getX()))), 0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                dragging = false;
                float dx = downX - ev.getX();
                long time = Math.max(1, ev.getEventTime() - ev.getDownTime());
                // Speed is averaged over the whole gesture, from down to release, whereas the
                // support ViewPager measures the release velocity with a VelocityTracker.
                boolean fling = Math.abs(dx) > flingDistance && Math.abs(dx) * 1000 / time > flingVelocity;
                int target = current;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && (fling || Math.abs(dx) > getWidth() / 2)) {
                    target += dx > 0 ? 1 : -1;
                }
                settle(Math.max(0, Math.min(adapter.getCount() - 1, target)));
            }
            break;
        }
        return true;
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downScrollX = getScrollX();
    }

    private void startDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // The support ViewPager asks for a sideways move more than twice the vertical one; here a
        // sideways move larger than the vertical one is enough.
        if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setState(SCROLL_STATE_DRAGGING);
        }
    }
}
