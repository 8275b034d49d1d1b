/*
 * Static helpers that apply one of six colored style sets to activities, dialogs and wrapped
 * contexts, build and style preference-like list rows, tab bars, section headers and a drop-down
 * popup, and read theme colors and display metrics. Each THEME_* value is mapped to a style
 * resource by a switch in initVisionTheme, initVisionDialog and getHmctContext, and any other
 * value falls back to the blue style. Most overloads fill in defaults (blue theme, action bar
 * hidden) and delegate to the fullest overload. setSegmentTabStyle lays tabs out once, and
 * updateSegmentTabStyle later re-applies only the font weights for the newly current tab.
 */
package com.bradalor.hmcttheme5;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bradalor.hmcttheme5.menu.ContextMenuBuilder;
import com.bradalor.hmcttheme5.menu.MenuPopupHelper;

import java.util.Locale;

public class VisionUtils {
    /**
     * Widths in dp used by setPreferenceTxtWidth. Each is multiplied by the display density cast
     * to int, so at density 2.625 the space width becomes 80 * 2 = 160 px rather than 210.
     */
    private final static int MIN_PREF_SPACE_WIDTH = 80;
    private final static int MIN_PREF_TEXT_WIDTH = 24;
    private final static int MAX_PREF_TXT_WIDTH = 64;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;
    /**
     * Selectors accepted by initVisionTheme, initVisionDialog and getHmctContext. Every method
     * maps an unlisted int to the same style as THEME_BLUE.
     */
    public static final int THEME_BLUE = 0;
    public static final int THEME_YELLOW = 1;
    public static final int THEME_RED = 2;
    public static final int THEME_GREEN = 3;
    public static final int THEME_ORANGE = 4;
    public static final int THEME_COLOR_INK = 5;
    private static boolean mApplyDayNightCalled;

    /**
     * Applies the blue theme and hides the action bar.
     */
    public static void initVisionTheme(Context context) {
        initVisionTheme(context, true);
    }

    public static void initVisionTheme(Context context, boolean hide) {
        initVisionTheme(context, THEME_BLUE, hide);
    }

    public static void initVisionTheme(Context context, int visionTheme) {
        initVisionTheme(context, visionTheme, true);
    }

    /**
     * setTheme only affects views inflated after it runs, so call this before the activity sets
     * its content view. It changes the passed context itself, unlike getHmctContext, which returns
     * a new wrapper.
     */
    public static void initVisionTheme(Context context, int visionTheme, boolean hide) {
        switch (visionTheme) {
            case THEME_BLUE:
                context.setTheme(R.style.Theme_Hmct_Light_DarkActionBar_Blue);
                break;
            case THEME_YELLOW:
                context.setTheme(R.style.Theme_Hmct_Light_DarkActionBar_Yellow);
                break;
            case THEME_RED:
                context.setTheme(R.style.Theme_Hmct_Light_DarkActionBar_Red);
                break;
            case THEME_GREEN:
                context.setTheme(R.style.Theme_Hmct_Light_DarkActionBar_Green);
                break;
            case THEME_ORANGE:
                context.setTheme(R.style.Theme_Hmct_Light_DarkActionBar_Orange);
                break;
            case THEME_COLOR_INK:
                context.setTheme(R.style.Theme_Hmct_Light_DarkActionBar_ColorInk);
                break;
            default:
                context.setTheme(R.style.Theme_Hmct_Light_DarkActionBar_Blue);
        }
        // An AppCompatActivity is also an Activity, so both the support and the framework action
        // bars are checked. Any that is non-null is hidden.
        if (hide) {
            // Hide title bar.
            if (context instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }

            if (context instanceof Activity){
                android.app.ActionBar actionBar = ((Activity)context).getActionBar();
                if (actionBar != null){
                    actionBar.hide();
                }
            }
        }
    }

    public static void initVisionDialog(Context context) {
        initVisionDialog(context, THEME_BLUE);
    }

