package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.DialogInterface;

/**
 * An alert holding a HmctDatePicker; its positive button hands the picked date to the listener.
 */
public class HmctDatePickerDialog extends HmctAlertDialog implements DialogInterface.OnClickListener {
    private final HmctDatePicker mDatePicker;
    private final OnDateSetListener mDateSetListener;

    public interface OnDateSetListener {
        /**
         * @param month 0 for January
         */
        void onDateSet(HmctDatePicker view, int year, int month, int dayOfMonth);
    }

    /**
     * @param monthOfYear the month to show first, 0 for January
     */
    public HmctDatePickerDialog(Context context, OnDateSetListener listener, int year,
            int monthOfYear, int dayOfMonth) {
        super(context);
        mDateSetListener = listener;
        mDatePicker = new HmctDatePicker(getContext());
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
        HmctAlertController.AlertParams params = new HmctAlertController.AlertParams(getContext());
        params.mView = mDatePicker;
        params.mPositiveButtonText = getContext().getText(android.R.string.ok);
        params.mPositiveButtonListener = this;
        params.mNegativeButtonText = getContext().getText(R.string.cancel);
        params.apply(mAlert);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mDateSetListener != null) {
            // Commits a value still being typed into the picker.
            mDatePicker.clearFocus();
            mDateSetListener.onDateSet(mDatePicker, mDatePicker.getYear(),
                    mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        }
    }

    public HmctDatePicker getDatePicker() {
        return mDatePicker;
    }
}
