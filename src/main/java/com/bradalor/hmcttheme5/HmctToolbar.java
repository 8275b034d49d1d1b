/*
 * Builds and manages a custom action bar view inside an AppCompat Toolbar, switching it between
 * normal, back, edit, select, tab and search layouts, and fills up to three right-hand icon slots
 * plus an overflow popup from a menu item list. The constructor inflates one custom bar view that
 * every mode except search reuses. Each mode setter first configures titles, side texts and icons,
 * then hands the view to a set...ToolbarView helper. That helper puts it into the toolbar,
 * creating and wrapping a toolbar around the activity content when none was given, and sizes it
 * differently when the toolbar sits in an HmctCollapsingToolbarLayout. Menu setters store the item
 * lists and action count that the mode setters later read through updateActionBarMenuShow, so a
 * menu set first keeps its icons across mode changes. In edit and select modes, text watchers and
 * a toolbar layout listener re-share the bar width between the title and the two side texts
 * whenever text or width changes.
 */
package com.bradalor.hmcttheme5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to handle the actionbar position and menu item add or remove and click
 * event.
 */
public class HmctToolbar {
    private static final String LOG_TAG = "HmctToolbar";

    /**
     * Mode codes stored in mMode; setExpandedInternal and setTitlePosition pick title or tab
     * placement from them, and search mode uses a fixed 54dp height.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_NORMAL_BACK = 1;
    private static final int MODE_EDIT = 2;
    private static final int MODE_SELECT = 3;
    private static final int MODE_TAB = 4;
    private static final int MODE_SEARCH = 5;

    /**
     * The one bar inflated in initView; normal, back, edit, select and tab modes all restyle and
     * reinstall this same view instead of inflating a new one.
     */
    private ViewGroup mCustomView;
    private ViewGroup mCustomSearchView;
    private ImageView mIconLeft;
    private ImageView mIconRight;
    /**
     * Icon slots filled right to left: with three direct items mIconMenu2 holds item 0, mIconMenu1
     * item 1 and mIconRight item 2, and with overflow mIconRight holds the more icon.
     */
    private ImageView mIconMenu1;
    private ImageView mIconMenu2;
    private TextView mTextLeft;
    private TextView mTextRight;
    private TextView mTitle;
    /**
     * Search bar views exist only after setSearchMode has inflated them, so their getters return
     * null before that.
     */
    private HmctSearchView mSearchView;
    private TextView mCancelView;

    private Toolbar mToolbar;
    private View mDivider;
    private TabLayout mTabLayout;

    Drawable mBackground;
    private Context mContext;
    /**
     * Last overflow popup shown; kept so showMoreMenu will not open a second one while it is
     * showing and hideOverFlowMenu can dismiss it.
     */
    private ListPopupWindow mListPopupWindow;

    /**
     * Visible subset of mItemList, refilled in place by setMenuInternal; slots show its first
     * items and the popup lists the entries from index mActionCount on.
     */
    ArrayList<MenuItem> mVisibleItemList;
    /**
     * Full item list, null until a menu is first set; updateActionBarMenuShow treats null as no
     * menu and leaves the icons alone.
     */
    ArrayList<MenuItem> mItemList;
    ArrayList<HmctMenuItem> mHmctItemList;
    HmctBottomLayout.OnMenuItemClickListener mListener;
    HmctBottomLayout.OnHmctMenuItemClickListener mHmctListener;
    /**
     * Number of items shown directly as icons; the overflow branch for three items lowers it to 2
     * so popup indices start after the two icons shown.
     */
    int mActionCount;

    /**
     * Turns true whenever a mode setter receives a LayerDrawable background, and this class only
     * ever sets it to true, so later modes keep the dark title color and light icons.
     */
    boolean mLightTheme = false;
    private float mCurrentTitleScale = 1.0f;

    private int mMode = MODE_NORMAL;
    /**
     * Only ever false here; setTitlePosition, setTabPosition and setTextMaxWidth read it to choose
     * between expanded and collapsed placement.
     */
    private boolean mExpanded = false;

    public HmctToolbar(Context context) {
        this(context, null);
    }

    /**
     * A null toolbar is allowed: setToolbarView then creates one on the first mode call. Zero
     * insets let the custom view span the full toolbar width.
     */
    public HmctToolbar(Context context, Toolbar toolbar) {
        initView(context);
        if (toolbar != null) {
            mToolbar = toolbar;
            toolbar.setContentInsetsRelative(0, 0);
        }
    }

