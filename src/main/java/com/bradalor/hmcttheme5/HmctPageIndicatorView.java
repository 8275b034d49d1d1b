/*
 * Draws a horizontally centred row of dots, one per page, with the active page drawn differently
 * from the others. Radii, gap and starting colours are read from resources in the constructor.
 * setPagesNum requests a new layout because the measured width depends on the count, while the
 * colour and page setters only redraw.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HmctPageIndicatorView extends View{

    private int mNumPages = 0;

    private int mActivePage = 0;

    private float mActiveDotRadius;

    private float mNormalDotRadius;

    private float mCircleGap;

    private int mNormalColor;

    private int mActiveColor;

    private Paint mCirclePaint;

    public HmctPageIndicatorView(Context context) {
        this(context, null);
    }

    public HmctPageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);

        Resources r = getResources();
        mActiveDotRadius = r.getDimension(R.dimen.pageindicator_circle_active_radius);
        mNormalDotRadius = r.getDimension(R.dimen.pageindicator_circle_normal_radius);
        mCircleGap = r.getDimension(R.dimen.pageindicator_circle_gap);

        mActiveColor = r.getColor(R.color.primary_black);
        mNormalColor = r.getColor(R.color.pageindicator_normal_color);
    }

    /**
     * set active page with index
     * @param index
     */
    public void setActivePage(int index){
        // The index is clamped only when it differs from the stored one. Example with 5 pages: an
        // index of -2 becomes 0, and an index of 7 becomes 4.
        if(mActivePage != index){
            if(index < 0){
                index = 0;
            }
            mActivePage = index>= mNumPages?mNumPages-1:index;
        }
        invalidate();
    }

    /**
     * set total number of the pages
     * @param pagesNum
     */
    public void setPagesNum(int pagesNum){
        mNumPages = pagesNum;
        requestLayout();
    }

    /**
     * set the color of the active page that the indicator points
     * @param color
     */
    public void setActiveColor(int color){
        mActiveColor = color;
        invalidate();
    }

    /**
     * set the color of the normal page that the indicator points
     * @param color
     */
    public void setNormalColor(int color){
        mNormalColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The width spans the gaps between the dot centres plus two normal diameters. Example: 3
        // pages, a gap of 20 and a radius of 4 give 2*20+16 = 56 wide and 16 high.
        int width = (int) ((mNumPages - 1) * mCircleGap + mNormalDotRadius * 4);
        int height = (int) (mNormalDotRadius * 4);

        // Any mode other than EXACTLY, such as wrap_content, falls back to the computed size.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY?MeasureSpec.getSize(widthMeasureSpec):width,
                heightMode == MeasureSpec.EXACTLY?MeasureSpec.getSize(heightMeasureSpec):height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first centre is offset so that the span between the outer centres sits in the
        // middle. Example: width 56, 3 pages, gap 20 gives x = 8, then 28 and 48.
        float x = (getWidth() - (mNumPages - 1) * mCircleGap) / 2f;
        float y = getHeight() / 2f;

        mCirclePaint.setColor(mNormalColor);
        for(int i = 0; i < mNumPages; i ++){
            if (mActivePage == i) {
                mCirclePaint.setColor(mActiveColor);
                canvas.drawCircle(x, y, mActiveDotRadius, mCirclePaint);
                mCirclePaint.setColor(mNormalColor);
            } else {
                mCirclePaint.setColor(mActiveColor);
                canvas.drawCircle(x, y, mActiveDotRadius, mCirclePaint);
                mCirclePaint.setColor(mNormalColor);
                canvas.drawCircle(x, y, mNormalDotRadius, mCirclePaint);
            }
            // Each dot centre is exactly one gap from the previous one.
            x += mCircleGap;
        }
    }
}
