package com.welvara.hotspot;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.welvara.hotspot.background.MainService;
import com.welvara.hotspot.background.wifi.ClientScanResult;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.ARPDao;
import com.welvara.hotspot.data.repo.BtLogDao;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    private final Application app = Host.app();
    private final BluetoothDevice hu = Host.device(Host.HU_BT_MAC, "Car", Host.HU_UUIDS);
    private BluetoothHeadset headset;
    private ServiceController<MainService> service;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void setUp() {
        Host.grantPermissions();
        headset = Host.bluetoothOn();
        Host.configuredHeadUnit(Host.HU_BT_MAC, Host.HU_WIFI_MAC);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    // After the head unit's ACL connect BtLogDao has it and the monitor's checks keep its
    // Bluetooth connected.
    @Test
    public void aclConnectMarksBluetoothConnected() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        Host.broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, hu);
        assertTrue(BtLogDao.isBtDeviceConnected(app, Host.HU_BT_MAC));
        Host.runFor(1500);
        assertTrue(headUnit().isBtConnected());
    }

    // At its start the monitor marks the head unit connected when the headset lists it.
    @Test
    public void headsetListingHeadUnitAtStartMarksConnected() {
        Host.shadowHeadset(headset).addConnectedDevice(hu);
        service = Robolectric.buildService(MainService.class).create();
        Host.idle();
        assertTrue(headUnit().isBtConnected());
        assertTrue(BtLogDao.isBtDeviceConnected(app, Host.HU_BT_MAC));
    }

    // With the hotspot on, the head unit's Wi-Fi MAC in the ARP table marks it connected,
    // snapshots are recorded each second, the fourth missed check marks it disconnected, and
    // onDestroy stops the checks.
    @Test
    public void wifiConnectedUntilFourthMissedCheck() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).startSoftAp(null);
        Host.idle();
        Host.arpAdd("192.0.2.7", Host.HU_WIFI_MAC);
        // Started twice, as each visit to the home screen does: still one check a second.
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).startCommand(0, 2);
        Host.waitUntil(() -> headUnit().isWifiConnected(), 3);
        assertTrue(ARPDao.getAll(app).get(0).toString().endsWith("(" + Host.HU_WIFI_MAC + ")"));

        int checks = snapshots();
        Host.waitUntil(() -> snapshots() > checks, 2);
        Host.arpClear(); // the head unit leaves, just after a check
        int left = snapshots();
        Host.waitUntil(() -> snapshots() == left + 3, 5);
        Thread.sleep(300);
        assertTrue(headUnit().isWifiConnected());
        Host.waitUntil(() -> !headUnit().isWifiConnected(), 2);
        assertEquals(left + 4, snapshots());

        service.destroy();
        service = null;
        int last = snapshots();
        Thread.sleep(1500);
        assertEquals(last, snapshots());
    }

    // Rule (WifiApManager): the client list skips the ARP table's header and incomplete rows.
    @Test
    public void clientListSkipsHeaderAndIncompleteRows() throws Exception {
        Host.arpAdd("192.0.2.7", Host.HU_WIFI_MAC);
        assertEquals(0, new ProcessBuilder("ip", "neigh", "add", "192.0.2.9", "dev", "hs0", "nud", "incomplete")
                .inheritIO().start().waitFor());
        List<ClientScanResult> clients = new WifiApManager(app).getClientListSync();
        assertEquals(1, clients.size());
        assertEquals(Host.HU_WIFI_MAC, clients.get(0).getHWAddr());
    }

    private HeadUnit headUnit() {
        return new HeadUnitRepo(app).getActiveHeadUnit();
    }

    private int snapshots() {
        return ARPDao.getAll(app).size();
    }
}
