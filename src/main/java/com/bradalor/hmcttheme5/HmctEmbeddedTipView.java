/*
 * Shows a tip block inflated from view_hmct_embedded_tip, filling its title, message and up to
 * three option labels from XML attributes. Every constructor funnels into the four-argument one,
 * which inflates and looks up the child views before it reads any attribute, because the attribute
 * handling writes straight into those views. An option stays visible only when its attribute has
 * text, so an unused option takes no space. The getters hand out the child TextViews so callers
 * can change text or attach click handling after construction.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HmctEmbeddedTipView extends RelativeLayout {
    private View mView;
    private TextView mTitle;
    private TextView mMessage;
    private TextView mPositiveOption;
    private TextView mNegativeOption;
    private TextView mNeutralOption;

    public HmctEmbeddedTipView(Context context) {
        this(context, null);
    }

    public HmctEmbeddedTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HmctEmbeddedTipView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public HmctEmbeddedTipView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();

        // get attributes
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HmctEmbeddedTipView);
        // The array is read without the defStyle or defStyleRes passed to the constructor, so
        // these five values come only from the tag's own attributes, its style attribute or the
        // theme.
        String title = a.getString(R.styleable.HmctEmbeddedTipView_hetv_title);
        // An empty or missing title leaves whatever text the layout already holds; the message
        // below follows the same rule.
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }

        String message = a.getString(R.styleable.HmctEmbeddedTipView_hetv_message);
        if (!TextUtils.isEmpty(message)) {
            mMessage.setText(message);
        }

        String positive_option = a.getString(R.styleable.HmctEmbeddedTipView_hetv_positive_option);
        if (!TextUtils.isEmpty(positive_option)) {
            // Empty options use GONE rather than INVISIBLE so the remaining ones close up; the
            // neutral and negative options follow the same rule.
            mPositiveOption.setVisibility(VISIBLE);
            mPositiveOption.setText(positive_option);
        } else {
            mPositiveOption.setVisibility(GONE);
        }

        String neutral_option = a.getString(R.styleable.HmctEmbeddedTipView_hetv_neutral_option);
        if (!TextUtils.isEmpty(neutral_option)) {
            mNeutralOption.setVisibility(VISIBLE);
            mNeutralOption.setText(neutral_option);
        } else {
            mNeutralOption.setVisibility(GONE);
        }

        String negative_option = a.getString(R.styleable.HmctEmbeddedTipView_hetv_negative_option);
        if (!TextUtils.isEmpty(negative_option)) {
            mNegativeOption.setVisibility(VISIBLE);
            mNegativeOption.setText(negative_option);
        } else {
            mNegativeOption.setVisibility(GONE);
        }

        // Recycling hands the array back to the framework, so it has to come after the last read.
        a.recycle();
    }

    private void init() {
        mView = inflate(getContext(), R.layout.view_hmct_embedded_tip, this);
        mTitle = mView.findViewById(R.id.title);
        mMessage = mView.findViewById(R.id.message);

        mPositiveOption = findViewById(R.id.positive_option);
        mNeutralOption = findViewById(R.id.neutral_option);
        mNegativeOption = findViewById(R.id.negative_option);
    }

    public TextView getTitle() {
        return mTitle;
    }

    public TextView getMessage() {
        return mMessage;
    }

    public TextView getPositiveOption() {
        return mPositiveOption;
    }

    public TextView getNegativeOption() {
        return mNegativeOption;
    }

    public TextView getNeutralOption() {
        return mNeutralOption;
    }
}
