package com.syvavio.android.sva2.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An empty section, the placeholder for a state that has no page of its own.
 */
public class DummySectionFragment extends Fragment {

    public static DummySectionFragment newFragment(String sectionId) {
        return new DummySectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }
}
