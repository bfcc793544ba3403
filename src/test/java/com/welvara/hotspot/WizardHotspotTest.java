package com.welvara.hotspot;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.hotspot.background.wifi.WIFI_AP_STATE;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.activity.ConfigActivity;
import com.welvara.hotspot.ui.activity.MainActivity;
import com.welvara.hotspot.ui.activity.NavigationSelectionActivity;
import com.welvara.hotspot.ui.fragment.BaseFragment;
import com.welvara.hotspot.ui.fragment.config.APClientListFragment;
import com.welvara.hotspot.ui.fragment.config.BluetoothListFragment;
import com.welvara.hotspot.ui.fragment.config.ConfigSplashFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wizard's hotspot pages (3 and 4), its finish and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class WizardHotspotTest {

    private static final String EARLIER_WIFI_MAC = "02:00:00:00:00:66";

    private ActivityController<ConfigActivity> wizard;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void setUp() {
        // The tutorial arrows' tint animation never ends: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Host.grantPermissions();
        // The head unit is connected over Bluetooth, so page 2 takes it as it is.
        BluetoothHeadset headset = Host.bluetoothOn();
        Host.shadowHeadset(headset).addConnectedDevice(Host.device(Host.HU_BT_MAC, "Car", Host.HU_UUIDS));
    }

    @After
    public void tearDown() {
        // Stopping the pages ends their pollers, which would hold up the app's later tasks.
        if (wizard != null) {
            wizard.pause().stop().destroy();
        }
    }

    // Page 3 switches the hotspot on; Continue waits for a client in the ARP table.
    @Test
    public void page3SwitchesHotspotOnAndEnablesContinueOnceAClientAppears() throws Exception {
        launch(new Intent().putExtra(ConfigActivity.EXTRA_NAVIGATION_STYLE, 1));
        toPage3();
        assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_ENABLED, new WifiApManager(Host.app()).getWifiApState());
        // The tutorials' pages belong to their wizard pages, not to the wizard.
        for (Fragment f : wizard.get().getSupportFragmentManager().getFragments()) {
            assertTrue(f instanceof BaseFragment);
        }
        Host.runFor(1500);
        assertFalse(continueButton().isEnabled());
        // To the background and back: still no client, so Continue stays off.
        wizard.pause().stop();
        Thread.sleep(300);
        wizard.restart().resume();
        frame();
        Host.runFor(300);
        assertFalse(continueButton().isEnabled());
        Host.arpAdd("192.0.2.7", Host.HU_WIFI_MAC);
        Host.waitUntil(() -> continueButton().isEnabled(), 5);
    }

    // Page 4 lists the clients; tapping the head unit stores its MAC, Finish returns
    // RESULT_OK through the navigation choice, and the home screen shows the disclaimer.
    @Test
    public void page4StoresTheHeadUnitsMacAndFinishLeadsToTheDisclaimer() throws Exception {
        configuredHeadUnit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.connection_process).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.positive_button);
        Intent choice = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop();
        ActivityController<NavigationSelectionActivity> selection =
                Robolectric.buildActivity(NavigationSelectionActivity.class, choice).setup();
        selection.get().findViewById(R.id.nav1_selector).performClick();
        selection.get().findViewById(R.id.btn_continue).performClick();
        Intent config = shadowOf(selection.get()).getNextStartedActivityForResult().intent;
        selection.pause().stop();

        launch(config);
        Host.arpAdd("192.0.2.7", Host.HU_WIFI_MAC);
        Host.arpAdd("192.0.2.8", "02:00:00:00:00:0b");
        toPage3();
        Host.waitUntil(() -> continueButton().isEnabled(), 5);
        tapContinue();
        ListView list = (ListView) fragment(APClientListFragment.class).getView().findViewById(R.id.clients_list);
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5);
        frame();
        row(list, "02:00:00:00:00:0B");
        View headUnit = row(list, Host.HU_WIFI_MAC);
        int position = list.getPositionForView(headUnit);
        list.performItemClick(headUnit, position, list.getItemIdAtPosition(position));
        HeadUnit stored = new HeadUnitRepo(Host.app()).getActiveHeadUnit();
        assertEquals(Host.HU_BT_MAC, stored.getMacBt());
        assertEquals(Host.HU_WIFI_MAC, stored.getMacWiFi());
        tapContinue();
        assertTrue(wizard.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard.get()).getResultCode());

        shadowOf(selection.get()).receiveResult(config, shadowOf(wizard.get()).getResultCode(), null);
        main.restart();
        shadowOf(main.get()).receiveResult(choice, shadowOf(selection.get()).getResultCode(), null);
        main.resume();
        assertEquals(Host.app().getString(R.string.disclaimer_title), text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
    }

    // Back from the background on page 4, the hidden page 3 does not switch the hotspot
    // on again once it goes off.
    @Test
    public void page4AfterTheBackgroundLeavesTheHotspotAlone() throws Exception {
        launch(new Intent().putExtra(ConfigActivity.EXTRA_NAVIGATION_STYLE, 1));
        Host.arpAdd("192.0.2.7", Host.HU_WIFI_MAC);
        toPage3();
        Host.waitUntil(() -> continueButton().isEnabled(), 5);
        tapContinue();
        Host.arpClear();
        wizard.pause().stop().restart().resume();
        frame();
        Host.runFor(1500);
        ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).stopSoftAp();
        for (int i = 0; i < 50; i++) {
            frame();
            Thread.sleep(50);
        }
        assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_DISABLED, new WifiApManager(Host.app()).getWifiApState());
    }

    // Cancel puts back the earlier head unit and switches off the hotspot page 3 switched on.
    @Test
    public void cancelRestoresTheEarlierHeadUnitAndHotspotState() throws Exception {
        wizardToPage3OverAConfiguredHeadUnit();
        wizard.get().findViewById(R.id.btn_cancel_config).performClick();
        assertRestored();
    }

    // Back does the same.
    @Test
    public void backRestoresTheEarlierHeadUnitAndHotspotState() throws Exception {
        wizardToPage3OverAConfiguredHeadUnit();
        wizard.get().onBackPressed();
        assertRestored();
    }

    // After a rotation on page 3, cancel still puts back both.
    @Test
    public void cancelAfterRotationRestoresTheEarlierHeadUnitAndHotspotState() throws Exception {
        wizardToPage3OverAConfiguredHeadUnit();
        Bundle state = new Bundle();
        wizard.pause().stop().saveInstanceState(state).destroy();
        wizard = Robolectric.buildActivity(ConfigActivity.class, wizard.getIntent()).setup(state);
        frame();
        wizard.get().findViewById(R.id.btn_cancel_config).performClick();
        frame();
        assertRestored();
    }

    private void wizardToPage3OverAConfiguredHeadUnit() throws Exception {
        configuredHeadUnit();
        launch(new Intent().putExtra(ConfigActivity.EXTRA_NAVIGATION_STYLE, 2));
        assertNull(new HeadUnitRepo(Host.app()).getActiveHeadUnit());
        toPage3();
        assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_ENABLED, new WifiApManager(Host.app()).getWifiApState());
    }

    private void assertRestored() throws Exception {
        Host.runFor(1200); // page 3's check wakes once more before the wizard stops
        assertTrue(wizard.get().isFinishing());
        assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_DISABLED, new WifiApManager(Host.app()).getWifiApState());
        HeadUnit restored = new HeadUnitRepo(Host.app()).getActiveHeadUnit();
        assertEquals("Earlier", restored.getName());
        assertEquals(EARLIER_WIFI_MAC, restored.getMacWiFi());
    }

    /** A head unit from an earlier configuration, stored as the wizard and splash leave it. */
    private static void configuredHeadUnit() {
        PreferencesHelper.setInitialCheckPassed(Host.app(), true);
        HeadUnit unit = new HeadUnit();
        unit.setName("Earlier");
        unit.setMacBt("00:11:22:33:44:66");
        unit.setMacWiFi(EARLIER_WIFI_MAC);
        new HeadUnitRepo(Host.app()).save(unit, Host.app());
    }

    private static View row(ListView list, String mac) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (mac.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(mac + " not listed");
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.idle();
    }

    private static String text(Dialog dialog, int id) {
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void launch(Intent intent) {
        wizard = Robolectric.buildActivity(ConfigActivity.class,
                intent.setClass(Host.app(), ConfigActivity.class)).setup();
        frame();
    }

    /** Steps the tutorial to its last page, then Continue on page 1 and on page 2. */
    private void toPage3() throws Exception {
        View next = fragment(ConfigSplashFragment.class).getView().findViewById(R.id.button_tutorial_next);
        for (int i = 0; i < 3; i++) {
            next.performClick();
            frame();
        }
        tapContinue();
        // Page 2 lists the head unit that is connected already; the user taps it.
        ListView devices = (ListView) fragment(BluetoothListFragment.class).getView()
                .findViewById(R.id.fragment_bluetooth_list_list);
        frame();
        devices.performItemClick(devices.getChildAt(0), 0, devices.getItemIdAtPosition(0));
        tapContinue();
    }

    private void tapContinue() {
        assertTrue(continueButton().isEnabled());
        continueButton().performClick();
        frame();
    }

    /** One display frame: layout and animation steps run as the clock moves on. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    private View continueButton() {
        return wizard.get().findViewById(R.id.btn_continue);
    }

    private Fragment fragment(Class<? extends Fragment> type) {
        for (Fragment f : wizard.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
