package com.welvara.hotspot;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelUuid;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.welvara.hotspot.background.bt.BluetoothUuid;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;

import org.junit.rules.ExternalResource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone, its user and the head unit do around the app in the tests: permissions, the
 * Bluetooth adapter and headset profile, the ARP table (this JVM runs in a network namespace of
 * its own, see src/test/netns), and waiting for the app's background work.
 */
public final class Host {

    public static final String HU_BT_MAC = "00:11:22:33:44:55";
    public static final String HU_WIFI_MAC = "02:00:00:00:00:07";
    public static final ParcelUuid[] HU_UUIDS = {BluetoothUuid.HANDSFREE, BluetoothUuid.AUDIO_SINK};

    private Host() {
    }

    /**
     * Each test a new phone with a fresh install: ORMLite keeps the app's database helper for the
     * whole process, the ARP table belongs to the whole test JVM, and a dialog left open would be
     * dismissed by the next test's BrandDialog from a dead window.
     */
    public static class NewPhone extends ExternalResource {
        @Override
        protected void before() {
            OpenHelperManager.setHelper(null);
            arpClear();
        }

        @Override
        protected void after() {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.dismiss();
            }
            arpClear();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The install-time permissions and the runtime ones the user grants. */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A head unit the wizard configured, neither of its links connected yet. */
    public static HeadUnit configuredHeadUnit(String btMac, String wifiMac) {
        HeadUnit unit = new HeadUnit();
        unit.setMacBt(btMac);
        unit.setMacWiFi(wifiMac);
        unit.setBtConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
        unit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
        new HeadUnitRepo(app()).save(unit, app());
        return unit;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Bluetooth on, with Robolectric's headset profile behind the adapter. */
    public static BluetoothHeadset bluetoothOn() {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter()).setEnabled(true);
        return headset;
    }

    public static ShadowBluetoothHeadset shadowHeadset(BluetoothHeadset headset) {
        return Shadow.extract(headset);
    }

    /** A device the adapter knows, with a name and the services it lists. */
    public static BluetoothDevice device(String mac, String name, ParcelUuid... uuids) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setUuids(uuids);
        return device;
    }

    public static void broadcast(String action, BluetoothDevice device) {
        app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** A neighbour in the kernel's ARP table, as a client of the hotspot appears there. */
    public static void arpAdd(String ip, String mac) {
        run("ip", "neigh", "replace", ip, "lladdr", mac, "dev", "hs0", "nud", "permanent");
    }

    public static void arpClear() {
        run("ip", "neigh", "flush", "dev", "hs0", "nud", "all");
    }

    private static void run(String... command) {
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                fail(String.join(" ", command) + " failed");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met within " + seconds + " s");
    }

    /** Runs the main looper and background tasks for a while. */
    public static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** The next screen of this app the activity started, skipping other apps' screens; null if none. */
    public static Intent next(Activity from) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null && next.getComponent() == null) {
        }
        return next;
    }

    /**
     * Holds the app's AsyncTasks back until waitForScreen. Robolectric hands a sticky broadcast
     * over inside registerReceiver, on the caller's thread, and still delivers broadcasts queued
     * before an unregister (a phone drops them): were the main looper run (as setup() does) while
     * the splash's check registers, the hotspot's ENABLED would reach that receiver twice.
     */
    public static CountDownLatch holdTasks() {
        final CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        return gate;
    }

    /** Lets the held check run, then runs the main looper until the splash opens its next screen. */
    public static Intent waitForScreen(CountDownLatch gate, final Activity from) throws Exception {
        gate.countDown();
        for (int i = 0; i < 1000 && !checkPolling(); i++) {
            Thread.sleep(20);
        }
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = next(from)) != null, 30);
        return found[0];
    }

    /** The check logs its first poll once its receiver is registered and has had the sticky state. */
    private static boolean checkPolling() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HOT_SPOT")) {
            if (item.msg.equals("Counting 0")) {
                return true;
            }
        }
        return false;
    }
}
