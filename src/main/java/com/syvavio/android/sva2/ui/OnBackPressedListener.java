package com.syvavio.android.sva2.ui;

/**
 * A fragment that may handle the back key before its activity does.
 */
public interface OnBackPressedListener {

    /**
     * @return true when the back press was consumed.
     */
    boolean onBackPressed();
}
