package com.bradalor.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountProfile;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountSdk;
import com.bradalor.account.pay.PayManager;
import com.platform.sdk.commerce.CommerceModels;
import com.bradalor.hmcttheme5.HmctAlertDialog;
import com.bradalor.hmcttheme5.HmctDatePickerDialog;
import com.bradalor.hmcttheme5.HmctListItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Home, profile, phone change, security, sessions, wallet, after-sale. */
public class AccountScreensTest extends AppTest {

    @Test
    public void homeRowsOpenTheirScreensWithoutTheWallet() {
        LinearLayout rows = open(HomeActivity.class, null).findViewById(R.id.layout_items);
        Class<?>[] targets = {PersonalInfoActivity.class, AccountSecurityActivity.class,
                SessionListActivity.class, AfterSaleActivity.class};
        assertEquals(targets.length, rows.getChildCount());
        for (int i = 0; i < targets.length; i++) {
            rows.getChildAt(i).performClick();
            Intent next = started(targets[i]);
            if (i == 0) {
                assertEquals(PersonalInfoActivity.MODE_EDIT,
                        next.getIntExtra(PersonalInfoActivity.EXTRA_MODE, -1));
            }
        }
    }

    @Test
    public void guideModeSetsANicknameThenEntersHome() {
        signIn("13900000011");
        PersonalInfoActivity screen = open(PersonalInfoActivity.class,
                new Intent().putExtra(PersonalInfoActivity.EXTRA_MODE, PersonalInfoActivity.MODE_GUIDE));
        HmctAlertDialog dialog = await(() -> (HmctAlertDialog) ShadowDialog.getLatestDialog());
        ((EditText) dialog.findViewById(R.id.edit)).setText("Tester_1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.btn_next).performClick();
        started(HomeActivity.class);
        assertEquals("Tester_1", AccountRepository.get().getMe().displayName());
    }

    @Test
    public void editModeSavesGenderAndBirthday() {
        signIn("13900000012");
        LinearLayout rows = open(PersonalInfoActivity.class, null).findViewById(R.id.layout_items);
        rows.getChildAt(1).performClick();
        ListView genders = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        genders.performItemClick(genders.getAdapter().getView(1, null, genders), 1, 1);
        rows.getChildAt(2).performClick();
        HmctDatePickerDialog picker = (HmctDatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(1990, 2, 5);
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));   // a locale of non-ASCII digits
        try {
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        AccountProfile me = await(() -> {
            AccountProfile p = AccountRepository.get().getMe();
            return "1990-03-05".equals(p.birthday()) ? p : null;
        });
        assertEquals("female", me.gender());
    }

    @Test
    public void phoneChangeEndsTheSessionThenTheNewNumberLogsInAndWaitsOutTheCooldown() {
        String old = signIn("13900000013");
        String accountId = AccountSdk.get().tokens().accountId();
        ChangePhoneActivity screen = open(ChangePhoneActivity.class, null);
        requestCode(screen, R.id.tv_get_old_code);
        type(screen, R.id.et_old_code, backend.lastCode(old));
        type(screen, R.id.et_phone, "13900000014");
        requestCode(screen, R.id.tv_get_code);
        type(screen, R.id.et_code, backend.lastCode("13900000014"));
        screen.findViewById(R.id.btn_submit).performClick();
        Intent login = started(LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(AccountSdk.get().tokens().isLoggedIn());

        signIn("13900000014");
        assertEquals(accountId, AccountSdk.get().tokens().accountId());
        ChangePhoneActivity again = open(ChangePhoneActivity.class, null);
        assertEquals(again.getString(R.string.tip_phone_rebind_cooldown),
                toastAfter(() -> again.findViewById(R.id.tv_get_old_code).performClick()));
    }

    @Test
    public void securityShowsThePhoneResetsThePasswordAndLogsOut() {
        String phone = signIn("13900000015");
        AccountRepository.get().setupPassword("secret123");
        AccountSecurityActivity security = open(AccountSecurityActivity.class, null);
        LinearLayout rows = security.findViewById(R.id.layout_items);
        TextView masked = ((HmctListItem) rows.getChildAt(0)).getRightTextView();
        await(() -> masked.getText().length() > 0);
        assertEquals("+86139****0015", masked.getText().toString());

        rows.getChildAt(1).performClick();
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
        type(reset, R.id.et_phone, phone);
        requestCode(reset, R.id.tv_get_code);
        type(reset, R.id.et_code, backend.lastCode(phone));
        type(reset, R.id.et_password, "newpass456");
        type(reset, R.id.et_password_again, "newpass456");
        reset.findViewById(R.id.btn_submit).performClick();
        await(reset::isFinishing);

        security.findViewById(R.id.btn_logout).performClick();
        ((HmctAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(LoginActivity.class);
        assertFalse(AccountSdk.get().tokens().isLoggedIn());
        AccountRepository.get().loginWithPassword(phone, "newpass456");
    }

    @Test
    public void sessionListRevokesTheOtherSession() {
        signIn("13900000016");
        signIn("13900000016");
        LinearLayout rows = open(SessionListActivity.class, null).findViewById(R.id.layout_items);
        await(() -> rows.getChildCount() == 2);
        View other = rows.getChildAt(0).hasOnClickListeners() ? rows.getChildAt(0) : rows.getChildAt(1);
        other.performClick();
        String done = toastAfter(() -> ((HmctAlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(rows.getContext().getString(R.string.session_revoke_success), done);
        await(() -> rows.getChildCount() == 1);
        assertTrue(AccountRepository.get().listSessions().get(0).current());
    }

    @Test
    public void walletRecordsShowTheirLoadFailure() {
        signIn("13900000017");
        WalletRecordActivity screen = open(WalletRecordActivity.class, new Intent()
                .putExtra(WalletRecordActivity.EXTRA_TYPE, WalletRecordActivity.TYPE_RECHARGE));
        LinearLayout rows = screen.findViewById(R.id.layout_items);
        TextView tip = await(() -> rows.getChildCount() == 1 ? (TextView) rows.getChildAt(0) : null);
        assertEquals(screen.getString(R.string.wallet_load_failed, screen.getString(R.string.tip_unknown_error)),
                tip.getText().toString());
        assertTrue(AccountSdk.get().tokens().isLoggedIn());
    }

    @Test
    public void alipayPurchaseStopsAtTheAttestationCheck() {
        signIn("13900000018");
        String[] error = new String[2];
        PayManager.purchase(open(HomeActivity.class, null), "sku-1", "CN", new PayManager.Callback() {
            @Override public void onPaid(CommerceModels.Order paidOrder) { error[0] = "paid"; }
            @Override public void onPending(String orderId) { error[0] = "pending"; }
            @Override public void onCancelled() { error[0] = "cancelled"; }
            @Override public void onError(String code, String message) {
                error[1] = message;
                error[0] = code;
            }
        });
        assertEquals(PayManager.CODE_CREATE_FAILED, await(() -> error[0]));
        assertEquals("app attestation provider is required", error[1]);
    }

    @Test
    public void afterSaleDialsCustomerService() {
        AfterSaleActivity screen = open(AfterSaleActivity.class, null);
        ((LinearLayout) screen.findViewById(R.id.layout_items)).getChildAt(0).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-0000-0000", dial.getDataString());
    }
}
