/*
 * An AlertParams instance collects the settings, and apply copies them into this controller's
 * private fields. installContent reads those fields once, then inflates the template and wires the
 * views; later changes to the fields do not reach the views. The button fields and the scroll view
 * stay null until installContent runs. Until then, getButton returns null and the key handlers
 * return false. Every tap reports to the DialogInterface passed in and then dismisses through it.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds an alert into a window from the hmct_alert_dialog template: title, message, item list,
 * custom view and the negative and positive buttons, each hidden when it is not set. A tapped
 * button or item calls its listener and then dismisses. HmctAlertDialog and HmctAlertActivity
 * both run on it.
 */
public class HmctAlertController {
    private final Context mContext;
    /**
     * Passed to every listener and used to dismiss after any button or item tap.
     */
    private final DialogInterface mDialogInterface;
    /**
     * Holds the inflated template; every view lookup goes through it.
     */
    private final Window mWindow;

    /**
     * Written only by AlertParams.apply and read by installContent.
     */
    private CharSequence mTitle;
    private CharSequence mMessage;
    private View mView;
    private CharSequence[] mItems;
    private DialogInterface.OnClickListener mItemListener;
    private CharSequence mPositiveButtonText;
    private DialogInterface.OnClickListener mPositiveButtonListener;
    private CharSequence mNegativeButtonText;
    private DialogInterface.OnClickListener mNegativeButtonListener;
    /** A full-width panel without frame: the window is transparent and only the content shows. */
    private boolean mPanelStyle;

    /**
     * Set by installContent; null before it runs.
     */
    private Button mButtonPositive;
    private Button mButtonNegative;
    private ScrollView mScrollView;

    public HmctAlertController(Context context, DialogInterface di, Window window) {
        mContext = context;
        mDialogInterface = di;
        mWindow = window;
    }

    public void installContent() {
        // Every id looked up below is expected in this template.
        mWindow.setContentView(R.layout.hmct_alert_dialog);
        TextView title = mWindow.findViewById(R.id.title);
        title.setText(mTitle);
        // Null and empty titles are both hidden.
        if (TextUtils.isEmpty(mTitle)) {
            title.setVisibility(View.GONE);
        }
        mScrollView = mWindow.findViewById(R.id.scrollView);
        ((TextView) mWindow.findViewById(R.id.message)).setText(mMessage);
        if (TextUtils.isEmpty(mMessage)) {
            // The message is hidden by hiding its scroll view; mScrollView is still assigned, so
            // the key handlers keep using it.
            mScrollView.setVisibility(View.GONE);
        }

        ListView listView = mWindow.findViewById(android.R.id.list);
        // Only null hides the list; an empty array still shows an empty list.
        if (mItems == null) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setAdapter(new ArrayAdapter<CharSequence>(mContext,
                    android.R.layout.simple_list_item_1, mItems));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item listener is optional, and the dismiss runs either way; for example,
                    // tapping the third row calls the listener with position 2.
                    if (mItemListener != null) {
                        mItemListener.onClick(mDialogInterface, position);
                    }
                    mDialogInterface.dismiss();
                }
            });
        }

        View customPanel = mWindow.findViewById(R.id.customPanel);
        if (mView == null) {
            customPanel.setVisibility(View.GONE);
        } else {
            ((FrameLayout) mWindow.findViewById(android.R.id.custom)).addView(mView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // android.R.id.button1 holds the positive button and button2 the negative one.
        mButtonPositive = setupButton(android.R.id.button1, mPositiveButtonText,
                mPositiveButtonListener, DialogInterface.BUTTON_POSITIVE);
        mButtonNegative = setupButton(android.R.id.button2, mNegativeButtonText,
                mNegativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
        // The panel is hidden only when both texts are null; a single button keeps the panel.
        if (mPositiveButtonText == null && mNegativeButtonText == null) {
            mWindow.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
        }

        // The customPanel is looked up even when the custom view is null, so its white ground is
        // still set.
        if (mPanelStyle) {
            // The content keeps a white ground of its own, which callers may clear.
            mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            customPanel.setBackgroundColor(Color.WHITE);
            // Full width with wrap-content height for the panel style.
            mWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private Button setupButton(int id, CharSequence text,
            final DialogInterface.OnClickListener listener, final int which) {
        Button button = mWindow.findViewById(id);
        // A null text hides the button but still returns it, so getButton gives a hidden button
        // rather than null once content is installed.
        if (text == null) {
            button.setVisibility(View.GONE);
            return button;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // which is the DialogInterface constant for this button, so one listener can
                    // serve both buttons.
                    listener.onClick(mDialogInterface, which);
                }
                mDialogInterface.dismiss();
            }
        });
        return button;
    }

    /**
     * The positive or negative button once the content is installed, else null.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return mButtonPositive;
            case DialogInterface.BUTTON_NEGATIVE:
                return mButtonNegative;
            default:
                return null;
        }
    }

    /**
     * A window placed neither at the top nor at the bottom of the screen.
     */
    public boolean isCenterDialog() {
        // Keeps only the vertical gravity bits: Gravity.BOTTOM gives false, Gravity.CENTER masks
        // to CENTER_VERTICAL and gives true, and no gravity (0) also gives true.
        int vertical = mWindow.getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK;
        return vertical == 0 || vertical == Gravity.CENTER_VERTICAL;
    }

    /**
     * Arrow and page keys scroll a long message.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns whether the scroll view consumed the event; keyCode is not read.
        return mScrollView != null && mScrollView.executeKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mScrollView != null && mScrollView.executeKeyEvent(event);
    }

    /**
     * What a builder or an alert activity collects before the controller builds the views.
     */
    public static class AlertParams {
        public final Context mContext;
        public CharSequence mTitle;
        public CharSequence mMessage;
        public View mView;
        public CharSequence[] mItems;
        public DialogInterface.OnClickListener mOnClickListener;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public boolean mPanelStyle;
        /**
         * Not copied by apply; the dialog builder sets it on the dialog itself.
         */
        public DialogInterface.OnDismissListener mOnDismissListener;

        public AlertParams(Context context) {
            mContext = context;
        }

        /**
         * Copies references, not contents, and must run before installContent to have any effect.
         */
        public void apply(HmctAlertController controller) {
            controller.mTitle = mTitle;
            controller.mMessage = mMessage;
            controller.mView = mView;
            controller.mItems = mItems;
            // The item listener is stored under a different name in the controller.
            controller.mItemListener = mOnClickListener;
            controller.mPositiveButtonText = mPositiveButtonText;
            controller.mPositiveButtonListener = mPositiveButtonListener;
            controller.mNegativeButtonText = mNegativeButtonText;
            controller.mNegativeButtonListener = mNegativeButtonListener;
            controller.mPanelStyle = mPanelStyle;
        }
    }
}
