package com.bradalor.hmcttheme5;

/**
 * A permission shown by the first-run dialog. Tapping its row flips the checked state, which the
 * caller reads from its own list once the user agrees.
 */
public class PermissionItem {
    private CharSequence mTitle;
    private CharSequence mSummary;
    private boolean mChecked;

    public PermissionItem(CharSequence title, CharSequence summary) {
        mTitle = title;
        mSummary = summary;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public CharSequence getSummary() {
        return mSummary;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
