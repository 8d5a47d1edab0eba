package com.syvavio.android.sva2.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The Option tab's page for a shared camera: its options belong to the camera's owner.
 */
public class NotAvailableFragment extends Fragment {

    public static NotAvailableFragment newFragment() {
        return new NotAvailableFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText("Options are not available for a shared camera.");
        return textView;
    }
}
