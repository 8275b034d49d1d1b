/*
 * Exercises HmctToolbar and HmctBottomLayout under Robolectric, mostly on a plain
 * AppCompatActivity and once on an activity themed through VisionUtils. Toolbar tests set a
 * content view, make the toolbar and pick a mode. They then check that the bar became the support
 * action bar with the given title, and that the back or cancel icon finishes the activity. Menu
 * tests pass MenuItem lists with a number of actions: the first items take icon slots and the
 * visible rest go to an overflow. That overflow is reached through the latest ListPopupWindow or,
 * in grid mode, an HmctAlertDialog. Every menu listener appends to mClicked, so assertions read
 * clicks in the order they happened.
 */
package com.bradalor.hmcttheme5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The toolbar's modes and menu, and the bottom layout, on an AppCompat activity. */
@RunWith(RobolectricTestRunner.class)
public class HmctBarsTest {
    /**
     * A new activity per test, since JUnit makes a new instance of the class for each test method.
     */
    private final AppCompatActivity mActivity =
            Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * Shared by all listeners of a test; index 0 is the first click, index 1 the second, and so
     * on.
     */
    private final List<MenuItem> mClicked = new ArrayList<>();

    /**
     * Builds count items titled item0, item1 and so on, each with a black drawable; they start
     * visible until a test clears visible.
     */
    private ArrayList<MenuItem> items(int count) {
        ArrayList<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new MenuItem("item" + i, new ColorDrawable(Color.BLACK), 0));
        }
        return items;
    }

    /**
     * Fails unless the application's most recent ListPopupWindow is showing, then returns its list
     * so rows can be counted and clicked.
     */
    private ListView latestPopupList() {
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getListView();
    }

    private HmctToolbar toolbarOnActivity() {
        // A LinearLayout is set as content first; the toolbar is then expected to be reachable
        // from the activity under the id toolbar.
        mActivity.setContentView(new LinearLayout(mActivity));
        return new HmctToolbar(mActivity);
    }

    @Test
    public void normalAndBackModesPutTheBarAboveTheContent() {
        HmctToolbar toolbar = toolbarOnActivity();
        toolbar.setNormalMode(mActivity, new ColorDrawable(Color.BLUE), "Profile");
        assertSame(toolbar.getToolbar(), mActivity.findViewById(R.id.toolbar));
        assertNotNull(mActivity.getSupportActionBar());
        assertEquals("Profile", toolbar.getCustomTitle().getText().toString());
        // Normal mode hides the left icon; the back variant shows it, and clicking it must finish
        // the activity.
        assertEquals(View.GONE, toolbar.getIconLeft().getVisibility());

        toolbar.setNormalModeWithBack(mActivity, new ColorDrawable(Color.BLUE), "Security");
        assertEquals("Security", toolbar.getCustomTitle().getText().toString());
        assertEquals(View.VISIBLE, toolbar.getIconLeft().getVisibility());
        toolbar.getIconLeft().performClick();
        assertTrue(mActivity.isFinishing());
    }

    /** Themed by the kit before its content view, as the kit's README example has it. */
    public static class KitThemedActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is applied before super.onCreate and before the content view, the point at
            // which Android reads a window theme.
            VisionUtils.initVisionTheme(this);
            super.onCreate(savedInstanceState);
            setContentView(new LinearLayout(this));
        }
    }

    @Test
    public void kitThemedActivityGetsTheToolbarBarWithItsTitle() {
        AppCompatActivity activity = Robolectric.buildActivity(KitThemedActivity.class).setup().get();
        HmctToolbar toolbar = new HmctToolbar(activity);
        toolbar.setNormalMode(activity, new ColorDrawable(Color.BLUE), "Account");
        assertSame(toolbar.getToolbar(), activity.findViewById(R.id.toolbar));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Account", toolbar.getCustomTitle().getText().toString());
    }

    @Test
    public void menuShowsActionIconsAndTheVisibleRestInTheOverflow() {
        HmctToolbar toolbar = toolbarOnActivity();
        toolbar.setNormalMode(mActivity, new ColorDrawable(Color.BLUE), "Files");
        // Five items with two actions take items 0 and 1 as icons. With item 3 hidden, only items
        // 2 and 4 remain for the overflow.
        ArrayList<MenuItem> items = items(5);
        items.get(3).visible = false;
        toolbar.setMenu(items, 2, mClicked::add);
        toolbar.getIconRight().performClick();
        ListView list = latestPopupList();
        // Visible items 2 and 4 are left for the overflow.
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 of the popup is item 4, so it is the first click. The icon_menu2 slot is expected
        // to report item 0 as the second click.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        toolbar.getCustomView().findViewById(R.id.icon_menu2).performClick();
        assertEquals(items.get(4), mClicked.get(0));
        assertEquals(items.get(0), mClicked.get(1));

        // Three actions with overflow: two icons, and the popup starts at the third item.
        items = items(4);
        // Items 2 and 3 fill the popup, so its count is 2; row 0 is item 2 and becomes the third
        // entry of mClicked.
        toolbar.setMenu(items, 3, mClicked::add);
        toolbar.getIconRight().performClick();
        list = latestPopupList();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(items.get(2), mClicked.get(2));

        // A mode change shows the slots of the visible items only.
        items = items(3);
        items.get(2).visible = false;
        toolbar.setMenu(items, 2, mClicked::add);
        // Calling setNormalMode after setMenu rebuilds the slots; for this list icon_menu2 must
        // end up gone.
        toolbar.setNormalMode(mActivity, new ColorDrawable(Color.BLUE), "Files");
        assertEquals(View.GONE, toolbar.getCustomView().findViewById(R.id.icon_menu2).getVisibility());
    }

    @Test
    public void searchModeShowsTheHintAndCancelCloses() {
        HmctToolbar toolbar = toolbarOnActivity();
        toolbar.setSearchMode(mActivity, new ColorDrawable(Color.WHITE), "Search devices");
        assertEquals("Search devices", toolbar.getSearchView().getSearchTextView().getHint().toString());
        toolbar.getCancelView().performClick();
        assertTrue(mActivity.isFinishing());
    }

    /**
     * The layout is made the activity's content before setMenu, so its rows exist in an attached
     * view.
     */
    private HmctBottomLayout bottomLayout(ArrayList<MenuItem> items, int actionCount) {
        HmctBottomLayout bottom = new HmctBottomLayout(mActivity, null);
        mActivity.setContentView(bottom);
        bottom.setMenu(items, actionCount, mClicked::add);
        return bottom;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bottomLayoutIconsCallTheListenerAndShowWholeLabels() {
        ArrayList<MenuItem> items = items(3);
        items.get(0).title = "Home";
        // Three items with three actions give a row of exactly three children and no more slot.
        HmctBottomLayout bottom = bottomLayout(items, 3);
        ViewGroup row = (ViewGroup) bottom.getChildAt(0);
        assertEquals(3, row.getChildCount());
        // Idling the main looper lets layout run; native graphics mode gives real text measuring,
        // so the ellipsis count of "Home" is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = row.getChildAt(0).findViewById(R.id.title);
        assertEquals(0, label.getLayout().getEllipsisCount(0));
        // Child 1 of the row must report item1.
        row.getChildAt(1).performClick();
        assertEquals("item1", mClicked.get(0).title);
    }

    @Test
    public void bottomLayoutMoreSlotServesTheCurrentMenuEvenWithNoActions() {
        HmctBottomLayout bottom = new HmctBottomLayout(mActivity, null);
        mActivity.setContentView(bottom);
        ArrayList<HmctMenuItem> typed = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            typed.add(new HmctMenuItem("typed" + i, new ColorDrawable(Color.BLACK), 0));
        }
        // A typed menu of five items with one action is set first. The later setMenu with three
        // plain items and zero actions must replace it.
        bottom.setHmctMenu(typed, 1, mClicked::add);
        bottom.setMenu(items(3), 0, mClicked::add);
        ((View) bottom.findViewById(HmctBottomLayout.MENU_MORE_ID).getParent()).performClick();
        ListView list = latestPopupList();
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("item0", mClicked.get(0).title);
    }

    @Test
    public void bottomLayoutOverflowListsTheRestAsListOrGrid() {
        // Five items with two actions leave items 2, 3 and 4 for the list popup, so it has 3 rows
        // and row 0 is item2.
        HmctBottomLayout bottom = bottomLayout(items(5), 2);
        View more = bottom.findViewById(HmctBottomLayout.MENU_MORE_ID);
        ((View) more.getParent()).performClick();
        ListView list = latestPopupList();
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("item2", mClicked.get(0).title);

        // In grid mode, showOverFlowMenu opens an HmctAlertDialog whose menu_list rows are cells.
        bottom.setMenuMode(HmctBottomLayout.MENU_MODE_GRID);
        bottom.showOverFlowMenu();
        HmctAlertDialog dialog = (HmctAlertDialog) ShadowDialog.getLatestDialog();
        ListView grid = (ListView) dialog.findViewById(R.id.menu_list);
        // One row of three cells holds items 2 to 4.
        assertEquals(1, grid.getAdapter().getCount());
        ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(2).performClick();
        // The cell click reports item4, closes the dialog and leaves the bottom layout visible.
        assertEquals("item4", mClicked.get(1).title);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }
}
