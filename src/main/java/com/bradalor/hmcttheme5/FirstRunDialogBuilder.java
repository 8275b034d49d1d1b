package com.bradalor.hmcttheme5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * First run dialog builder.
 */
public class FirstRunDialogBuilder {

    private static final int DIALOG_MAX_HEIGHT = 626;
    private Activity mActivity;
    private HmctAlertDialog mHmctAlertDialog;

    private CharSequence mTitle;
    private CharSequence mTipMessage;
    private CharSequence mSubMessage;
    private int mTheme = -1;
    private CharSequence mRequiredPermsMsg;
    private ArrayList<PermissionItem> mRequiredPermsList;
    private CharSequence mOptionalPermsMsg;
    private ArrayList<PermissionItem> mOptionalPermsList;
    private String mSharedPreferencesKey = "show_again";
    /**
     * When set, quitting the dialog does not finish the activity
     * and the negative button shows the disagree text.
     */
    private boolean mNoFinish = false;
    private boolean mIsPrivacyUpdateDialog = false;
    private View mCustomView;
    private VisionUtils.OnAgreeListener mOnAgreeListener;
    private VisionUtils.OnQuitListener mOnQuitListener;
    private VisionUtils.OnKeyListener mOnKeyListener;

    /**
     * The constructor of FirstRunDialogBuilder.
     *
     * @param activity Context
     */
    public FirstRunDialogBuilder(Activity activity) {
        mActivity = activity;
    }

    /**
     * Set the shared_preferences key to remember to show dialog status.
     *
     * @param sharedPreferencesKey SharedPreferences key
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setSharedPreferencesKey(String sharedPreferencesKey) {
        mSharedPreferencesKey = sharedPreferencesKey;
        return this;
    }

    /**
     * Set the dialog title text by resources ID.
     *
     * @param resId The title resources ID
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setTitle(int resId) {
        mTitle = mActivity.getString(resId);
        return this;
    }
    /**
     * Set the dialog title text by CharSequence.
     *
     * @param title The Title text
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }
    /**
     * Set the dialog tip summary text by resources ID.
     *
     * @param resId The tip summary resources ID
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setMessage(int resId) {
        mTipMessage = mActivity.getString(resId);
        return this;
    }
    /**
     * Set the dialog tip summary by Charsequence.
     *
     * @param tipMessage The tip summary text
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setMessage(CharSequence tipMessage) {
        mTipMessage = tipMessage;
        return this;
    }
    /**
     * Set the dialog sub description summary text by resources ID.
     *
     * @param resId The sub description summary resources ID
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setSubMessage(int resId) {
        mSubMessage = mActivity.getString(resId);
        return this;
    }
    /**
     * Set the dialog sub description summary by Charsequence.
     *
     * @param subMessage The sub description summary text
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setSubMessage(CharSequence subMessage) {
        mSubMessage = subMessage;
        return this;
    }
    /**
     * Set the dialog style.
     *
     * @param resid The dialog style resid
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setVisionTheme(int resid) {
        mTheme = resid;
        return this;
    }
    /**
     * Set the dialog required permission group tip summary.
     *
     * @param msg The required permission group tip summary
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setRequiredPermissionMessage(CharSequence msg) {
        mRequiredPermsMsg = msg;
        return this;
    }
    /**
     * Set the dialog required permission group arraylist.
     *
     * @param perms The required permission group arraylist
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setRequiredPermissionList(ArrayList<PermissionItem>perms) {
        mRequiredPermsList = perms;
        return this;
    }
    /**
     * Set the dialog optional permission group tip summary.
     *
     * @param msg The optional permission group tip summary
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setOptionalPermissionMessage(CharSequence msg) {
        mOptionalPermsMsg = msg;
        return this;
    }
    /**
     * Set the dialog optional permission group arraylist.
     *
     * @param perms The optional permission group arraylist
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setOptionalPermissionList(ArrayList<PermissionItem>perms) {
        mOptionalPermsList = perms;
        return this;
    }
    /**
     * Set whether the activity is kept open when the user quits the dialog.
     *
     * @param nofinish The dialog finish if quit flag
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setNoFinish(boolean nofinish) {
        mNoFinish = nofinish;
        return this;
    }
    /**
     * Set PrivacyUpdate dialog flag.
     *
     * @param update The PrivacyUpdate dialog flag
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setPrivacyUpdateDialog(boolean update) {
        mIsPrivacyUpdateDialog = update;
        return this;
    }
    /**
     * Set CustomView.
     *
     * @param view CustomView
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setCustomView(View view) {
        mCustomView = view;
        return this;
    }
    /**
     * Used when the agree button is pressed in the permission dialog.
     *
     * @param onAgreeListener listener
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setOnAgreeListener(VisionUtils.OnAgreeListener onAgreeListener) {
        mOnAgreeListener = onAgreeListener;
        return this;
    }
    /**
     * Used when the quit button is pressed in the permission dialog.
     *
     * @param onQuitListener listener
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setOnQuitListener(VisionUtils.OnQuitListener onQuitListener) {
        mOnQuitListener = onQuitListener;
        return this;
    }
    /**
     * Set listener.
     *
     * @param onKeyListener listener
     * @return The FirstRunDialogBuilder under setting
     */
    public FirstRunDialogBuilder setOnKeyListener(VisionUtils.OnKeyListener onKeyListener) {
        mOnKeyListener = onKeyListener;
        return this;
    }

