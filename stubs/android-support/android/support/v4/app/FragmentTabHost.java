// Stands in for android.support.v4.app.FragmentTabHost: a platform TabHost whose tabs are
// fragments; switching tabs detaches the shown tab's fragment and attaches (first time: adds) the
// new one in the container given to setup.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private static class Tab {
        Class<?> cls;
        Bundle args;
        android.app.Fragment fragment;
    }

    private final HashMap<String, Tab> tabs = new HashMap<String, Tab>();
    private Context context;
    private android.app.FragmentManager fm;
    private int containerId;
    private OnTabChangeListener listener;
    private Tab shown;

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.fm = manager.fm;
        this.containerId = containerId;
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        listener = l;
    }

    public void addTab(TabSpec tabSpec, Class<?> cls, Bundle args) {
        tabSpec.setContent(tag -> new View(context));
        Tab tab = new Tab();
        tab.cls = cls;
        tab.args = args;
        // A fragment kept from before the activity was recreated stays hidden until its tab shows.
        tab.fragment = fm.findFragmentByTag(tabSpec.getTag());
        if (tab.fragment != null && !tab.fragment.isDetached()) {
            fm.beginTransaction().detach(tab.fragment).commit();
        }
        tabs.put(tabSpec.getTag(), tab);
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {
        Tab tab = tabs.get(tag);
        // The swap is committed at once, even before the host is attached to a window, whereas the
        // support FragmentTabHost swaps fragments only while attached.
        if (tab != shown) {
            android.app.FragmentTransaction t = fm.beginTransaction();
            if (shown != null && shown.fragment != null) {
                t.detach(shown.fragment);
            }
            if (tab.fragment == null) {
                tab.fragment = Fragment.instantiate(context, tab.cls.getName(), tab.args).host;
                t.add(containerId, tab.fragment, tag);
            } else {
                t.attach(tab.fragment);
            }
            t.commit();
            shown = tab;
        }
        if (listener != null) {
            listener.onTabChanged(tag);
        }
    }
}