    /**
     * Only the custom bar is inflated here; it is not attached to any toolbar until a mode setter
     * runs.
     */
    private void initView(Context context) {
        mContext = context;
        mCustomView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.custom_action_bar, null);
        mIconLeft = mCustomView.findViewById(R.id.icon_left);
        mIconRight = mCustomView.findViewById(R.id.icon_right);
        mTitle = mCustomView.findViewById(R.id.title);
        mTextRight = mCustomView.findViewById(R.id.text_right);
        mTextLeft = mCustomView.findViewById(R.id.text_left);
        mIconMenu1 = mCustomView.findViewById(R.id.icon_menu1);
        mIconMenu2 = mCustomView.findViewById(R.id.icon_menu2);
        mDivider = mCustomView.findViewById(R.id.actionbar_divider);
        // Alpha 0 hides the divider while it keeps its place in the layout, so callers can fade it
        // in through getDivider without a relayout.
        mDivider.setAlpha(0);
    }

    public TextView getTextRight() {
        return mTextRight;
    }

    public ViewGroup getCustomView() {
        return mCustomView;
    }

    public TextView getCustomTitle() {
        return mTitle;
    }

    public ImageView getIconLeft() {
        return mIconLeft;
    }

    public TextView getTextLeft() {
        return mTextLeft;
    }

    public ImageView getIconRight() {
        return mIconRight;
    }

    public Toolbar getToolbar(){
        return mToolbar;
    }

    /**
     * Rebuilds icons from the stored lists; after the three-item overflow branch mActionCount is
     * already 2, and rerunning with 2 and more than two items gives the same layout of two icons
     * plus the more icon.
     */
    public void refreshHmctMenu() {
        setHmctMenu(mHmctItemList, mActionCount, mHmctListener);
    }

    /**
     * Passes the stored plain listener, so the hmct listener is cleared by the rebuild.
     */
    public void refreshMenu() {
        setMenu(mItemList, mActionCount, mListener);
    }

    public void setStatusBarColor(Activity activity, Drawable drawable) {
        VisionUtils.setStatusBarColor(activity, drawable);
    }

    /**
     * Normal mode: left-aligned large title with no back icon and no side texts, menu icons
     * restored from the stored menu, then installed as the toolbar content.
     */
    public void setNormalMode(final Activity activity, Drawable drawable, String title) {
        mMode = MODE_NORMAL;

        mTitle.setScaleX(mCurrentTitleScale);
        mTitle.setScaleY(mCurrentTitleScale);

        mCustomView.setBackground(drawable);
        setStatusBarColor(activity, drawable);
        mBackground = drawable;

        mTitle.setText(title);
        // Uses the large title size, while the back, edit and select modes use the small size.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                .getDimensionPixelSize(R.dimen.actionbar_text_max_size));

        Utils.setTextWeight(mTitle, mContext.getResources().getInteger(R.integer.font_weight_light));
        // A LayerDrawable background switches on the light theme, which darkens the title and, in
        // the back and menu code, picks the light icon variants.
        if (drawable instanceof LayerDrawable) {
            mLightTheme = true;
        }
        if (mLightTheme) {
            mTitle.setTextColor(mContext.getResources().getColor(R.color.text_title));
        }
        mTextRight.setVisibility(View.GONE);
        mTextLeft.setVisibility(View.GONE);
        mIconLeft.setVisibility(View.GONE);
        // Restores menu icons from the last menu set; before any menu it does nothing.
        updateActionBarMenuShow(true);

        // Reads the visibility left by the previous mode, because setTitleToolbarView makes the
        // title visible only afterwards; for example after tab mode the title is still GONE here,
        // so the right text gets no width limit.
        if (mTitle.getVisibility() != View.VISIBLE) {
            mTextRight.setMaxWidth(Integer.MAX_VALUE);
        } else {
            mTextRight.setMaxWidth(VisionUtils.dp2px(mContext, 100));
        }

        // Normal modes do not re-share widths on text change, so any watchers added by edit or
        // select mode are detached.
        mTextLeft.removeTextChangedListener(mTextWidthWatcher);
        mTextRight.removeTextChangedListener(mTextWidthWatcher);
        mTitle.removeTextChangedListener(mTextWidthWatcher);

        setTitleToolbarView(activity, mCustomView);
    }

    /**
     * Back mode: small medium-weight title placed after a visible back icon that finishes the
     * activity, with menu icons restored.
     */
    public void setNormalModeWithBack(final Activity activity, Drawable drawable, String title) {
        mMode = MODE_NORMAL_BACK;

        mTitle.setScaleX(1.0f);
        mTitle.setScaleY(1.0f);

        mCustomView.setBackground(drawable);
        setStatusBarColor(activity, drawable);
        mBackground = drawable;
        mTitle.setText(title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                .getDimensionPixelSize(R.dimen.actionbar_text_min_size));

        Utils.setTextWeight(mTitle, mContext.getResources().getInteger(R.integer.font_weight_medium));
        if (drawable instanceof LayerDrawable) {
            mLightTheme = true;
        }
        if (mLightTheme) {
            mTitle.setTextColor(mContext.getResources().getColor(R.color.text_title));
        }
        mTextRight.setVisibility(View.GONE);
        mTextLeft.setVisibility(View.GONE);
        mIconLeft.setVisibility(View.VISIBLE);
        updateActionBarMenuShow(true);

        if (mTitle.getVisibility() != View.VISIBLE) {
            mTextRight.setMaxWidth(Integer.MAX_VALUE);
        } else {
            mTextRight.setMaxWidth(VisionUtils.dp2px(mContext, 100));
        }

        // Looks up the platform string for the back action by name; getIdentifier returns 0 when
        // it is absent, and the icon then keeps its previous content description.
        int labelId = mContext.getResources().getIdentifier("accessibility_system_action_back_label",
                "string", "android");
        if (labelId != 0) {
            mIconLeft.setContentDescription(mContext.getResources().getString(labelId));
        }
        if (mLightTheme) {
            // The light icon variant goes with the light theme background, the other with the
            // default one.
            mIconLeft.setImageResource(R.drawable.ic_svg_back_left);
        } else {
            mIconLeft.setImageResource(R.drawable.ic_ab_goback);
        }
        // Each call replaces the previous listener, and the captured activity is the one passed to
        // this call.
        mIconLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });

        mTextLeft.removeTextChangedListener(mTextWidthWatcher);
        mTextRight.removeTextChangedListener(mTextWidthWatcher);
        mTitle.removeTextChangedListener(mTextWidthWatcher);

        setTitleToolbarView(activity, mCustomView);
    }

    /**
     * Edit mode: centered title between a cancel text on the left and a complete text on the
     * right, with all menu icons hidden; the side texts get no click listeners here and callers
     * reach them through getTextLeft and getTextRight.
     */
    public void setEditMode(final Activity activity, Drawable drawable, String title) {
        mMode = MODE_EDIT;   //view title at center

        mTitle.setScaleX(1.0f);
        mTitle.setScaleY(1.0f);

        mCustomView.setBackground(drawable);
        setStatusBarColor(activity, drawable);
        mBackground = drawable;
        mTitle.setText(title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                .getDimensionPixelSize(R.dimen.actionbar_text_min_size));

        Utils.setTextWeight(mTitle, mContext.getResources().getInteger(R.integer.font_weight_medium));
        mTextLeft.setVisibility(View.VISIBLE);
        mTextLeft.setText(android.R.string.cancel);
        // Unlike the other modes, the dark title color is applied whatever the background is.
        mTitle.setTextColor(mContext.getResources().getColor(R.color.text_title));
        mTextRight.setVisibility(View.VISIBLE);
        mTextRight.setText(R.string.edit_mode_complete);
        mIconLeft.setVisibility(View.GONE);

        if (mTitle.getVisibility() != View.VISIBLE) {
            mTextRight.setMaxWidth(Integer.MAX_VALUE);
        } else {
            mTextRight.setMaxWidth(VisionUtils.dp2px(mContext, 100));
        }

        // Removing before adding keeps exactly one registration per view, since a TextView keeps
        // duplicate watchers and would otherwise recompute widths once per repeat call.
        mTextLeft.removeTextChangedListener(mTextWidthWatcher);
        mTextRight.removeTextChangedListener(mTextWidthWatcher);
        mTitle.removeTextChangedListener(mTextWidthWatcher);

        mTextLeft.addTextChangedListener(mTextWidthWatcher);
        mTextRight.addTextChangedListener(mTextWidthWatcher);
        mTitle.addTextChangedListener(mTextWidthWatcher);

        // False hides all three icons, because the side texts sit where the icons would be.
        updateActionBarMenuShow(false);
        setStatusBarColor(activity, drawable);
        setTitleToolbarView(activity, mCustomView);
    }

    /**
     * Select mode: centered title between cancel and OK texts; cancel finishes the activity, OK
     * has no listener here and is reached through getTextRight.
     */
    public void setSelectMode(final Activity activity, Drawable drawable, String title) {
        mMode = MODE_SELECT;   //view title at center

        mTitle.setScaleX(1.0f);
        mTitle.setScaleY(1.0f);

        mCustomView.setBackground(drawable);
        setStatusBarColor(activity, drawable);
        mBackground = drawable;
        mTitle.setText(title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources()
                .getDimensionPixelSize(R.dimen.actionbar_text_min_size));

        Utils.setTextWeight(mTitle, mContext.getResources().getInteger(R.integer.font_weight_medium));
        mIconLeft.setVisibility(View.GONE);

        if (drawable instanceof LayerDrawable) {
            mLightTheme = true;
        }
        if (mLightTheme) {
            mTitle.setTextColor(mContext.getResources().getColor(R.color.text_title));
        }
        mTextRight.setText(android.R.string.ok);
        mTextRight.setVisibility(View.VISIBLE);
        // Gravity alignment lets the right text follow its own gravity instead of the view's start
        // or end alignment.
        mTextRight.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        mTextLeft.setText(android.R.string.cancel);
        mTextLeft.setVisibility(View.VISIBLE);

        if (mTitle.getVisibility() != View.VISIBLE) {
            mTextRight.setMaxWidth(Integer.MAX_VALUE);
        } else {
            mTextRight.setMaxWidth(VisionUtils.dp2px(mContext, 100));
        }

        mTextLeft.removeTextChangedListener(mTextWidthWatcher);
        mTextRight.removeTextChangedListener(mTextWidthWatcher);
        mTitle.removeTextChangedListener(mTextWidthWatcher);

        mTextLeft.addTextChangedListener(mTextWidthWatcher);
        mTextRight.addTextChangedListener(mTextWidthWatcher);
        mTitle.addTextChangedListener(mTextWidthWatcher);

        updateActionBarMenuShow(false);
        setStatusBarColor(activity, drawable);

        mTextLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });
        setTitleToolbarView(activity, mCustomView);
    }

    /**
     * Tab mode: hides the title and puts the given TabLayout into the bar, keeping the menu icons;
     * the tab layout is stored so setTabLayoutStyle and setTabPosition can size it later.
     */
    public void setTabMode(final Activity activity, Drawable drawable, TabLayout tabLayout) {
        mMode = MODE_TAB;

        mTabLayout = tabLayout;
        mCustomView.setBackground(drawable);
        setStatusBarColor(activity, drawable);
        mBackground = drawable;

        // Hiding the title here also makes the check below remove the width limit on the right
        // text.
        mTitle.setVisibility(View.GONE);
        if (drawable instanceof LayerDrawable) {
            mLightTheme = true;
        }
        if (mLightTheme) {
            mTitle.setTextColor(mContext.getResources().getColor(R.color.text_title));
        }
        mTextRight.setVisibility(View.GONE);
        mTextLeft.setVisibility(View.GONE);
        mIconLeft.setVisibility(View.GONE);
        updateActionBarMenuShow(true);

        if (mTitle.getVisibility() != View.VISIBLE) {
            mTextRight.setMaxWidth(Integer.MAX_VALUE);
        } else {
            mTextRight.setMaxWidth(VisionUtils.dp2px(mContext, 100));
        }

        // Installs the bar and adds the tab layout to it when the toolbar is not in a collapsing
        // layout.
        setTabToolbarView(activity, mCustomView, mTabLayout);
    }

    /**
     * Styles the tabs after setTabMode: each tab gets a custom view with its title from
     * tabTitleList at the same index, so the list needs at least as many entries as the layout has
     * tabs. The bar width left after padding and the right icons is split evenly between tabs.
     */
    public void setTabLayoutStyle(List<String> tabTitleList) {
        if (mTabLayout == null) {
            Log.i(LOG_TAG, "mTabLayout null");
            return;
        }
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int rightIconSize;
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.vc_activity_padding_horizontal);
        int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.vc_menu_item_icon_size);
        int iconMargin = VisionUtils.dp2px(mContext, 8);
        int dividerWidth = VisionUtils.dp2px(mContext, 9);

        int actionsCount = 0;
        if (mIconRight.getVisibility() == View.VISIBLE) {
            actionsCount ++;
        }
        if (mIconMenu1.getVisibility() == View.VISIBLE) {
            actionsCount ++;
        }
        if (mIconMenu2.getVisibility() == View.VISIBLE) {
            actionsCount ++;
        }
        // At least one icon width is reserved even when no icon is visible, because the right slot
        // may still show later.
        actionsCount = Math.max(actionsCount, 1);
        // For example with two visible icons, a 72px icon, 24px margin and 27px divider width: 2 *
        // (72 + 48) + 27 = 267px; on a 1080px screen with 48px padding the tab layout gets 1080 -
        // 48 - 267 = 765px.
        rightIconSize = actionsCount * (iconSize + iconMargin * 2) + dividerWidth;

        int tabLayoutWidth = screenWidth - padding - rightIconSize;
        // Layout params exist only once the tab layout has a parent; before that the width is
        // still used for the per-tab split below.
        if (mTabLayout.getParent() != null) {
            ViewGroup.LayoutParams layoutParams = mTabLayout.getLayoutParams();
            layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            layoutParams.width = tabLayoutWidth;
            mTabLayout.setLayoutParams(layoutParams);
        }

        int tabCount = mTabLayout.getTabCount();
        for (int position = 0; position < tabCount; position ++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            // Setting a custom view replaces any custom view the tab had, so repeated calls
            // rebuild each tab's title view.
            tab.setCustomView(R.layout.tab_item_layout);
            TextView titleTv = tab.getCustomView().findViewById(R.id.tab_item_title);
            titleTv.setText(tabTitleList.get(position));

            RelativeLayout tabItem = tab.getCustomView().findViewById(R.id.tab_item_layout);
            ViewParent viewParent = tabItem.getParent();

            // The custom view's parent is the tab's own view; removing its padding and background
            // and fixing its width makes every tab an equal share, for example 765 / 3 = 255px,
            // with integer division dropping any remainder.
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ViewGroup parentView = (ViewGroup) viewParent;
                parentView.setPadding(0, 0, 0, 0);
                parentView.setBackground(null);

                ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                layoutParams.width = tabLayoutWidth / tabCount;
                parentView.setLayoutParams(layoutParams);
            }
        }

        // The first child of a TabLayout holds the tab strip; giving it the action bar height
        // keeps the tabs as tall as the bar.
        if (mTabLayout.getChildCount() > 0) {
            View itemView = mTabLayout.getChildAt(0);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            itemView.setLayoutParams(layoutParams);
        }

        // The one listener is registered once, however often the style is set.
        mTabLayout.removeOnTabSelectedListener(mTabWeightListener);
        mTabLayout.addOnTabSelectedListener(mTabWeightListener);

        // The listener only reacts to later selection changes, so the tab already selected gets
        // its medium weight here.
        TabLayout.Tab selectTab = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition());
        if (selectTab != null) {
            View customView = selectTab.getCustomView();
            if (customView != null) {
                TextView titleTv = customView.findViewById(R.id.tab_item_title);
                if (titleTv != null) {
                    Utils.setTextWeight(titleTv, mContext.getResources().getInteger(R.integer.font_weight_medium));
                }
            }
        }
    }

    /**
     * Search mode: installs a separately inflated search bar with a cancel view that finishes the
     * activity, replacing the shared custom bar in the toolbar.
     */
    public void setSearchMode(final Activity activity, Drawable drawable, String title) {
        mMode = MODE_SEARCH;
        // A fresh search bar is inflated on each call, so views fetched earlier through the
        // getters are no longer the ones in the toolbar.
        mCustomSearchView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.custom_search_bar, null);
        mSearchView = mCustomSearchView.findViewById(R.id.search_view);
        mCancelView = mCustomSearchView.findViewById(R.id.icon_close);
        // The search bar background is always white; the given drawable only colors the status bar
        // and, when it is a LayerDrawable, switches the search view to its light theme.
        mCustomSearchView.setBackground(new ColorDrawable(Color.WHITE));
        if (drawable instanceof LayerDrawable) {
            mSearchView.setLightTheme();
        }
        setStatusBarColor(activity, drawable);

        mSearchView.setQueryHint(title);
        // False keeps the search field expanded instead of collapsing to an icon.
        mSearchView.setIconifiedByDefault(false);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });
        setSearchToolbarView(activity, mCustomSearchView);
    }

    /**
     * add toolbar to activity , if toolbar is null
     */
    private void setToolbarView(Activity activity, View toolbarView) {
        // Without a toolbar, one can be created only for an AppCompatActivity, since it must
        // become the support action bar; if creation fails the method returns and the bar is not
        // shown.
        if (mToolbar == null) {
            Log.w(LOG_TAG, " setToolbarView: toolbar is null");
            if (activity == null || !(activity instanceof AppCompatActivity)) {
                Log.w(LOG_TAG, " setToolbarView: activity is null or not AppCompatActivity");
                return;
            }
            mToolbar = addToolbarToActivity((AppCompatActivity) activity);
            if (mToolbar == null) {
                return;
            }
        }
        // Clearing first keeps exactly one custom view in the toolbar when switching modes, for
        // example from the shared bar to the search bar.
        mToolbar.removeAllViews();
        mToolbar.addView(toolbarView);
        // Turns off the action bar's own title and home items so only the custom view shows;
        // setSupportActionBar must already have been applied, by the caller or by
        // addToolbarToActivity, for the action bar to be there.
        if (activity != null && activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Installs a title-style bar, registers the width listener and sets the height and title
     * placement, either through the collapsing layout or directly.
     */
    private void setTitleToolbarView(final Activity activity, final View toolbarView) {
        setToolbarView(activity, toolbarView);
        if (mToolbar == null) {
            return;
        }

        // The one listener is added once, however often the mode is set.
        mToolbar.removeOnLayoutChangeListener(mTitleLayoutListener);
        mToolbar.addOnLayoutChangeListener(mTitleLayoutListener);

        // In a collapsing layout the height is driven by that layout: scrolling is turned off and
        // the app bar and toolbar are both pinned to the action bar height.
        ViewGroup parent = (ViewGroup) mToolbar.getParent();
        if (parent instanceof HmctCollapsingToolbarLayout) {
            HmctCollapsingToolbarLayout collapsingToolbarLayout = (HmctCollapsingToolbarLayout) parent;
            collapsingToolbarLayout.setAppBarScrollEnable(false);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            collapsingToolbarLayout.setAppBarHeight(height);
            HmctCollapsingToolbarLayout.LayoutParams layoutParams =
                    (HmctCollapsingToolbarLayout.LayoutParams) mToolbar.getLayoutParams();
            layoutParams.height = height;
            mToolbar.setLayoutParams(layoutParams);
            mTitle.setVisibility(View.VISIBLE);
            // setTitlePosition is called directly here, because setExpandedInternal, which also
            // sets the height, runs only on the other path.
            setTitlePosition();
        } else {
            mTitle.setVisibility(View.VISIBLE);
            // Outside a collapsing layout the collapsed height and the title position are set
            // together.
            setExpandedInternal(false);
        }
        // A tab layout kept from an earlier tab mode is hidden so it does not show under the
        // title.
        if (mTabLayout != null) {
            mTabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Installs a tab-style bar: inside a collapsing layout the tab layout goes to that layout,
     * otherwise it is added to the custom bar itself.
     */
    private void setTabToolbarView(final Activity activity, final ViewGroup toolbarView, TabLayout tabLayout) {
        setToolbarView(activity, toolbarView);
        if (mToolbar == null) {
            Log.e(LOG_TAG, " setTabToolbarView mToolbar null");
            return;
        }

        if (mTabLayout != null) {
            mTabLayout.setVisibility(View.VISIBLE);
        }

        ViewGroup parent = (ViewGroup) mToolbar.getParent();
        if (parent instanceof HmctCollapsingToolbarLayout) {
            HmctCollapsingToolbarLayout collapsingToolbarLayout = (HmctCollapsingToolbarLayout) parent;
            collapsingToolbarLayout.setTabMode(tabLayout);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            collapsingToolbarLayout.setAppBarHeight(height);
            HmctCollapsingToolbarLayout.LayoutParams layoutParams =
                    (HmctCollapsingToolbarLayout.LayoutParams) mToolbar.getLayoutParams();
            layoutParams.height = height;
            mToolbar.setLayoutParams(layoutParams);
        } else {
            // The tab layout is added only when it has no parent, so repeat calls do not add it
            // twice; its RelativeLayout params are what setTabPosition later casts to.
            if (mTabLayout != null && mTabLayout.getParent() == null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.addRule(RelativeLayout.START_OF, R.id.menu_layout);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                toolbarView.addView(mTabLayout, layoutParams);
            }
            setExpandedInternal(false);
        }
    }

    /**
     * Installs the search bar at a fixed 54dp height and hides any tab layout from an earlier
     * mode.
     */
    private void setSearchToolbarView(final Activity activity, final ViewGroup toolbarView) {
        setToolbarView(activity, toolbarView);
        if (mToolbar == null) {
            Log.e(LOG_TAG, " setSearchToolbarView mToolbar null");
            return;
        }

        ViewGroup parent = (ViewGroup) mToolbar.getParent();
        if (parent instanceof HmctCollapsingToolbarLayout) {
            HmctCollapsingToolbarLayout collapsingToolbarLayout = (HmctCollapsingToolbarLayout) parent;
            // Inside a collapsing layout its view helper is cleared and the bar is collapsed with
            // scrolling off before the height is fixed.
            collapsingToolbarLayout.clearViewHelper();
            collapsingToolbarLayout.setAppBarExpanded(false);
            collapsingToolbarLayout.setAppBarScrollEnable(false);
            collapsingToolbarLayout.setAppBarHeight(VisionUtils.dp2px(mContext, 54));
            HmctCollapsingToolbarLayout.LayoutParams layoutParams =
                    (HmctCollapsingToolbarLayout.LayoutParams) mToolbar.getLayoutParams();
            layoutParams.height = VisionUtils.dp2px(mContext, 54);
            mToolbar.setLayoutParams(layoutParams);
        } else {
            setExpandedInternal(false);
        }
        if (mTabLayout != null) {
            mTabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set actionbar menu items of hmct type
     *
     * @param icons             menu items
     * @param showAlwaysNumbers number of menu items to show always
     * @param listener          menu item click listener
     */
    public void setHmctMenu(ArrayList<HmctMenuItem> icons, int showAlwaysNumbers, HmctBottomLayout.OnHmctMenuItemClickListener
            listener) {
        // Copies the hmct items into a plain MenuItem list so the shared slot code can handle both
        // kinds; the original list is kept for refreshHmctMenu.
        mHmctItemList = icons;
        mItemList = new ArrayList<>();
        for (MenuItem item : mHmctItemList) {
            mItemList.add(item);
        }
        setMenuInternal(mItemList, showAlwaysNumbers, null, listener);
    }

    /**
     * Set actionbar menu items
     *
     * @param icons             menu items
     * @param showAlwaysNumbers number of menu items to show always
     * @param listener          menu item click listener
     */
    public void setMenu(ArrayList<MenuItem> icons, int showAlwaysNumbers, HmctBottomLayout.OnMenuItemClickListener
            listener) {
        // The hmct listener is passed as null, so the HmctMenuItem casts in the click handlers are
        // never reached for plain menus.
        setMenuInternal(icons, showAlwaysNumbers, listener, null);
    }

    /**
     * Set actionbar menu item
     *
     * @param icons             menu item
     * @param showAlwaysNumbers number of menu item to show always
     * @param listener          menu item click listener
     * @param hmctListener      menu item click listener of hmct icon
     */
    public void setMenuInternal(ArrayList<MenuItem> icons, int showAlwaysNumbers, HmctBottomLayout.OnMenuItemClickListener
            listener, HmctBottomLayout.OnHmctMenuItemClickListener hmctListener) {
        // Stores lists, listeners and count, then fills the icon slots from the visible items. The
        // branches cover action counts 1 to 3 with and without overflow; any case with more
        // visible items than directly shown ones also reaches the more icon setup at the end.
        mItemList = icons;
        mListener = listener;
        mHmctListener = hmctListener;
        mActionCount = showAlwaysNumbers;
        // The visible list is reused and refilled rather than replaced, so click handlers that
        // read the field at click time see the current items.
        if (mVisibleItemList == null) {
            mVisibleItemList = new ArrayList<>();
        }
        mVisibleItemList.clear();
        for (MenuItem item : mItemList) {
            if (item.visible) {
                mVisibleItemList.add(item);
            }
        }
        // Too few visible items for the requested count leaves the icons as they were, though the
        // lists and listeners are already updated.
        if (mVisibleItemList.size() < mActionCount) {
            Log.w(LOG_TAG, "mVisibleItemList.size should larger or equal mActionCount");
            return;
        }

        // No visible items: all slots hidden and no more icon set up.
        if (mVisibleItemList.size() == 0) {
            mIconRight.setVisibility(View.GONE);
            mIconMenu1.setVisibility(View.GONE);
            mIconMenu2.setVisibility(View.GONE);
            return;
        } else if (mActionCount == 1 && mVisibleItemList.size() == 1) {
            mIconMenu1.setVisibility(View.GONE);
            mIconMenu2.setVisibility(View.GONE);
            mIconRight.setImageDrawable(mVisibleItemList.get(0).icon);
            mIconRight.setContentDescription(mVisibleItemList.get(0).title);
            mIconRight.setEnabled(mVisibleItemList.get(0).enable);
            mIconRight.setVisibility(View.VISIBLE);
            mIconRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(0));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(0));
                    }
                }
            });
            return;
        } else if (mActionCount == 1) {
            mIconMenu2.setVisibility(View.GONE);
            mIconMenu1.setImageDrawable(mVisibleItemList.get(0).icon);
            mIconMenu1.setContentDescription(mVisibleItemList.get(0).title);
            mIconMenu1.setEnabled(mVisibleItemList.get(0).enable);
            mIconMenu1.setVisibility(View.VISIBLE);
            mIconMenu1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(0));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(0));
                    }
                }
            });
        } else if (mActionCount == 2 && mVisibleItemList.size() == 2) {
            mIconMenu2.setVisibility(View.GONE);
            mIconMenu1.setImageDrawable(mVisibleItemList.get(0).icon);
            mIconMenu1.setContentDescription(mVisibleItemList.get(0).title);
            mIconMenu1.setEnabled(mVisibleItemList.get(0).enable);
            mIconMenu1.setVisibility(View.VISIBLE);
            mIconMenu1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(0));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(0));
                    }
                }
            });

            mIconRight.setImageDrawable(mVisibleItemList.get(1).icon);
            mIconRight.setContentDescription(mVisibleItemList.get(1).title);
            mIconRight.setEnabled(mVisibleItemList.get(1).enable);
            mIconRight.setVisibility(View.VISIBLE);
            mIconRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(1));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(1));
                    }
                }
            });
            return;
        } else if (mActionCount == 2) {
            mIconMenu2.setImageDrawable(mVisibleItemList.get(0).icon);
            mIconMenu2.setContentDescription(mVisibleItemList.get(0).title);
            mIconMenu2.setEnabled(mVisibleItemList.get(0).enable);
            mIconMenu2.setVisibility(View.VISIBLE);
            mIconMenu2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(0));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(0));
                    }
                }
            });

            mIconMenu1.setImageDrawable(mVisibleItemList.get(1).icon);
            mIconMenu1.setContentDescription(mVisibleItemList.get(1).title);
            mIconMenu1.setEnabled(mVisibleItemList.get(1).enable);
            mIconMenu1.setVisibility(View.VISIBLE);
            mIconMenu1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(1));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(1));
                    }
                }
            });
        } else if (mActionCount == 3 && mVisibleItemList.size() == 3) {
            mIconMenu2.setImageDrawable(mVisibleItemList.get(0).icon);
            mIconMenu2.setContentDescription(mVisibleItemList.get(0).title);
            mIconMenu2.setEnabled(mVisibleItemList.get(0).enable);
            mIconMenu2.setVisibility(View.VISIBLE);
            mIconMenu2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(0));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(0));
                    }
                }
            });

            mIconMenu1.setImageDrawable(mVisibleItemList.get(1).icon);
            mIconMenu1.setContentDescription(mVisibleItemList.get(1).title);
            mIconMenu1.setEnabled(mVisibleItemList.get(1).enable);
            mIconMenu1.setVisibility(View.VISIBLE);
            mIconMenu1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(1));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(1));
                    }
                }
            });

            mIconRight.setImageDrawable(mVisibleItemList.get(2).icon);
            mIconRight.setContentDescription(mVisibleItemList.get(2).title);
            mIconRight.setEnabled(mVisibleItemList.get(2).enable);
            mIconRight.setVisibility(View.VISIBLE);
            mIconRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(2));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(2));
                    }
                }
            });
            return;
        } else if (mActionCount == 3) {
            // With overflow the right slot holds the more icon, so two items show directly and
            // the popup starts at the third.
            mActionCount = 2;
            mIconMenu2.setImageDrawable(mVisibleItemList.get(0).icon);
            mIconMenu2.setContentDescription(mVisibleItemList.get(0).title);
            mIconMenu2.setEnabled(mVisibleItemList.get(0).enable);
            mIconMenu2.setVisibility(View.VISIBLE);
            mIconMenu2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(0));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(0));
                    }
                }
            });

            mIconMenu1.setEnabled(mVisibleItemList.get(1).enable);
            mIconMenu1.setVisibility(View.VISIBLE);
            mIconMenu1.setImageDrawable(mVisibleItemList.get(1).icon);
            mIconMenu1.setContentDescription(mVisibleItemList.get(1).title);
            mIconMenu1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnMenuItemClick(mVisibleItemList.get(1));
                    }
                    if (mHmctListener != null) {
                        mHmctListener.OnMenuItemClick((HmctMenuItem) mVisibleItemList.get(1));
                    }
                }
            });
        }
        // Reached by the overflow branches and also when no branch matched, such as count 0 or
        // above 3 with enough items; the right slot then opens the popup of items from index
        // mActionCount on.
        if (mLightTheme) {
            getIconRight().setImageResource(R.drawable.ic_svg_more);
        } else {
            getIconRight().setImageResource(R.drawable.ic_ab_more);
        }
        getIconRight().setVisibility(View.VISIBLE);
        // Platform label looked up by name; a result of 0 leaves the right icon's earlier content
        // description in place.
        int labelId = mContext.getResources().getIdentifier("more_item_label",
                "string", "android");
        if (labelId != 0) {
            getIconRight().setContentDescription(mContext.getResources().getString(labelId));
        }
        getIconRight().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMoreMenu();
            }
        });
    }

    /**
     * Opens the overflow popup under the right icon, listing visible items after the first
     * mActionCount; does nothing while a popup is showing or before any menu is set.
     */
    private void showMoreMenu() {
        if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
            return;
        }
        if (mVisibleItemList == null) {
            return;
        }
        int menuSize = mVisibleItemList.size();

        ArrayList<CharSequence> titleList = new ArrayList<CharSequence>();
        for (int i = 0; i < menuSize - mActionCount; i++) {
            titleList.add(mVisibleItemList.get(i + mActionCount).title);
        }
        // The adapter receives the full visible list and the action count instead of a sublist.
        HmctMenuListAdapter menuListAdapter = new HmctMenuListAdapter(mContext,
                mActionCount, null, mVisibleItemList);
        menuListAdapter.setTopMenu(true);
        mListPopupWindow = VisionUtils.showListPopupWindow(mContext,
                menuListAdapter, getIconRight(), 0, VisionUtils.dp2px(mContext, -13));
        mListPopupWindow.getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                        if (mListener != null) {
                            // Popup rows are offset by the action count: with 5 visible items and
                            // count 2, tapping row 0 delivers item index 2.
                            mListener.OnMenuItemClick(mVisibleItemList.get(mActionCount + position));
                        }
                        if (mHmctListener != null) {
                            mHmctListener.OnMenuItemClick((HmctMenuItem)
                                    mVisibleItemList.get(mActionCount + position));
                        }
                        // The popup closes after each pick, so a new one can be opened next time.
                        mListPopupWindow.dismiss();
                    }
                });
    }

    /**
     * Display the hmct overflow menu
     */
    public void showOverFlowMenu() {
        // Opens the same popup as tapping the more icon, with the same guards.
        showMoreMenu();
    }

    /**
     * Hide the hmct overflow menu
     */
    public void hideOverFlowMenu() {
        if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
            mListPopupWindow.dismiss();
        }
    }

    /**
     * Sets icon visibility from the number of visible items, together with mActionCount. Before any menu has been set it does nothing. When editable is false all three
     * icons are hidden, because edit and select modes use the side texts instead.
     */
    private void updateActionBarMenuShow(boolean editable) {
        if (mItemList == null) {
            return;
        }
        mIconRight.setVisibility(View.GONE);
        mIconMenu1.setVisibility(View.GONE);
        mIconMenu2.setVisibility(View.GONE);

        if (!editable) {
            return;
        }
        int menuSize = mVisibleItemList.size();

        // For example menuSize 2 with count 1 shows the right icon and mIconMenu1; menuSize 4 with
        // count 2 shows all three; menuSize 1 shows only the right icon.
        if (menuSize >= 1) {
            mIconRight.setVisibility(View.VISIBLE);
        }
        // With fewer visible items than the action count only the right icon can show, matching
        // setMenuInternal leaving the slots unfilled in that case.
        if (menuSize < mActionCount) {
            return;
        }

        boolean showIcon1 = false;
        boolean showIcon2 = false;
        // Only menu1 shows for two items with count 1 or 2, or for more than two items with count
        // 1, that is one direct icon plus the more icon.
        if ((menuSize == 2 && (mActionCount >= 1 && mActionCount <= 2))
                || (menuSize > 2 && mActionCount == 1)) {
            //two
            showIcon1 = true;
        }
        // Both menu icons show for three items with count 2 or 3, or more than three items with
        // count 2 or above.
        if ((menuSize == 3 && (mActionCount >= 2 && mActionCount <= 3))
                || (menuSize > 3 && mActionCount >= 2)) {
            //three
            showIcon1 = true;
            showIcon2 = true;
        }

        if (showIcon1 || showIcon2) {
            mIconMenu1.setVisibility(View.VISIBLE);
        }
        if (showIcon2) {
            mIconMenu2.setVisibility(View.VISIBLE);
        }
    }

    public View getDivider() {
        return mDivider;
    }

    /**
     * The selected tab's title is medium weight and the others are regular weight.
     */
    private final TabLayout.OnTabSelectedListener mTabWeightListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab != null) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView titleTv = customView.findViewById(R.id.tab_item_title);
                    if (titleTv != null) {
                        Utils.setTextWeight(titleTv, mContext.getResources().getInteger(R.integer.font_weight_medium));
                    }
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab != null) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView titleTv = customView.findViewById(R.id.tab_item_title);
                    if (titleTv != null) {
                        Utils.setTextWeight(titleTv, mContext.getResources().getInteger(R.integer.font_weight_regular));
                    }
                }
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Only horizontal changes matter, since they alter the width shared out by setTextMaxWidth.
     */
    private final View.OnLayoutChangeListener mTitleLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            if (left != oldLeft || right != oldRight) {
                setTextMaxWidth();
            }
        }
    };

    /**
     * Registered only by edit and select modes; each finished text change on the title or a side
     * text re-shares the width.
     */
    private TextWatcher mTextWidthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setTextMaxWidth();
        }
    };

    /**
     * Creates a toolbar and wraps the activity's existing content below it: the first child of the
     * content frame is moved into the inflated layout, which then takes its place in the content
     * frame.
     */
    private Toolbar addToolbarToActivity(AppCompatActivity activity) {
        try {
            LinearLayout toolbarLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                    R.layout.layout_toolbar_activity, null);
            Toolbar toolbar = toolbarLayout.findViewById(R.id.toolbar);
            // setSupportActionBar throws when the window already supplies an action bar. It runs
            // before the content view is touched, so that exception, like any other here, is
            // caught below and turned into a null return with the content left as it was.
            activity.setSupportActionBar(toolbar);

            // The content root is taken before the frame is cleared, because removeAllViews
            // detaches it and it must be re-added to the new layout.
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            View activityRootView = contentView.getChildAt(0);
            contentView.removeAllViews();

            contentView.addView(toolbarLayout);
            toolbarLayout.addView(activityRootView);
            // Zero insets match the constructor path so the custom bar spans the full width.
            toolbar.setContentInsetsRelative(0, 0);
            return toolbar;
        } catch (Exception e) {
            Log.e(LOG_TAG, "addToolbarToActivity ", e);
            return null;
        }
    }

    /**
     * Called with the toolbar itself, so this is true when the toolbar's grandparent is the
     * collapsing layout.
     */
    private boolean isCollapsingLayout(ViewGroup parent) {
        return parent != null && parent.getParent() instanceof HmctCollapsingToolbarLayout;
    }

    public ImageView getCloseView() {
        if (mSearchView == null) {
            return null;
        }
        return mSearchView.getCloseView();
    }

    public TextView getCancelView() {
        return mCancelView;
    }

    public HmctSearchView getSearchView() {
        return mSearchView;
    }

    public View getCustomSearchView() {
        return mCustomSearchView;
    }

    /**
     * The argument is ignored; the toolbar is always laid out collapsed.
     */
    public void setExpanded(boolean expanded) {
        // Does nothing without a toolbar, inside a collapsing layout, or in search mode; otherwise
        // the bar is laid out again at its collapsed height.
        if (mToolbar == null) {
            Log.w(LOG_TAG, "setExpanded : toolbar null");
            return;
        }
        if (isCollapsingLayout(mToolbar)) {
            Log.w(LOG_TAG, "setExpanded : toolbar in CollapsingLayout");
            return;
        }
        if (mMode == MODE_SEARCH) {
            return;
        }

        mExpanded = false;
        setExpandedInternal(false);
    }

    /**
     * Needs a non-null mToolbar with layout params. Sets the toolbar and shared bar height, using
     * 54dp in search mode, then places the title or tabs for the current mode.
     */
    private void setExpandedInternal(boolean expanded) {
        ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
        if (expanded) {
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_unfold_size);
            if (mMode == MODE_SEARCH) {
                height = VisionUtils.dp2px(mContext, 54);
            }
            layoutParams.height = height;
            if (mCustomView != null) {
                ViewGroup.LayoutParams customLayoutParams = mCustomView.getLayoutParams();
                if (customLayoutParams != null) {
                    customLayoutParams.height = height;
                    mCustomView.setLayoutParams(customLayoutParams);
                }
            }
        } else {
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            if (mMode == MODE_SEARCH) {
                height = VisionUtils.dp2px(mContext, 54);
            }
            layoutParams.height = height;
            if (mCustomView != null) {
                ViewGroup.LayoutParams customLayoutParams = mCustomView.getLayoutParams();
                if (customLayoutParams != null) {
                    customLayoutParams.height = height;
                    mCustomView.setLayoutParams(customLayoutParams);
                }
            }
        }

        // Search mode matches neither case, so its bar gets only the height change.
        if (mMode == MODE_NORMAL || mMode == MODE_NORMAL_BACK || mMode == MODE_SELECT || mMode == MODE_EDIT) {
            setTitlePosition();
        } else if (mMode == MODE_TAB) {
            setTabPosition();
        }
        // The toolbar params are applied last, after the title or tab params, so one layout pass
        // covers all changes.
        mToolbar.setLayoutParams(layoutParams);
    }

    /**
     * Places the title by mode; the title's params must be RelativeLayout params, as the cast
     * requires. The four rules are removed first so rules from an earlier mode do not combine with
     * the new ones.
     */
    private void setTitlePosition() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.START_OF);
        layoutParams.removeRule(RelativeLayout.END_OF);
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        if (mExpanded) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.leftMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.vc_activity_padding_horizontal);
            layoutParams.rightMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.vc_activity_padding_horizontal);
            mTitle.setMaxWidth(Integer.MAX_VALUE);
            mTextLeft.setMaxWidth(Integer.MAX_VALUE);
            mTextRight.setMaxWidth(Integer.MAX_VALUE);
        } else {
            switch (mMode) {
                case MODE_NORMAL:
                    // Normal mode aligns the title to the start, ends it before the menu icons and
                    // indents it by the page padding.
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    layoutParams.addRule(RelativeLayout.START_OF, R.id.menu_layout);
                    layoutParams.setMarginStart(mContext.getResources()
                            .getDimensionPixelSize(R.dimen.vc_activity_padding_horizontal));
                    break;
                case MODE_NORMAL_BACK:
                    // Back mode places the title after the left area holding the back icon, with a
                    // 10dp gap.
                    layoutParams.addRule(RelativeLayout.END_OF, R.id.left_layout);
                    layoutParams.addRule(RelativeLayout.START_OF, R.id.menu_layout);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.setMarginStart(VisionUtils.dp2px(mContext, 10));
                    break;
                case MODE_EDIT:
                case MODE_SELECT:
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layoutParams.setMarginStart(VisionUtils.dp2px(mContext, 0));
                    // Centered titles share width with the side texts, so widths are recomputed
                    // after the rule change; this does nothing until the toolbar has a width.
                    setTextMaxWidth();
                    break;
                default:
                    break;
            }
        }
        mTitle.setLayoutParams(layoutParams);
    }

    /**
     * Sizes the tab layout and each tab; its params must be RelativeLayout params, which holds
     * when setTabToolbarView added it to the custom bar.
     */
    private void setTabPosition() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTabLayout.getLayoutParams();
        //remove last rules
        layoutParams.removeRule(RelativeLayout.START_OF);
        layoutParams.removeRule(RelativeLayout.END_OF);
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        int paddingHorizontal = mContext.getResources().getDimensionPixelSize(R.dimen.vc_activity_padding_horizontal);
        // Reserves room for a single icon with its two 8dp margins and the 9dp divider width,
        // unlike setTabLayoutStyle, which counts the visible icons.
        int rightIconSize = mContext.getResources().getDimensionPixelSize(R.dimen.vc_menu_item_icon_size)
                + VisionUtils.dp2px(mContext, 8) * 2 + VisionUtils.dp2px(mContext, 9);
        int tabWidth = screenWidth - paddingHorizontal - rightIconSize;
        layoutParams.width = tabWidth;
        int textSize = 0;
        // Both branches apply the same rules and margin and differ only in tab title size.
        if (mExpanded) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.leftMargin = paddingHorizontal;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textSize = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_text_max_size);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.leftMargin = paddingHorizontal;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            textSize = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_text_min_size);
        }

        float titleTextSize = textSize;//unit px
        int tabCount = mTabLayout.getTabCount();
        for (int position = 0; position < tabCount; position ++) {
            // A tab without a custom view, for example before setTabLayoutStyle ran, is skipped.
            View tabItem = mTabLayout.getTabAt(position).getCustomView();
            if (tabItem != null) {
                TextView titleTv = tabItem.findViewById(R.id.tab_item_title);
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
                // Each title is fixed to the measured width of its text at the new size, so the
                // text does not wrap.
                titleTv.setWidth((int) (titleTv.getPaint().measureText(titleTv.getText().toString())));

                ViewParent viewParent = tabItem.getParent();
                if (viewParent != null && viewParent instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) viewParent;
                    ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
                    // Each tab gets an equal share; with 3 tabs and 800px that is 266px, integer
                    // division dropping the rest.
                    parentLayoutParams.width = tabWidth / tabCount;
                    parentView.setLayoutParams(parentLayoutParams);
                }
            }
        }
        mTabLayout.setLayoutParams(layoutParams);
    }

    /**
     * Shares the toolbar width, less padding on both sides, between the centered title and the two
     * side texts, which get the same limit so the title stays centered.
     */
    private void setTextMaxWidth() {
        if (mExpanded) {
            mTitle.setMaxWidth(Integer.MAX_VALUE);
            mTextLeft.setMaxWidth(Integer.MAX_VALUE);
            mTextRight.setMaxWidth(Integer.MAX_VALUE);
            return;
        } else {
            // Width is 0 before the first layout; the toolbar layout listener calls this again
            // once a width exists.
            if (mToolbar == null || mToolbar.getWidth() == 0) {
                return;
            }
        }
        if (mToolbar == null || mTextLeft == null || mTextRight == null) {
            return;
        }
        // For example a 1080px toolbar with 48px padding gives 984px, a half of 492px and a
        // quarter of 246px.
        int maxTextWidth = mToolbar.getWidth() - mContext.getResources().getDimensionPixelSize(
                R.dimen.vc_activity_padding_horizontal) * 2;
        int maxHalfTextWidth = maxTextWidth / 2;
        int maxQuarterTextWidth = maxTextWidth / 4;

        CharSequence textLeftStr = mTextLeft.getText();
        CharSequence textRightStr = mTextRight.getText();
        CharSequence titleStr = mTitle.getText();

        int textLeftWidth = 0;
        int textRightWidth = 0;
        int titleWidth = 0;
        if (textLeftStr != null) {
            textLeftWidth = (int) (mTextLeft.getPaint().measureText(textLeftStr.toString()));
        }
        if (textRightStr != null) {
            textRightWidth = (int) (mTextRight.getPaint().measureText(textRightStr.toString()));
        }
        if (titleStr != null) {
            titleWidth = (int) (mTitle.getPaint().measureText(titleStr.toString()));
        }
        int sideWidth = Math.max(textLeftWidth, textRightWidth);

        // Title 600px with sides 100px takes the second branch: title 984 - 200 = 784px and sides
        // 100px each. Title 300px with sides 300px takes the third: title 300px and sides (984 -
        // 300) / 2 = 342px each.
        if (titleWidth > maxHalfTextWidth && sideWidth > maxQuarterTextWidth) {
            mTitle.setMaxWidth(maxHalfTextWidth);
            mTextLeft.setMaxWidth(maxQuarterTextWidth);
            mTextRight.setMaxWidth(maxQuarterTextWidth);
        } else if (titleWidth > maxHalfTextWidth && sideWidth < maxQuarterTextWidth) {
            mTitle.setMaxWidth(maxTextWidth - 2 * sideWidth);
            mTextLeft.setMaxWidth(sideWidth);
            mTextRight.setMaxWidth(sideWidth);
        } else if (titleWidth < maxHalfTextWidth && sideWidth > maxQuarterTextWidth) {
            mTitle.setMaxWidth(titleWidth);
            sideWidth = (maxTextWidth - titleWidth) / 2;
            mTextLeft.setMaxWidth(sideWidth);
            mTextRight.setMaxWidth(sideWidth);
        } else {
            mTitle.setMaxWidth(maxHalfTextWidth);
            mTextLeft.setMaxWidth(maxQuarterTextWidth);
            mTextRight.setMaxWidth(maxQuarterTextWidth);
        }
    }
}
