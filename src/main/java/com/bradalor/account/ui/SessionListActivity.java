/*
 * Lists the account's sessions and lets the user revoke any session except the current one.
 * onCreate binds the row container and calls loadSessions, which fetches sessions through
 * AccountTasks and passes the list to render, or an error tip to showMessage. Tapping a
 * non-current row opens a confirmation dialog whose confirm button calls doRevoke. A successful
 * revoke shows a toast and reloads the whole list, so rows are rebuilt rather than edited in
 * place. render and showMessage both clear the container first, so it holds either the rows or one
 * message, never both.
 */
package com.bradalor.account.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalor.account.R;
import com.bradalor.account.data.AccountRepository;
import com.bradalor.account.data.AccountSession;
import com.bradalor.account.data.AccountTasks;
import com.bradalor.hmcttheme5.HmctAlertDialog;
import com.bradalor.hmcttheme5.HmctListItem;
import com.bradalor.hmcttheme5.VisionUtils;

import java.util.List;

public class SessionListActivity extends BaseActivity {

    /**
     * Container that render and showMessage empty and refill on every load.
     */
    private LinearLayout mLayoutItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_page);

        setupToolbarWithBack(getString(R.string.title_sessions));

        // Must be assigned before loadSessions, because both of its callbacks write into this
        // container.
        mLayoutItems = findViewById(R.id.layout_items);
        loadSessions();
    }

    private void loadSessions() {
        AccountTasks.run(() -> AccountRepository.get().listSessions(),
                new AccountTasks.Callback<List<AccountSession>>() {
                    @Override
                    public void onSuccess(List<AccountSession> result) {
                        render(result);
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        showMessage(AccountTasks.tip(SessionListActivity.this,
                                errorCode, errorMessage, R.string.session_load_failed));
                    }
                });
    }

    private void render(List<AccountSession> sessions) {
        // Clearing first lets the reload after a revoke replace the old rows instead of appending
        // duplicates.
        mLayoutItems.removeAllViews();
        // A null list and an empty list are handled alike and show the empty-state text.
        if (sessions == null || sessions.isEmpty()) {
            showMessage(getString(R.string.session_empty));
            return;
        }
        for (final AccountSession session : sessions) {
            // The current session is titled with the fixed "current" string instead of its
            // endpoint id, and gets null trailing text, so no revoke label is shown on it.
            HmctListItem item = VisionUtils.inflateGoItem(this,
                    session.current() ? getString(R.string.session_current)
                            : shortId(session.endpointId()),
                    getString(R.string.session_issued_fmt, session.issuedAt()),
                    session.current() ? null : getString(R.string.session_revoke));
            // Only non-current rows get a click listener, so the session in use cannot be revoked
            // from this screen.
            if (!session.current()) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // session is final, so each listener captures its own loop iteration's
                        // session id.
                        confirmRevoke(session.sessionId());
                    }
                });
            }
            mLayoutItems.addView(item);
        }
    }

    private void confirmRevoke(final String sessionId) {
        new HmctAlertDialog.Builder(this)
                .setTitle(R.string.tip)
                .setMessage(getString(R.string.session_revoke_confirm))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRevoke(sessionId);
                    }
                })
                .show();
    }

    private void doRevoke(final String sessionId) {
        AccountTasks.run(() -> {
            AccountRepository.get().revokeSession(sessionId);
            // revokeSession has no result, so the task yields null to fit Callback<Void>.
            return null;
        }, new AccountTasks.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(SessionListActivity.this, R.string.session_revoke_success, Toast.LENGTH_SHORT).show();
                // Reloads from the repository instead of removing one row, so the list reflects
                // the server state after the change.
                loadSessions();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // Revoke errors appear as a toast, which leaves the current list visible; a load
                // error instead replaces the list via showMessage.
                Toast.makeText(SessionListActivity.this,
                        AccountTasks.tip(SessionListActivity.this, errorCode, errorMessage, R.string.tip_submit_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps at most the first eight characters: "abcdefghij" becomes "abcdefgh", a five-character
     * id is returned unchanged, and null becomes an empty title.
     */
    private String shortId(String endpointId) {
        if (endpointId == null) {
            return "";
        }
        return endpointId.length() > 8 ? endpointId.substring(0, 8) : endpointId;
    }

    /**
     * Replaces all rows with one padded text view; used both for the empty list and for load
     * failures.
     */
    private void showMessage(String message) {
        mLayoutItems.removeAllViews();
        TextView tv = new TextView(this);
        tv.setText(message);
        tv.setPadding(dp(16), dp(24), dp(16), dp(24));
        mLayoutItems.addView(tv);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to nearest: at density 1.3, 16 dp gives 20.8 + 0.5 =
        // 21.3, truncated to 21 px.
        return (int) (getResources().getDisplayMetrics().density * value + 0.5f);
    }
}