    /**
     * Dialog counterpart of initVisionTheme. It uses the same mapping and blue fallback but never
     * touches an action bar.
     */
    public static void initVisionDialog(Context context, int visionTheme) {
        switch (visionTheme) {
            case THEME_BLUE:
                context.setTheme(R.style.Theme_Hmct_Light_Dialog_Alert_Blue);
                break;
            case THEME_YELLOW:
                context.setTheme(R.style.Theme_Hmct_Light_Dialog_Alert_Yellow);
                break;
            case THEME_RED:
                context.setTheme(R.style.Theme_Hmct_Light_Dialog_Alert_Red);
                break;
            case THEME_GREEN:
                context.setTheme(R.style.Theme_Hmct_Light_Dialog_Alert_Green);
                break;
            case THEME_ORANGE:
                context.setTheme(R.style.Theme_Hmct_Light_Dialog_Alert_Orange);
                break;
            case THEME_COLOR_INK:
                context.setTheme(R.style.Theme_Hmct_Light_Dialog_Alert_ColorInk);
                break;
            default:
                context.setTheme(R.style.Theme_Hmct_Light_Dialog_Alert_Blue);
        }
    }

    /**
     * The row is inflated with no parent, so the caller must add it to a container. The cast
     * requires the layout's root element to be a HmctListItem.
     */
    public static HmctListItem inflateListItem(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (HmctListItem) inflater.inflate(R.layout.preference_header_item, null);
    }

    /**
     * Builds a switch-style row with no icon. A null title hides the title view; otherwise the
     * title keeps the visibility it was inflated with. The summary is set VISIBLE explicitly when
     * given and GONE when null.
     */
    public static HmctListItem inflateSwitchItem(Context context, String title, String summary) {
        LayoutInflater inflater = LayoutInflater.from(context);
        HmctListItem item = (HmctListItem) inflater.inflate(R.layout.preference_header_item, null);
        item.setSwitchStyle();

        item.mIconView.setVisibility(View.GONE);

        if (title != null) {
            item.mTitleView.setText(title);
        } else {
            item.mTitleView.setVisibility(View.GONE);
        }

        if (summary != null) {
            item.mSummaryView.setText(summary);
            item.mSummaryView.setVisibility(View.VISIBLE);
        } else {
            item.mSummaryView.setVisibility(View.GONE);
        }
        return item;
    }

    /**
     * Same as the icon-less overload, except that a non-null icon is shown and a null icon hides
     * the icon view.
     */
    public static HmctListItem inflateSwitchItem(Context context, Drawable icon, String title,
            String summary) {
        LayoutInflater inflater = LayoutInflater.from(context);
        HmctListItem item = (HmctListItem) inflater.inflate(R.layout.preference_header_item, null);
        item.setSwitchStyle();

        if (icon != null) {
            item.mIconView.setImageDrawable(icon);
            item.mIconView.setVisibility(View.VISIBLE);
        } else {
            item.mIconView.setVisibility(View.GONE);
        }

        if (title != null) {
            item.mTitleView.setText(title);
        } else {
            item.mTitleView.setVisibility(View.GONE);
        }

        if (summary != null) {
            item.mSummaryView.setText(summary);
            item.mSummaryView.setVisibility(View.VISIBLE);
        } else {
            item.mSummaryView.setVisibility(View.GONE);
        }
        return item;
    }

    /**
     * Builds a go-style row. Icon, title and summary follow the switch rows' null rules, and a
     * non-null rightText is shown on at most one line.
     */
    public static HmctListItem inflateGoItem(Context context, Drawable icon, String title,
            String summary, String rightText) {
        LayoutInflater inflater = LayoutInflater.from(context);
        HmctListItem item = (HmctListItem) inflater.inflate(R.layout.preference_header_item, null);
        item.setGoStyle();

        if (icon != null) {
            item.mIconView.setImageDrawable(icon);
            item.mIconView.setVisibility(View.VISIBLE);
        } else {
            item.mIconView.setVisibility(View.GONE);
        }

        if (title != null) {
            item.mTitleView.setText(title);
        } else {
            item.mTitleView.setVisibility(View.GONE);
        }

        if (summary != null) {
            item.mSummaryView.setText(summary);
            item.mSummaryView.setVisibility(View.VISIBLE);
        } else {
            item.mSummaryView.setVisibility(View.GONE);
        }

        if (rightText != null) {
            item.mRightText.setText(rightText);
            item.mRightText.setVisibility(View.VISIBLE);
            item.mRightText.setMaxLines(1);
        } else {
            item.mRightText.setVisibility(View.GONE);
        }
        return item;
    }

