/*
 * Opens MainActivity on a prepared phone and checks the logs screen reached from the drawer, the
 * dump of log files to external storage, and the error-report dialog. Entries are written straight
 * through LogDao and ARPDao, then read back through the list adapter's views, the files under
 * hotspot_logs, toasts and the database. openLogs clicks the drawer item and runs the looper
 * before returning the list, so the fragment's views exist when tests look them up.
 */
package com.welvara.hotspot;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.hotspot.background.wifi.ClientScanResult;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.repo.ARPDao;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logs screen and the home screen's error report. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private MainActivity main;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void openHome() {
        Host.grantPermissions();
        Host.bluetoothOn();
        Host.configuredHeadUnit(Host.HU_BT_MAC, Host.HU_WIFI_MAC);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListView openLogs() {
        main.findViewById(R.id.logs).performClick();
        Host.idle();
        return (ListView) main.findViewById(R.id.logs_lv);
    }

    /**
     * Whole file as UTF-8 text, for the contains checks.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // Entries newest first in their type's colour; a tap opens the preview.
    @Test
    public void logsListNewestFirstInTypeColourAndPreviewOnTap() throws Exception {
        // One entry per LOGTYPE in declaration order, 5 ms apart so their times differ; newest
        // first is then the reverse of values().
        for (AppLog.LOGTYPE type : AppLog.LOGTYPE.values()) {
            Thread.sleep(5);
            LogDao.add(Host.app(), type, "entry " + type);
        }
        ListView list = openLogs();
        // Colours in LOGTYPE declaration order; row i holds type values()[4 - i] with five types,
        // so row 0 is the last type and takes colours[4].
        int[] colours = {R.color.log_user_action, R.color.log_broadcast, R.color.log_timer,
                R.color.log_app_action, R.color.log_error_report};
        for (int i = 0; i < colours.length; i++) {
            AppLog.LOGTYPE type = AppLog.LOGTYPE.values()[colours.length - 1 - i];
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("entry " + type, ((TextView) row.findViewById(R.id.message)).getText().toString());
            assertEquals(main.getResources().getColor(colours[colours.length - 1 - i]),
                    ((ColorDrawable) row.getBackground()).getColor());
        }

        // Clicks row 0, the newest entry, ERROR_REPORT; the preview prefixes its text with
        // "Message: ".
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Host.idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        assertEquals("Message: entry ERROR_REPORT",
                ((TextView) preview.findViewById(R.id.message)).getText().toString());
    }

    // The dump writes the APP and ARP files under hotspot_logs on external storage.
    @Test
    public void dumpWritesAppAndArpFiles() throws Exception {
        // Storage mounted and two ARP clients stored, the second being the head unit's Wi-Fi MAC,
        // so the ARP file must list both.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ARPDao.add(Host.app(), new ArrayList<>(Arrays.asList(
                new ClientScanResult("02:00:00:00:00:01"), new ClientScanResult(Host.HU_WIFI_MAC))));
        View dump = openLogs().getRootView().findViewById(R.id.dump_button);
        assertEquals(View.VISIBLE, dump.getVisibility());
        dump.performClick();

        // Exactly two files; sorting by name puts "[APP]" before "[ARP]" because P sorts before R
        // at the third character.
        File[] files = new File(Environment.getExternalStorageDirectory(), "hotspot_logs").listFiles();
        assertEquals(2, files.length);
        Arrays.sort(files);
        assertTrue(files[0].getName().startsWith("[APP]"));
        assertTrue(files[1].getName().startsWith("[ARP]"));
        // The APP file holds the home-screen start logged while setUp built the activity.
        assertTrue(read(files[0]).contains("USER_INTERACTION (Home screen started)"));
        // Clients appear as a count followed by their MACs joined with "; " in the order they were
        // added.
        assertTrue(read(files[1]).contains("Connected clients: 2 (02:00:00:00:00:01; " + Host.HU_WIFI_MAC + ")"));
        assertEquals("Log files dumped to /hotspot_logs/", ShadowToast.getTextOfLatestToast());
    }

    // Without external storage the dump says so and writes nothing.
    @Test
    public void dumpWithoutStorageSaysSo() {
        // Storage reported as removed: the dump shows a toast and creates no hotspot_logs
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openLogs().getRootView().findViewById(R.id.dump_button).performClick();
        assertEquals("External storage unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "hotspot_logs").exists());
    }

    // The dump button is offered only with the storage permission.
    @Test
    public void dumpButtonHiddenWithoutStoragePermission() {
        // Denied before the logs screen opens, so the screen lacks the permission from the start.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View dump = openLogs().getRootView().findViewById(R.id.dump_button);
        assertEquals(View.GONE, dump.getVisibility());
    }

    // The home screen's report button saves the typed text as an ERROR_REPORT entry.
    @Test
    public void reportButtonSavesTypedTextAsErrorReport() {
        // The typed text is submitted: the dialog closes and the newest entry, logs.get(0), is an
        // ERROR_REPORT carrying exactly that text.
        main.findViewById(R.id.report_error).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.description)).setText("Hotspot stayed off");
        report.findViewById(R.id.submit).performClick();

        assertFalse(report.isShowing());
        List<AppLog> logs = LogDao.getAll(Host.app());
        AppLog newest = logs.get(0);
        assertEquals(AppLog.LOGTYPE.ERROR_REPORT, newest.getType());
        assertEquals("Hotspot stayed off", newest.getMessage());
    }
}
