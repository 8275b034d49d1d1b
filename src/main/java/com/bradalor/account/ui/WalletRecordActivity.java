/*
 * Shows one page of wallet history, consumption or recharge, chosen by the EXTRA_TYPE string in
 * the launching intent. onCreate resolves the type, titles the toolbar from it and calls
 * loadFirstPage. That method asks CommerceRepository through AccountTasks for the first PAGE_SIZE
 * entries, passing null as the last argument. It hands the page to render, or an error tip to
 * showEmpty. No further pages are requested.
 */
package com.bradalor.account.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountTasks;
import com.bradalor.account.data.CommerceRepository;
import com.bradalor.hmcttheme5.HmctListItem;
import com.bradalor.hmcttheme5.VisionUtils;
import com.platform.sdk.commerce.CommerceModels;

public class WalletRecordActivity extends BaseActivity {

    public static final String EXTRA_TYPE = "extra_type";
    public static final String TYPE_CONSUMPTION = "consumption";
    public static final String TYPE_RECHARGE = "recharge";
    /**
     * Number of entries asked for in the single load.
     */
    private static final int PAGE_SIZE = 20;

    private LinearLayout mLayoutItems;
    /**
     * Default only; onCreate overwrites it from the intent and restores it when the extra is
     * absent.
     */
    private String mType = TYPE_CONSUMPTION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);

        mType = getIntent().getStringExtra(EXTRA_TYPE);
        if (mType == null) {
            mType = TYPE_CONSUMPTION;
        }
        setupToolbarWithBack(getString(
                TYPE_RECHARGE.equals(mType) ? R.string.title_recharge_record : R.string.title_beans_consume));

        mLayoutItems = findViewById(R.id.layout_items);
        loadFirstPage();
    }

    private void loadFirstPage() {
        AccountTasks.run(() -> CommerceRepository.get().walletHistory(mType, PAGE_SIZE, null),
                new AccountTasks.Callback<CommerceModels.WalletHistoryPage>() {
                    @Override
                    public void onSuccess(CommerceModels.WalletHistoryPage result) {
                        render(result);
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        showEmpty(AccountTasks.tip(WalletRecordActivity.this,
                                errorCode, errorMessage, R.string.wallet_load_failed));
                    }
                });
    }

    private void render(CommerceModels.WalletHistoryPage page) {
        mLayoutItems.removeAllViews();
        // A null or empty item list shows the empty-state text instead of rows.
        if (page.items() == null || page.items().isEmpty()) {
            showEmpty(getString(R.string.wallet_empty));
            return;
        }
        for (CommerceModels.WalletHistoryItem item : page.items()) {
            long delta = item.deltaCredits();
            // Adds a plus sign only to positive amounts: 5 becomes "+5", -3 keeps its own minus as
            // "-3", and 0 stays "0".
            String deltaText = (delta > 0 ? "+" : "") + delta;
            // The reason code is the row title, the occurrence time its summary and the signed
            // amount its trailing text, all shown as returned.
            HmctListItem row = VisionUtils.inflateGoItem(this,
                    item.reasonCode(), item.occurredAt(), deltaText);
            mLayoutItems.addView(row);
        }
    }

    /**
     * Clears the rows and shows one padded message; used both for an empty history and for load
     * failures.
     */
    private void showEmpty(String message) {
        mLayoutItems.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setPadding(dp(16), dp(24), dp(16), dp(24));
        mLayoutItems.addView(tv);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to nearest: at density 1.3, 24 dp gives 31.2 + 0.5 =
        // 31.7, truncated to 31 px.
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }
}
