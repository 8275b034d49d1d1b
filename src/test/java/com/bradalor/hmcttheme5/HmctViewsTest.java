/*
 * Checks smaller HmctTheme5 views under Robolectric on a plain AppCompatActivity. The loading view
 * runs only while attached, and the page indicator shows its arrows by position and reports taps.
 * Tip views read their texts and options from attribute sets built in code, and the search view
 * reports typed text. Preference tests check categories and the list preference's dialog switch.
 * The context menu installed by VisionUtils must reach the activity's onContextItemSelected with
 * the row position. Several tests idle the main looper so posted layout or animation work runs
 * before the checks.
 */
package com.bradalor.hmcttheme5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradalor.hmcttheme5.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Loading view, page indicator, tips, search view, preference category and context menu. */
@RunWith(RobolectricTestRunner.class)
public class HmctViewsTest {
    private final AppCompatActivity mActivity =
            Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void loadingRunsWhileAttachedAndStopsOnDetach() {
        HmctLoadingView loading = new HmctLoadingView(mActivity, null);
        mActivity.setContentView(loading);
        // Three seconds of looper time let the animation run; swapping the content view detaches
        // the view and must stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(loading.isLoading());
        mActivity.setContentView(new View(mActivity));
        assertFalse(loading.isLoading());
    }

    @Test
    public void pageIndicatorArrowsFollowThePageAndReportTaps() {
        HmctPageIndicatorArrowView indicator = new HmctPageIndicatorArrowView(mActivity);
        View left = indicator.findViewById(R.id.left_btn);
        View right = indicator.findViewById(R.id.right_btn);
        indicator.setPagesNum(3);
        // Right stays gone after setPagesNum until a listener is set. Then, on page 0 of 3, left
        // is invisible and right visible.
        assertEquals(View.GONE, right.getVisibility());
        List<HmctPageIndicatorArrowView.ActionType> taps = new ArrayList<>();
        indicator.setOnIndicatorClickListener(taps::add);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // Page 2 is the last of three, so the arrows swap: left visible and right invisible.
        indicator.onPageSelected(2);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        left.performClick();
        assertEquals(HmctPageIndicatorArrowView.ActionType.ACTION_LEFT, taps.get(0));
    }

    @Test
    public void tipViewsTakeTheirTextsAndOptionsFromAttributes() {
        HmctEmbeddedTipView embedded = new HmctEmbeddedTipView(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hetv_title, "Backup")
                .addAttribute(R.attr.hetv_positive_option, "Turn on").build());
        assertEquals("Backup", embedded.getTitle().getText().toString());
        assertEquals("Turn on", embedded.getPositiveOption().getText().toString());
        // No negative option attribute was given, so that option is expected gone.
        assertEquals(View.GONE, embedded.getNegativeOption().getVisibility());

        HmctNoteTipView note = new HmctNoteTipView(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hntv_content, "Tap to edit")
                .addAttribute(R.attr.hntv_has_cancel_button, "false").build());
        // With hntv_has_cancel_button false the cancel is gone and the space view is shown in its
        // place; setHasCancel(true) shows the cancel again.
        assertEquals(View.GONE, note.getCancel().getVisibility());
        assertEquals(View.VISIBLE, note.findViewById(R.id.space).getVisibility());
        note.setHasCancel(true);
        assertEquals(View.VISIBLE, note.getCancel().getVisibility());
        assertEquals("Tap to edit", ((TextView) note.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void searchViewMadeInCodeTakesAHintAndReportsTypedText() {
        HmctSearchView search = new HmctSearchView(mActivity);
        search.setQueryHint("Search");
        assertEquals("Search", search.getSearchTextView().getHint().toString());
        List<String> typed = new ArrayList<>();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returns the result of add, which is true, recording each text change in order.
                return typed.add(newText);
            }
        });
        // Setting text on the inner text view must reach onQueryTextChange.
        search.getSearchTextView().setText("phone");
        assertEquals("phone", typed.get(0));
    }

    /**
     * Empty subclass, so Robolectric has a concrete PreferenceActivity to build.
     */
    public static class Prefs extends PreferenceActivity {
    }

    @Test
    public void preferenceCategoryGroupsItsPreferencesUnderAnUnclickableHeader() {
        PreferenceActivity activity = Robolectric.buildActivity(Prefs.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        HmctPreferenceCategory category = new HmctPreferenceCategory(activity);
        category.setTitle("Account");
        screen.addPreference(category);
        category.addPreference(new HmctPreference(activity, null));
        // The category and its one child give two rows; row 0, the header, must be disabled and
        // row 1 enabled.
        assertEquals(2, screen.getRootAdapter().getCount());
        assertFalse(screen.getRootAdapter().isEnabled(0));
        assertTrue(screen.getRootAdapter().isEnabled(1));

        HmctListPreference choice = new HmctListPreference(activity, null);
        choice.setEntries(new CharSequence[] {"Daily"});
        choice.setEntryValues(new CharSequence[] {"daily"});
        category.addPreference(choice);
        // The list preference becomes row 2; idling lets the root adapter pick it up before it is
        // clicked by position.
        shadowOf(Looper.getMainLooper()).idle();
        // With setShowDialog false a click must create no dialog; with true the same click must
        // show one.
        choice.setShowDialog(false);
        screen.onItemClick(null, null, 2, 2);
        assertNull(choice.getDialog());
        choice.setShowDialog(true);
        screen.onItemClick(null, null, 2, 2);
        assertTrue(choice.getDialog().isShowing());
    }

    public static class MenuActivity extends AppCompatActivity {
        /**
         * Holds the items the activity receives from onContextItemSelected, in order.
         */
        final List<android.view.MenuItem> mChosen = new ArrayList<>();

        @Override
        public boolean onContextItemSelected(android.view.MenuItem item) {
            mChosen.add(item);
            return true;
        }
    }

    @Test
    public void longPressShowsTheContextMenuAndTheChoiceReachesTheActivity() {
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"phone", "tablet"}));
        activity.setContentView(list);
        final ContextMenuBuilder[] menus = new ContextMenuBuilder[1];
        // The creator adds "Remove" only for position 1 and keeps the builder so an item can be
        // performed later.
        VisionUtils.initHmctContextMenu(activity.getWindow(), (menu, v, info) -> {
            menus[0] = (ContextMenuBuilder) menu;
            if (((AdapterView.AdapterContextMenuInfo) info).position == 1) {
                menu.add("Remove");
            }
        }, list);
        AdapterView.OnItemLongClickListener longClick = list.getOnItemLongClickListener();
        // Position 0 gets no items, so the long click must return false.
        assertFalse(longClick.onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
        // Idling lays out the list so that getChildAt(1) exists.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 gets "Remove", so the long click returns true and a popup window shows.
        assertTrue(longClick.onItemLongClick(list, list.getChildAt(1), 1, 1));
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        // Performing item 0 must reach the activity with "Remove" and menu info carrying position
        // 1.
        menus[0].performItemAction(menus[0].getItem(0), 0);
        assertEquals("Remove", activity.mChosen.get(0).getTitle().toString());
        assertEquals(1, ((AdapterView.AdapterContextMenuInfo) activity.mChosen.get(0).getMenuInfo()).position);
    }
}
