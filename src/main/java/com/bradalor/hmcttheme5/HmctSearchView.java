/*
 * Restyles the framework search box after the superclass builds its views. The constructor reads
 * the private close button through reflection and treats its parent as the text field. It swaps
 * backgrounds, styles the query text, and inserts a new icon at the front of that field. It also
 * collapses image views in the field's parent to zero width. The close button and query view found
 * there are kept in fields that the getters, setBackListener and setQueryHint rely on, so those
 * need the constructor's lookup to have succeeded. onlySearchView separately adjusts margins of
 * framework views found by their resource names.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Restyles SearchView's private children through reflection. Both constructors do this.
 */
public class HmctSearchView extends SearchView {

    /**
     * Set from the reflected close button in the constructor; stays null if that step fails.
     */
    public  ImageView mCloseView;
    /**
     * Holds the last AutoCompleteTextView child found in the text field, since the constructor's
     * loop overwrites it on each match.
     */
    private AutoCompleteTextView mQueryTextView;
    public ImageView getCloseView(){
        return mCloseView;
    }

    public AutoCompleteTextView getSearchTextView(){
        return mQueryTextView;
    }

    public void setBackListener(View.OnKeyListener listener){
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses. Any
            // failure, including a null query view, is only logged.
            Method method = mQueryTextView.getClass().getDeclaredMethod("setBackListener",View.OnKeyListener.class);
            method.invoke(mQueryTextView,listener);
        }catch (Exception e){
            Log.i("hmct","setBackListener:"+e);
        }
    }
    public HmctSearchView(Context context) {
        this(context,null);
    }

    public HmctSearchView(Context context, AttributeSet attrs){
        super(context,attrs);

        // All styling shares one try block, so an exception at any step skips every later step and
        // is only logged.
        try {
            // The close button is private in SearchView, so it is reached by reflection.
            Field closeButtonField = SearchView.class.getDeclaredField("mCloseButton");
            closeButtonField.setAccessible(true);

            ImageView closeButton = (ImageView)closeButtonField.get(this);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_svg_search_bar_delete));
            mCloseView = closeButton;
            float density = closeButton.getContext().getResources()
                    .getDisplayMetrics().density;
            // Converts 5 dp to pixels: at density 2.0 this is 10 px, and the cast drops any
            // fraction.
            int paddingLeft = (int) (5.0F * density);
            mCloseView.setPadding(paddingLeft, 0, 0, 0);
            mCloseView.setBackground(null);
            // The close button's parent is taken as the text field that also holds the query
            // input.
            ViewGroup textfield = (ViewGroup) closeButton.getParent();
            textfield.setBackground(getResources().getDrawable(R.drawable.serarch_text_field_bg));
            for (int i = 0; i < textfield.getChildCount(); i++) {
                if (textfield.getChildAt(i) instanceof AutoCompleteTextView) {
                    mQueryTextView = (AutoCompleteTextView) textfield.getChildAt(i);
                    mQueryTextView.setHintTextColor(getResources().getColor(R.color.search_view_hint));
                    mQueryTextView.setTextColor(getResources().getColor(R.color.vc_search_view_text_color));
                    mQueryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.vc_search_view_text_size));
                    Utils.setTextWeight(mQueryTextView, getResources().getInteger(R.integer.vc_search_view_font_weight));
                    Log.i("hmct", "mQueryTextView:" + mQueryTextView);
                }
            }

            // Image views directly under the text field's parent get width 0, which hides them
            // without removing them.
            ViewGroup searchViewFrame = (ViewGroup) textfield.getParent();
            ImageView searchViewImageView = new ImageView(context);
            searchViewImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_svg_search_bar_search));
            searchViewImageView.setPadding(VisionUtils.dp2px(getContext(),7), 0, VisionUtils.dp2px(getContext(),1), 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            for (int j = 0; j < searchViewFrame.getChildCount(); j++) {
                if (searchViewFrame.getChildAt(j) instanceof ImageView) {
                    ImageView imageView = (ImageView) searchViewFrame.getChildAt(j);
                    ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();
                    imageViewLayoutParams.width= 0;
                    imageView.setLayoutParams(imageViewLayoutParams);
                }
            }
            // Index 0 places the icon before the query text. The params set next replace the
            // defaults that addView assigned.
            textfield.addView(searchViewImageView,0);
            searchViewImageView.setLayoutParams(layoutParams);
        }catch (Exception e){
            Log.i("hmct","e:",e);
        }
    }

    public  void setLightTheme() {
    }

    @Override
    public void setQueryHint(CharSequence hint) {
        super.setQueryHint(hint);
        // A null hint still reaches the superclass but is not copied onto the query view.
        if (hint != null) {
            mQueryTextView.setHint(getDecoratedHint(hint));
        }
    }

    private CharSequence getDecoratedHint(CharSequence hintText) {
        isIconfiedByDefault();
        return hintText;
    }

    public void onlySearchView(){
        // The id is resolved by name from the android package at run time, and the cast needs
        // LinearLayout params.
        LinearLayout searchEditFrame = findViewById(getResources().getIdentifier("search_edit_frame","id","android"));
        LinearLayout.LayoutParams searchEditLayoutParams = (LinearLayout.LayoutParams)searchEditFrame.getLayoutParams();
        // Both margins inset the edit frame by 24 dp on each side.
        searchEditLayoutParams.setMarginStart(VisionUtils.dp2px(getContext(),24));
        searchEditLayoutParams.setMarginEnd(VisionUtils.dp2px(getContext(),24));
        searchEditFrame.setLayoutParams(searchEditLayoutParams);

        ImageView searchViewImageView  = findViewById(getResources().getIdentifier("search_mag_icon","id","android"));
        LinearLayout.LayoutParams searchViewImageViewLayoutParams = (LinearLayout.LayoutParams)searchViewImageView.getLayoutParams();
        // Clears the start margin of the search_mag_icon view.
        searchViewImageViewLayoutParams.setMarginStart(0);
        searchViewImageView.setLayoutParams(searchViewImageViewLayoutParams);

    }
}
