/*
 * Builds the fixed wallet menu: two rows that open WalletRecordActivity for consumption or
 * recharge history, and a notification switch row. Rows appear in the order buildItems adds them.
 */
package com.bradalor.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bradalor.account.R;
import com.bradalor.hmcttheme5.HmctListItem;
import com.bradalor.hmcttheme5.VisionUtils;

public class WalletActivity extends BaseActivity {

    private LinearLayout mLayoutItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);

        setupToolbarWithBack(getString(R.string.title_wallet));

        mLayoutItems = findViewById(R.id.layout_items);
        buildItems();
    }

    private void buildItems() {
        addGoItem(getString(R.string.beans_consume_record), WalletRecordActivity.TYPE_CONSUMPTION);
        addGoItem(getString(R.string.recharge_record), WalletRecordActivity.TYPE_RECHARGE);
        addSwitchItem(getString(R.string.recharge_notify),
                getString(R.string.recharge_notify_summary));
    }

    private void addGoItem(String title, final String historyType) {
        // Null summary and trailing text leave the row showing only its title.
        HmctListItem item = VisionUtils.inflateGoItem(this, title, null, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WalletActivity.this, WalletRecordActivity.class);
                // WalletRecordActivity reads this extra and falls back to consumption history when
                // it is missing.
                intent.putExtra(WalletRecordActivity.EXTRA_TYPE, historyType);
                startActivity(intent);
            }
        });
        mLayoutItems.addView(item);
    }

    private void addSwitchItem(String title, String summary) {
        // The switch row is added as inflated; this class sets no listener on it and does not read
        // its state.
        HmctListItem item = VisionUtils.inflateSwitchItem(this, title, summary);
        mLayoutItems.addView(item);
    }
}
