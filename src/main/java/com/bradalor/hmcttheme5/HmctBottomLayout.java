/*
 * Shows a row of menu actions along the bottom of the screen and an overflow menu for the items
 * that don't fit. setMenu or setHmctMenu hands a list to setMenuInternal, which keeps only visible
 * items and fills pre-built one-to-five-slot row layouts with the first mActionCount of them. If
 * items remain, the next slot becomes a "more" button that calls showMoreMenu. If the first
 * visible item has no icon, a bar of up to three text buttons is used instead. The overflow is a
 * list popup or, in grid mode, a bottom dialog that borrows the icon row until closeMenu returns
 * it and runs any refresh deferred while the dialog was open.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * @Note
 * bottomlayout and menu view
 */
public class HmctBottomLayout extends LinearLayout {

    /**
     * Callback installed by setMenu; receives the clicked item from mVisibleItemList.
     */
    public interface OnMenuItemClickListener {
        void OnMenuItemClick(MenuItem item);
    }

    /**
     * Callback installed by setHmctMenu; every handler casts the clicked MenuItem to HmctMenuItem
     * before calling it.
     */
    public interface OnHmctMenuItemClickListener {
        void OnMenuItemClick(HmctMenuItem item);
    }

    /**
     * Id given to the overflow slot's icon so that showMoreMenu can find it again inside the row
     * with findViewById.
     */
    public static final int MENU_MORE_ID = android.R.id.home;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, so the default passed to setBackgroundColor is opaque
     * white.
     */
    public static final int MENU_DEFAULT_COLOR = -1;

    /**
     * Only MENU_LIGHT_THEME is tested for icon and text colors; any other value gets the dark
     * variants, and the transparent theme also hides this bar and clears the dialog background in
     * grid mode.
     */
    public static final int MENU_DARK_THEME = 0;
    public static final int MENU_LIGHT_THEME = 1;
    public static final int MENU_TRANSPARENT_THEME = 2;

    /**
     * Read by showMoreMenu to choose between a ListPopupWindow and a bottom dialog holding a grid
     * adapter.
     */
    public static final int MENU_MODE_LIST = 0;
    public static final int MENU_MODE_GRID = 1;
    /**
     * Number of items shown directly in the row; after setMenuInternal it is at most the visible
     * count and at most five, and it is also the index of the first overflow item in
     * mVisibleItemList.
     */
    int mActionCount;
    /**
     * Last color passed to setBackGroundColor.
     */
    int mBackgroundColor;
    private Context mContext;
    /**
     * Grid-mode overflow dialog; whether it is showing decides if refreshes are deferred and
     * whether a "more" click opens or closes the overflow.
     */
    HmctAlertDialog mDialog;
    /**
     * Full list, including invisible items, kept so refreshMenu can rebuild from it.
     */
    ArrayList<MenuItem> mItemList;
    /**
     * Non-null only after setHmctMenu; showMoreMenu uses it to choose which refresh to run.
     */
    ArrayList<HmctMenuItem> mHmctItemList;
    /**
     * Visible items in their original order: indices below mActionCount sit in the row, the rest
     * form the overflow.
     */
    ArrayList<MenuItem> mVisibleItemList;
    private OnMenuItemClickListener mListener;
    private OnHmctMenuItemClickListener mHmctListener;
    /**
     * The row currently built, whose children are indexed by slot.
     */
    LinearLayout mIconLayout;
    /**
     * Set when the text-button bar is built; read by onMeasure.
     */
    boolean mBottomTextmenu = false;
    /**
     * Deferred-refresh flags set by refreshHmctMenu and refreshMenu while the dialog is showing,
     * then consumed and cleared in closeMenu.
     */
    boolean mShouldRefreshHmctMenu = false;
    boolean mShouldRefreshMenu = false;
    int mMenuMode = MENU_MODE_LIST;
    int mMenuTheme = MENU_LIGHT_THEME;
    /**
     * Called with a null view each time showMoreMenu runs.
     */
    private OnClickListener mOnMoreClickListener = null;


    /**
     * Applies the default background and top, centred gravity; the context is kept for inflating
     * row layouts.
     */
    public HmctBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setBackGroundColor(MENU_DEFAULT_COLOR);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    public void setOnMoreClickListener (OnClickListener listener) {
        mOnMoreClickListener = listener;
    }