    /**
     * Create first run dialog.
     *
     * @return The HmctAlertDialog
     */
    public HmctAlertDialog create() {
        // getIdentifier returns 0 when the framework has no such string; the checks below rely on
        // that.
        int defaultTitleId = mActivity.getResources().getIdentifier("first_permission_title", "string", "android");
        int cancelButtonId = mActivity.getResources().getIdentifier("first_permission_cancel", "string", "android");
        int okButtonId = mActivity.getResources().getIdentifier("first_permission_ok", "string", "android");

        // Fall back to the common framework strings when the system ones are missing.
        defaultTitleId = defaultTitleId != 0 ? defaultTitleId : android.R.string.dialog_alert_title;
        // This runs before the zero check, so with mNoFinish the disagree text replaces the system
        // cancel string even when that string exists.
        cancelButtonId = mNoFinish ? R.string.first_permission_disagree : cancelButtonId;
        cancelButtonId = cancelButtonId != 0 ? cancelButtonId : android.R.string.cancel;
        okButtonId = okButtonId != 0 ? okButtonId : android.R.string.ok;

        Context context = mActivity;
        // -1 means no theme was set; the adapter applies the same rule when it builds its
        // inflater.
        if (mTheme != -1) {
            context = VisionUtils.getHmctContext(mActivity, mTheme);
        }
        final HmctAlertDialog.Builder builder = new HmctAlertDialog.Builder(context);
        if (mTitle == null) {
            builder.setTitle(defaultTitleId);
        } else {
            builder.setTitle(mTitle);
        }

        View customView = mCustomView;
        if (customView == null) {
            // If the custom view isn't set,
            // the default dialog content style will be used and populated based on :
            // mTipMessage ,mRequiredPermsMsg & mOptionalPermsMsg
            LayoutInflater inflater = LayoutInflater.from(context);
            customView = inflater.inflate(R.layout.tip_dialog_content2,null);
            //create group list
            final ArrayList<Group> groupList = new ArrayList<Group>();
            final ArrayList<ArrayList<PermissionItem>> childLists = new ArrayList<ArrayList<PermissionItem>>();
            if(mTipMessage != null) {
                groupList.add(new Group(mTipMessage , GroupType.MSG));
                // A message group gets an empty child list, so it has no rows and getChildView is
                // never asked for a child of type MSG.
                childLists.add(new ArrayList<PermissionItem>());
            }
            if(mRequiredPermsMsg != null) {
                groupList.add(new Group(mRequiredPermsMsg, GroupType.PERMS_REQUIRED));
                // getChildrenCount treats a null list as zero, but getGroupView calls size() on
                // it, so a list should be set whenever the matching message is set.
                childLists.add(mRequiredPermsList);
            }
            if(mOptionalPermsMsg != null) {
                groupList.add(new Group(mOptionalPermsMsg, GroupType.PERMS_OPTIONAL));
                childLists.add(mOptionalPermsList);
            }
            final PermissionAdapter permissionAdapter = new PermissionAdapter(mActivity, groupList, childLists);
            ExpandableListView permissionList = customView.findViewById(R.id.permission_list);
            if(mSubMessage != null){
                // Inflating with a null parent drops the root layout params from XML. That is why
                // AbsListView params are set explicitly below, which is the type a list footer
                // needs.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.tip_perms_group_layout, null);
                TextView textView = layout.findViewById(R.id.group_msg);
                textView.setText(mSubMessage);

                // The sub description gets its own text and layout attributes.
                if(mSubMessage instanceof SpannableString) {
                   textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                // getDimensionPixelSize already returns pixels, so the unit must be PX. SP would
                // scale the size twice.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.vc_dialog_sub_message_text_size));
                textView.setTextColor(mActivity.getResources()
                        .getColor(R.color.vc_dialog_sub_message_text_color));
                layout.setPadding(layout.getPaddingStart(), VisionUtils.dp2px(mActivity, 10),
                        layout.getPaddingEnd(), VisionUtils.dp2px(mActivity, 10));
                layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The cast assumes group_msg sits directly inside a LinearLayout in
                // tip_perms_group_layout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL;
                textView.setLayoutParams(params);

                if(TextUtils.equals(Utils.getCurrentFont(), "kmx_mengmeng")) {
                    textView.setPadding(0, 0, 0, 2);
                }
                // The footer is added before setAdapter. Before API 19, addFooterView throws once
                // an adapter is set.
                permissionList.addFooterView(layout);
            }

            permissionList.setAdapter(permissionAdapter);
            permissionList.setGroupIndicator(null);
            // An empty ColorDrawable removes the pressed highlight on rows.
            permissionList.setSelector(new ColorDrawable());
            int groupCount = groupList.size();
            // All groups start expanded. Because the group click listener consumes every click,
            // they can never be collapsed.
            for (int i = 0; i < groupCount; i++) {
                permissionList.expandGroup(i);
            }

            permissionList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                        long id) {
                    return true;
                }
            });

