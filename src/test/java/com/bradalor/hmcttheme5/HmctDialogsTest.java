/*
 * Checks HmctAlertDialog through its Builder, HmctAlertActivity, HmctDatePickerDialog and
 * FirstRunDialogBuilder under Robolectric. Button and item clicks go through mListener into
 * mClicks, and each test asserts both the reported which value and that the dialog dismissed
 * itself. The first-run tests fetch the shown dialog through ShadowDialog.getLatestDialog. They
 * also check the stored choice, which lives in SharedPreferences named after the package plus
 * "_tip".
 */
package com.bradalor.hmcttheme5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The alert dialog with its builder, the date picker dialog and the first-run dialog. */
@RunWith(RobolectricTestRunner.class)
public class HmctDialogsTest {
    private final AppCompatActivity mActivity =
            Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * Holds which values in click order: BUTTON_POSITIVE for that button, or the row index for
     * list items.
     */
    private final List<Integer> mClicks = new ArrayList<>();
    private final DialogInterface.OnClickListener mListener = (dialog, which) -> mClicks.add(which);

    @Test
    public void buttonsCallTheirListenerThenDismiss() {
        HmctAlertDialog dialog = new HmctAlertDialog.Builder(mActivity)
                .setTitle("Log out?")
                .setMessage("The session ends.")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, mListener)
                .show();
        assertEquals("Log out?", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The label comes from R.string.cancel and is expected as "Cancel" under the test's
        // default locale.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // One positive click must produce exactly one call with BUTTON_POSITIVE, then dismiss.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), mClicks);
        assertFalse(dialog.isShowing());

        HmctAlertDialog other = new HmctAlertDialog.Builder(mActivity)
                .setNegativeButton(R.string.cancel, null).show();
        // A button given a null listener must still dismiss on click.
        other.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(other.isShowing());
    }

    /**
     * Fills mAlertParams after super.onCreate and before setupAlert, so setupAlert builds the
     * alert from those values.
     */
    public static class Alert extends HmctAlertActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAlertParams.mTitle = "Update ready";
            mAlertParams.mPositiveButtonText = "Install";
            setupAlert();
        }
    }

    @Test
    public void alertActivityShowsItsAlertAndItsButtonFinishesIt() {
        Alert alert = Robolectric.buildActivity(Alert.class).setup().get();
        assertEquals("Update ready", ((TextView) alert.findViewById(R.id.title)).getText().toString());
        // A plain title-and-button alert is expected not to use the center dialog style.
        assertFalse(alert.mAlert.isCenterDialog());
        alert.mAlert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void anItemCallsTheListenerWithItsIndexThenDismisses() {
        HmctAlertDialog dialog = new HmctAlertDialog.Builder(mActivity)
                .setItems(new CharSequence[] {"Male", "Female"}, mListener).show();
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Clicking row 1 ("Female") must report 1 as which and then dismiss.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Arrays.asList(1), mClicks);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void datePickerDialogHandsBackThePickedDate() {
        // An array lets the lambda hand results out. Months follow DatePicker's zero-based count,
        // so 0 opens January and updateDate(1990, 2, 5) is reported as "1990-2-5".
        final int[] picked = new int[3];
        HmctDatePickerDialog dialog = new HmctDatePickerDialog(mActivity,
                (view, year, month, day) -> {
                    picked[0] = year;
                    picked[1] = month;
                    picked[2] = day;
                }, 2000, 0, 1);
        dialog.show();
        assertEquals(2000, dialog.getDatePicker().getYear());
        dialog.getDatePicker().updateDate(1990, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1990-2-5", picked[0] + "-" + picked[1] + "-" + picked[2]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void firstRunAgreeKeepsItsChoiceAndTapsCheckOptionalItems() {
        PermissionItem location = new PermissionItem("Location", "For nearby stores");
        final boolean[] agreed = new boolean[1];
        new FirstRunDialogBuilder(mActivity).setMessage("Welcome")
                .setOptionalPermissionMessage("Optional")
                .setOptionalPermissionList(new ArrayList<>(Arrays.asList(location)))
                .setOnAgreeListener(() -> agreed[0] = true).show();
        HmctAlertDialog dialog = (HmctAlertDialog) ShadowDialog.getLatestDialog();
        ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.permission_list);
        // Flat positions: the message group, the optional group, then its one item.
        list.performItemClick(null, 2, 0);
        assertTrue(location.isChecked());

        // Agree calls the agree listener, dismisses, keeps the activity running, and stores false
        // under show_again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(agreed[0]);
        assertFalse(dialog.isShowing());
        assertFalse(mActivity.isFinishing());
        assertFalse(mActivity.getSharedPreferences(mActivity.getPackageName() + "_tip",
                Context.MODE_PRIVATE).getBoolean("show_again", true));
        // With show_again stored as false, a new builder shows no dialog, so the latest dialog is
        // still the first one.
        new FirstRunDialogBuilder(mActivity).setMessage("Welcome").show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void firstRunQuitCallsTheListenerAndFinishesUnlessNoFinish() {
        final int[] quits = new int[1];
        new FirstRunDialogBuilder(mActivity).setMessage("Welcome")
                .setOnQuitListener(() -> quits[0]++).show();
        HmctAlertDialog dialog = (HmctAlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.customPanel));
        // Disagree calls the quit listener exactly once and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, quits[0]);
        assertTrue(mActivity.isFinishing());

        // A separate activity is needed, as the first one is already finishing.
        AppCompatActivity kept = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> keys = new ArrayList<>();
        new FirstRunDialogBuilder(kept).setMessage("Welcome").setNoFinish(true)
                .setOnKeyListener(keys::add).show();
        HmctAlertDialog second = (HmctAlertDialog) ShadowDialog.getLatestDialog();
        // A back key release is handed to the key listener with its code and must leave the dialog
        // showing.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_BACK), keys);
        assertTrue(second.isShowing());
        assertEquals("Disagree", second.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // With setNoFinish(true), disagree must not finish the activity.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(kept.isFinishing());
    }
}
