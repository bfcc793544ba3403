package com.welvara.hotspot;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.hotspot.background.bt.BluetoothUuid;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.ui.activity.ConfigActivity;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wizard's first two pages: the tutorial and the head unit's Bluetooth connection. */
@RunWith(RobolectricTestRunner.class)
public class WizardBluetoothTest {

    private ActivityController<ConfigActivity> controller;
    private Activity wizard;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void setUp() {
        // The tutorial's arrows blink for ever; frames run only as the test's clock moves.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Closing the wizard stops its connection check, which would outlive the test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper and the frames of the next 50 ms (layout, animations). */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private Activity open() {
        Intent intent = new Intent(Host.app(), ConfigActivity.class).putExtra(ConfigActivity.EXTRA_NAVIGATION_STYLE, 1);
        controller = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        wizard = controller.get();
        frame();
        return wizard;
    }

    private void tap(int id) {
        wizard.findViewById(id).performClick();
        frame();
    }

    private View view(int id) {
        return wizard.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shows(String text) {
        ArrayList<View> found = new ArrayList<>();
        wizard.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    // The AutoResizeFontTextView pages render; next/prev step the tutorial;
    // on a first configuration Continue is enabled once the last page is reached.
    @Test
    public void tutorialStepsAndEnablesContinueOnLastPage() {
        open();
        ViewPager tutorial = (ViewPager) view(R.id.config_splash_view_pager);
        assertTrue(shows(wizard.getString(R.string.tutorial_bt_2)));
        assertFalse(view(R.id.btn_continue).isEnabled());
        tap(R.id.button_tutorial_next);
        tap(R.id.button_tutorial_next);
        assertEquals(2, tutorial.getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.button_tutorial_prev).getVisibility());
        assertFalse(view(R.id.btn_continue).isEnabled());
        tap(R.id.button_tutorial_prev);
        assertEquals(1, tutorial.getCurrentItem());
        tap(R.id.button_tutorial_next);
        tap(R.id.button_tutorial_next);
        assertEquals(3, tutorial.getCurrentItem());
        assertEquals(View.INVISIBLE, view(R.id.button_tutorial_next).getVisibility());
        assertTrue(shows(wizard.getString(R.string.tutorial_bt_5)));
        assertTrue(view(R.id.btn_continue).isEnabled());
        assertEquals(wizard.getString(R.string.label_next_step), text(R.id.btn_continue));

        // Leaving the tutorial stops its arrows' blinking.
        ImageView arrow = (ImageView) view(R.id.button_tutorial_prev);
        tap(R.id.btn_continue);
        ColorFilter tint = arrow.getColorFilter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(tint, arrow.getColorFilter());
    }

    private BluetoothHeadset openBluetoothPage() {
        Host.grantPermissions();
        BluetoothHeadset headset = Host.bluetoothOn();
        open();
        for (int i = 0; i < 3; i++) {
            tap(R.id.button_tutorial_next);
        }
        tap(R.id.btn_continue);
        return headset;
    }

    private void found(BluetoothDevice device) {
        Host.broadcast(BluetoothDevice.ACTION_FOUND, device);
        frame();
    }

    private void pick(int row) {
        ListView list = (ListView) view(R.id.fragment_bluetooth_list_list);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        frame();
    }

    private boolean progressShows(int string) {
        return view(R.id.progress_text).isShown() && text(R.id.progress_text).equals(wizard.getString(string));
    }

    // A found head unit is listed; a tap connects it over the headset profile, the page
    // says so, Continue is enabled and the head unit is stored with its address.
    @Test
    public void foundHeadUnitIsConnectedAndStored() throws Exception {
        BluetoothHeadset headset = openBluetoothPage();
        assertFalse(view(R.id.btn_continue).isEnabled());
        BluetoothDevice headUnit = Host.device(Host.HU_BT_MAC, "My Car", Host.HU_UUIDS);
        found(headUnit);
        assertTrue(shows("My Car"));
        pick(0);
        Host.waitUntil(() -> progressShows(R.string.device_connected_successfully), 5);
        assertEquals(BluetoothHeadset.STATE_CONNECTED, headset.getConnectionState(headUnit));
        assertTrue(view(R.id.btn_continue).isEnabled());
        HeadUnit stored = new HeadUnitRepo(wizard).getActiveHeadUnit();
        assertEquals(Host.HU_BT_MAC, stored.getMacBt());
    }

    // Refresh tapped as the check finds the head unit connected (its result not yet on
    // screen), earbuds connected too: the list is made anew, the head unit in it.
    @Test
    public void refreshAsTheHeadUnitConnects() throws Exception {
        Host.shadowHeadset(openBluetoothPage()).addConnectedDevice(Host.device("00:11:22:33:44:66", "Buds"));
        found(Host.device(Host.HU_BT_MAC, "My Car", Host.HU_UUIDS));
        ListView list = (ListView) view(R.id.fragment_bluetooth_list_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.execute(checked::countDown);
        assertTrue(checked.await(5, TimeUnit.SECONDS));
        tap(R.id.refresh);
        assertTrue(shows("My Car"));
    }

    // A device without the head unit's services gets the not-supported message.
    @Test
    public void deviceWithoutHeadUnitServicesIsNotSupported() {
        openBluetoothPage();
        found(Host.device("00:11:22:33:44:66", "Headset", BluetoothUuid.HANDSFREE));
        pick(0);
        assertTrue(progressShows(R.string.selected_device_not_supported));
        assertFalse(view(R.id.btn_continue).isEnabled());
        assertNull(new HeadUnitRepo(wizard).getActiveHeadUnit());
    }

    // The head unit dropping the link while it is being connected shows the try-again dialog.
    @Test
    public void droppedLinkWhileConnectingShowsTryAgain() {
        openBluetoothPage();
        // Without known services the app asks the device for them before connecting.
        BluetoothDevice headUnit = Host.device(Host.HU_BT_MAC, "My Car", (ParcelUuid[]) null);
        found(headUnit);
        pick(0);
        Host.broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, headUnit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(wizard.getString(R.string.pairing_failed_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
    }

    // Rule (progress-bar priorities): the end of a scan hides neither the connecting bar nor,
    // later, the connected text.
    @Test
    public void endOfScanKeepsConnectingAndConnectedTexts() throws Exception {
        openBluetoothPage();
        BluetoothDevice headUnit = Host.device(Host.HU_BT_MAC, "My Car", (ParcelUuid[]) null);
        found(headUnit);
        pick(0);
        Host.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertTrue(progressShows(R.string.connecting));
        assertTrue(view(R.id.fragment_bluetooth_list_bar).isShown());
        // The head unit answers with its services; the app connects it.
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headUnit).putExtra(BluetoothDevice.EXTRA_UUID, Host.HU_UUIDS));
        Host.waitUntil(() -> progressShows(R.string.device_connected_successfully), 5);
        Host.broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertTrue(progressShows(R.string.device_connected_successfully));
    }

    // LockableViewPager: a swipe does not move the wizard to another page.
    @Test
    public void swipeDoesNotChangeWizardPage() {
        openBluetoothPage();
        ViewPager pager = (ViewPager) view(R.id.config_activity_view_pager);
        // The screen draws while the move to page 2 runs its course (the pager scrolls as it draws).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        View screen = wizard.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, pager.getWidth() * (0.8f - i * 0.07f), y, 0));
        }
        frame();
        assertEquals(1, pager.getCurrentItem());
    }

    // Rule (BluetoothUuid): no services, or Hands-Free missing, is not a head unit; the UUIDs'
    // letter case does not matter.
    @Test
    public void headUnitServices() {
        assertFalse(BluetoothUuid.allHUuuidsSupported(null));
        assertFalse(BluetoothUuid.allHUuuidsSupported(new ParcelUuid[]{BluetoothUuid.AUDIO_SINK}));
        assertTrue(BluetoothUuid.allHUuuidsSupported(new ParcelUuid[]{
                ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb"),
                ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb")}));
    }
}
