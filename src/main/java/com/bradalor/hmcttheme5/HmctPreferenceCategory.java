/*
 * Adds no behaviour of its own: each of its three constructors passes its arguments unchanged to
 * the matching PreferenceCategory constructor, so all layout and child handling comes from that
 * superclass.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.util.AttributeSet;

import com.bradalor.hmcttheme5.preference.PreferenceCategory;

/**
 * A category of preferences.
 *
 */
public class HmctPreferenceCategory extends PreferenceCategory {

    /**
     * Construct from XML.
     */
    public HmctPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HmctPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HmctPreferenceCategory(Context context) {
        super(context);
    }

}
