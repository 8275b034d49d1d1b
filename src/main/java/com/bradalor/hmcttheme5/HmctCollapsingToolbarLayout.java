package com.bradalor.hmcttheme5;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * The parent of a HmctToolbar's Toolbar inside an AppBarLayout. HmctToolbar fixes its height,
 * lets it scroll or not, collapses it, and puts a tab layout at its bottom in tab mode.
 */
public class HmctCollapsingToolbarLayout extends FrameLayout {
    private final HmctCollapsingTitleHelper mTitleHelper;

    public HmctCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitleHelper = new HmctCollapsingTitleHelper(context, this);
    }

    /**
     * Lets the AppBarLayout scroll this layout until it is collapsed, or keeps it in place.
     */
    public void setAppBarScrollEnable(boolean enable) {
        if (getLayoutParams() instanceof AppBarLayout.LayoutParams) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) getLayoutParams();
            params.setScrollFlags(enable ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED : 0);
            setLayoutParams(params);
        }
    }

    public void setAppBarHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
    }

    public void setAppBarExpanded(boolean expanded) {
        if (getParent() instanceof AppBarLayout) {
            ((AppBarLayout) getParent()).setExpanded(expanded);
        }
    }

    /**
     * Shows the tab layout at the bottom of this layout, in place of the title copy.
     */
    public void setTabMode(TabLayout tabLayout) {
        clearViewHelper();
        if (tabLayout.getParent() == null) {
            addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.actionbar_size), Gravity.BOTTOM));
        }
    }

    /**
     * Removes the title copy of the view helper, as search mode replaces the title.
     */
    public void clearViewHelper() {
        mTitleHelper.clear();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
