/*
 * Shows the account's nickname, gender, birthday and phone as a column of tappable rows, and saves
 * edits through AccountRepository calls run by AccountTasks. The intent's mode decides the flow.
 * Guide mode shows a Next button, makes the phone row inert and demands a nickname, which it
 * submits before moving to HomeActivity in a fresh task. Edit mode saves each confirmed nickname
 * at once and opens ChangePhoneActivity from the phone row. The four string fields hold what is
 * displayed: the rows are built from them while still empty and are then refreshed when
 * loadProfile's result arrives. A picked gender or birthday is sent to the server straight away in
 * either mode.
 */
package com.bradalor.account.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountProfile;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountTasks;
import com.bradalor.hmcttheme5.HmctAlertDialog;
import com.bradalor.hmcttheme5.HmctDatePicker;
import com.bradalor.hmcttheme5.HmctDatePickerDialog;
import com.bradalor.hmcttheme5.HmctListItem;
import com.bradalor.hmcttheme5.VisionUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * 个人信息页。mode=0 新用户引导（强制填昵称），mode=1 个人信息编辑。
 */
public class PersonalInfoActivity extends BaseActivity {

    /**
     * Key of an int intent extra. A missing value falls back to MODE_EDIT.
     */
    public static final String EXTRA_MODE = "extra_mode";
    public static final int MODE_GUIDE = 0;
    public static final int MODE_EDIT = 1;

    /**
     * Gender values as stored in the profile and sent by updateGender. genderLabel maps all four,
     * but showGenderDialog offers only male and female, so the other two can only come from a
     * loaded profile.
     */
    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";
    private static final String GENDER_OTHER = "other";
    private static final String GENDER_PREFER_NOT = "prefer_not_to_say";

    /**
     * Replaced in onCreate before any row is built, because buildItems and applyMode both branch
     * on it.
     */
    private int mMode = MODE_EDIT;
    private LinearLayout mLayoutItems;
    private Button mBtnNext;

    /**
     * Created once in buildItems. Later updates write into their right text views instead of
     * rebuilding the list.
     */
    private HmctListItem mItemNickname;
    private HmctListItem mItemGender;
    private HmctListItem mItemBirthday;
    private HmctListItem mItemPhone;

