package com.bradalor.hmcttheme5;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * Base of a view that HmctCollapsingToolbarLayout shows between an expanded place (large text)
 * and a collapsed one (the toolbar's own). A subclass keeps the two bounds and lays its view out
 * at mCurrentBounds with mCurrentTextSize.
 */
abstract class HmctCollapsingViewHelper {
    /** Title text sizes in px, from actionbar_text_max_size and actionbar_text_min_size. */
    protected final float TITLE_MAX_TEXT_SIZE;
    protected final float TITLE_MIN_TEXT_SIZE;
    /** Title weights when expanded (medium) and collapsed (regular). */
    protected final int TITLE_MAX_TEXT_WEIGHT;
    protected final int TITLE_MIN_TEXT_WEIGHT;

    protected Context mContext;
    protected HmctCollapsingToolbarLayout mHmctCollapsingToolbarLayout;
    protected Rect mCurrentBounds;
    protected Rect mCollapsedBounds;
    protected Rect mExpandedBounds;
    protected float mCurrentTextSize;

    HmctCollapsingViewHelper(Context context, HmctCollapsingToolbarLayout layout) {
        mContext = context;
        mHmctCollapsingToolbarLayout = layout;
        TITLE_MAX_TEXT_SIZE = context.getResources().getDimension(R.dimen.actionbar_text_max_size);
        TITLE_MIN_TEXT_SIZE = context.getResources().getDimension(R.dimen.actionbar_text_min_size);
        TITLE_MAX_TEXT_WEIGHT = context.getResources().getInteger(R.integer.font_weight_medium);
        TITLE_MIN_TEXT_WEIGHT = context.getResources().getInteger(R.integer.font_weight_regular);
        mCurrentTextSize = TITLE_MIN_TEXT_SIZE;
    }

    /**
     * Equal within a hundredth of a pixel.
     */
    boolean isClose(float a, float b) {
        return Math.abs(a - b) < 0.01f;
    }

    public abstract void setTargetView(View view);

    public abstract void onLayout();

    public abstract void updateView(float expandFraction);

    /**
     * Takes the helper's own views out of the layout.
     */
    public abstract void clear();
}
