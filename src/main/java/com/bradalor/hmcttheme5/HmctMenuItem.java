/*
 * Gives MenuItem a distinct subtype for the Hmct lists and listeners; it adds no state.
 */
package com.bradalor.hmcttheme5;

import android.graphics.drawable.Drawable;

public class HmctMenuItem extends MenuItem {
    public HmctMenuItem(String titleString, Drawable drawable, int textColor) {
        super(titleString, drawable, textColor);
    }

}
