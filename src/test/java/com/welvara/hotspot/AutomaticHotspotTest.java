package com.welvara.hotspot;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvara.hotspot.background.bt.ConnectHeadsetService;
import com.welvara.hotspot.background.wifi.WIFI_AP_STATE;
import com.welvara.hotspot.background.wifi.WifiApHelper;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static com.welvara.hotspot.background.wifi.WIFI_AP_STATE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutomaticHotspotTest {

    private final Application app = Host.app();
    private final BluetoothDevice hu = Host.device(Host.HU_BT_MAC, "Car", Host.HU_UUIDS);
    private BluetoothHeadset headset;
    private ActivityController<MainActivity> home;
    private ShadowNotificationManager notifications;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void setUp() {
        Host.grantPermissions();
        headset = Host.bluetoothOn();
        Host.configuredHeadUnit(Host.HU_BT_MAC, Host.HU_WIFI_MAC);
        PreferencesHelper.setInitialCheckPassed(app, true);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // The head unit's ACL connect switches the hotspot on after half a second; with no
    // Wi-Fi connection to drop (STARTED) nothing is notified.
    @Test
    public void aclConnectTurnsHotspotOnAfterDelay() {
        Host.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, hu);
        assertEquals(WIFI_AP_STATE_DISABLED, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.idle();
        assertEquals(WIFI_AP_STATE_ENABLED, state());
        assertNull(notifications.getNotification(1009));
    }

    // Its ACL disconnect switches the hotspot off, and Wi-Fi, on before, comes back.
    @Test
    public void aclDisconnectTurnsHotspotOffAndWifiBackOn() {
        WifiManager wifi = (WifiManager) home.get().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        connect();
        assertFalse(wifi.isWifiEnabled());
        Host.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, hu);
        assertEquals(WIFI_AP_STATE_DISABLED, state());
        assertTrue(wifi.isWifiEnabled());
    }

    // With automatic mode off the head unit's ACL disconnect is still recorded, and an
    // access point broadcast without extras is logged like any other.
    @Test
    public void aclDisconnectRecordedWithAutomaticModeOff() {
        PreferencesHelper.setAutostartHotspotEnabled(app, PreferencesHelper.AUTOMATIC_MODE_STATE.DISABLED);
        Host.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, hu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(new HeadUnitRepo(app).getActiveHeadUnit().isBtConnected());
        Host.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, hu);
        assertFalse(new HeadUnitRepo(app).getActiveHeadUnit().isBtConnected());

        int logged = LogDao.getAll(app).size();
        app.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION));
        Host.idle();
        assertEquals(logged + 1, LogDao.getAll(app).size());
    }

    // Bluetooth going off switches the hotspot off.
    @Test
    public void bluetoothOffTurnsHotspotOff() {
        connect();
        shadowOf(Host.adapter()).setEnabled(false);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertEquals(WIFI_AP_STATE_DISABLED, state());
    }

    // Entering roaming with data roaming off posts the roaming notification once.
    @Test
    public void roamingWithDataOffNotifiesOnce() {
        shadowOf((TelephonyManager) home.get().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertNotNull(notifications.getNotification(1));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // the user clears it
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(0, notifications.size());
    }

    // The Wi-Fi notification (a connection had to go) is cancelled by NotificationCanceller
    // when the alarm set two minutes ahead fires.
    @Test
    public void wifiNotificationCancelledByAlarm() {
        shadowOf((ConnectivityManager) home.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long before = System.currentTimeMillis();
        connect();
        assertNotNull(notifications.getNotification(1009));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 120000 && alarm.triggerAtTime <= System.currentTimeMillis() + 120000);
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        Host.idle();
        assertNull(notifications.getNotification(1009));
    }

    // Bluetooth coming on with the app in the background binds ConnectHeadsetService with
    // the head unit's address; the service connects the head unit and closes the proxy. With the
    // home screen back in front, it binds nothing.
    @Test
    public void bluetoothOnInBackgroundConnectsHeadUnit() {
        home.pause().userLeaving();
        Intent bound = new Intent(app, ConnectHeadsetService.class)
                .putExtra(ConnectHeadsetService.EXTRA_HU_BT_MAC, Host.HU_BT_MAC);
        IBinder binder = Robolectric.buildService(ConnectHeadsetService.class, bound).create().get().onBind(bound);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectHeadsetService.class), binder);
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(Host.HU_BT_MAC, headsetServiceAsked().getStringExtra(ConnectHeadsetService.EXTRA_HU_BT_MAC));
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(hu));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET));

        home.stop().restart().start().resume();
        shadowOf(app).clearStartedServices();
        bluetoothState(BluetoothAdapter.STATE_OFF);
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertNull(headsetServiceAsked());
    }

    // Rule: a start the platform refuses (the hotspot is switching on already) is FAILED and
    // clears the app's own-start flag, which the receiver reads once the hotspot reports enabled.
    @Test
    public void refusedStartFails() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.startSoftAp(null); // the user switches the hotspot on in the system's settings
        assertEquals(WifiApHelper.START_RESULT.FAILED,
                WifiApHelper.startAPifPossible(new WifiApManager(app), wifi, app, true));
        assertFalse(PreferencesHelper.isAppEnablingHotspot(app));
    }

    private void connect() {
        Host.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, hu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.idle();
        assertEquals(WIFI_AP_STATE_ENABLED, state());
    }

    private void bluetoothState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Host.idle();
    }

    private Intent headsetServiceAsked() {
        Intent asked = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(ConnectHeadsetService.class.getName())) {
                asked = intent;
            }
        }
        return asked;
    }

    private WIFI_AP_STATE state() {
        return new WifiApManager(app).getWifiApState();
    }
}
