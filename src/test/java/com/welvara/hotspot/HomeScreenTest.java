/*
 * Drives MainActivity, the home screen, through Robolectric on a phone that Host prepares:
 * permissions granted, Bluetooth on, a configured head unit saved and the initial check marked
 * passed. Each test clicks a switch, taps force quit or sends a system broadcast, runs the main
 * looper, then reads back state texts, icons, the latest dialog, the stored automatic-mode value
 * and the hotspot state WifiApManager reports. The NewPhone rule resets the shared database helper
 * and ARP table between tests, and tearDown destroys MainService when a test started it.
 */
package com.welvara.hotspot;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvara.hotspot.background.MainService;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.welvara.hotspot.background.wifi.WIFI_AP_STATE.*;
import static com.welvara.hotspot.helper.PreferencesHelper.AUTOMATIC_MODE_STATE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = Host.app();
    /**
     * Kept as a controller so tests can pause, stop and destroy the screen and build a new one.
     */
    private ActivityController<MainActivity> home;
    /**
     * Set only when a test starts the service; otherwise it stays null, which tearDown checks
     * before destroying.
     */
    private ServiceController<MainService> service;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void setUp() {
        // The head unit and the check flag are stored before the activity is built, so the screen
        // finds them when it starts.
        Host.grantPermissions();
        Host.bluetoothOn();
        Host.configuredHeadUnit(Host.HU_BT_MAC, Host.HU_WIFI_MAC);
        PreferencesHelper.setInitialCheckPassed(app, true);
        home = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    // The Bluetooth and hotspot texts and icons follow the head unit.
    @Test
    public void statesFollowTheHeadUnit() throws Exception {
        // Before any broadcast, the saved head unit is disconnected on both links and the hotspot
        // is off.
        assertEquals("Disconnected", text(R.id.tv_bt_connection_state));
        assertEquals("Off", text(R.id.tv_wifi_connection_state));
        // An ACL connection from the head unit's Bluetooth MAC, with its handsfree and audio-sink
        // UUIDs; Host.broadcast runs the looper so the screen has already updated.
        Host.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Host.device(Host.HU_BT_MAC, "Car", Host.HU_UUIDS));
        assertEquals("Connected", text(R.id.tv_bt_connection_state));
        assertEquals(R.drawable.bluetooth_connected, icon(R.id.bluetooth_icon));

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).startSoftAp(null);
        // With the hotspot on but no client yet, the Wi-Fi text moves from "Off" to
        // "Disconnected".
        Host.idle();
        assertEquals("Disconnected", text(R.id.tv_wifi_connection_state));
        // The head unit's Wi-Fi MAC appears in the ARP table as a hotspot client; waitUntil runs
        // the looper for up to 5 seconds while the service just started does its background work.
        Host.arpAdd("192.0.2.7", Host.HU_WIFI_MAC);
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        Host.waitUntil(() -> "Connected".equals(text(R.id.tv_wifi_connection_state)), 5);
        assertEquals(R.drawable.wifi_connected, icon(R.id.wifi_icon));
    }

    // The hotspot switch turns the hotspot on (Wi-Fi off, a notification as a Wi-Fi
    // connection had to go) and off with the confirmation dialog.
    @Test
    public void hotspotSwitchTurnsHotspotOnAndOff() {
        PreferencesHelper.setAutostartHotspotEnabled(app, DISABLED); // else the car, not there, turns it off
        WifiManager wifi = (WifiManager) home.get().getSystemService(Context.WIFI_SERVICE);
        // A connected Wi-Fi network, whose loss when the hotspot starts is what the notification
        // below reports.
        wifi.setWifiEnabled(true);
        shadowOf((ConnectivityManager) home.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.arpAdd("192.0.2.7", Host.HU_WIFI_MAC);

        // The click leaves the hotspot ENABLING until the looper runs, then ENABLED.
        home.get().findViewById(R.id.wifi_state_switch_btn).performClick();
        assertEquals(WIFI_AP_STATE_ENABLING, new WifiApManager(app).getWifiApState());
        Host.idle();
        assertEquals(WIFI_AP_STATE_ENABLED, new WifiApManager(app).getWifiApState());
        assertFalse(wifi.isWifiEnabled());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1009));
        // Despite the ARP entry, the text reads "Disconnected" here.
        assertEquals("Disconnected", text(R.id.tv_wifi_connection_state));

        // The second click goes through DISABLING to DISABLED and then shows the "Hotspot turned
        // off" dialog.
        home.get().findViewById(R.id.wifi_state_switch_btn).performClick();
        assertEquals(WIFI_AP_STATE_DISABLING, new WifiApManager(app).getWifiApState());
        Host.idle();
        assertEquals(WIFI_AP_STATE_DISABLED, new WifiApManager(app).getWifiApState());
        assertEquals("Hotspot turned off", dialogText(R.id.dialog_title));
        assertEquals("Off", text(R.id.tv_wifi_connection_state));
    }

    // The Bluetooth switch turns the adapter off and, once the system reports it off, on.
    @Test
    public void bluetoothSwitchTurnsAdapterOffAndOn() {
        // The first click disables the adapter at once; the STATE_OFF broadcast is sent and
        // delivered by hand before the second click turns it back on.
        home.get().findViewById(R.id.bt_state_switch_btn).performClick();
        assertFalse(Host.adapter().isEnabled());
        assertEquals("Off", text(R.id.tv_bt_connection_state));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.idle();
        home.get().findViewById(R.id.bt_state_switch_btn).performClick();
        assertTrue(Host.adapter().isEnabled());
    }

    // The automatic-mode switch stores DISABLED, then ENABLED with the disclaimer.
    @Test
    public void automaticModeSwitchStoresModeAndShowsDisclaimer() {
        // No dialog follows the first click; the disclaimer appears only on the switch to ENABLED.
        home.get().findViewById(R.id.auto_mode_switch_btn).performClick();
        assertEquals(DISABLED, PreferencesHelper.isAutostartHotspotEnabled(app));
        assertNull(ShadowDialog.getLatestDialog());
        home.get().findViewById(R.id.auto_mode_switch_btn).performClick();
        assertEquals(ENABLED, PreferencesHelper.isAutostartHotspotEnabled(app));
        assertEquals("Please note", dialogText(R.id.dialog_title));
    }

    // A home screen made before the initial check passed: once it has, the switch
    // enables automatic mode as above.
    @Test
    public void automaticModeSwitchOnceTheInitialCheckPasses() {
        // The old screen is torn down and a new one built while the flag is false; the flag turns
        // true only afterwards, so the click must see it as it is now, not as it was when the
        // screen was made.
        home.pause().stop().destroy();
        PreferencesHelper.setInitialCheckPassed(app, false);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        PreferencesHelper.setInitialCheckPassed(app, true);
        home.get().findViewById(R.id.auto_mode_switch_btn).performClick();
        assertEquals(ENABLED, PreferencesHelper.isAutostartHotspotEnabled(app));
        assertEquals("Please note", dialogText(R.id.dialog_title));
    }

    // Force quit turns the hotspot off, stores FORCE_QUIT and finishes; the next start
    // turns automatic mode and, the head unit being connected over Bluetooth, the hotspot back on.
    @Test
    public void forceQuitUntilNextStart() {
        // Head unit connected over Bluetooth and the hotspot on before force quit.
        Host.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Host.device(Host.HU_BT_MAC, "Car", Host.HU_UUIDS));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).startSoftAp(null);
        Host.idle();
        home.get().findViewById(R.id.force_quit).performClick();
        // Confirms the force-quit dialog with its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        Host.idle();
        assertEquals(WIFI_AP_STATE_DISABLED, new WifiApManager(app).getWifiApState());
        assertEquals(FORCE_QUIT, PreferencesHelper.isAutostartHotspotEnabled(app));
        assertTrue(home.get().isFinishing());

        // A fresh activity stands for the next start; once the looper runs, FORCE_QUIT has become
        // ENABLED and the hotspot is on again.
        home.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        assertEquals(ENABLED, PreferencesHelper.isAutostartHotspotEnabled(app));
        assertEquals(WIFI_AP_STATE_ENABLED, new WifiApManager(app).getWifiApState());
    }

    /**
     * Runs the main looper first so pending updates reach the view before its text is read.
     */
    private String text(int id) {
        Host.idle();
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    /**
     * Compares icons by the resource id Robolectric records for the drawable, not by pixels.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) home.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks the view up in the newest dialog Robolectric saw shown; the rule dismisses dialogs
     * left over from earlier tests.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
