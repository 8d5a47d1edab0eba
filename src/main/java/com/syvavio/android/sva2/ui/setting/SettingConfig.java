/*
 * Holds one settings row: icon and title resource ids, an optional subtitle, a switch state with
 * its change listener, and a dot flag. The shorter constructors pass a null subtitle, false state
 * and null listener to the five-argument one. showDot starts false and changes only through
 * setDotVisibility.
 */
package com.syvavio.android.sva2.ui.setting;

import android.widget.CompoundButton;

public class SettingConfig {

    public int iconId;
    public int titleId;
    public boolean isChecked;
    public String subTitle;
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    public boolean showDot;

    public SettingConfig(int iconId, int titleId) {
        this(iconId, titleId, null, false, null);
    }

    public SettingConfig(int iconId, int titleId, String subTitle) {
        this(iconId, titleId, subTitle, false, null);
    }

    public SettingConfig(int iconId, int titleId, Boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        this(iconId, titleId, null, isChecked, listener);
    }

    public SettingConfig(int iconId, int titleId, String subTitle, Boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        this.iconId = iconId;
        this.titleId = titleId;
        this.subTitle = subTitle;
        this.isChecked = isChecked;
        onCheckedChangeListener = listener;
    }

    public void setDotVisibility(boolean isShow) {
        showDot = isShow;
    }
}
