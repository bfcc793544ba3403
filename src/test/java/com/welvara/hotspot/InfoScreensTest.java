/*
 * Opens MainActivity with permissions, Bluetooth and a head unit whose MACs are stored in lower
 * case, then clicks drawer items and checks what each information screen shows. open clicks an
 * item and runs the looper so the fragment is in place before text reads its fields or the toolbar
 * title. The FAQ test reads question texts straight from the ExpandableListView's adapter and taps
 * groups through their flat list positions.
 */
package com.welvara.hotspot;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welvara.hotspot.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawer's information screens on the home screen: connection info, help and legal info. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Home screen built in openHome for each test; every lookup goes through it, including views
     * of the fragment a drawer item opens.
     */
    private MainActivity main;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void openHome() {
        Host.grantPermissions();
        Host.bluetoothOn();
        // Lower-case MACs, so the connection-info test can check that they are shown upper case.
        Host.configuredHeadUnit("aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void open(int drawerItem) {
        main.findViewById(drawerItem).performClick();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // Connection info shows the head unit's addresses upper case, the hotspot and the version.
    @Test
    public void connectionInfoShowsAddressesHotspotAndVersion() {
        open(R.id.connection_info);
        assertEquals("AA:BB:CC:DD:EE:01", text(R.id.bt_mac_address));
        assertEquals("AA:BB:CC:DD:EE:02", text(R.id.wifi_mac_address));
        // On this fresh phone the hotspot's SSID and password both read "Not Known".
        assertEquals("Not Known", text(R.id.ap_ssid));
        assertEquals("Not Known", text(R.id.ap_pass));
        assertEquals("1.4", text(R.id.version_name));
        assertEquals("87", text(R.id.version_code));
        assertEquals("Connection info", text(R.id.toolbar_font_title));
    }

    /**
     * Group views are built by the adapter itself with no convertView, so the texts and their
     * order are the adapter's current, possibly filtered, ones regardless of what is on screen.
     */
    private List<String> questions(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            shown.add(((TextView) adapter.getGroupView(i, false, null, list)).getText().toString());
        }
        return shown;
    }

    /**
     * Converts the group index to its flat position, which shifts when an earlier group is
     * expanded, then clicks at that position with the group index as the id.
     */
    private void tap(ExpandableListView list, int group) {
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(null, position, group);
        Host.idle();
    }

    // The FAQ lists its questions, the search filters by question, one answer is open at a time.
    @Test
    public void helpListsFiltersAndOpensOneAnswer() {
        open(R.id.help);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
        List<String> all = questions(list);
        // Ten groups, the first being faq_question_1 and the last faq_question_11.
        assertEquals(10, all.size());
        assertEquals(main.getString(R.string.faq_question_1), all.get(0));
        assertEquals(main.getString(R.string.faq_question_11), all.get(9));

        // Opening group 1 after group 0 must close 0, so at most one answer is open.
        tap(list, 0);
        tap(list, 1);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));

        // "hotspot" is in three questions and in other answers; answers are not searched.
        ((EditText) main.findViewById(R.id.search)).setText("HOTSPOT");
        // The upper-case query still finds the three questions, so matching ignores case; the
        // looper run applies the filter.
        Host.idle();
        assertEquals(Arrays.asList(main.getString(R.string.faq_question_5), main.getString(R.string.faq_question_6),
                main.getString(R.string.faq_question_8)), questions(list));
    }

    // The legal info screen opens with its text.
    @Test
    public void legalInfoShowsItsText() {
        // findViewsWithText looks for the whole legal text inside the fragment container; exactly
        // one view must carry it, and that view must be shown.
        open(R.id.legal_info);
        assertEquals("Legal info", text(R.id.toolbar_font_title));
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.fragment_container).findViewsWithText(found,
                main.getString(R.string.legal_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(found.get(0).isShown());
    }
}
