package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A tip view made of three parts: the content text of the tip, an optional
 * cancel button, and an angle whose direction can be chosen.
 */

public class HmctNoteTipView extends RelativeLayout {

    public static int DIRECTION_L = 0;//the angle is on the left

    public static int DIRECTION_LT = 1;//the angle is on the left-top

    public static int DIRECTION_LB = 2;//the angle is on the left-bottom

    public static int DIRECTION_R = 3;//the angle is on the right

    public static int DIRECTION_RT = 4;//the angle is on the right-top

    public static int DIRECTION_RB = 5;//the angle is on the right-bottom

    private View mView;

    private TextView mContent;

    private ImageView mCancel;

    private LinearLayout mRoot;

    private View mSpace;

    public HmctNoteTipView(Context context) {
        this(context, null);
    }

    public HmctNoteTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HmctNoteTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public HmctNoteTipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // init() has to run before the attributes are read, because every branch below writes to
        // mRoot, mContent, mCancel or mSpace, and init() assigns those fields.
        init();
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HmctNoteTipView);

        //set direction of angle (0..5, same order as the DIRECTION_ values)
        int angleDirection = typedArray.getInteger(R.styleable.HmctNoteTipView_hntv_tip_angle_direction, 0);
        // Each value picks the drawable for the DIRECTION_ constant with the same number. A value
        // outside 0..5 matches no branch, so the layout's own background stays.
        if(angleDirection == DIRECTION_L){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_l);
        } else if(angleDirection == DIRECTION_LB){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_l_b);
        } else if(angleDirection == DIRECTION_LT){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_l_t);
        } else if(angleDirection == DIRECTION_R){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_r);
        } else if(angleDirection == DIRECTION_RB){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_r_b);
        } else if(angleDirection == DIRECTION_RT){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_r_t);
        }

        //set content
        String contentText = typedArray.getString(R.styleable.HmctNoteTipView_hntv_content);
        // A missing or empty attribute leaves the text from the inflated layout in place.
        if(!TextUtils.isEmpty(contentText)){
            mContent.setText(contentText);
        }

        //set cancel button visibility
        boolean hasCancel = typedArray.getBoolean(R.styleable.HmctNoteTipView_hntv_has_cancel_button, true);
        // The button shows when the attribute is absent. Exactly one of mCancel and mSpace is
        // VISIBLE and the other is GONE.
        if(hasCancel){
            mCancel.setVisibility(VISIBLE);
            mSpace.setVisibility(GONE);
        } else {
            mCancel.setVisibility(GONE);
            mSpace.setVisibility(VISIBLE);
        }

        // This comes after the last read, because the TypedArray must not be used once it is
        // recycled.
        typedArray.recycle();
    }

    private void init(){
        // With this as the root, the layout is attached as a child and this view is returned. The
        // lookups below therefore search this view's own children.
        mView = inflate(getContext(), R.layout.view_hmct_note_tip, this);
        mRoot = mView.findViewById(R.id.root);
        mContent = mView.findViewById(R.id.content);
        mCancel = mView.findViewById(R.id.cancel);
        mSpace = mView.findViewById(R.id.space);
    }

    /**
     * set the content of the note tip view
     * @param content the text string of content
     */
    public void setContent(String content){
        // Null or empty text is ignored, so this method cannot clear the content.
        if(!TextUtils.isEmpty(content)){
            mContent.setText(content);
        }
    }

    /**
     * set the max width of the note tip view
     * @param maxWidth the max width of the note tip view
     */
    public void setContentMaxWidth(int maxWidth){
        if (mContent != null) {
            mContent.setMaxWidth(maxWidth);
        }
    }

    /**
     * set whether the note tip view has cancel button
     * @param hasCancel If the note tip view has the cancel button
     */
    public void setHasCancel(boolean hasCancel){
        // Same swap as in the constructor: the space takes the button's place when the button is
        // gone.
        if(hasCancel){
            mCancel.setVisibility(VISIBLE);
            mSpace.setVisibility(GONE);
        } else {
            mCancel.setVisibility(GONE);
            mSpace.setVisibility(VISIBLE);
        }
    }

    /**
     * set the direction of the parts of tip angle
     * @param direction a value from 0 to 5, in the order of HmctNoteTipView.DIRECTION_*
     */
    public void setTipAngleDirection(int direction){
        // An unknown value is ignored and the current background stays.
        if(direction == DIRECTION_L){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_l);
        } else if(direction == DIRECTION_LB){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_l_b);
        } else if(direction == DIRECTION_LT){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_l_t);
        } else if(direction == DIRECTION_R){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_r);
        } else if(direction == DIRECTION_RB){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_r_b);
        } else if(direction == DIRECTION_RT){
            mRoot.setBackgroundResource(R.drawable.bg_note_tip_r_t);
        }
    }

    /**
     * get the cancel button
     * @return the cancel button
     */
    public ImageView getCancel(){
        // This view sets no click listener on the button itself. Any action on tap has to come
        // from the caller.
        return mCancel;
    }
}
