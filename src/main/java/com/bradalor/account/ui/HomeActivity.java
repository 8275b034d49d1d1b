/*
 * Fills the list page with one tappable row per target, built in a fixed order. Each row holds its
 * own prebuilt intent and starts it on tap. Only the profile intent carries an extra, which opens
 * that screen in edit mode.
 */
package com.bradalor.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bradalor.account.FeatureConfig;
import com.bradalor.account.R;
import com.bradalor.hmcttheme5.HmctListItem;
import com.bradalor.hmcttheme5.VisionUtils;

/**
 * Signed-in home: one row per account screen. The wallet row exists only while
 * {@link FeatureConfig#COMMERCE_ENABLED} is on.
 */
public class HomeActivity extends BaseActivity {

    private LinearLayout mLayoutItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);
        // The home is the root of its task, so it has no back button.
        setupToolbar(getString(R.string.app_name));

        mLayoutItems = findViewById(R.id.layout_items);
        // Runs after mLayoutItems is found, because every row is added to it.
        buildItems();
    }

    private void buildItems() {
        Intent profile = new Intent(this, PersonalInfoActivity.class);
        profile.putExtra(PersonalInfoActivity.EXTRA_MODE, PersonalInfoActivity.MODE_EDIT);
        addGoItem(R.string.title_personal_info, profile);
        addGoItem(R.string.title_account_security, new Intent(this, AccountSecurityActivity.class));
        addGoItem(R.string.title_sessions, new Intent(this, SessionListActivity.class));
        // With the flag off, the wallet row is never added, and the after-sale row directly
        // follows sessions.
        if (FeatureConfig.COMMERCE_ENABLED) {
            addGoItem(R.string.title_wallet, new Intent(this, WalletActivity.class));
        }
        addGoItem(R.string.title_after_sale, new Intent(this, AfterSaleActivity.class));
    }

    private void addGoItem(int titleRes, final Intent target) {
        HmctListItem item = VisionUtils.inflateGoItem(this, getString(titleRes), null, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same Intent instance is started on every tap of this row.
                startActivity(target);
            }
        });
        // Rows are appended, so the order of the addGoItem calls is the order on screen.
        mLayoutItems.addView(item);
    }
}
