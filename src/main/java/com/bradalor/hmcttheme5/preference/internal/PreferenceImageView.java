package com.bradalor.hmcttheme5.preference.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bradalor.hmcttheme5.R;

public class PreferenceImageView extends ImageView{

    /**
     * Chains to the three-argument constructor with no attributes and no default style, so the
     * limits stay at Integer.MAX_VALUE.
     */
    public PreferenceImageView(Context context) {
        this(context, null);
    }

    public PreferenceImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both limits are read here after super() has returned, so they take effect even if a
        // setter ran earlier.
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.PreferenceImageView, defStyleAttr, 0);
        // A missing attribute leaves Integer.MAX_VALUE, which onMeasure treats as no limit.
        setMaxWidth(attributes.getDimensionPixelSize(R.styleable.PreferenceImageView_maxWidth,
                Integer.MAX_VALUE));
        setMaxHeight(attributes.getDimensionPixelSize(R.styleable.PreferenceImageView_maxHeight,
                Integer.MAX_VALUE));
        attributes.recycle();
    }

    /**
     * These initializers run after the ImageView constructor returns, so any value a setter stored
     * during super() is reset here; the constructor body then applies the styled values again.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    /**
     * Stores the maximum width of this view and passes it on to {@link ImageView}.
     *
     * @see #getMaxWidth
     * @see #setMaxHeight
     */
    @Override
    public void setMaxWidth(int maxWidth) {
        // Kept locally so getMaxWidth returns what was last set.
        mMaxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }

    /**
     * Stores the maximum height of this view and passes it on to {@link ImageView}.
     *
     * @see #getMaxHeight
     * @see #setMaxWidth
     */
    @Override
    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        super.setMaxHeight(maxHeight);
    }

    /**
     * <p>
     * Returns the maximum width of this view.
     * </p>
     *
     * @return The maximum width of this view
     */
    @Override
    public int getMaxWidth() {
        return mMaxWidth;
    }

    /**
     * <p>
     * Returns the maximum height of this view.
     * </p>
     *
     * @return The maximum height of this view
     */
    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    /**
     * Limits the measure specs to the maximum width and height when the parent allows more
     * space or does not restrict it.
     *
     * @param widthMeasureSpec
     *            horizontal space requirements as imposed by the parent.
     *
     * @param heightMeasureSpec
     *            vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int heightSize;
        // EXACTLY has no case, so an exact width from the parent is never reduced.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int maxWidth = getMaxWidth();
                // AT_MOST is narrowed only when the limit is smaller (500 with max 300 gives
                // AT_MOST 300; with max 600 it stays 500), while UNSPECIFIED is always capped once
                // a limit is set.
                if (maxWidth != Integer.MAX_VALUE && (maxWidth < widthSize || widthMode == MeasureSpec.UNSPECIFIED)) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                            MeasureSpec.AT_MOST);
                }
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
                int maxHeight = getMaxHeight();
                // Same rule as the width: 400 with max 250 gives AT_MOST 250.
                if (maxHeight != Integer.MAX_VALUE && (maxHeight < heightSize || heightMode == MeasureSpec.UNSPECIFIED)) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                            MeasureSpec.AT_MOST);
                }
        }
        // ImageView measures with the narrowed specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
