package com.bradalor.hmcttheme5;

import android.content.Context;
import android.util.AttributeSet;

import com.bradalor.hmcttheme5.preference.Preference;

/**
 * Adds nothing to Preference. It has only the XML-inflation constructor, so it cannot be built
 * from a Context alone.
 */
public class HmctPreference extends Preference {
 

    /**
     * Perform inflation from XML.
     * 
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the preference.
     */
    public HmctPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
