package com.bradalor.hmcttheme5;

import android.graphics.drawable.Drawable;

/**
 * An entry of the bottom layout's and the toolbar's menus. The fields are read directly by the
 * bars and adapters; an item shows and is enabled until the caller says otherwise.
 */
public class MenuItem {
    public String title;
    /** A null icon on the first visible item turns the bottom layout into text buttons. */
    public Drawable icon;
    /** Title colour; 0 keeps the layout's colour. */
    public int color;
    public boolean enable = true;
    public boolean visible = true;
    /** Checkable: the overflow row shows ON or OFF after the title. */
    public boolean cs;
    public boolean checked;

    public MenuItem(String title, Drawable icon, int color) {
        this.title = title;
        this.icon = icon;
        this.color = color;
    }
}
