/*
 * Tests the app's start path and the steps next to it. The launcher intent opens SplashActivity,
 * which leads to the permission screen. Once permissions are given, the splash's hotspot check
 * runs and leads to MainActivity, then GetStarted or nothing. Other tests cover the permission
 * screen's dialogs, the max-SDK stop, the GetStarted-to-config flow, the boot receiver, the event
 * bus's main-thread delivery and NavigationStyle lookups. Tests that wait on the check take
 * Host.holdTasks' latch before the splash resumes and pass it to Host.waitForScreen. Shared
 * helpers build screens from started intents, read and confirm the latest dialog and set the
 * write-settings app-op.
 */
package com.welvara.hotspot;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.welvara.hotspot.background.wifi.WIFI_AP_STATE;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.NavigationStyle;
import com.welvara.hotspot.ui.activity.ConfigActivity;
import com.welvara.hotspot.ui.activity.GetStartedActivity;
import com.welvara.hotspot.ui.activity.MainActivity;
import com.welvara.hotspot.ui.activity.NavigationSelectionActivity;
import com.welvara.hotspot.ui.activity.PermissionsActivity;
import com.welvara.hotspot.ui.activity.SplashActivity;
import com.welvara.hotspot.utils.PermissionsUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    // Launcher → splash → permission screen; then the hotspot check passes, and a fresh install lands on GetStarted.
    @Test
    public void freshInstallGoesThroughPermissionsAndCheckToGetStarted() throws Exception {
        ActivityController<SplashActivity> splash = launch();
        // Nothing is granted yet, so the splash's first started screen is the permission screen.
        assertEquals(PermissionsActivity.class.getName(), Host.next(splash.get()).getComponent().getClassName());
        Host.grantPermissions();
        CountDownLatch gate = Host.holdTasks();
        // The splash passes through pause, stop and restart, as it does when the permission screen
        // closes; resuming starts the check.
        splash.pause().stop().restart().resume();
        Activity main = startScreen(Host.waitForScreen(gate, splash.get()), MainActivity.class);
        assertTrue(PreferencesHelper.isInitialCheckPassed(Host.app()));
        // The hotspot is left disabled after a passed check.
        assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_DISABLED, new WifiApManager(Host.app()).getWifiApState());
        // MainActivity's posted start-up work must run before it opens its next screen; with no
        // head unit stored, that screen is GetStarted.
        Host.idle();
        startScreen(Host.next(main), GetStartedActivity.class);
    }

    // With a head unit configured (both MACs) the start ends on the home screen.
    @Test
    public void configuredInstallLandsOnMainActivity() throws Exception {
        Host.grantPermissions();
        Host.configuredHeadUnit(Host.HU_BT_MAC, Host.HU_WIFI_MAC);
        CountDownLatch gate = Host.holdTasks();
        ActivityController<SplashActivity> splash = launch();
        Activity main = startScreen(Host.waitForScreen(gate, splash.get()), MainActivity.class);
        Host.idle();
        assertFalse(main.isFinishing());
        // With a head unit configured, the home screen neither finishes nor starts anything.
        assertNull(Host.next(main));
    }

    // A check that cannot start the hotspot (it is on already) switches Wi-Fi back on.
    @Test
    public void failedCheckSwitchesWifiBackOn() throws Exception {
        Host.grantPermissions();
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The hotspot is switched on, with a null configuration, before launch, so the check
        // cannot start it.
        new WifiApManager(Host.app()).setWifiApEnabled(null, true);
        Host.idle();
        ActivityController<SplashActivity> splash = launch();
        // Waits up to 30 for the splash to start any screen; the check has then ended.
        Host.waitUntil(() -> Host.next(splash.get()) != null, 30);
        assertFalse(PreferencesHelper.isInitialCheckPassed(Host.app()));
        assertTrue(wifi.isWifiEnabled());
    }

    // Asks location and storage, then system settings; finishes once both are given.
    @Test
    public void permissionScreenAsksRuntimeThenSettingsThenFinishes() {
        // Write-settings starts ungiven, so after the runtime permissions the screen must ask for
        // it.
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        // Removes the prompt's entry, so the call after the dialog returns the settings request.
        shadowOf(permissions).getNextStartedActivityForResult(); // the system's permission prompt
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(Host.app()).grantPermissions(asked);
        permissions.onRequestPermissionsResult(128, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(permissions.getString(R.string.message_modify_system_settings), dialogText());
        clickPositive();
        ShadowActivity.IntentForResult settings = shadowOf(permissions).getNextStartedActivityForResult();
        // The settings screen opens for this package alone, through a package: URI.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.welvara.hotspot", settings.intent.getDataString());
        // The screen stays open until the settings result arrives with the permission given.
        assertFalse(permissions.isFinishing());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(permissions).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(permissions.isFinishing());
    }

    // Location refused → the exit dialog; its button closes the screen.
    @Test
    public void refusedLocationShowsExitDialog() {
        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        // Both results are denied without granting them, so the location check fails and the exit
        // dialog shows.
        permissions.onRequestPermissionsResult(128, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(permissions.getString(R.string.permission_required_message), dialogText());
        clickPositive();
        assertTrue(permissions.isFinishing());
    }

    // PermissionsUtil: storage alone is not required, so the screen neither asks nor stays.
    @Test
    public void missingStorageAloneDoesNotHoldThePermissionScreen() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // With location already granted, no request is made and the screen finishes during setup.
        assertNull(shadowOf(permissions).getLastRequestedPermission());
        assertTrue(permissions.isFinishing());
    }

    // At the max SDK the splash shows its dialog and opens nothing: neither the permission screen nor, once granted, the check.
    @Test
    public void unsupportedSdkShowsDialogAndStopsSplash() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten through reflection; the finally block restores it even when an
        // assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", PermissionsUtil.MAX_SDK_VERSION);
        try {
            ActivityController<SplashActivity> splash = launch();
            assertNull(Host.next(splash.get()));
            Host.grantPermissions();
            splash.pause().stop().restart().resume();
            CountDownLatch queued = new CountDownLatch(1);
            // AsyncTask.execute runs tasks one after another on the serial executor, so this latch
            // falls only after tasks queued before it have run.
            AsyncTask.execute(queued::countDown); // runs after any check the splash started
            Host.waitUntil(() -> queued.getCount() == 0, 30);
            assertEquals(splash.get().getString(R.string.max_sdk_version_content), dialogText());
            assertNull(Host.next(splash.get()));
            // A null receiver returns the current sticky intent for the filter. Null means no
            // hotspot state broadcast is pending, so the check never touched the hotspot.
            assertNull(Host.app().registerReceiver(null, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // GetStarted → style choice; Continue only after a pick, opening ConfigActivity with that style.
    @Test
    public void getStartedLeadsToStyleChoiceAndConfig() throws Exception {
        Host.grantPermissions();
        Activity getStarted = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        Host.idle();
        getStarted.findViewById(R.id.get_started_button).performClick();
        Activity choice = startScreen(Host.next(getStarted), NavigationSelectionActivity.class);
        // Continue starts disabled and is enabled only by picking a style.
        assertFalse(choice.findViewById(R.id.btn_continue).isEnabled());
        choice.findViewById(R.id.nav2_selector).performClick();
        assertTrue(choice.findViewById(R.id.btn_continue).isEnabled());
        choice.findViewById(R.id.btn_continue).performClick();
        Intent config = shadowOf(choice).getNextStartedActivityForResult().intent;
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        // The default 0 matches no style, since getByValue(0) is null.
        assertEquals(NavigationStyle.NAV_2.getValue(), config.getIntExtra("EXTRA_NAVIGATION_STYLE", 0));
    }

    // A boot relaunches the app only with a head unit configured, automatic mode on and the home screen not up.
    @Test
    public void bootStartsSplashOnlyWhenConfiguredAutomaticAndNotStarted() throws Exception {
        Host.grantPermissions();
        // Before any head unit is configured, the boot broadcast starts nothing.
        assertNull(boot());
        Host.configuredHeadUnit(Host.HU_BT_MAC, Host.HU_WIFI_MAC);
        assertEquals(SplashActivity.class.getName(), boot().getComponent().getClassName());
        CountDownLatch gate = Host.holdTasks();
        // The home screen's intent comes from the check the launched splash runs; the home screen
        // is then built from it.
        Intent home = Host.waitForScreen(gate, launch().get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        // While the home screen is resumed, a boot starts nothing; stopping it brings the splash
        // back.
        assertNull(boot());
        main.pause().stop();
        assertEquals(SplashActivity.class.getName(), boot().getComponent().getClassName());
        main.restart().resume();
        // The tap switches automatic mode off, so the final boot starts nothing.
        main.get().findViewById(R.id.auto_mode_switch_btn).performClick();
        main.pause().stop();
        assertNull(boot());
    }

    // An event posted from a background thread reaches its subscriber on the main thread.
    @Test
    public void eventFromBackgroundThreadIsDeliveredOnMainThread() throws Exception {
        final List<Thread> deliveredOn = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void on(String event) {
                deliveredOn.add(Thread.currentThread());
            }
        };
        HotspotApplication.getInstance().getBus().register(subscriber);
        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                HotspotApplication.getInstance().post("event");
            }
        });
        poster.start();
        // join makes sure post has returned before the main looper runs, so delivery can only be
        // pending there.
        poster.join();
        Host.idle();
        // Exactly one delivery, and it ran on the main looper's thread, not the poster's.
        assertEquals(1, deliveredOn.size());
        assertSame(Looper.getMainLooper().getThread(), deliveredOn.get(0));
    }

    // NavigationStyle.getByValue: 1 and 2 map to their styles, anything else to null.
    @Test
    public void navigationStyleByValue() {
        assertEquals(NavigationStyle.NAV_1, NavigationStyle.getByValue(1));
        assertEquals(NavigationStyle.NAV_2, NavigationStyle.getByValue(2));
        assertNull(NavigationStyle.getByValue(0));
        assertNull(NavigationStyle.getByValue(3));
    }

    /** What the launcher starts for this app, created and shown. */
    static ActivityController<SplashActivity> launch() {
        // The intent comes from the package manager, so the manifest's launcher entry is tested
        // too.
        Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    /** The phone's BOOT_COMPLETED; returns the activity the app then starts, or null. */
    private static Intent boot() {
        // Drains earlier started activities, so the value returned below comes only from this
        // boot.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
        }
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the broadcast reach its receiver and the receiver's work run before the queue is
        // read.
        Host.idle();
        return shadowOf(Host.app()).getNextStartedActivity();
    }


    /**
     * Fails unless the intent exists and names the expected class. The screen is built with that
     * intent, so its extras reach the screen.
     */
    static <T extends Activity> T startScreen(Intent intent, Class<T> expected) {
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), mode);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must exist and be showing; its dialog_text view is read.
        assertTrue(dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }

    private static void clickPositive() {
        // Clicks the button of one-button dialogs; it throws a NullPointerException if no dialog
        // has been shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button_only).performClick();
    }
}
