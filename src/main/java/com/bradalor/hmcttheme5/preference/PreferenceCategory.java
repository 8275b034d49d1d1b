/*
 * Subclasses the platform preference category with no added behaviour; each of the three
 * constructors passes its arguments straight to the matching platform constructor.
 */
package com.bradalor.hmcttheme5.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The kit's preference category, on the platform's preference framework.
 */
public class PreferenceCategory extends android.preference.PreferenceCategory {

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategory(Context context) {
        super(context);
    }
}
