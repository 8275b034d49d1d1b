/*
 * Adapts AppCompat's MenuBuilder to the platform ContextMenu interface, so a long-press listener
 * that expects a ContextMenu can fill an AppCompat menu model. Each header setter forwards to
 * MenuBuilder's matching protected *Int method and casts the result back to ContextMenu.
 */
package com.bradalor.hmcttheme5.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * The menu a list's OnCreateContextMenuListener fills on a long press (see
 * VisionUtils.initHmctContextMenu): AppCompat's menu model with a context menu's header.
 */
public class ContextMenuBuilder extends MenuBuilder implements ContextMenu {

    public ContextMenuBuilder(Context context) {
        super(context);
    }

    /**
     * The cast succeeds because the *Int methods return this builder, which is a ContextMenu, so
     * header calls can be chained.
     */
    @Override
    public ContextMenu setHeaderTitle(int titleRes) {
        return (ContextMenu) setHeaderTitleInt(titleRes);
    }

    @Override
    public ContextMenu setHeaderTitle(CharSequence title) {
        return (ContextMenu) setHeaderTitleInt(title);
    }

    @Override
    public ContextMenu setHeaderIcon(int iconRes) {
        return (ContextMenu) setHeaderIconInt(iconRes);
    }

    @Override
    public ContextMenu setHeaderIcon(Drawable icon) {
        return (ContextMenu) setHeaderIconInt(icon);
    }

    @Override
    public ContextMenu setHeaderView(View view) {
        return (ContextMenu) setHeaderViewInt(view);
    }
}