    /**
     * Go-style row whose icon view is always hidden. The other fields follow the same null rules
     * as the icon overload.
     */
    public static HmctListItem inflateGoItem(Context context, String title,
            String summary, String rightText) {
        LayoutInflater inflater = LayoutInflater.from(context);
        HmctListItem item = (HmctListItem) inflater.inflate(R.layout.preference_header_item, null);
        item.setGoStyle();

        item.mIconView.setVisibility(View.GONE);

        if (title != null) {
            item.mTitleView.setText(title);
        } else {
            item.mTitleView.setVisibility(View.GONE);
        }

        if (summary != null) {
            item.mSummaryView.setText(summary);
            item.mSummaryView.setVisibility(View.VISIBLE);
        } else {
            item.mSummaryView.setVisibility(View.GONE);
        }

        if (rightText != null) {
            item.mRightText.setText(rightText);
            item.mRightText.setVisibility(View.VISIBLE);
            item.mRightText.setMaxLines(1);
        } else {
            item.mRightText.setVisibility(View.GONE);
        }
        return item;
    }

    /**
     * Turns a TextView into a single-line, upper-case category header that sits at the bottom-left
     * of a fixed-height box.
     */
    public static void setSectionStyle(Context context, TextView view) {
        view.setTextAppearance(context, R.style.HmcttextAppearanceSmall);
        // Runs after setTextAppearance so that this pixel size replaces any size the appearance
        // set.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.vc_list_category_text_size));
        view.setTextColor(context.getColor(R.color.vc_list_category_text_color));
        view.setBackground(context.getResources().getDrawable(R.drawable.section_style_bg));
        view.setSingleLine(true);
        int nWeight = context.getResources().getInteger(R.integer.vc_list_category_font_weight);
        Utils.setTextWeight(view, nWeight);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int height = context.getResources().getDimensionPixelSize(R.dimen.vc_list_category_min_height);
        // A view with no layout params has not been added to a parent yet, so its height is fixed
        // through setHeight. Otherwise the existing params get the new height and are re-applied
        // so the change takes effect.
        if(lp == null) {
            view.setHeight(height);
        } else {
            lp.height = height;
            view.setLayoutParams(lp);
        }
        view.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        // Only the left and bottom padding change. With bottom gravity, the 3 dp bottom padding
        // decides how far the text sits above the lower edge.
        view.setPadding(context.getResources().getDimensionPixelSize(R.dimen.vc_activity_padding_horizontal), view.getPaddingTop(), view.getPaddingRight(), dp2px(context, 3));
        view.setAllCaps(true);
    }

    /**
     * Sizes every tab to one fixed width, removes tab backgrounds and dividers, and gives each
     * title a selected-state background and color list.
     */
    public static void setSegmentTabStyle(Context context, TabHost tabHost) {
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);

        Resources res = context.getResources();
        int nTabCount = tabWidget.getTabCount();
        int width = 0;
        // The width depends on the tab count. Four, three and two tabs each have their own
        // dimension, and any other count, including 0, 1 or more than 4, uses the one-tab width.
        if(nTabCount == 4){
            width = (int) res.getDimension(R.dimen.segment_tab_item_width_4);
        } else if(nTabCount == 3){
            width = (int) res.getDimension(R.dimen.segment_tab_item_width_3);
        } else if(nTabCount == 2){
            width = (int) res.getDimension(R.dimen.segment_tab_item_width_2);
        } else {
            width = (int) res.getDimension(R.dimen.segment_tab_item_width_1);
        }
        // The current tab is read once before the loop. The tab at that index gets the medium font
        // weight and every other tab gets the regular weight.
        int nCurTabIndex = tabHost.getCurrentTab();

