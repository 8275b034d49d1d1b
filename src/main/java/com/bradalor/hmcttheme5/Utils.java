package com.bradalor.hmcttheme5;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

/**
 * Text helpers shared by the kit's views.
 */
public class Utils {

    /**
     * Gives the view's typeface the weight (100..900, see the font_weight_* integers). Before API
     * 28 there are no weights, and 600 or more becomes bold.
     */
    public static void setTextWeight(TextView view, int weight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setTypeface(Typeface.create(view.getTypeface(), weight, false));
        } else {
            view.setTypeface(view.getTypeface(), weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * The family name of the system's current default font, or null where the platform (before
     * API 34) does not tell it.
     */
    public static String getCurrentFont() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return Typeface.DEFAULT.getSystemFontFamilyName();
        }
        return null;
    }
}