    /**
     * Set menu theme, which one of MENU_DARK_THEME, MENU_LIGHT_THEME, MENU_TRANSPARENT_THEME
     * @param theme - which one of MENU_DARK_THEME, MENU_LIGHT_THEME, MENU_TRANSPARENT_THEME
     */
    public void setMenuTheme(int theme) {
        // Only read when the row or overflow is next built, so a change shows after the next
        // setMenu, refresh or overflow opening.
        mMenuTheme = theme;
    }

    /**
     * Set bottomLayout background color
     * @param color - background color, use MENU_DEFAULT_COLOR for default color,
     */
    public void setBackGroundColor(int color) {
        // Keeps the value and applies it through the framework's View.setBackgroundColor.
        mBackgroundColor = color;
        setBackgroundColor(color);
    }

    /**
     * Set overflow menu mode, which one of MENU_MODE_LIST, MENU_MODE_GRID
     * @param mode - MENU_MODE_LIST, MENU_MODE_GRID
     */
    public void setMenuMode(int mode) {
        // Read each time showMoreMenu runs, so it can change between openings.
        mMenuMode = mode;
    }

    /**
     * Refresh Menu; if the overflow menu is showing, the refresh happens after it is dismissed
     */
    public void refreshHmctMenu(){
        // While the grid dialog is showing it holds the icon row, so the rebuild is postponed and
        // closeMenu calls this method again after dismissal.
        if(mDialog != null && mDialog.isShowing()){
            mShouldRefreshHmctMenu = true;
            return;
        }
        // Rebuilds from the stored typed list, action count and listener.
        setHmctMenu(mHmctItemList, mActionCount, mHmctListener);
    }

    /**
     * Refresh Menu; if the overflow menu is showing, the refresh happens after it is dismissed
     */
    public void refreshMenu() {
        if (mDialog != null && mDialog.isShowing()) {
            mShouldRefreshMenu = true;
            return;
        }
        // Same deferral as refreshHmctMenu, rebuilding from the plain list and listener.
        setMenu(mItemList, mActionCount, mListener);
    }

    /**
     * Set menu items, default menu theme is MENU_LIGHT_THEME
     * @param items MenuItem list
     * @param actionCount how many menu items is need show directly
     * @param listener MenuItem click listener
     */
    public void setHmctMenu(ArrayList<HmctMenuItem> items, int actionCount,
                            OnHmctMenuItemClickListener listener) {
        // Kept for refreshHmctMenu and so that showMoreMenu knows a typed list is active.
        mHmctItemList = items;
        // Copied into a MenuItem list because setMenuInternal takes ArrayList<MenuItem>; the
        // element objects are the same, which lets click handlers cast them back.
        mItemList = new ArrayList<MenuItem>();
        for (MenuItem item : items) {
            mItemList.add(item);
        }
        // The plain listener is passed as null, so clicks reach only the typed listener.
        setMenuInternal(mItemList, actionCount, null, listener);
    }
    public void setMenu(ArrayList<MenuItem> items, int actionCount,
            OnMenuItemClickListener listener) {
        // The typed list of an earlier setHmctMenu no longer applies.
        mHmctItemList = null;
        // The typed listener is passed as null, so clicks reach only the plain listener.
        setMenuInternal(items, actionCount, listener, null);
    }