    // 当前显示的资料，加载后以服务端返回为准
    private String mNickname = "";
    /**
     * An empty string means no value, and valueOrNone or genderLabel then shows the none
     * placeholder.
     */
    private String mGender = "";
    private String mBirthday = "";
    private String mPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        // Guide mode gets a toolbar without a back arrow, so the user cannot leave the guide that
        // way.
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_EDIT);
        if (mMode == MODE_GUIDE) {
            setupToolbar(getString(R.string.title_personal_info));
        } else {
            setupToolbarWithBack(getString(R.string.title_personal_info));
        }
        mLayoutItems = findViewById(R.id.layout_items);
        mBtnNext = findViewById(R.id.btn_next);

        // The order matters. applyMode attaches a listener to mItemPhone, and loadProfile's
        // callback writes into the rows, so the rows must exist before either runs.
        buildItems();
        applyMode();

        loadProfile(); // 回显服务端资料

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    // ----------------- 从后端回显资料 -----------------

    private void loadProfile() {
        // getMe's result arrives through the callback, which overwrites the local fields and the
        // row texts with the server's values.
        AccountTasks.run(
                () -> AccountRepository.get().getMe(),
                new AccountTasks.Callback<AccountProfile>() {
                    @Override
                    public void onSuccess(AccountProfile me) {
                        // displayName 为空也允许（引导页会强制填写）
                        if (me.hasUserDisplayName()) {
                            // The nickname is replaced only when the profile has one. Otherwise
                            // any value already held locally stays.
                            mNickname = me.displayName().trim();
                        }
                        mItemNickname.getRightTextView().setText(valueOrNone(mNickname));

                        // phone 脱敏展示（若后端为空，保持本地占位）
                        if (!TextUtils.isEmpty(me.phoneMasked())) {
                            // Shown as returned, already masked. An empty server value leaves the
                            // current phone row untouched.
                            mPhone = me.phoneMasked();
                            mItemPhone.getRightTextView().setText(mPhone);
                        }

                        // gender
                        mGender = me.gender() == null ? "" : me.gender();
                        mItemGender.getRightTextView().setText(genderLabel(mGender));

                        // birthday
                        mBirthday = me.birthday() == null ? "" : me.birthday();
                        mItemBirthday.getRightTextView().setText(valueOrNone(mBirthday));

                        // 引导页：昵称为空则强制弹窗补齐
                        if (mMode == MODE_GUIDE && TextUtils.isEmpty(mNickname)) {
                            // In guide mode with no nickname, the dialog opens by itself, and
                            // onNext still refuses to continue until a nickname exists.
                            showNicknameDialog();
                        }
                    }

                    @Override
                    public void onError(String errorCode, String message) {
                        // On failure the rows keep the placeholders set by buildItems, and no
                        // retry is made.
                        Toast.makeText(PersonalInfoActivity.this,
                                AccountTasks.tip(
                                        PersonalInfoActivity.this,
                                        errorCode,
                                        message,
                                        R.string.tip_load_profile_failed
                                ),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    // ----------------- 构建列表 -----------------

    private void buildItems() {
        // Rows appear in the order they are added: nickname, gender, birthday, phone.
        mItemNickname = addGoItem(getString(R.string.label_nickname),
                valueOrNone(mNickname), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNicknameDialog();
                    }
                });
        mItemGender = addGoItem(getString(R.string.label_gender),
                genderLabel(mGender), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGenderDialog();
                    }
                });
        mItemBirthday = addGoItem(getString(R.string.label_birthday),
                valueOrNone(mBirthday), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker();
                    }
                });
        // The phone row starts without a listener. In edit mode, applyMode attaches one that opens
        // the phone-change screen.
        mItemPhone = addGoItem(getString(R.string.label_phone),
                valueOrNone(mPhone), null);
        // In guide mode the arrow icon is hidden when the item has one, and the row is made
        // non-clickable, so the phone cannot be changed there.
        if (mMode == MODE_GUIDE) {
            if (mItemPhone.getRightIconView() != null) {
                mItemPhone.getRightIconView().setVisibility(View.GONE);
            }
            mItemPhone.setClickable(false);
        }
    }

    private void applyMode() {
        if (mMode == MODE_GUIDE) {
            mBtnNext.setVisibility(View.VISIBLE);
        } else {
            mBtnNext.setVisibility(View.GONE);
            // Done here rather than in buildItems, so the guide-mode row never gets a click
            // handler.
            mItemPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoneDialog();
                }
            });
        }
    }

    /**
     * Inflates a row with title and value, attaches the listener only when one is given, appends
     * it to mLayoutItems and returns it so the caller can update it later.
     */
    private HmctListItem addGoItem(String title, String value,
                                   View.OnClickListener listener) {
        HmctListItem item = VisionUtils.inflateGoItem(this, title, null, value);
        if (listener != null) {
            item.setOnClickListener(listener);
        }
        mLayoutItems.addView(item);
        return item;
    }

    private String valueOrNone(String v) {
        // Both null and "" show the none placeholder. Any other text is shown unchanged.
        return v == null || v.isEmpty() ? getString(R.string.value_none) : v;
    }

    // ----------------- 引导模式 · 完成并提交昵称 -----------------

    private void onNext() {
        // Guide mode cannot finish without a nickname, whether it came from the server or from the
        // dialog.
        if (TextUtils.isEmpty(mNickname)) {
            Toast.makeText(this, R.string.nickname_empty_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to block repeated submits while the request runs. Both callbacks enable it
        // again.
        mBtnNext.setEnabled(false);
        // A final copy for the lambda, so the value sent is the one present at the tap.
        final String nick = mNickname;

        AccountTasks.run(
                () -> {
                    AccountRepository.get().updateNickname(nick);
                    return null;
                },
                new AccountTasks.Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        mBtnNext.setEnabled(true);
                        Intent intent = new Intent(PersonalInfoActivity.this, HomeActivity.class);
                        // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it,
                        // so Back from home cannot return to the guide.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String errorCode, String message) {
                        mBtnNext.setEnabled(true);
                        Toast.makeText(PersonalInfoActivity.this,
                                AccountTasks.tip(
                                        PersonalInfoActivity.this,
                                        errorCode,
                                        message,
                                        R.string.tip_submit_failed
                                ),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    // ----------------- 昵称 -----------------

    private void showNicknameDialog() {
        View dv = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text, null);
        final EditText et = dv.findViewById(R.id.edit);
        et.setHint(R.string.nickname_hint);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AccountProfile.NICKNAME_MAX_LENGTH)});
        et.setText(mNickname);
        // Puts the caret after the current nickname. A null nickname gives position 0.
        et.setSelection(mNickname != null ? mNickname.length() : 0);

        final HmctAlertDialog dialog = new HmctAlertDialog.Builder(this)
                .setTitle(R.string.label_nickname)
                .setView(dv)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        dialog.show();

        final Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts enabled only when a nickname already exists. The watcher then re-checks the
        // trimmed text, so "  " disables it and " a " enables it.
        okBtn.setEnabled(!TextUtils.isEmpty(mNickname));
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                okBtn.setEnabled(s != null && s.toString().trim().length() != 0);
            }
        });

        // Clicks on OK are handled here, after show() created the button. The dialog is dismissed
        // only after the nickname passes validation, so invalid input leaves it open with a toast.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = et.getText().toString().trim();
                if (!AccountProfile.isValidNickname(nick)) {
                    // The length check chooses the message: longer than NICKNAME_MAX_LENGTH gives
                    // the too-long tip, and any other rejection gives the generic invalid tip.
                    int tipRes = nick.length() > AccountProfile.NICKNAME_MAX_LENGTH ? R.string.nickname_too_long_tip
                            : R.string.nickname_invalid_tip;
                    Toast.makeText(PersonalInfoActivity.this, tipRes,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The local value and the row update at once. In guide mode, nothing is sent until
                // onNext.
                mNickname = nick;
                mItemNickname.getRightTextView().setText(valueOrNone(mNickname));
                if (mMode == MODE_EDIT) {
                    // Edit mode saves immediately. The displayed nickname is not rolled back if
                    // the save fails.
                    saveNicknameToServer(mNickname);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the nickname without waiting on the screen. Success does nothing, and failure only
     * shows a toast, leaving the new value displayed.
     */
    private void saveNicknameToServer(final String nick) {
        AccountTasks.run(
                () -> {
                    AccountRepository.get().updateNickname(nick);
                    return null;
                },
                new AccountTasks.Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                    }

                    @Override
                    public void onError(String errorCode, String message) {
                        Toast.makeText(PersonalInfoActivity.this,
                                AccountTasks.tip(
                                        PersonalInfoActivity.this,
                                        errorCode,
                                        message,
                                        R.string.tip_submit_failed
                                ),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    // ----------------- 手机号 -----------------

    private void showPhoneDialog() {
        // Despite the name, no dialog is shown: the phone row opens ChangePhoneActivity.
        startActivity(new Intent(PersonalInfoActivity.this, ChangePhoneActivity.class));
    }

    // ----------------- 性别 -----------------

    private void showGenderDialog() {
        // items and values are parallel arrays, so the tapped index picks the matching value. For
        // example, which = 1 gives GENDER_FEMALE.
        final CharSequence[] items = {getString(R.string.gender_male),
                getString(R.string.gender_female)};
        final String[] values = {GENDER_MALE, GENDER_FEMALE};
        new HmctAlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The display and the local value change before the save, and a failed
                        // save does not revert them.
                        mGender = values[which];
                        mItemGender.getRightTextView().setText(genderLabel(mGender));
                        saveGenderToServer(mGender);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ----------------- 生日 -----------------

    private void showDatePicker() {
        // The picker opens on today's date, not on the stored birthday.
        Calendar cal = Calendar.getInstance();
        final HmctDatePickerDialog dialog = new HmctDatePickerDialog(this,
                new HmctDatePickerDialog.OnDateSetListener() {
                    // The date is read when OK is tapped, so this callback does nothing.
                    @Override
                    public void onDateSet(HmctDatePicker v, int y, int m, int d) {
                        // 日期由确定按钮的点击处理
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();

        // 拿到 OK 按钮，手动接管点击事件
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Takes over OK only when the dialog returns that button. If it returns none, no birthday
        // is saved.
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HmctDatePicker dp = dialog.getDatePicker();
                    // Focus leaves any picker field still being edited before the year, month and
                    // day are read.
                    dp.clearFocus();

                    int year = dp.getYear();
                    // The month index is zero-based, so one is added when formatting.
                    int monthIndex = dp.getMonth();   // 0-11
                    int day = dp.getDayOfMonth();

                    // Builds yyyy-MM-dd. For example, year 1990, index 0 and day 5 give
                    // "1990-01-05". Locale.ROOT keeps the digits ASCII regardless of the device
                    // locale.
                    mBirthday = String.format(Locale.ROOT, "%04d-%02d-%02d",
                            year, (monthIndex + 1), day);

                    mItemBirthday.getRightTextView().setText(mBirthday);
                    saveBirthDateToServer(mBirthday);

                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * null, "" and any unknown value all fall back to the none placeholder.
     */
    private String genderLabel(String v) {
        if (v == null) {
            return getString(R.string.value_none);
        }
        switch (v) {
            case GENDER_MALE:
                return getString(R.string.gender_male);
            case GENDER_FEMALE:
                return getString(R.string.gender_female);
            case GENDER_OTHER:
                return getString(R.string.gender_other);
            case GENDER_PREFER_NOT:
                return getString(R.string.gender_prefer_not);
            default:
                return getString(R.string.value_none);
        }
    }

    /**
     * Same fire-and-forget pattern as the nickname save: success does nothing, and failure shows a
     * toast without undoing the displayed gender.
     */
    private void saveGenderToServer(final String gender) {
        AccountTasks.run(
                () -> {
                    AccountRepository.get().updateGender(gender);
                    return null;
                },
                new AccountTasks.Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                    }

                    @Override
                    public void onError(String errorCode, String message) {
                        Toast.makeText(PersonalInfoActivity.this,
                                AccountTasks.tip(
                                        PersonalInfoActivity.this,
                                        errorCode,
                                        message,
                                        R.string.tip_submit_failed
                                ),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Sends the yyyy-MM-dd string built in showDatePicker. As with gender, a failure only shows a
     * toast.
     */
    private void saveBirthDateToServer(final String birthday) {
        AccountTasks.run(
                () -> {
                    AccountRepository.get().updateBirthDate(birthday);
                    return null;
                },
                new AccountTasks.Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                    }

                    @Override
                    public void onError(String errorCode, String message) {
                        Toast.makeText(PersonalInfoActivity.this,
                                AccountTasks.tip(
                                        PersonalInfoActivity.this,
                                        errorCode,
                                        message,
                                        R.string.tip_submit_failed
                                ),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }
}
