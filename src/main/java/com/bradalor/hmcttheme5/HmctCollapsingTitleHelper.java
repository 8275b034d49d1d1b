/*
 * Mirrors a title TextView into a single-line, endlessly scrolling copy that this helper adds to
 * the collapsing layout, then places and sizes that copy as the layout collapses. setTargetView
 * must run first: it attaches the copy and registers listeners on the title. onLayout fills the
 * inherited collapsed and expanded bounds while they are null. updateView applies the inherited
 * mCurrentBounds and mCurrentTextSize to the copy. Text edits and horizontal moves of the title
 * null mCollapsedBounds, so the next onLayout measures the title again.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Title helper for {@link HmctCollapsingToolbarLayout}.
 */
class HmctCollapsingTitleHelper extends HmctCollapsingViewHelper {

    /**
     * The title being mirrored; it stays null until setTargetView receives a TextView.
     */
    private TextView mTitleView;
    /**
     * Created in the constructor, so setTitleTextColor and clear find it non-null.
     */
    private TextView mScapeGoatView;
    /**
     * Width last written to the copy's layout params; starting at 0, the first updateView with a
     * nonzero width applies both the width and a text weight.
     */
    private int mScapeWidth;
    private ColorStateList mTitleTextColor;

    public HmctCollapsingTitleHelper(Context context, HmctCollapsingToolbarLayout layout) {
        super(context, layout);
        // Created here because updateView reads its edges without a null check.
        mCurrentBounds = new Rect();
        mScapeGoatView = new MarqueeTextView(mContext);
    }

    @Override
    public void setTargetView(View view) {
        // Null or non-TextView targets are ignored, and the earlier title keeps its listeners.
        if (view == null || !(view instanceof TextView)) {
            return;
        }
        // The listeners leave the earlier title, so they are never registered twice.
        if (mTitleView != null) {
            mTitleView.removeOnLayoutChangeListener(mTitleLayoutListener);
            mTitleView.removeTextChangedListener(mTitleWatcher);
        }
        mTitleView = (TextView) view;
        mScapeGoatView.setText(mTitleView.getText());
        // The fixed colour resource replaces any colour passed earlier to setTitleTextColor.
        mTitleTextColor = mContext.getColorStateList(R.color.primary_black);
        mScapeGoatView.setTextColor(mTitleTextColor);
        // Adding the view first makes the layout attach params, so getLayoutParams below is not
        // null.
        mHmctCollapsingToolbarLayout.addView(mScapeGoatView);

        final ViewGroup.LayoutParams params = mScapeGoatView.getLayoutParams();
        params.height = mContext.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        mScapeGoatView.setLayoutParams(params);
        mScapeGoatView.setGravity(Gravity.CENTER_VERTICAL);
        mScapeGoatView.setSingleLine();
        mScapeGoatView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 repeats the marquee forever; it only scrolls while the view counts as
        // focused or selected.
        mScapeGoatView.setMarqueeRepeatLimit(-1);
        mTitleView.addOnLayoutChangeListener(mTitleLayoutListener);
        mTitleView.addTextChangedListener(mTitleWatcher);
    }

    // Keep the marquee copy in sync when the title's horizontal bounds change
    private final View.OnLayoutChangeListener mTitleLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A purely vertical move keeps the cached bounds and the copy's text.
            boolean sameHorizontalBounds = (left == oldLeft && right == oldRight);
            if (!sameHorizontalBounds) {
                mScapeGoatView.setText(mTitleView.getText());
                mCollapsedBounds = null;
            }
        }
    };

    // Keep the marquee copy in sync when the title text changes
    private final TextWatcher mTitleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mScapeGoatView.setText(s);
            mCollapsedBounds = null;
        }
    };

    @Override
    public void onLayout() {
        if (mCollapsedBounds == null && mTitleView != null) {// mTitleView changed,calculate the collapsedBounds
            // The title is shifted down by the layout height minus 54dp: at height 200px and
            // density 3, 54dp is 162px, so offsetY is 38 and a title top of 10 becomes 48.
            final int expandMaxHeight = VisionUtils.dp2px(mContext, 54);
            final int offsetY = mHmctCollapsingToolbarLayout.getHeight() - expandMaxHeight;
            // Update target view's bounds
            mCollapsedBounds = new Rect();
            mCollapsedBounds.set(mTitleView.getLeft(), mTitleView.getTop() + offsetY,
                    mTitleView.getRight(), mTitleView.getBottom() + offsetY);
        }
        // Built only once; nothing here nulls it again, so later size changes keep the first
        // values. At width 1080 and density 3 this gives left 72, top 162 and right 1008.
        if (mExpandedBounds == null) {
            mExpandedBounds = new Rect();
            mExpandedBounds.left = VisionUtils.dp2px(mContext, 24);
            mExpandedBounds.top = VisionUtils.dp2px(mContext, 54);
            mExpandedBounds.right = mHmctCollapsingToolbarLayout.getWidth() - VisionUtils
                    .dp2px(mContext, 24);
            mExpandedBounds.bottom = mHmctCollapsingToolbarLayout.getHeight();
        }
    }

    @Override
    public void updateView(float expandFraction) {
        // Laid out by hand with the current bounds rather than in the parent's layout pass.
        mScapeGoatView.layout(mCurrentBounds.left, mCurrentBounds.top,
                mCurrentBounds.right, mCurrentBounds.bottom);

        mScapeGoatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentTextSize);
        // Linear text is switched off when the size is close to either end size and on in between.
        mScapeGoatView.getPaint().setLinearText(
                !(isClose(mCurrentTextSize, TITLE_MAX_TEXT_SIZE)
                        || isClose(mCurrentTextSize, TITLE_MIN_TEXT_SIZE)));
        // Near full expansion use the maximum text weight, otherwise the minimum one
        final int scapeWidth = mCurrentBounds.right - mCurrentBounds.left;
        // Params and weight change only when the width changes, so the weight follows the fraction
        // at that moment. For example, 0.97 picks the maximum weight.
        if (scapeWidth != mScapeWidth) {
            mScapeWidth = scapeWidth;
            final ViewGroup.LayoutParams params = mScapeGoatView.getLayoutParams();
            params.width = mScapeWidth;
            mScapeGoatView.setLayoutParams(params);
            if (expandFraction >= 0.95) {
                Utils.setTextWeight(mScapeGoatView, TITLE_MAX_TEXT_WEIGHT);
            } else {
                Utils.setTextWeight(mScapeGoatView, TITLE_MIN_TEXT_WEIGHT);
            }
        }
    }

    @Override
    public void clear() {
        // Detaching only when a parent exists makes repeated calls harmless.
        if (mScapeGoatView != null && mScapeGoatView.getParent() != null) {
            ((ViewGroup) mScapeGoatView.getParent()).removeView(mScapeGoatView);
        }
        // Nulled so a later onLayout measures the title again.
        mCollapsedBounds = null;
    }

    void setTitleTextColor(ColorStateList textColor){
        if (mScapeGoatView != null){
            mTitleTextColor = textColor;
            mScapeGoatView.setTextColor(mTitleTextColor);
        }
    }

    /**
     * TextView that always reports focus so its marquee keeps running.
     */
    class MarqueeTextView extends TextView {

        public MarqueeTextView(Context context) {
            super(context);
        }

        public MarqueeTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean isFocused() {
            return true;
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        }

        @Override
        public void onWindowFocusChanged(boolean focused) {
        }
    }

}
