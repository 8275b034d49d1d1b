/*
 * Builds an action bar view by inflating a layout and caching its child views (icons, texts,
 * title, two menu icons and a divider), several of which are handed out through getters so callers
 * can set their content and click handling. The constructor also reads three pixel sizes from
 * resources into static fields, so every instance shares them and each new instance overwrites
 * them with values from its own context. The divider starts fully transparent and the title is set
 * to scale from its left edge. Callers must add the view from getCustomView() to a parent
 * themselves.
 */
package com.bradalor.hmcttheme5;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

@Deprecated
public class HmctActionBar {
    private static final String TAG = "HmctActionBar";
    /**
     * Static and reassigned by every constructor, so these hold the values resolved from the most
     * recently used context; they are whole pixel sizes stored as float.
     */
    private static float TITLE_MAX_TEXT_SIZE;
    private static float TITLE_MIN_TEXT_SIZE;
    private static int TITLE_MAX_SCALE_SCROLL_DISTANCE;
    Drawable mBackground;
    private View mDivider;
    private ImageView mIconLeft;
    private ImageView mIconMenu1;
    private ImageView mIconMenu2;
    private ImageView mIconRight;
    private TextView mTextLeft;
    private TextView mTextRight;
    private TextView mTitle;
    private ViewGroup mCustomView;
    private Context mContext;
    ArrayList<MenuItem> mItemList;
    ArrayList<HmctMenuItem> mHmctItemList;
    int mActionCount;
    ArrayList<MenuItem> mVisibleItemList;
    boolean mLightTheme = false;
    HmctBottomLayout.OnMenuItemClickListener mListener;
    private HmctBottomLayout.OnHmctMenuItemClickListener mHmctListener;
    private HmctAlertDialog mDialog;
    /**
     * Scale factor applied to the title, where 1.0 means unscaled.
     */
    private float mCurrentTitleScale = 1.0f;
    /**
     * Holds one of the MODE_ constants below, whose values are NORMAL 0, NORMAL_BACK 1, EDIT 2 and
     * SELECT 3; a new bar starts in MODE_NORMAL.
     */
    private int mMode = MODE_NORMAL;
    private final static int MODE_NORMAL = 0;
    private final static int MODE_EDIT = 2;
    private final static int MODE_SELECT = 3;
    private final static int MODE_NORMAL_BACK = 1;

    public HmctActionBar(Context context) {
        super();
        Log.i(TAG, " super(context) ");
        mContext = context;
        // Inflated with a null parent, so the view is not attached anywhere and the root's XML
        // layout params take effect only once the caller adds it to a parent.
        mCustomView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.custom_action_bar, null);

        mIconLeft = mCustomView.findViewById(R.id.icon_left);
        mIconRight = mCustomView.findViewById(R.id.icon_right);
        mTitle = mCustomView.findViewById(R.id.title);
        mTextRight = mCustomView.findViewById(R.id.text_right);
        mTextLeft = mCustomView.findViewById(R.id.text_left);

        mIconMenu1 = mCustomView.findViewById(R.id.icon_menu1);
        mIconMenu2 = mCustomView.findViewById(R.id.icon_menu2);

        mDivider = mCustomView.findViewById(R.id.actionbar_divider);
        // Alpha 0 hides the divider while it still takes up its space in the layout, unlike GONE.
        mDivider.setAlpha(0.0f);

        // getDimensionPixelSize converts the dimension to whole pixels for the current display
        // density, so the results depend on the device.
        TITLE_MAX_SCALE_SCROLL_DISTANCE = mContext.getResources().getDimensionPixelSize(R.dimen.max_scroll_distance_line_alpha_change);
        TITLE_MAX_TEXT_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_text_max_size);
        TITLE_MIN_TEXT_SIZE = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_text_min_size);
        // A pivot X of 0 anchors any title scaling at its left edge, so the text start stays in
        // place while the width changes; pivot Y keeps its default.
        mTitle.setPivotX(0.0f);
    }

    private void updateActionBarMenuShow(boolean show) {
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

    public void setNormalMode(Activity activity, Drawable background, String title) {
    }

    public void setStatusBarColor(Activity activity, Drawable background) {
    }

    public void refreshHmctMenu() {
        setHmctMenu(mHmctItemList, mActionCount, mHmctListener);
    }
    /**
     * Passes the list, action count and listener stored on this instance back into setMenu.
     */
    public void refreshMenu() {
        setMenu(mItemList, mActionCount, mListener);
    }
    public void setHmctMenu(ArrayList<HmctMenuItem> menuList,
                               int actionCount, final HmctBottomLayout.OnHmctMenuItemClickListener listener) {
    }

    public void setMenu(ArrayList<MenuItem> menuList, int actionCount,
                           final HmctBottomLayout.OnMenuItemClickListener listener) {
    }

    public void setMenuInternal(ArrayList<MenuItem> menuList, int actionCount,
                           final HmctBottomLayout.OnMenuItemClickListener listener, final HmctBottomLayout.OnHmctMenuItemClickListener hmctListener) {
    }

    private void showMoreMenu() {
    }

    public void showOverFlowMenu() {
        showMoreMenu();
    }

    public void hideOverFlowMenu() {
    }

    public void updateTitleSizeWithScroll(int dy) {
    }

    public void updateDividerAlphaWithScroll(int dy) {
    }

    public View getDivider() {
        return mDivider;
    }

    public void setNormalModeWithBack(Activity activity, Drawable background, String title) {
    }

    public void setEditMode(Activity activity, Drawable background, String title) {
    }

    public void setSelectMode(Activity activity, Drawable background, String title) {
    }
}
