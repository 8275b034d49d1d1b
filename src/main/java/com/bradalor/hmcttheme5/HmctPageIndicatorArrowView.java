/*
 * Wraps an inflated layout that holds a dot indicator between a left and a right arrow button. The
 * page count and active page are stored here, forwarded to the indicator, and then used to decide
 * which arrows show. Arrow clicks do not change the page; they only report ACTION_LEFT or
 * ACTION_RIGHT to the OnIndicatorClickListener. When this view is registered on a ViewPager,
 * onPageSelected keeps the active page in step. Arrow visibility is recomputed after every change
 * to the page, the count, the listener or the always-show flag.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

public class HmctPageIndicatorArrowView extends RelativeLayout implements ViewPager.OnPageChangeListener{

    private HmctPageIndicatorView mIndicatorView;

    private ImageButton mLeftArrow;

    private ImageButton mRightArrow;

    private View mContentView;

    /**
     * mNumPages and mActivePage mirror the values handed to the indicator and are read only by
     * updateArrowVisible.
     */
    private int mNumPages = 0;

    private int mActivePage = 0;

    private OnIndicatorClickListener mOnIndicatorClickListener;

    /**
     * When true, both arrows stay visible whatever the page position, and even with no listener
     * set.
     */
    private boolean mArrowViewAlwaysShow = false;

    public HmctPageIndicatorArrowView(Context context) {
        this(context, null);
    }

    public HmctPageIndicatorArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HmctPageIndicatorArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HmctPageIndicatorArrowView(Context context, AttributeSet attrs,
                                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        mContentView = inflate(getContext(), R.layout.layout_pageindicator, this);
        mIndicatorView = mContentView.findViewById(R.id.indicator_view);
        mLeftArrow = mContentView.findViewById(R.id.left_btn);
        // Clicks only report a direction; the listener must move the page itself, for example by
        // driving a ViewPager or calling setActivePage.
        mLeftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnIndicatorClickListener != null) {
                    mOnIndicatorClickListener.onClick(ActionType.ACTION_LEFT);
                }
            }
        });

        mRightArrow = mContentView.findViewById(R.id.right_btn);
        mRightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnIndicatorClickListener != null) {
                    mOnIndicatorClickListener.onClick(ActionType.ACTION_RIGHT);
                }
            }
        });
    }

    /**
     * set active page with index
     * @param index
     */
    public void setActivePage(int index){
        mActivePage = index;
        mIndicatorView.setActivePage(index);
        updateArrowVisible();
    }

    /**
     * set total number of the pages
     * @param pagesNum
     */
    public void setPagesNum(int pagesNum){
        mNumPages = pagesNum;
        mIndicatorView.setPagesNum(pagesNum);
        updateArrowVisible();
    }

    /**
     * set the color of the active page that the indicator points
     * @param activeColor
     */
    public void setActiveColor(int activeColor){
        mIndicatorView.setActiveColor(activeColor);
    }

    /**
     * set the color of the normal page that the indicator points
     * @param normalColor
     */
    public void setNormalColor(int normalColor){
        mIndicatorView.setNormalColor(normalColor);
    }

    /**
     * set the OnIndicatorClickListener
     * @param listener
     */
    public void setOnIndicatorClickListener(OnIndicatorClickListener listener){
        this.mOnIndicatorClickListener = listener;
        // Arrow visibility depends on whether a listener exists, so setting or clearing one
        // recomputes it.
        updateArrowVisible();
    }

    /**
     * set whether the arrow is under the condition of always showing
     * @param alwaysShow
     */
    public void setArrowViewAlwaysShow(boolean alwaysShow){
        // The visibility is recomputed only when the flag actually changes; switching back to
        // false re-applies the page-based rules.
        if(mArrowViewAlwaysShow != alwaysShow){
            mArrowViewAlwaysShow = alwaysShow;
            updateArrowVisible();
        }
    }

    private void updateArrowVisible(){
        if(mArrowViewAlwaysShow){
            if(mLeftArrow.getVisibility() != View.VISIBLE){
                mLeftArrow.setVisibility(VISIBLE);
            }
            if(mRightArrow.getVisibility() != View.VISIBLE){
                mRightArrow.setVisibility(VISIBLE);
            }
        } else {
            // With a listener, an arrow at the first or last page is made INVISIBLE rather than
            // GONE, so it keeps its space and the indicator does not shift.
            if(mOnIndicatorClickListener != null) {
                if(mActivePage == 0){
                    mLeftArrow.setVisibility(INVISIBLE);
                } else {
                    mLeftArrow.setVisibility(VISIBLE);
                }

                // Example: with 3 pages and active page 2, the left arrow is visible and the right
                // one invisible; with a single page, both arrows are invisible.
                if(mActivePage == mNumPages - 1){
                    mRightArrow.setVisibility(INVISIBLE);
                } else {
                    mRightArrow.setVisibility(VISIBLE);
                }
            } else {
                // Without a listener the arrows could do nothing, so they are removed from the
                // layout entirely.
                mLeftArrow.setVisibility(GONE);
                mRightArrow.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // This funnels ViewPager selections through the same path as manual calls, updating both
        // the dots and the arrows.
        setActivePage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    public enum ActionType{
        ACTION_LEFT, ACTION_RIGHT
    }

    public interface OnIndicatorClickListener{
        void onClick(ActionType type);
    }
}
