package com.syvavio.android.sva2.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

/**
 * Single-choice list dialog; items, the checked index and the listener are plain fields, not
 * fragment arguments.
 */
public class SingleChoiseDialogFragment extends DialogFragment {

    /**
     * Weak reference, so the caller is not kept alive by this fragment; if it is collected, taps
     * on items call no listener.
     */
    private WeakReference<OnClickListener> onClickListenerRef;
    private CharSequence[] items;
    private int checkedItem;

    /**
     * checkedItem is passed straight to the builder, where -1 means no row starts checked.
     */
    public static SingleChoiseDialogFragment newFragment(CharSequence[] items, int checkedItem, OnClickListener l) {
        SingleChoiseDialogFragment f = new SingleChoiseDialogFragment();
        f.items = items;
        f.checkedItem = checkedItem;
        f.setOnClickListener(l);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(items, checkedItem, getOnClickListener());
        return builder.create();
    }

    private void setOnClickListener(OnClickListener l) {
        onClickListenerRef = new WeakReference<OnClickListener>(l);
    }

    private OnClickListener getOnClickListener() {
        return onClickListenerRef != null ? onClickListenerRef.get() : null;
    }
}
