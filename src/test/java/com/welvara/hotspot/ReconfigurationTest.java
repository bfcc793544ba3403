/*
 * Checks MainActivity's wrong-configuration prompt on a phone with one stored head unit, the
 * initial check marked passed and an ARP entry for a second client. Tapping the hotspot switch
 * should bring up a dialog with the wrong-configuration title. Its negative button closes the
 * dialog and clears the ask-again preference. The NewPhone rule and setUp's permission grant run
 * before the test.
 */
package com.welvara.hotspot;

import android.app.Dialog;
import android.widget.TextView;

import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;

/** The home screen's wrong-configuration prompt. */
@RunWith(RobolectricTestRunner.class)
public class ReconfigurationTest {

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void setUp() {
        Host.grantPermissions();
    }

    // The hotspot switched on with another client than the head unit brings the prompt;
    // "No" stops it from asking again.
    @Test
    public void hotspotWithoutTheHeadUnitAsksForReconfigurationAndNoStopsAsking() throws Exception {
        // The app's database helper outlives each test's application: one head unit only.
        HeadUnitRepo repo = new HeadUnitRepo(Host.app());
        // Calls clear until no active head unit is left, so the unit saved below is the only one.
        while (repo.getActiveHeadUnit() != null) {
            repo.clear();
        }
        HeadUnit unit = new HeadUnit();
        unit.setMacBt(Host.HU_BT_MAC);
        unit.setMacWiFi(Host.HU_WIFI_MAC);
        repo.save(unit, Host.app());
        // Sets the flag that StartTest shows a passed hotspot check leaves, so MainActivity starts
        // as it would after a completed start.
        PreferencesHelper.setInitialCheckPassed(Host.app(), true);
        // A client whose MAC differs from Host.HU_WIFI_MAC; it plays the other client the prompt
        // is about.
        Host.arpAdd("192.0.2.9", "02:00:00:00:00:09");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.wifi_state_switch_btn).performClick();
        String title = main.getString(R.string.wrong_configuration_title);
        // The title is checked as well, so another dialog that is latest and showing does not end
        // the wait early.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title))
                .getText().toString()), 10);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.negative_button).performClick();
        // Runs the work the click posted before the dialog's state and the preference are read.
        Host.idle();
        assertFalse(prompt.isShowing());
        assertFalse(PreferencesHelper.isAskForReconfiguration(main));
    }
}