        for( int i = 0; i < nTabCount; i++){
            View tab = tabWidget.getChildTabViewAt(i);
            // Each tab is a child of the TabWidget, so its layout params are expected to exist.
            // They are changed in place and then set again.
            ViewGroup.LayoutParams lp = tab.getLayoutParams();
            lp.height = (int) res.getDimension(R.dimen.segment_tab_height);
            lp.width = width;
            // The tab's 9 dp top padding is paired with the title's 9 dp bottom padding further
            // down, which keeps the text vertically balanced inside the segment.
            tab.setPadding(0, dp2px(context, 9), 0, 0);
            tab.setLayoutParams(lp);
            tab.setBackground(null);
            TextView tv = tab.findViewById(android.R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.segment_tab_text_size));
            tv.setAllCaps(false);
            tv.setSingleLine(true);
            tv.setElevation(0);
            tv.setTypeface(Typeface.create((String) null, Typeface.NORMAL));
            tv.setBackgroundResource(R.drawable.bg_tab_segment_text_selected);
            // The color list is resolved against the context's theme, so theme-dependent colors in
            // it follow the active style.
            ColorStateList csl = res.getColorStateList(R.color.segment_primary_text_holo_light, context.getTheme());
            tv.setPadding(0, 0, 0, dp2px(context, 9));
            tv.setTextColor(csl);
            if(nCurTabIndex == i) {
                int nWeight = tabHost.getResources().getInteger(R.integer.font_weight_medium);
                Utils.setTextWeight(tv, nWeight);
            } else {
                int nWeight = tabHost.getResources().getInteger(R.integer.font_weight_regular);
                Utils.setTextWeight(tv, nWeight);
            }
        }
    }

    /**
     * Re-applies only the medium and regular font weights, so call it after the current tab
     * changes. A null tabHost does nothing.
     */
    public static void updateSegmentTabStyle(TabHost tabHost) {
        if(tabHost != null) {
            TabWidget tabWidget = tabHost.getTabWidget();

            int nTabCount = tabWidget.getTabCount();
            int nCurTabIndex = tabHost.getCurrentTab();

            for( int i = 0; i < nTabCount; i++){
                View tab = tabWidget.getChildTabViewAt(i);
                TextView tv = tab.findViewById(android.R.id.title);
                if(nCurTabIndex == i) {
                    int nWeight = tabHost.getResources().getInteger(R.integer.font_weight_medium);
                    Utils.setTextWeight(tv, nWeight);
                } else {
                    int nWeight = tabHost.getResources().getInteger(R.integer.font_weight_regular);
                    Utils.setTextWeight(tv, nWeight);
                }
            }
        }
    }

    /**
     * Gives every tab the same background, a height of 49 dp and 16 dip normal-weight titles.
     */
    public static void setSecondaryTabStyle(Context context, TabHost tabHost, Drawable backgroundDrawable) {
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setDividerDrawable(null);
        int nTabCount = tabWidget.getTabCount();
        for( int i = 0; i < nTabCount; i++){
            View tab = tabWidget.getChildTabViewAt(i);
            tab.setBackground(backgroundDrawable);
            ViewGroup.LayoutParams lp = tab.getLayoutParams();
            // The height is truncated rather than rounded: at density 2.625, 49 * 2.625 = 128.625
            // becomes 128 px.
            lp.height = (int)(49 * context.getResources().getDisplayMetrics().density);
            tab.setLayoutParams(lp);
            TextView tv = tab.findViewById(android.R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv.setAllCaps(false);
            tv.setTypeface(Typeface.create((String) null, Typeface.NORMAL));
            // The background type picks the text colors. A LayerDrawable gets the vision tab color
            // list, and any other drawable, including null, gets the light-on-dark primary text
            // colors.
            if(backgroundDrawable instanceof LayerDrawable) {
                ColorStateList csl = context.getResources().getColorStateList(R.color.tab_text_holo_light_vision);
                tv.setTextColor(csl);
            } else {
                ColorStateList csl = context.getResources().getColorStateList(R.color.primary_text_holo_dark);
                tv.setTextColor(csl);
            }
        }
    }

    /**
     * Replaces long-click handling on the AdapterView with a popup menu. On each long press a
     * fresh menu is built, the listener fills it just as it would fill a framework context menu,
     * and the popup is anchored to the pressed item view.
     */
    public static void initHmctContextMenu(final Window window,
            final View.OnCreateContextMenuListener listener, final AdapterView av) {
        av.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

                // The item's view, position and id are passed to the listener as the menu info,
                // just as the framework does for a context menu on an adapter item.
                AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                                view, position, id);
                ContextMenuBuilder menu = new ContextMenuBuilder(av.getContext());
                menu.setCurrentMenuInfo(info);

                listener.onCreateContextMenu(menu, av, info);

                // Reset the menu info.
                menu.setCurrentMenuInfo(null);
                // With no visible items nothing is shown, and false reports the long press as not
                // consumed to the AdapterView.
                if (menu.getVisibleItems().size() == 0) {
                    return false;
                }

                MenuPopupHelper popupHelper = new MenuPopupHelper(av.getContext(), menu, view);
                popupHelper.setWindowCallBack(window.getCallback());
                popupHelper.tryShow();
                return true;
            }
        });
    }

    /**
     * Delegates to HmctAlertDialog.resolveDialogTheme, passing the blue alert style. The overload
     * with no arguments returns that style directly without consulting any context.
     */
    public static int getHmctDialogTheme(Context context) {
        return HmctAlertDialog.resolveDialogTheme(context,
                R.style.Theme_Hmct_Light_Dialog_Alert_Blue);
    }

    public static int getHmctDialogTheme() {
        return R.style.Theme_Hmct_Light_Dialog_Alert_Blue;
    }

    /**
     * Shortcut for a wrapper with the blue theme.
     */
    public static Context getHmctContext(Context context) {
        return getHmctContext(context, true);
    }

    public static Context getHmctContext(Context context, boolean acBar){
        return getHmctContext(context, THEME_BLUE, acBar);
    }

    /**
     * Wraps the context with the Theme object it already has, rather than with one of the style
     * resources.
     */
    private static Context getHmctContextInternal(Context context) {
        Resources.Theme theme = context.getTheme();
        return new ContextThemeWrapper(context, theme);
    }

    public static Context getHmctContext(Context context, int visionTheme) {
        return getHmctContext(context, visionTheme, true);
    }

    /**
     * Returns a new ContextThemeWrapper over the chosen style and leaves the passed context
     * unchanged. The result depends only on visionTheme, and acBar does not change it.
     */
    public static Context getHmctContext(Context context, int visionTheme, boolean acBar){
        int theme;
        switch (visionTheme) {
            case THEME_BLUE:
                theme = R.style.Theme_Hmct_Light_DarkActionBar_Blue;
                break;
            case THEME_YELLOW:
                theme = R.style.Theme_Hmct_Light_DarkActionBar_Yellow;
                break;
            case THEME_RED:
                theme = R.style.Theme_Hmct_Light_DarkActionBar_Red;
                break;
            case THEME_GREEN:
                theme = R.style.Theme_Hmct_Light_DarkActionBar_Green;
                break;
            case THEME_ORANGE:
                theme = R.style.Theme_Hmct_Light_DarkActionBar_Orange;
                break;
            case THEME_COLOR_INK:
                theme = R.style.Theme_Hmct_Light_DarkActionBar_ColorInk;
                break;
            default:
                theme = R.style.Theme_Hmct_Light_DarkActionBar_Blue;
        }
        return new ContextThemeWrapper(context, theme);
    }

    @Deprecated
    public static void compatEInk(Context context){
    }

    @Deprecated
    public static void setNightMode(Context context) {
    }

    @Deprecated
    public static void showFirstRunDialog(int messageId, Activity activity,
            final OnQuitListener onQuitListener, final OnAgreeListener onAgreeListener) {
        // All of the first-run helpers pass the same preferences key, "show_again", so they share
        // whatever FirstRunDialogBuilder stores under it.
        new FirstRunDialogBuilder(activity).setSharedPreferencesKey("show_again")
                .setMessage(messageId).setOnQuitListener(onQuitListener)
                .setOnAgreeListener(onAgreeListener).show();
    }

    @Deprecated
    public static void showFirstRunDialogWithTheme(int messageId, Activity activity,
            final OnQuitListener onQuitListener, final OnAgreeListener onAgreeListener, int visionTheme) {
        new FirstRunDialogBuilder(activity).setSharedPreferencesKey("show_again")
                .setMessage(messageId).setOnQuitListener(onQuitListener)
                .setOnAgreeListener(onAgreeListener).setVisionTheme(visionTheme).show();
    }

    @Deprecated
    public static void showFirstRunDialog(CharSequence message, Activity activity,
            final OnQuitListener onQuitListener, final OnAgreeListener onAgreeListener){
        new FirstRunDialogBuilder(activity).setSharedPreferencesKey("show_again")
                .setMessage(message).setOnQuitListener(onQuitListener)
                .setOnAgreeListener(onAgreeListener).show();
    }

    @Deprecated
    public static void showFirstRunDialogNoFinish(int messageId, Activity activity,
            final OnQuitListener onQuitListener,
            final OnAgreeListener onAgreeListener) {
         new FirstRunDialogBuilder(activity).setSharedPreferencesKey("show_again")
                .setMessage(messageId).setOnQuitListener(onQuitListener)
                .setOnAgreeListener(onAgreeListener).setNoFinish(true).show();
    }

    @Deprecated
    public static void showFirstRunDialog(CharSequence message, Activity activity,
            final OnQuitListener onQuitListener, final OnAgreeListener onAgreeListener,
            final OnKeyListener onKeyListener){
        new FirstRunDialogBuilder(activity).setSharedPreferencesKey("show_again")
                .setMessage(message).setOnQuitListener(onQuitListener)
                .setOnAgreeListener(onAgreeListener).setOnKeyListener(onKeyListener).show();
    }

    /**
     * Callbacks handed to FirstRunDialogBuilder by the first-run helpers above.
     */
    public static interface OnQuitListener {
        void onQuit();
    }

    public static interface OnAgreeListener {
        void onAgree();
    }

    public static interface OnKeyListener {
        void onKey(int keyCode);
    }

    static Drawable getDefaultActionBarBackground(Context context){
       return context.getDrawable(R.drawable.title_bg);
    }

    /**
     * The direction comes from the default locale, not from any view's resolved layout direction
     * or the current configuration.
     */
    public static boolean isRtl () {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())==View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * TextStyle switches on these values. Any other int leaves the view unchanged.
     */
    public static final int TEXT_SIZE_XSMALL = 12;
    public static final int TEXT_SIZE_SMALL = 14;
    public static final int TEXT_SIZE_MEDIUM = 16;

    public static void TextStyle(Context cxt,TextView v,int size){

        // The extra line spacing is given in dp and converted to px with this density. For
        // example, medium text at density 3 gets 10 * 3 = 30 px added to each line, with a
        // multiplier of 1.
        float density = cxt.getResources().getDisplayMetrics().density;

        switch(size){
        case TEXT_SIZE_MEDIUM:
            v.setTextAppearance(R.style.HmctNewTextAppearanceMedium);
            v.setLineSpacing(10*density, 1);
            break;
        case TEXT_SIZE_SMALL:
            v.setTextAppearance(R.style.HmctNewTextAppearanceSmall);
            v.setLineSpacing(8*density, 1);
            break;
        case TEXT_SIZE_XSMALL:
            v.setTextAppearance(R.style.HmctNewTextAppearanceXSmall);
            v.setLineSpacing(7*density, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Width in pixels of the default display in its current orientation, so width and height swap
     * after a rotation.
     */
    public static int getScreenWidth(Context cxt){
        WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context cxt){
        WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Resolves attr against the context's current theme. When the theme does not define a color
     * for it, primary_blue is returned. The TypedArray is recycled so its pooled storage can be
     * reused.
     */
    public static int getColorFromAttr(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(
                new int[] { attr });
        int color = a.getColor(0, context.getColor(R.color.primary_blue));
        a.recycle();
        return color;
    }

    /**
     * Falls back to primary_blue, while getPrimaryColor falls back to primary_blue_light.
     */
    public static int getPrimaryColorDark(Context context) {
        final TypedArray a = context.obtainStyledAttributes(
                new int[] {  android.R.attr.colorPrimaryDark});
        int color = a.getColor(0, context.getColor(R.color.primary_blue));
        a.recycle();
        return color;
    }

    public static int getPrimaryColor(Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
        int color =a.getColor(0, context.getColor(R.color.primary_blue_light));
        a.recycle();
        return color;
    }

    /**
     * Rounds to the nearest pixel for non-negative inputs. For example, 9 dp at density 2.625
     * gives 23.625 + 0.5 = 24.125, which truncates to 24.
     */
    public static int dp2px(Context context, int dpVal) {
        return (int) (context.getResources().getDisplayMetrics().density * dpVal + 0.5);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when
     * the name is not found, and in that case the method returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The divider fades in linearly with scrolling and stays fully opaque past the limit. For
     * example, with a limit of 100 px, a scroll of 25 gives an alpha of 0.25, and any scroll above
     * 100 gives 1.
     */
    public static void updateTabDividerAlphaWithScroll(RelativeLayout firstTabBar, int totalScroll) {
        View tabDivider = firstTabBar.findViewById(R.id.tab_first_level_h_divider);
        int maxLineScroll = firstTabBar.getResources().getDimensionPixelSize(R.dimen.max_scroll_distance_line_alpha_change);
        tabDivider.setAlpha(totalScroll <= maxLineScroll ? (totalScroll*1.0f)/maxLineScroll : 1);
    }

    /**
     * Bounds the summary's width so it fits on the same row as the title. The maximum is the
     * screen width minus 80 dp minus the measured title width. The minimum is 24 dp, or the
     * summary's own measured width if that is smaller.
     */
    public static void setPreferenceTxtWidth(TextView titleView, TextView summaryView) {
        String titleStr = titleView.getText().toString();
        float titleWidth = titleView.getPaint().measureText(titleStr);

        final DisplayMetrics metrics = summaryView.getResources().getDisplayMetrics();
        // The density is cast to int before multiplying. Example: widthPixels 1080, density 3 and
        // a 300 px title give a maximum of 1080 - 240 - 300 = 540 px.
        float floatMaxTxtWidth = (metrics.widthPixels - (int)metrics.density * MIN_PREF_SPACE_WIDTH - titleWidth);
        int maxTxtWidth = (int)floatMaxTxtWidth;
        int minTxtWidth = (int)metrics.density * MIN_PREF_TEXT_WIDTH;
        String summaryStr = summaryView.getText().toString();
        float summaryWidth = summaryView.getPaint().measureText(summaryStr);
        // A short summary lowers the minimum. For example, a 50 px summary at density 3 sets the
        // minimum to 50 px instead of 72.
        if (minTxtWidth > summaryWidth) {
            minTxtWidth = (int)summaryWidth;
        }
        summaryView.setMinWidth(minTxtWidth);
        // When the title leaves less room than the minimum, the limit becomes a fixed 64 dp
        // instead. For example, an 800 px title at density 3 gives a maximum of 1080 - 240 - 800 =
        // 40 px, which is below 72, so the limit becomes 192 px.
        summaryView.setMaxWidth(maxTxtWidth < minTxtWidth ? (int)metrics.density * MAX_PREF_TXT_WIDTH : maxTxtWidth);
    }

    /**
     * Matches the status bar to an action-bar background. A ColorDrawable passes its color, and a
     * LayerDrawable gives a white bar. Any other drawable type, including null, leaves the status
     * bar unchanged. Exceptions are printed and swallowed.
     */
    public static void setStatusBarColor(Activity activity, Drawable background){
        int color;
        if (background instanceof ColorDrawable) {
            try {
                color = ((ColorDrawable) background).getColor();
                activity.getWindow().setStatusBarColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (background instanceof LayerDrawable) {
            try {
                activity.getWindow().setStatusBarColor(Color.WHITE);
                int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark status bar icons. The flag is
                // cleared in night mode and set otherwise, and every other visibility bit is kept.
                if ((activity.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows a modal popup of the adapter's items at once, right-aligned to the anchor and moved by
     * the given offsets, and returns the popup so the caller can dismiss it.
     */
    public static ListPopupWindow showListPopupWindow(final Context context, final ListAdapter adapter, View anchorView, int horizontalOffset, int verticalOffset) {
        final ListPopupWindow popupWindow = new ListPopupWindow(context);
        popupWindow.setAnchorView(anchorView);
        popupWindow.setAdapter(adapter);
        popupWindow.setModal(true);
        popupWindow.setBackgroundDrawable(context.getDrawable(R.drawable.dialog_full_holo_light));
        popupWindow.setWidth(context.getResources().getDimensionPixelSize(R.dimen.dialog_topmenu_width));
        popupWindow.setDropDownGravity(Gravity.RIGHT);
        popupWindow.setHorizontalOffset(horizontalOffset);
        popupWindow.setVerticalOffset(verticalOffset);
        popupWindow.show();
        // getListView returns null until show() has built the list, so the touch listener can only
        // be attached after showing.
        final ListView listView = popupWindow.getListView();
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The count is read on every touch, so the selector choice follows changes in the
                // adapter's size.
                int count = adapter.getCount();
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int x = (int)event.getX();
                        int y = (int)event.getY();
                        int position = listView.pointToPosition(x,y);
                        if (position != ListView.INVALID_POSITION) {
                            if (position == 0) {
                                // --count turns count into the last index. A single-item list
                                // matches position 0 here and gets the single selector. In a
                                // three-item list, position 2 gets the bottom selector, and the
                                // first and middle items get the top-menu selector.
                                if(position == --count) {
                                    listView.setSelector(R.drawable.selector_list_item_single);
                                } else {
                                    listView.setSelector(R.drawable.selector_list_item_topmenu);
                                }
                            } else {
                                if (position == --count) {
                                    listView.setSelector(R.drawable.selector_list_item_bottom);
                                } else {
                                    listView.setSelector(R.drawable.selector_list_item_topmenu);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the list view handle the touch as usual after the selector
                // has been swapped.
                return false;
            }
        });
        return popupWindow;
    }
}
