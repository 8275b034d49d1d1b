package com.platform.sdk.consent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result returned after submitting consent decisions.
 */
public final class AccountConsentDecisionResult {
    private final List<AccountConsentRecordedDecision> decisions;
    private final List<AccountConsentCurrent> current;

    AccountConsentDecisionResult(List<AccountConsentRecordedDecision> decisions, List<AccountConsentCurrent> current) {
        // Both lists are copied and wrapped read-only. Later changes to the caller's lists do not
        // show through, and callers cannot modify the result. A null list throws
        // NullPointerException.
        this.decisions = Collections.unmodifiableList(new ArrayList<>(decisions));
        this.current = Collections.unmodifiableList(new ArrayList<>(current));
    }

    /**
     * Returns recorded decision rows.
     */
    public List<AccountConsentRecordedDecision> decisions() { return decisions; }

    /**
     * Returns current consent states after this request.
     */
    public List<AccountConsentCurrent> current() { return current; }
}
