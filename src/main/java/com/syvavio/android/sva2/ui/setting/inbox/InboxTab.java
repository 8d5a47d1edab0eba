/*
 * A custom tab view that inflates a layout holding a title text and a small dot image. Calls
 * switch the title colour between an active and an inactive colour. The dot starts hidden and is
 * shown or hidden on request. All three constructors run the same setup, so tabs made in code or
 * from XML behave the same.
 */
package com.syvavio.android.sva2.ui.setting.inbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;
import com.syvavio.android.util.FontManager;

/**
 * The active colour shares its RGB with the translucent row highlight in the message list.
 */
public class InboxTab extends RelativeLayout {
    private static final String TAB_TEXT_COLOR = "#808080";
    private static final String TAB_ACTIVE_TEXT_COLOR = "#29A8E6";
    private TextView titleTextView;
    private ImageView dotImageView;

    public InboxTab(Context context) {
        super(context);
        init();
    }

    public InboxTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InboxTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout is inflated into this view itself, so the lookups below search its own
        // children.
        inflate(getContext(), R.layout.view_inbox_tab, this);

        dotImageView = (ImageView) findViewById(R.id.dot_imageview);
        titleTextView = (TextView) findViewById(R.id.tab_title_textview);

        dotImageView.setVisibility(View.GONE);

        FontManager fm = FontManager.getInstance();
        Typeface typeface = fm.getTypefaceRobotoRegular();
        titleTextView.setTypeface(typeface);
    }

    public void setTitle(String s) {
        titleTextView.setText(s);
    }

    public String getTitle() {
        // Returns the text currently shown, so it reflects the last setTitle or the layout's
        // default.
        return titleTextView.getText().toString();
    }

    public void setTabActivate() {
        titleTextView.setTextColor(Color.parseColor(TAB_ACTIVE_TEXT_COLOR));
    }

    public void setTabDeactivate() {
        titleTextView.setTextColor(Color.parseColor(TAB_TEXT_COLOR));
    }

    public void showDot() {
        dotImageView.setVisibility(View.VISIBLE);
    }

    public void hideDot() {
        dotImageView.setVisibility(View.GONE);
    }
}