    /**
     * Set menu items
     * @param items MenuItem list
     * @param actionCount how many menu items is need show directly
     * @param listener MenuItem click listener
     */
    public void setMenuInternal(ArrayList<MenuItem> items, int actionCount,
            OnMenuItemClickListener listener, OnHmctMenuItemClickListener hmctListener) {
        // Listeners and counts are stored before the empty checks, so a later refresh still has
        // them even when the bar was hidden.
        mListener = listener;
        mHmctListener = hmctListener;
        mItemList = items;
        mActionCount = actionCount;
        // A null or empty list hides the bar and returns without touching the child views already
        // present.
        if (mItemList == null || mItemList.size() == 0) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        // Created on first use and reused afterwards; cleared on every rebuild.
        if (mVisibleItemList == null) {
            mVisibleItemList = new ArrayList<MenuItem>();
        }
        mVisibleItemList.clear();
        for (MenuItem item : mItemList) {
            if(item.visible) {
                mVisibleItemList.add(item);
            }
        }
        // If every item is invisible, the bar is hidden as for an empty list.
        if (mVisibleItemList.size() == 0) {
            setVisibility(View.GONE);
            return;
        }
        // Drops the previous row before a new one is inflated.
        removeAllViews();
        int allCount = mVisibleItemList.size();
        // Example: three visible items with actionCount 4 give mActionCount 3, so no overflow slot
        // is needed.
        if (allCount < mActionCount) {
            mActionCount = allCount;
        }
        // A row has at most five slots, so more actions are clamped to five.
        if (mActionCount > 5) {
            mActionCount = 5;
        }
        // Only the first visible item's icon decides text mode; the text bar takes over and the
        // icon row is not built.
        if (mVisibleItemList.get(0).icon == null) {
            mBottomTextmenu = true;
            setBottomTextMenu();
            return;
        }
        // Number of overflow items. Example: seven visible items and mActionCount 3 give gridCount
        // 4; the branch below inflates bottom_button_4, with three action slots and one "more"
        // slot.
        int gridCount = allCount - mActionCount;
        // Everything fits, so the layout has exactly allCount slots; allCount equals mActionCount
        // here and is therefore at most five.
        if (gridCount == 0) {
            if(allCount == 1){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_1, null);
                addView(mIconLayout);
            }
            if(allCount == 2){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_2, null);
                addView(mIconLayout);
            }
            if(allCount == 3){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_3, null);
                addView(mIconLayout);
            }
            if(allCount == 4){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_4, null);
                addView(mIconLayout);
            }
            if(allCount == 5){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_5, null);
                addView(mIconLayout);
            }
        }
        // With overflow, one extra slot is needed for "more", so mActionCount+1 slots are
        // inflated; at five actions the five-slot layout is used with no spare slot.
        if(gridCount > 0) {
            if(mActionCount == 0){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_1, null);
                addView(mIconLayout);
            }
            if(mActionCount == 1){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_2, null);
                addView(mIconLayout);
            }
            if(mActionCount == 2){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_3, null);
                addView(mIconLayout);
            }
            if(mActionCount == 3){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_4, null);
                addView(mIconLayout);
            }
            if(mActionCount == 4){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_5, null);
                addView(mIconLayout);
            }
            if(mActionCount == 5){
                mIconLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_button_5, null);
                addView(mIconLayout);
            }
        }
        // Slot i shows visible item i; enabled state, title and a non-zero color come from the
        // item.
        if (allCount == mActionCount) {
            for (int i = 0; i < allCount; i++) {
                final MenuItem item = mVisibleItemList.get(i);
                ViewGroup layout = (ViewGroup) mIconLayout.getChildAt(i);
                ImageView icon = layout.findViewById(R.id.icon);
                TextView  title = layout.findViewById(R.id.title);
                icon.setImageDrawable(item.icon);
                if(icon != null) {
                    icon.setEnabled(item.enable);
                }
                if(title != null ) {
                    title.setEnabled(item.enable);
                    title.setText(item.title);
                    if (item.color != 0) {
                        title.setTextColor(item.color);
                    }
                }
                layout.setEnabled(item.enable);
                // There is no overflow in this branch, so no dialog can be open and the click only
                // reports the item.
                layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.OnMenuItemClick(item);
                        }
                        if(mHmctListener != null) {
                            // The cast relies on the typed listener only being set through
                            // setHmctMenu, whose items are HmctMenuItem.
                            mHmctListener.OnMenuItemClick((HmctMenuItem) item);
                        }
                    }
                });
            }
        }
        // Overflow case: the action slots are filled first, then the slot after them becomes
        // "more".
        if (allCount > mActionCount) {
            ImageView icon;
            TextView title;
            for (int i = 0; i < mActionCount; i++) {
                final MenuItem item = mVisibleItemList.get(i);
                ViewGroup layout = (ViewGroup) mIconLayout.getChildAt(i);
                icon = layout.findViewById(R.id.icon);
                title = layout.findViewById(R.id.title);
                icon.setImageDrawable(item.icon);
                if(icon != null) {
                    icon.setEnabled(item.enable);
                }
                if(title != null ) {
                    title.setEnabled(item.enable);
                    title.setText(item.title);
                    if (item.color != 0) {
                        title.setTextColor(item.color);
                    }
                }
                layout.setEnabled(item.enable);
                layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Announces the click for accessibility and closes an open grid dialog
                        // before reporting the item.
                        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        if (mListener != null) {
                            mListener.OnMenuItemClick(item);
                        }
                        if (mHmctListener != null) {
                            mHmctListener.OnMenuItemClick((HmctMenuItem) item);
                        }
                    }
                });
            }
            // Five actions fill the five-slot row, so no slot is left for the "more" button and
            // the method ends here.
            if (mActionCount >= 5) {
                return;
            }
            // Slot mActionCount is the one left free by the layout chosen above.
            ViewGroup layout = (ViewGroup) mIconLayout.getChildAt(mActionCount);
            icon = layout.findViewById(R.id.icon);
            title = layout.findViewById(R.id.title);
            // The "more" label takes the first item's color when one is set; the theme color below
            // can override it.
            int firstActionColor = mVisibleItemList.get(0).color;
            if (firstActionColor != 0) {
                title.setTextColor(firstActionColor);
            }
            if (mMenuTheme == MENU_LIGHT_THEME) {
                icon.setImageResource(R.drawable.ic_more_vertical);
            } else {
                icon.setImageResource(R.drawable.menu_more_dark);
            }
            // Re-ids the icon so that showMoreMenu can locate the "more" slot by MENU_MORE_ID.
            icon.setId(MENU_MORE_ID);
            // Looks up the framework string "more_item_label" by name; getIdentifier returns 0
            // when it doesn't exist, and then the label keeps its inflated text and the color set
            // above.
            int resId = getResources().getIdentifier("more_item_label", "string", "android");
            if (resId != 0) {
                title.setText(getResources().getString(resId));
                if (mMenuTheme == MENU_LIGHT_THEME) {
                    title.setTextColor(getContext().getColor(R.color.bottom_layout_more_text_color));
                } else {
                    title.setTextColor(Color.WHITE);
                }
            }
            // The "more" slot toggles: it closes an open grid dialog, otherwise it opens the
            // overflow.
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    } else {
                        showMoreMenu();
                    }
                }
            });
        }
    }
    /**
     * Notifies the "more" listener, rebuilds the bar, then shows the overflow items (those from
     * index mActionCount on) as a list popup or as a grid dialog.
     */
    void showMoreMenu() {
        if (mOnMoreClickListener != null) {
            mOnMoreClickListener.onClick(null);
        }
        // Holds the row as it was before the refresh below, since the refresh rebuilds the bar and
        // replaces mIconLayout when no dialog is showing.
        final LinearLayout iconLayout = mIconLayout;
        // A non-empty typed list means setHmctMenu was last used, so that refresh path keeps the
        // typed listener.
        if (mHmctItemList != null && mHmctItemList.size() > 0 ) {
            refreshHmctMenu();
        }else{
            refreshMenu();
        }
        // Null when no icon row has been built, for example in text mode or while the bar has
        // always been hidden.
        if (iconLayout == null) {
            return;
        }
        // Absent when the row has no "more" slot, in which case nothing is shown.
        final ImageView moreItem = iconLayout.findViewById(MENU_MORE_ID);
        if (moreItem != null) {
            // Switches the "more" icon to the image used while the overflow is open.
            moreItem.setImageResource(R.drawable.ic_svg_more);
            ArrayList<CharSequence> overflowList = new ArrayList<CharSequence>();
            // Example: seven visible items with three actions collect the titles of items 3 to 6.
            int overflowItemCount = mVisibleItemList.size() - mActionCount;
            for (int i = 0; i < overflowItemCount; i++) {
                overflowList.add(mVisibleItemList.get(mActionCount + i).title);
            }

            if (mMenuMode == MENU_MODE_LIST) {
                // The adapter receives the whole visible list plus mActionCount as its starting
                // offset.
                HmctMenuListAdapter adapter = new HmctMenuListAdapter(mContext, mActionCount, null, mVisibleItemList);
                // Anchored to the current row, with offsets of -14dp and -7dp converted to pixels.
                final ListPopupWindow listPopupWindow = VisionUtils.showListPopupWindow(mContext, adapter, mIconLayout, VisionUtils.dp2px(mContext, -14), VisionUtils.dp2px(mContext, -7));
                // The popup animation is applied only when the resource flag
                // hmct_use_popup_animation is true.
                if ((mContext.getResources().getBoolean(R.bool.hmct_use_popup_animation))) {
                    listPopupWindow.setAnimationStyle(R.style.PopupBottomEndDialog);
                }
                listPopupWindow.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                        if (mListener != null) {
                            // Popup position p maps to visible item mActionCount+p; with three
                            // actions, position 0 is item 3.
                            mListener.OnMenuItemClick(mVisibleItemList.get(mActionCount + position));
                        }
                        if (mHmctListener != null) {
                            mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(mActionCount + position));
                        }
                        // The popup closes after the listeners have been told.
                        listPopupWindow.dismiss();

                    }
                });
            } else {//Grid Mode
                // Without a WindowManager the grid dialog is not shown.
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) {
                    return;
                }
                // A view can have only one parent, so the row is detached from this bar before it
                // goes into the dialog's softLayout above the grid.
                removeView(iconLayout);
                LayoutInflater inflater = LayoutInflater.from(mContext);
                ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.menu_more_list, null);
                LinearLayout softLayout = layout.findViewById(R.id.softLayout);
                softLayout.addView(iconLayout);

                HmctListView gridView = layout.findViewById(R.id.menu_list);
                // Padding and dividers are zeroed so the grid sits flush under the row.
                gridView.setPadding(0, 0, 0, 0);
                if (layout instanceof LinearLayout) {
                    ((LinearLayout)layout).setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
                }
                HmctGridMenuListAdapter adapter = new HmctGridMenuListAdapter(mContext,
                        mActionCount, null, mVisibleItemList);
                // The grid adapter also receives the listeners and, further down, the dialog
                // itself.
                adapter.setListener(mListener, mHmctListener);
                gridView.setAdapter(adapter);
                gridView.setDividerHeight(0);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                                if (mListener != null) {
                                    // Same offset mapping as the list popup: position p is visible
                                    // item mActionCount+p.
                                    mListener.OnMenuItemClick(mVisibleItemList.get(mActionCount + position));
                                }
                                if (mHmctListener != null) {
                                    mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(mActionCount + position));
                                }
                                // Dismissing fires the dismiss listener, which moves the row back
                                // through closeMenu.
                                mDialog.dismiss();
                            }
                        });
                // Built as a bottom-aligned panel whose dismiss listener always returns the
                // borrowed row to this bar.
                mDialog = new HmctAlertDialog.Builder(mContext).setView(layout).setPanelStyle(true)
                        .setOnDismissListener(new DialogInterface.OnDismissListener(){
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // put the icon row back into this bottom layout
                                closeMenu(HmctBottomLayout.this, iconLayout);
                            }}).create(Gravity.BOTTOM);
                // Releasing the menu key closes the dialog; other keys return false and keep their
                // default handling.
                mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_MENU) {
                            if (event.getAction() == KeyEvent.ACTION_UP){
                                dialog.dismiss();
                                return true;
                            }
                        }
                        return false;
                    }
                });
                // Hands the dialog to the adapter, so the adapter can dismiss it.
                if(gridView.getAdapter() instanceof HmctGridMenuListAdapter){
                    ((HmctGridMenuListAdapter)gridView.getAdapter()).setDialog(mDialog);
                }

                mDialog.show();
                // Looked up after show(); if the dialog has no customPanel, its padding is left
                // unchanged.
                View panel = mDialog.getWindow().findViewById(R.id.customPanel);
                if (panel != null) {
                    panel.setPadding(0, 0, 0, 0);
                }
                // In the transparent theme this bar is hidden (its space is kept) and the
                // container around the custom view gets a transparent background; closeMenu makes
                // the bar visible again.
                if (mMenuTheme == MENU_TRANSPARENT_THEME) {
                    this.setVisibility(View.INVISIBLE);
                    View parent = (View) mDialog.getWindow().getDecorView().findViewById(android.R.id.custom).getParent();
                    parent.setBackground(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }

    /**
     * Called with this bar as softLayout: it empties the row's current parent, puts the row back
     * only if the bar is empty, runs deferred refreshes, restores visibility in the transparent
     * theme and clears both flags.
     */
    public void closeMenu(ViewGroup softLayout, ViewGroup iconLayout) {
        ViewGroup viewParent = (ViewGroup) iconLayout.getParent();
        viewParent.removeAllViews();
        // If the bar already holds a newer row built by a refresh, the old row is not added back.
        if (softLayout.getChildCount() == 0) {
            softLayout.addView(iconLayout);
        }

        // Deferred refreshes run after the row has been restored, so they rebuild the bar in
        // place.
        if (mShouldRefreshHmctMenu) {
            refreshHmctMenu();
        }
        if (mShouldRefreshMenu) {
            refreshMenu();
        }
        if (mMenuTheme == MENU_TRANSPARENT_THEME) {
            softLayout.setVisibility(View.VISIBLE);
        }
        // The flags are cleared only after the refreshes above have run.
        mShouldRefreshMenu = false;
        mShouldRefreshHmctMenu = false;
    }

    /**
     * @Note Use when item have no icon
     */
    public void setBottomTextMenu(){
        // The text layout fills the bar; its buttons are then found through this view's
        // findViewById.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.bottom_text, null);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Button button1 = findViewById(R.id.button1);
        Button button2 = findViewById(R.id.button2);
        Button button3 = findViewById(R.id.button3);
        // All three buttons start hidden; each is shown only if a visible item exists at its
        // index, so items beyond the third get no button.
        button1.setVisibility(View.GONE);
        button2.setVisibility(View.GONE);
        button3.setVisibility(View.GONE);
        if(button1 != null && mVisibleItemList.size() > 0){
            button1.setVisibility(View.VISIBLE);
            button1.setText(mVisibleItemList.get(0).title);
            // A color of 0 means the button keeps its layout color.
            if(mVisibleItemList.get(0).color != 0){
                button1.setTextColor(mVisibleItemList.get(0).color);
            }
            button1.setEnabled(mVisibleItemList.get(0).enable);
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(0));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(0));
                    }
                }
            });
        }
        if(button2 != null && mVisibleItemList.size() > 1){
            button2.setVisibility(View.VISIBLE);
            button2.setText(mVisibleItemList.get(1).title);
            if(mVisibleItemList.get(1).color != 0){
                button2.setTextColor(mVisibleItemList.get(1).color);
            }
            button2.setEnabled(mVisibleItemList.get(1).enable);
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(1));
                    }
                    if (mHmctListener != null){
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(1));
                    }
                }
            });
        }
        if(button3 != null && mVisibleItemList.size() > 2){
            button3.setVisibility(View.VISIBLE);
            button3.setText(mVisibleItemList.get(2).title);
            if(mVisibleItemList.get(2).color != 0){
                button3.setTextColor(mVisibleItemList.get(2).color);
            }
            button3.setEnabled(mVisibleItemList.get(2).enable);
            button3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(2));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(2));
                    }
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly 54dp in either mode, while the width spec passes
        // through; at density 3.0 this gives 162px.
        super.onMeasure(widthMeasureSpec,
                mBottomTextmenu == true ? MeasureSpec.makeMeasureSpec(
                        (int) (getContext().getResources().getDisplayMetrics().density * 54.0f),
                        MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(
                        (int) (getContext().getResources().getDisplayMetrics().density * 54.0f),
                        MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout is left to LinearLayout.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * This view draws nothing itself; the framework's draw pass still paints the background color
     * and the children.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    /**
     * Wraps showMoreMenu so that any exception is logged under the tag "hmct" instead of being
     * thrown to the caller.
     */
    public void showOverFlowMenu() {
        try {
            showMoreMenu();
        } catch (Exception e) {
            Log.e("hmct", "showOverFlowMenu exception:" + e);
        }
    }

    public void hideOverFlowMenu() {
        // Only the grid-mode dialog is tracked in mDialog, so a list popup is not closed here.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
