/*
 * Builds an alert dialog that lists the given items as a single-choice list with one row
 * pre-checked, and passes each tap straight to the listener supplied at creation.
 */
package com.syvavio.android.sva2.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SingleChoiseDialogFragment extends DialogFragment {

    /**
     * Held strongly, so a listener held nowhere else still gets the taps on items.
     */
    private OnClickListener onClickListener;
    private CharSequence[] items;
    private int checkedItem;

    /**
     * Items, checked index and listener are kept only in fields set here, not in the fragment's
     * arguments; a checked index of -1 checks no row.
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
        onClickListener = l;
    }

    private OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
