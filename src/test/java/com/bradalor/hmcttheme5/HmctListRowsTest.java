/*
 * Checks the rows that VisionUtils inflates against the context from getHmctContext. A go row
 * shows its title, right text and arrow, and null arguments hide their views; a switch row toggles
 * its switch on click and passes its enabled state on to it.
 */
package com.bradalor.hmcttheme5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list rows that every app screen builds through VisionUtils. */
@RunWith(RobolectricTestRunner.class)
public class HmctListRowsTest {
    private final Context mContext = VisionUtils.getHmctContext(RuntimeEnvironment.getApplication());

    @Test
    public void goRowShowsTitleRightTextAndArrowAndHidesWhatIsNull() {
        // With null as the third argument, both the summary and the left icon must be gone; a null
        // last argument hides the right text.
        HmctListItem row = VisionUtils.inflateGoItem(mContext, "Nickname", null, "Ann");
        assertEquals("Nickname", row.getTitleView().getText().toString());
        assertEquals("Ann", row.getRightTextView().getText().toString());
        assertEquals(View.VISIBLE, row.getRightIconView().getVisibility());
        assertEquals(View.GONE, row.getSummaryView().getVisibility());
        assertEquals(View.GONE, row.getLeftIconView().getVisibility());
        assertEquals(View.GONE, VisionUtils.inflateGoItem(mContext, "Wallet", null, null)
                .getRightTextView().getVisibility());
    }

    @Test
    public void tappingASwitchRowTogglesItsSwitchAndDisablingReachesIt() {
        HmctListItem row = VisionUtils.inflateSwitchItem(mContext, "Sync", "Every hour");
        HmctSwitch sw = row.getSwitchView();
        assertNotNull(sw);
        assertEquals("Every hour", row.getSummaryView().getText().toString());
        assertFalse(sw.isChecked());
        // Each click on the row flips the switch: off, on, then off again.
        row.performClick();
        assertTrue(sw.isChecked());
        row.performClick();
        assertFalse(sw.isChecked());
        // Disabling the row must disable its switch as well.
        row.setEnabled(false);
        assertFalse(sw.isEnabled());
    }
}
