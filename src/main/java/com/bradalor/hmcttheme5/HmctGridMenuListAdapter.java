/*
 * Adapts menu items into rows of equal-width cells for a grid menu. The first mActionCount items
 * are left out, and each row holds mGridCount cells, so getCount and getView share the same index
 * arithmetic. Items come from the Hmct list when it is set, otherwise from the plain list. A cell
 * click notifies whichever listeners setListener supplied, then dismisses the dialog given to
 * setDialog.
 */
package com.bradalor.hmcttheme5;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HmctGridMenuListAdapter extends BaseAdapter {
    Context mContext;
    ArrayList<HmctMenuItem> mHmctMenuList = null;
    ArrayList<MenuItem> mMenuList = null;
    private HmctBottomLayout.OnMenuItemClickListener mListener;
    private HmctBottomLayout.OnHmctMenuItemClickListener mHmctListener;
    /**
     * Cells per row; getView has dedicated row layouts for counts of 2 to 5.
     */
    private int mGridCount;
    private Dialog mDialog;

    /**
     * Number of leading items kept out of the grid.
     */
    int mActionCount = 0;

    public HmctGridMenuListAdapter(Context context, int actionCount,
            ArrayList<HmctMenuItem> hmctList,
            ArrayList<MenuItem> list) {
        mContext = context;
        mHmctMenuList = hmctList;
        mMenuList = list;
        mActionCount = actionCount;
        // One more cell per row than the action count, e.g. actionCount 3 gives 4 cells per row.
        mGridCount = mActionCount + 1;
    }

    public void setListener(HmctBottomLayout.OnMenuItemClickListener listener,
            HmctBottomLayout.OnHmctMenuItemClickListener hmctListener) {
        mListener = listener;
        mHmctListener = hmctListener;
    }

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public int getCount() {
        if (mHmctMenuList != null) {
            // Rounds the remaining item count up to whole rows, e.g. 10 items with actionCount 3
            // and 4 cells per row leave 7 items, giving 7 / 4 = 1 full row plus 1 partial row, so
            // 2.
            return (mHmctMenuList.size() - mActionCount) / mGridCount
                + (((mHmctMenuList.size() - mActionCount) % mGridCount) == 0 ? 0 : 1);
        } else if (mMenuList != null) {
            return (mMenuList.size() - mActionCount) / mGridCount
                + (((mMenuList.size() - mActionCount) % mGridCount) == 0 ? 0 : 1);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertViewNew = convertView;
        if (convertViewNew == null) {
            // Only a freshly inflated row picks a layout, since mGridCount never changes after
            // construction; any count outside 2 to 5 falls back to the five-cell layout.
            if (mGridCount == 5) {
                convertViewNew = LayoutInflater.from(mContext).inflate(R.layout.bottom_button_5, null);
            } else if (mGridCount == 4) {
                convertViewNew = LayoutInflater.from(mContext).inflate(R.layout.bottom_button_4, null);
            } else if (mGridCount == 3) {
                convertViewNew = LayoutInflater.from(mContext).inflate(R.layout.bottom_button_3, null);
            } else if (mGridCount == 2) {
                convertViewNew = LayoutInflater.from(mContext).inflate(R.layout.bottom_button_2, null);
            } else {
                convertViewNew = LayoutInflater.from(mContext).inflate(R.layout.bottom_button_5, null);
            }
        }

        // each row shows mGridCount items, skipping the first mActionCount items
        for (int i = position * mGridCount + mActionCount, j = 0; i < (position * mGridCount
                                                          + mGridCount
                                                          + mActionCount); i++, j++) {
            // Returns at the first index past the end of the list, after hiding the later cells of
            // that row.
            if (((mHmctMenuList != null) && (i < mHmctMenuList.size()))
                || ((mMenuList != null) && (i < mMenuList.size()))) {

                // With the numbers above, row 1 covers indices 7 to 10; items 7, 8 and 9 fill
                // cells 0 to 2, and index 10 is past the end, so cell 3 is hidden.
                final MenuItem item = mHmctMenuList != null ? mHmctMenuList.get(i)
                        : mMenuList.get(i);
                // The row layout has to be a LinearLayout whose j-th child is a cell group holding
                // R.id.title and R.id.icon.
                ViewGroup rootView = (ViewGroup) ((LinearLayout) convertViewNew).getChildAt(j);
                // Made visible again because a recycled row may have had this cell hidden while it
                // served as a shorter last row.
                rootView.setVisibility(View.VISIBLE);

                TextView titleView = rootView.findViewById(R.id.title);
                ImageView iconView = rootView.findViewById(R.id.icon);

                iconView.setImageDrawable(item.icon);


                if (iconView != null) {
                    iconView.setEnabled(item.enable);
                }
                titleView.setText(item.title);

                // A colour of 0 leaves the title's current colour unchanged.
                if (item.color != 0) {
                    titleView.setTextColor(item.color);
                }

                rootView.setEnabled(item.enable);

                // The item is captured per cell, so a reused row gets a fresh listener bound to
                // its new item.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            mListener.OnMenuItemClick(item);
                        }
                        if (null != mHmctListener) {
                            mHmctListener.OnMenuItemClick((HmctMenuItem)item);
                        }
                        mDialog.dismiss();
                    }
                });
            } else {
                // Cells past the end are hidden, so a recycled row shows none of its earlier items.
                for (int k = j; k < ((LinearLayout) convertViewNew).getChildCount(); k++) {
                    ((LinearLayout) convertViewNew).getChildAt(k).setVisibility(View.INVISIBLE);
                }
                return convertViewNew;
            }
        }

        return convertViewNew;
    }
}
