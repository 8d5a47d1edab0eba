// Stands in for android.support.v4.app.FragmentPagerAdapter: one fragment a page, added to the
// pager's container through the given FragmentManager and detached when the page leaves.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final android.app.FragmentManager fm;
    private android.app.FragmentTransaction t;

    public FragmentPagerAdapter(FragmentManager fm) {
        this.fm = fm.fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (t == null) t = fm.beginTransaction();
        String tag = "android:switcher:" + container.getId() + ":" + position;
        android.app.Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            t.attach(f);
        } else {
            f = getItem(position).host;
            t.add(container.getId(), f, tag);
        }
        // Before returning, the support adapter calls setMenuVisibility(false) and
        // setUserVisibleHint(false) on a fragment that is not its primary item; this one does not.
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (t == null) t = fm.beginTransaction();
        t.detach((android.app.Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((android.app.Fragment) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (t != null) {
            t.commitNowAllowingStateLoss();
            t = null;
        }
    }
}
