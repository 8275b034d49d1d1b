/*
 * Draws a loading icon that turns in 90-degree steps, one step every 1500 ms, instead of rotating
 * smoothly. A Handler message chain drives it: each message advances the angle, redraws, and posts
 * the next one while mIsLoading holds, and attaching and detaching the view start and stop the
 * chain. The icon is drawn with bitmap filtering and dithering off.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class HmctLoadingView extends View {

    private Context mContext;
    private Bitmap mEinkLoadingIcon;
    private Paint mEinkPaint;
    private boolean mIsLoading = true;
    /**
     * Current rotation and the step added per tick, in degrees.
     */
    private double mAngle = 0, mDeltaAngle =90 ;
    private long mDelayedDuration = 1500;
    private static final int MSG_DELAYED = 0;

    public HmctLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.mEinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mEinkPaint.setFilterBitmap(false);
        this.mEinkPaint.setDither(false);

        // The drawable is turned into a bitmap once here and reused for every frame.
        mEinkLoadingIcon = drawableToBitmap(getResources().getDrawable(R.drawable.ic_eink_loadding));

    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the bitmap the drawable already holds, with no new allocation.
            return ((BitmapDrawable)drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // fall back to 64x64 when the drawable has no intrinsic size
        if (width <= 0) {
            width = 64;
        }
        if (height <= 0) {
            height = 64;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    public void startLoading() {
        if (mHandler == null){
            return;
        }
        mIsLoading = true;
        // Each start begins again from 0 degrees, and the first step comes only after a full
        // delay.
        mAngle = 0;
        // Drops a chain already running, so only one steps the angle.
        mHandler.removeMessages(MSG_DELAYED);
        Message msg = mHandler.obtainMessage(MSG_DELAYED);
        mHandler.sendMessageDelayed(msg, mDelayedDuration);
    }

    public void stopLoading() {
        if (mHandler == null){
            return;
        }
        mIsLoading = false;
        // Clearing every queued message ends the chain; the angle stays where it stopped.
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs the view, which must
     * have one.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELAYED:
                    if (mIsLoading){
                        addAngle();
                        invalidate();
                        Message m = mHandler.obtainMessage(MSG_DELAYED);
                        mHandler.sendMessageDelayed(m, mDelayedDuration);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void setColor(int color) {
    }

    public void setBgColor(int bgColor) {
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = this.getWidth();
        int h = this.getHeight();
        Rect src = new Rect();
        src.set(0, 0, mEinkLoadingIcon.getWidth(), mEinkLoadingIcon.getHeight());
        Rect dst = new Rect();
        dst.set(0, 0, w, h);

        canvas.save();
        // The whole bitmap is stretched to the view's bounds and rotated about the centre, so a
        // non-square view distorts the icon.
        canvas.rotate((float)mAngle, w / 2, h / 2);
        canvas.drawBitmap(mEinkLoadingIcon, src, dst, mEinkPaint);
        canvas.restore();
    }

    private void addAngle() {
        mAngle += mDeltaAngle;
        // Keeps the angle within 0 to 270: 270 + 90 = 360 wraps to 0.
        mAngle %= 360;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoading();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
    }
}
