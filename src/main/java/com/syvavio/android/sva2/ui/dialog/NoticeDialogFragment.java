package com.syvavio.android.sva2.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvavio.android.sva2.R;

/**
 * Alert dialog whose message, title and buttons come from fields set by the factory methods; all
 * state lives in plain fields, none in the arguments bundle.
 */
public class NoticeDialogFragment extends DialogFragment {

    public interface OnDialogListener {
        public void onClick();
    }

    /**
     * Listeners are held strongly: callers often pass one held nowhere else, and it must live
     * as long as the dialog that runs it.
     */
    private OnDialogListener dialogPositiveListener;
    private OnDialogListener dialogNegativeListener;
    private int messageId;
    private String message;
    private String title;

    /**
     * A zero messageId leaves the message empty, because onCreateDialog treats zero as "no
     * resource".
     */
    public static NoticeDialogFragment newFragment(int messageId, OnDialogListener pl, OnDialogListener nl) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        f.setMessageId(messageId);
        f.setOnDialogPositiveListener(pl);
        f.setOnDialogNegativeListener(nl);
        return f;
    }

    public static NoticeDialogFragment newFragment(String message, OnDialogListener pl, OnDialogListener nl) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        f.setMessage(message);
        f.setOnDialogPositiveListener(pl);
        f.setOnDialogNegativeListener(nl);
        return f;
    }

    /**
     * A null title or message is simply left off the dialog.
     */
    public static NoticeDialogFragment newFragment(String title, String message, OnDialogListener pl,
            OnDialogListener nl) {
        NoticeDialogFragment f = new NoticeDialogFragment();
        f.setMessage(message);
        f.setTitle(title);
        f.setOnDialogPositiveListener(pl);
        f.setOnDialogNegativeListener(nl);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The resource id wins over the string when both are set.
        if (messageId != 0) {
            builder.setMessage(messageId);
        } else if (message != null) {
            builder.setMessage(message);
        }

        if (title != null) {
            builder.setTitle(title);
        }

        // Listeners are read once, when the dialog is built; a listener set afterwards does not
        // change the buttons already created.
        final OnDialogListener pl = getOnDialogPositiveClickListener();
        // With no positive listener there is no OK button at all, so a dialog with neither
        // listener has no buttons.
        if (pl != null) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pl.onClick();
                }
            });
        }

        final OnDialogListener nl = getOnDialogNegativeClickListener();
        if (nl != null) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nl.onClick();
                }
            });
        }

        return builder.create();
    }

    public void setMessageId(int mid) {
        this.messageId = mid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A null listener leaves its button off the dialog.
     */
    public void setOnDialogPositiveListener(OnDialogListener l) {
        dialogPositiveListener = l;
    }

    public OnDialogListener getOnDialogPositiveClickListener() {
        return dialogPositiveListener;
    }

    public void setOnDialogNegativeListener(OnDialogListener l) {
        dialogNegativeListener = l;
    }

    public OnDialogListener getOnDialogNegativeClickListener() {
        return dialogNegativeListener;
    }
}
