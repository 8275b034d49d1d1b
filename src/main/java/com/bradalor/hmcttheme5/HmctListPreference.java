/*
 * Extends ListPreference with switches for showing its dialog and the dialog's title; the title
 * starts off and the dialog starts on.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.bradalor.hmcttheme5.preference.ListPreference;

public class HmctListPreference extends ListPreference {

    private boolean mIsShowTitle = false;
    private boolean mNeedShowDialog = true;
    public HmctListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setShowDialogTitle(boolean isshow) {
        mIsShowTitle = isshow;
    }

    public void setShowDialog(boolean isshow) {
        mNeedShowDialog = isshow;
    }

    @Override
    protected void showDialog(Bundle state) {
        // With showing turned off the request is dropped and no dialog appears.
        if (mNeedShowDialog) {
            super.showDialog(state);
        }
    }

    @Override
    public boolean isShowDialogTitle() {
        return mIsShowTitle;
    }
}
