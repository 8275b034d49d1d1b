/*
 * Serves as a list row whose child views are found by id once XML inflation finishes, with
 * optional trailing parts added on demand from ViewStubs. setGoStyle inflates the right text and
 * icon stub and setSwitchStyle the switch stub, and each then refreshes the matching fields
 * because onFinishInflate ran before those views existed. setEnabled passes the enabled state on
 * to each child field that is set, and onMeasure picks a one- or two-line minimum height from the
 * summary text.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HmctListItem extends LinearLayout {
    public TextView mTitleView;
    public TextView mSummaryView;
    public ImageView mIconView;
    public ImageView mRightIcon;
    public TextView mRightText;
    public HmctSwitch mSwitch;
    private View mTouchDivider;

    public HmctListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public TextView getSummaryView() {
        return mSummaryView;
    }

    public ImageView getLeftIconView() {
        return mIconView;
    }

    public ImageView getRightIconView() {
        return mRightIcon;
    }

    public TextView getRightTextView() {
        return mRightText;
    }

    public HmctSwitch getSwitchView() {
        return mSwitch;
    }

    public void setGoStyle() {
        // After the first inflate the stub is replaced and no longer found, so calling again only
        // repeats the lookups.
        ViewStub stub = findViewById(R.id.hmct_gogogo);
        if (stub != null) {
            stub.inflate();
        }
        mRightText = findViewById(android.R.id.text1);
        mRightIcon = findViewById(android.R.id.extractArea);
    }

    public void setSwitchStyle(boolean itemClickable) {
        ViewStub stub = findViewById(R.id.hmct_switch);
        if (stub != null) {
            stub.inflate();
        }
        // The stub's layout has to provide android.R.id.switch_widget; if it does not, the field
        // becomes null and no click handling is added.
        mSwitch = findViewById(android.R.id.switch_widget);
        if (mSwitch != null) {
            if (itemClickable) {
                // Clicking anywhere on the row flips the switch; with itemClickable false the row
                // keeps whatever click listener it already had.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         mSwitch.setChecked(!mSwitch.isChecked());
                    }
                });
            }
        }
    }

    public void setSwitchStyle() {
        setSwitchStyle(true);
    }

    public void setTouchDividerVisible(boolean visible) {
        // The divider is looked up only here, so setEnabled reaches it only after this has been
        // called once.
        mTouchDivider = findViewById(R.id.touch_divider);
        mTouchDivider.setVisibility(visible ? View.VISIBLE:View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mTitleView != null) {
            mTitleView.setEnabled(enabled);
        }
        if (mSummaryView != null) {
            mSummaryView.setEnabled(enabled);
        }
        if (mRightText != null) {
            mRightText.setEnabled(enabled);
        }
        if (mRightIcon != null) {
            mRightIcon.setEnabled(enabled);
        }
        if (mSwitch != null) {
            mSwitch.setEnabled(enabled);
        }
        if (mIconView != null) {
            mIconView.setEnabled(enabled);
        }
        if (mTouchDivider != null) {
            mTouchDivider.setEnabled(enabled);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView  = findViewById(android.R.id.title);
        mSummaryView = findViewById(android.R.id.summary);
        mIconView = findViewById(android.R.id.icon);
        mRightIcon = findViewById(android.R.id.extractArea);
        mRightText = findViewById(android.R.id.text1);
        mSwitch = findViewById(R.id.switchWidget);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs on every measure pass, so changing the summary text and requesting layout moves the
        // row between the two heights; the minimum is set before super.onMeasure so this pass
        // already uses it.
        if (!TextUtils.isEmpty(mSummaryView.getText())) {
            setMinimumHeight(this.getContext().getResources().
                getDimensionPixelSize(R.dimen.vc_list_item_double_line_height));
        } else {
            setMinimumHeight(this.getContext().getResources().
                getDimensionPixelSize(R.dimen.vc_list_item_single_line_height));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