            permissionList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                        long id) {
                    // Positions map straight into childLists because the adapter shares the same
                    // lists. Required items also flip their checked state, although their rows
                    // show no checkbox.
                    PermissionItem permissionItem = childLists.get(groupPosition).get(childPosition);
                    permissionItem.setChecked(!permissionItem.isChecked());
                    // This rebinds the rows, so the optional checkbox reflects the new state.
                    permissionAdapter.notifyDataSetChanged();
                    return true;
                }
            });
        }
        builder.setView(customView);

        builder.setNegativeButton(cancelButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,  int which) {
                // The quit listener runs before dismiss, and the activity is finished afterwards
                // unless mNoFinish is set.
                if(mOnQuitListener != null) {
                    mOnQuitListener.onQuit();
                }
                dialog.dismiss();
                if (!mNoFinish) {
                    mActivity.finish();
                }
            }
        });
        builder.setPositiveButton(okButtonId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mOnAgreeListener != null) {
                    mOnAgreeListener.onAgree();
                }
                // A privacy update dialog neither writes nor reads the flag, so it shows every
                // time and agreeing with it does not hide the first run dialog.
                if(!mIsPrivacyUpdateDialog) {
                    // The file name is the package name plus "_tip". For "com.example.app" that is
                    // "com.example.app_tip". show() reads the same file and key, so both must stay
                    // in step.
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences(mActivity.getPackageName() + "_tip", Context.MODE_PRIVATE);
                    // Writing false makes show() return early on later runs. commit() writes
                    // synchronously, on the UI thread here.
                    sharedPreferences.edit().putBoolean(mSharedPreferencesKey, false).commit();
                }
            }
        });
        // The built dialog is kept and reused by show(), so setter calls made after create() or
        // show() do not reach it.
        mHmctAlertDialog = builder.create();
        mHmctAlertDialog.setCanceledOnTouchOutside(false);

        // The dialog can only be closed through its buttons.
        mHmctAlertDialog.setCancelable(false);
        if (mOnKeyListener != null) {
            // Each released key is reported; the dialog still handles it as before.
            mHmctAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mOnKeyListener.onKey(keyCode);
                    }
                    return false;
                }
            });
        }
        return mHmctAlertDialog;
    }

    /**
     * Show the first run dialog.
     */
    public void show() {

        // The flag is checked before create(), so no dialog is built once the user has agreed. The
        // default true means "show" when the key was never written.
        if(!mIsPrivacyUpdateDialog){
            final SharedPreferences sharedPreferences = mActivity.getSharedPreferences(mActivity.getPackageName() + "_tip", Context.MODE_PRIVATE);
            boolean showAgain = sharedPreferences.getBoolean(mSharedPreferencesKey, true);
            if (!showAgain){
                return;
            }
        }

        if(mHmctAlertDialog == null){
            mHmctAlertDialog = create();
        }
        // Lookups into the window happen after show(), when the dialog panels have been inflated.
        mHmctAlertDialog.show();
        final Window window  = mHmctAlertDialog.getWindow();
        if (null != window) {
            // Padding is only adjusted for the default content. The bottom padding is kept only
            // when there is no sub message footer.
            if (null == mCustomView) {
                FrameLayout bodyPanelLayout = window.findViewById(R.id.customPanel);
                if(null != bodyPanelLayout) {
                    if (null == mSubMessage) {
                        bodyPanelLayout.setPadding(0, 0, 0, bodyPanelLayout.getPaddingBottom());
                    } else {
                        bodyPanelLayout.setPadding(0, 0, 0, 0);
                    }
                }
            }

            final ViewGroup parent = window.findViewById(R.id.parentPanel);
            if (null != parent) {
                // This listener is never removed, so it runs on every layout pass of the panel.
                // Once the height has been clamped, it equals the limit and the condition fails,
                // so setLayoutParams is not called again and no layout loop follows. At density
                // 2.0 the limit is 626 * 2 = 1252 px.
                parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Limit the dialog panel height.
                        if (VisionUtils.dp2px(mActivity, DIALOG_MAX_HEIGHT) < parent.getHeight()) {
                            // The cast assumes the parent of parentPanel is a FrameLayout.
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parent.getLayoutParams();
                            if (layoutParams != null) {
                                layoutParams.height = VisionUtils.dp2px(mActivity, DIALOG_MAX_HEIGHT);
                                parent.setLayoutParams(layoutParams);
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Each ordinal doubles as the child view type in getChildType, and getChildTypeCount returns 3
     * to match. Adding a constant needs that count raised, and reordering changes the type ids.
     */
    private enum GroupType{
        MSG,
        PERMS_REQUIRED,
        PERMS_OPTIONAL
    }

    private class Group{
        CharSequence mGroupMsg;
        private GroupType mGroupType;

        /**
         * The constructor of class Group.
         *
         * @param groupMsg CharSequence
         * @param groupType type
         */
        public Group(CharSequence groupMsg , GroupType groupType){
            mGroupMsg = groupMsg;
            mGroupType = groupType;
        }
        /**
         * Set the group message.
         *
         * @param groupMsg CharSequence
         */
        public void setGroupMsg(CharSequence groupMsg) {
            mGroupMsg = groupMsg;
        }

        public CharSequence getGroupMsg()  {
            return mGroupMsg;
        }
        /**
         * Set the group type.
         *
         * @param groupType GroupType
         */
        public void setGroupType(GroupType groupType){
            mGroupType = groupType;
        }

        public GroupType getGroupType() {
            return mGroupType;
        }
    }

    /**
     * This adapter binds one header view per group and one row per permission item. It reads the
     * same list objects that create() keeps for click handling.
     */
    private class PermissionAdapter extends BaseExpandableListAdapter {
        /**
         * This prefix is applied only to required permission titles.
         */
        private static final String DOT = "\u00B7";

        private Context mContext;
        private LayoutInflater mInflater;
        ArrayList<Group> mGroupList;
        ArrayList<ArrayList<PermissionItem>> mChildLists;

        /**
         * The constructor of class PermissionAdapter.
         *
         * @param context Context
         * @param groupList ArrayList<Group>
         * @param childLists ArrayList<ArrayList<PermissionItem>>
         */
        public PermissionAdapter(Context context, ArrayList<Group> groupList,
                ArrayList<ArrayList<PermissionItem>> childLists) {
            super();
            mContext = context;
            mGroupList = groupList;
            mChildLists = childLists;

            // Rows are inflated with the themed context, even though create() passes the plain
            // activity.
            Context themeContext = (mTheme != -1) ? VisionUtils.getHmctContext(mContext, mTheme) : mContext;
            mInflater = LayoutInflater.from(themeContext);
        }
        @Override
        public int getGroupCount() {
            return mGroupList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ArrayList<PermissionItem> items = mChildLists.get(groupPosition);
            return items == null ? 0 : items.size();
        }

        @Override
        public Group getGroup(int groupPosition) {
            return mGroupList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mChildLists.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions and hasStableIds returns false, so ids change when the
            // groups change.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getChildTypeCount() {
            return 3;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // MSG groups have no children, so type 0 is counted but not requested.
            return mGroupList.get(groupPosition).getGroupType().ordinal();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            ViewHolderGroup viewHolderGroup;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tip_perms_group_layout, parent, false);
                viewHolderGroup = new ViewHolderGroup();
                viewHolderGroup.msgView = convertView.findViewById(R.id.group_msg);
                convertView.setTag(viewHolderGroup);
            } else {
                viewHolderGroup = (ViewHolderGroup) convertView.getTag();
            }

            CharSequence msg = mGroupList.get(groupPosition).getGroupMsg();
            viewHolderGroup.msgView.setText(msg);
            if((mGroupList.get(groupPosition).getGroupType() == GroupType.MSG)
                    && msg != null && msg instanceof SpannableString){
                viewHolderGroup.msgView.setMovementMethod(LinkMovementMethod.getInstance());
            }


            // A group with no children gets a 20dp gap below it unless it is the last group. Both
            // branches set the padding because views are recycled.
            if (mChildLists.get(groupPosition).size() == 0 && groupPosition != mGroupList.size() - 1) {
                convertView.setPadding(convertView.getPaddingStart(), 0, convertView.getPaddingEnd(),
                        VisionUtils.dp2px(mContext, 20));
            } else {
                convertView.setPadding(convertView.getPaddingStart(), 0, convertView.getPaddingEnd(), 0);
            }

            convertView.setClickable(false);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            //According to group type get different child view
            switch (mGroupList.get(groupPosition).getGroupType()){
                // There is no MSG case: such groups have no children, so that path is never
                // reached.
                case PERMS_REQUIRED:
                    ViewHolderChildRequired viewHolderChildRequired;
                    if(convertView == null){
                        convertView = mInflater.inflate(R.layout.tip_required_perms_item_layout, parent, false);
                        viewHolderChildRequired = new ViewHolderChildRequired();
                        viewHolderChildRequired.titleView = convertView.findViewById(R.id.perms_title);
                        viewHolderChildRequired.summaryView = convertView.findViewById(R.id.perms_summary);
                        convertView.setTag(viewHolderChildRequired);
                    }else{
                        viewHolderChildRequired = (ViewHolderChildRequired)convertView.getTag();
                    }

                    if(mChildLists != null) {
                        ArrayList<PermissionItem> items = mChildLists.get(groupPosition);
                        if (items != null) {
                            PermissionItem permissionItem = items.get(childPosition);
                            if (permissionItem != null) {
                                viewHolderChildRequired.titleView.setText(DOT + permissionItem.getTitle());
                                viewHolderChildRequired.summaryView.setText(permissionItem.getSummary());
                            }
                        }
                    }
                    break;
                case PERMS_OPTIONAL:
                    ViewHolderChildOptional viewHolderChildOptional;
                    if(convertView == null){
                        convertView = mInflater.inflate(R.layout.tip_optional_perms_item_layout, parent, false);
                        viewHolderChildOptional = new ViewHolderChildOptional();
                        viewHolderChildOptional.titleView = convertView.findViewById(R.id.perms_title);
                        viewHolderChildOptional.summaryView = convertView.findViewById(R.id.perms_summary);
                        viewHolderChildOptional.checkBox = convertView.findViewById(R.id.perms_checkbox);
                        convertView.setTag(viewHolderChildOptional);
                    }else{
                        viewHolderChildOptional = (ViewHolderChildOptional)convertView.getTag();
                    }
                    if(mChildLists != null) {
                        ArrayList<PermissionItem> items = mChildLists.get(groupPosition);
                        if (items != null) {
                            PermissionItem permissionItem = items.get(childPosition);
                            if (permissionItem != null) {
                                viewHolderChildOptional.titleView.setText(permissionItem.getTitle());
                                viewHolderChildOptional.summaryView.setText(permissionItem.getSummary());
                                viewHolderChildOptional.checkBox.setChecked(permissionItem.isChecked());
                            }
                        }
                    }
                    break;
            }

            if (convertView != null && mChildLists != null) {
                ArrayList<PermissionItem> items = mChildLists.get(groupPosition);
                if(items != null) {
                    int paddingTop, paddingBottom;
                    // The first child gets 14dp on top, later children 10dp (optional) or 6dp
                    // (required). The last child of any group except the last gets 20dp below.
                    // Both values are always set, because recycled rows keep their old padding.
                    if (childPosition == 0) {
                        paddingTop = VisionUtils.dp2px(mContext, 14);
                    } else {
                        if (GroupType.PERMS_OPTIONAL == mGroupList.get(groupPosition).getGroupType()) {
                            paddingTop = VisionUtils.dp2px(mContext, 10);
                        } else {
                            paddingTop = VisionUtils.dp2px(mContext, 6);
                        }
                    }
                    if ((groupPosition != mChildLists.size() - 1) && (childPosition == items.size() - 1)) {
                        paddingBottom = VisionUtils.dp2px(mContext, 20);
                    } else {
                        paddingBottom = 0;
                    }
                    convertView.setPadding(convertView.getPaddingStart(), paddingTop, convertView.getPaddingEnd(), paddingBottom);
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child clicks reach the OnChildClickListener, which toggles the
            // checkbox.
            return true;
        }

        private class ViewHolderChildRequired{
            TextView titleView;
            TextView summaryView;
        }

        private class ViewHolderChildOptional{
            TextView titleView;
            TextView summaryView;
            CheckBox checkBox;
        }

        private class ViewHolderGroup{
            TextView msgView;
        }
    }
}
