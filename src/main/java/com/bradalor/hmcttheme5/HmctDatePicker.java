package com.bradalor.hmcttheme5;

import android.content.Context;
import android.widget.DatePicker;

/**
 * The date picker of HmctDatePickerDialog; the month it reports counts from 0.
 */
public class HmctDatePicker extends DatePicker {

    public HmctDatePicker(Context context) {
        super(context);
    }
}
