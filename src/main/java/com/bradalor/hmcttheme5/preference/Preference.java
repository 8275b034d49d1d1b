package com.bradalor.hmcttheme5.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The kit's preference, on the platform's preference framework.
 */
public class Preference extends android.preference.Preference {

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
