/*
 * Shows a one-row list with the customer service number. Tapping the row opens the phone dialer
 * with that number already filled in.
 */
package com.bradalor.account.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bradalor.account.R;
import com.bradalor.hmcttheme5.HmctListItem;
import com.bradalor.hmcttheme5.VisionUtils;

public class AfterSaleActivity extends BaseActivity {

    /**
     * The same constant is both shown in the row and put into the tel: URI, so changing it updates
     * both.
     */
    private static final String CUSTOMER_SERVICE_PHONE = "000-0000-0000";
    private LinearLayout mLayoutItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);
        setupToolbarWithBack(getString(R.string.title_after_sale));
        mLayoutItems = findViewById(R.id.layout_items);
        buildItems();
    }

    private void buildItems() {
        addGoItem(getString(R.string.customer_service_phone), CUSTOMER_SERVICE_PHONE,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialCustomerService();
                    }
                });
    }

    private void addGoItem(String left, String right, View.OnClickListener listener) {
        HmctListItem item = VisionUtils.inflateGoItem(this, left, null, right);
        // A null listener leaves the row in place but unclickable.
        if (listener != null) {
            item.setOnClickListener(listener);
        }
        mLayoutItems.addView(item);
    }

    private void dialCustomerService() {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        // If no app can handle the intent, startActivity throws, and the catch shows a short toast
        // instead of crashing.
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CUSTOMER_SERVICE_PHONE)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.tip_open_agreement_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
