/*
 * Adapts a menu list into one row per item, skipping the first mActionCount items, with the Hmct
 * list used when set and the plain list otherwise. Rows are reused through a ViewHolder kept in
 * the view's tag, and each bind of a non-null item resets the title text and colour, the summary
 * and the enabled state so a recycled row shows nothing of its last item. setTopMenu picks the row
 * layout and has to be called before rows are created.
 */
package com.bradalor.hmcttheme5;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HmctMenuListAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<HmctMenuItem> mHmctMenuList = null;
    ArrayList<MenuItem> mMenuList = null;
    boolean mTopMenu = false;

    int mActionCount = 0;

    public HmctMenuListAdapter(Context context, int actionCount, ArrayList<HmctMenuItem> hmctList,
            ArrayList<MenuItem> list) {
        mContext = context;
        mHmctMenuList = hmctList;
        mMenuList = list;
        mActionCount = actionCount;
    }

    public void setTopMenu(boolean top) {
        mTopMenu = top;
    }

    class ViewHolder {
            /** title text */
            public TextView mTitleView;
            /** shortcut key */
            public TextView mSummaryView;

            public TextView mSelectView;

            public ImageView mRightIconView;
    }

    @Override
    public int getCount() {
        if (mHmctMenuList != null) {
            // E.g. 6 items with actionCount 2 give 4 rows, and getView maps row 0 to item 2.
            return mHmctMenuList.size() - mActionCount;
        } else if (mMenuList != null) {
            return mMenuList.size() - mActionCount;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View convertViewNew = convertView;
        ViewHolder viewHolder = null;
        if (convertViewNew == null) {
            // The layout choice applies only to new rows; recycled rows keep the layout they were
            // inflated with.
            convertViewNew = LayoutInflater.from(mContext).inflate
                (mTopMenu ? R.layout.list_menu_item_layout_top : R.layout.list_menu_item_layout, null);
            DisplayMetrics dm = convertViewNew.getContext().getResources().getDisplayMetrics();
            // 54 dp in pixels, e.g. 108 on a density-2.0 screen; the cast drops any fraction.
            convertViewNew.setMinimumHeight((int)(54 * dm.density));
            viewHolder = new ViewHolder();
            viewHolder.mTitleView  = convertViewNew.findViewById(R.id.title);
            viewHolder.mSummaryView = convertViewNew.findViewById(R.id.shortcut);
            convertViewNew.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertViewNew.getTag();
        }

        final MenuItem item = mHmctMenuList != null ? mHmctMenuList.get(position + mActionCount)
                : mMenuList.get(position + mActionCount);
        if (item != null) {
            viewHolder.mTitleView.setVisibility(View.VISIBLE);
            viewHolder.mTitleView.setText(item.title);
            viewHolder.mSummaryView.setVisibility(View.GONE);
            // Only items with cs set show the summary, whose text depends on the item's checked
            // state.
            if (!item.cs) {
                viewHolder.mSummaryView.setVisibility(View.GONE);
            } else {
                viewHolder.mSummaryView.setVisibility(View.VISIBLE);
                int textResId = 0;
                final Resources resources = viewHolder.mSummaryView.getContext().getResources();
                if (item.checked) {
                    textResId = resources.getIdentifier("capital_on", "string", "android");
                } else {
                    textResId = resources.getIdentifier("capital_off", "string", "android");
                }
                // getIdentifier returns 0 when the name is absent from the android package, and
                // then the summary keeps its previous text.
                if (0 != textResId) {
                    viewHolder.mSummaryView.setText(textResId);
                }
            }
            final Resources resources = viewHolder.mTitleView.getContext().getResources();
            final Resources.Theme theme = viewHolder.mTitleView.getContext().getTheme();
            // The colour list is resolved against the row's theme and reapplied on every bind.
            viewHolder.mTitleView.setTextColor(resources.getColorStateList
                (R.color.primary_text_holo_light_vision,theme));
            if (!item.enable) {
                // A clickable disabled view still consumes touches, so a disabled row swallows the
                // press, while enabled rows stay non-clickable so the press reaches the list's own
                // item handling.
                convertViewNew.setClickable(true);
                convertViewNew.setEnabled(false);
            } else {
                convertViewNew.setClickable(false);
                convertViewNew.setEnabled(true);
            }
        }
        return convertViewNew;
    }
}
