/*
 * Extends the platform list preference with a switch that drops the title from its choice dialog;
 * the switch is on, so the title shows, by default.
 */
package com.bradalor.hmcttheme5.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

/**
 * The kit's list preference, on the platform's; its choice dialog may go without a title.
 */
public class ListPreference extends android.preference.ListPreference {
    private boolean mShowDialogTitle = true;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowDialogTitle(boolean show) {
        mShowDialogTitle = show;
    }

    public boolean isShowDialogTitle() {
        return mShowDialogTitle;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Clearing after super keeps the items and buttons that super set on the builder and
        // removes only the title.
        super.onPrepareDialogBuilder(builder);
        if (!isShowDialogTitle()) {
            builder.setTitle(null);
        }
    }
}
