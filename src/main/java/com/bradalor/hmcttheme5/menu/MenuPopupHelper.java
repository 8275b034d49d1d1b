package com.bradalor.hmcttheme5.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Shows a context menu's visible items in a popup at the long-pressed view; the chosen item goes
 * to the window's callback as a context menu item, so an activity gets onContextItemSelected.
 */
public class MenuPopupHelper extends androidx.appcompat.view.menu.MenuPopupHelper {
    private final ContextMenuBuilder mMenu;

    public MenuPopupHelper(Context context, ContextMenuBuilder menu, View anchor) {
        super(context, menu, anchor);
        mMenu = menu;
    }

    public void setWindowCallBack(final Window.Callback callback) {
        mMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return callback.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
    }
}
