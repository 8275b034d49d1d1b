package com.bradalor.hmcttheme5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

/**
 * The kit's alert dialog: title, message, items or a custom view, and a negative and a positive
 * button, laid out by HmctAlertController. Build it with {@link Builder}.
 */
public class HmctAlertDialog extends Dialog {
    final HmctAlertController mAlert;

    /**
     * Takes the alert theme of the context's theme.
     */
    protected HmctAlertDialog(Context context) {
        super(context, resolveDialogTheme(context, 0));
        mAlert = new HmctAlertController(getContext(), this, getWindow());
    }

    /**
     * The button for DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; null before the dialog
     * is first shown or created.
     */
    public Button getButton(int whichButton) {
        return mAlert.getButton(whichButton);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlert.installContent();
    }

    /**
     * Returns themeResId when it is set, otherwise the context theme's android:alertDialogTheme
     * (the Hmct activity themes name their own), and the blue Hmct alert theme where the theme
     * names none.
     */
    public static int resolveDialogTheme(Context context, int themeResId) {
        if (themeResId != 0) {
            return themeResId;
        }
        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, outValue, true)
                && outValue.resourceId != 0) {
            return outValue.resourceId;
        }
        return R.style.Theme_Hmct_Light_Dialog_Alert_Blue;
    }

    public static class Builder {
        private final HmctAlertController.AlertParams P;

        public Builder(Context context) {
            P = new HmctAlertController.AlertParams(context);
        }

        public Builder setTitle(int titleId) {
            P.mTitle = P.mContext.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            P.mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            P.mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            P.mView = view;
            return this;
        }

        /**
         * The listener, which may be null, is called before the dialog dismisses; so are the
         * other buttons' and the items'.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            P.mPositiveButtonText = P.mContext.getText(textId);
            P.mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            P.mNegativeButtonText = P.mContext.getText(textId);
            P.mNegativeButtonListener = listener;
            return this;
        }

        /**
         * The listener gets the index of the tapped item.
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            P.mItems = items;
            P.mOnClickListener = listener;
            return this;
        }

        /**
         * A full-width panel: no dialog frame, only the content on its own white ground.
         */
        public Builder setPanelStyle(boolean panelStyle) {
            P.mPanelStyle = panelStyle;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            P.mOnDismissListener = listener;
            return this;
        }

        public HmctAlertDialog create() {
            HmctAlertDialog dialog = new HmctAlertDialog(P.mContext);
            P.apply(dialog.mAlert);
            dialog.setOnDismissListener(P.mOnDismissListener);
            return dialog;
        }

        /**
         * @param gravity where the window sits, for example Gravity.BOTTOM
         */
        public HmctAlertDialog create(int gravity) {
            HmctAlertDialog dialog = create();
            dialog.getWindow().setGravity(gravity);
            return dialog;
        }

        public HmctAlertDialog show() {
            HmctAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
