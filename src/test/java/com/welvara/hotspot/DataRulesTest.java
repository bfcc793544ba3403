/*
 * Exercises the data layer (LogDao, BtLogDao, HeadUnitRepo, DataHelper), HeadUnit's password check
 * and the text helpers ClickSpan and Utils directly against the Robolectric application, without
 * opening a screen. The NewPhone rule drops ORMLite's cached helper and flushes the ARP table
 * before each test and dismisses leftover dialogs after it. setUp then only fetches the
 * application. Private helpers filter APP_ACTION messages, list a SQLite table's columns, build a
 * WifiConfiguration for the password check and read the typeface a span paints at one character.
 */
package com.welvara.hotspot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.welvara.hotspot.data.helper.DataHelper;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.BtLogDao;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.utils.ClickSpan;
import com.welvara.hotspot.utils.CustomTypefaceSpan;
import com.welvara.hotspot.utils.FontsUtil;
import com.welvara.hotspot.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the data, log and text parts rest on, where the screen tests would not catch a fault. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Application fetched in setUp; every DAO and repository call below goes through it, and so
     * uses the database whose cached helper the rule drops before each test.
     */
    private Context app;

    @Rule
    public final Host.NewPhone phone = new Host.NewPhone();

    @Before
    public void setUp() {
        app = Host.app();
    }

    /**
     * Messages of the APP_ACTION entries in the order LogDao.getAll returns them; entries of other
     * types are skipped, so they never disturb the before/after counts below.
     */
    private List<String> appActions() {
        List<String> messages = new ArrayList<>();
        for (AppLog log : LogDao.getAll(app)) {
            if (log.getType() == AppLog.LOGTYPE.APP_ACTION) {
                messages.add(log.getMessage());
            }
        }
        return messages;
    }

    // Rule: AppLog lists the connected BT devices as "a; b; c" (ARPLog's list: LogsTest's dump).
    @Test
    public void appLogJoinsBtDevicesWithoutTrailingSeparator() {
        // Three distinct MACs give three rows, which must be listed in this order with "; " only
        // between them.
        for (String mac : new String[] {"m1", "m2", "m3"}) {
            BtLogDao.add(app, mac);
        }
        // The only entry this test writes, so getAll(app).get(0) is this one and its toString
        // carries the device list.
        LogDao.add(app, AppLog.LOGTYPE.TIMER, "tick");
        // The "; " after m3 opens the next field, so a list that ended in its own separator would
        // read "m3; ; Auto mode:" and fail the contains check.
        assertTrue(LogDao.getAll(app).get(0).toString(app).contains(" connected BT device: m1; m2; m3; Auto mode:"));
    }

    // Rule: BtLogDao keeps one row per MAC; deleting an unknown MAC does nothing; clear empties it.
    @Test
    public void btLogKeepsOneRowPerMac() {
        BtLogDao.add(app, "m1");
        // Adding the same MAC twice must not add a second row: after m1, m1, m2 the count is 2,
        // not 3.
        BtLogDao.add(app, "m1");
        BtLogDao.add(app, "m2");
        assertEquals(2, BtLogDao.getAll(app).size());
        // Deleting a MAC that has no row leaves both rows in place.
        BtLogDao.delete(app, "unknown");
        assertEquals(2, BtLogDao.getAll(app).size());
        BtLogDao.delete(app, "m1");
        // After the delete, m1 is no longer reported connected while m2 still is.
        assertFalse(BtLogDao.isBtDeviceConnected(app, "m1"));
        assertTrue(BtLogDao.isBtDeviceConnected(app, "m2"));
        BtLogDao.clear(app);
        assertTrue(BtLogDao.getAll(app).isEmpty());
    }

    // Rule: HeadUnitRepo.save logs one message per change, Bluetooth before Wi-Fi, none for a first unit.
    @Test
    public void headUnitSaveLogsOneMessagePerChange() {
        // Counts the APP_ACTION entries already present, so the checks below see only what these
        // saves add.
        int before = appActions().size();
        HeadUnitRepo repo = new HeadUnitRepo(app);
        HeadUnit unit = new HeadUnit();
        // A new HeadUnit has no earlier state to compare against, so this first save must log
        // nothing and the count stays at before.
        repo.save(unit, app);
        assertEquals(before, appActions().size());

        // Two further saves follow; between them they must log exactly one Bluetooth and one
        // access-point message.
        unit.setBtConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
        unit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
        repo.save(unit, app);
        unit.setWifiConnected(HeadUnit.ConnectionStatus.CONNECTED.ordinal());
        repo.save(unit, app);
        // The first size - before entries are the ones the saves added, taken from the head of the
        // list, where getAll puts the newest; they are copied into a list of their own before
        // sorting.
        List<String> logged = new ArrayList<>(appActions().subList(0, appActions().size() - before));
        // Sorting makes the comparison independent of the order the entries come back in; "Access
        // Point…" sorts before "Bluetooth…".
        Collections.sort(logged);
        assertEquals(Arrays.asList("Access Point: HU connected", "Bluetooth: HU disconnected"), logged);
    }

    private static List<String> columns(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(applog)", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return names;
    }

    // Rule: DataHelper.onUpgrade brings an applog table of version 7 or 8 up to the current columns.
    @Test
    public void upgradeAddsMissingLogColumns() {
        DataHelper helper = DataHelper.getHelper(app);
        for (int version : new int[] {7, 8}) {
            // A fresh in-memory database per version: version 7 has no buildVersion column,
            // version 8 has one, and neither has isWifiEnabled.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE applog (id INTEGER PRIMARY KEY, type INTEGER, message VARCHAR"
                    + (version == 8 ? ", buildVersion INTEGER)" : ")"));
            // onUpgrade is handed this raw database rather than the helper's own, so the check
            // sees only what the upgrade adds; both columns must exist whichever version it
            // started from.
            helper.onUpgrade(db, helper.getConnectionSource(), version, 9);
            assertTrue(columns(db).containsAll(Arrays.asList("buildVersion", "isWifiEnabled")));
            db.close();
        }
    }

    /**
     * Builds a HeadUnit holding stored as its last password and a config with preSharedKey key and
     * just the one key-management bit set, then returns isPasswordValid.
     */
    private static boolean valid(String stored, String key, int keyManagement) {
        HeadUnit unit = new HeadUnit();
        unit.setLastPassword(stored);
        WifiConfiguration config = new WifiConfiguration();
        config.preSharedKey = key;
        config.allowedKeyManagement.set(keyManagement);
        return unit.isPasswordValid(config);
    }

    // Rule: HeadUnit.isPasswordValid compares a secured key, else wants no stored password.
    @Test
    public void passwordValidity() {
        int wpa = WifiConfiguration.KeyMgmt.WPA_PSK;
        int none = WifiConfiguration.KeyMgmt.NONE;
        // WPA_PSK: equal strings pass and different ones fail.
        assertTrue(valid("secret", "secret", wpa));
        assertFalse(valid("other", "secret", wpa));
        // NONE: valid only when no password is stored, whatever the key holds.
        assertTrue(valid(null, "secret", none));
        assertFalse(valid("secret", "secret", none));
        // WPA_PSK with null on both sides counts as a match; a stored password against a null key
        // does not.
        assertTrue(valid(null, null, wpa));
        assertFalse(valid("secret", null, wpa));
    }

    // Rule: ClickSpan.clickify makes the first occurrence clickable and leaves text without it alone.
    @Test
    public void clickifyMarksFirstOccurrence() {
        // One-element array, so the lambda, which may capture only effectively final locals, can
        // still count clicks.
        final int[] clicks = {0};
        TextView view = new TextView(app);
        // "settings" starts at 5 and again at 20; a single span from 5 to 13 (5 + 8, end
        // exclusive) shows that only the first is marked.
        view.setText("Open settings, then settings again");
        ClickSpan.clickify(view, "settings", () -> clicks[0]++);
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(5, text.getSpanStart(spans[0]));
        assertEquals(13, text.getSpanEnd(spans[0]));
        // Without LinkMovementMethod, taps on the text would not reach the span's onClick.
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        spans[0].onClick(view);
        assertEquals(1, clicks[0]);

        // Text that lacks the word: no span is added and the movement method stays null; 14 is the
        // length of "Nothing to tap".
        TextView other = new TextView(app);
        other.setText("Nothing to tap", TextView.BufferType.SPANNABLE);
        ClickSpan.clickify(other, "settings", () -> clicks[0]++);
        assertEquals(0, ((Spanned) other.getText()).getSpans(0, 14, ClickableSpan.class).length);
        assertNull(other.getMovementMethod());

        // A null callback still yields a span from 5 to 13, and clicking it neither throws nor
        // moves the count off 1.
        other.setText("Open settings", TextView.BufferType.SPANNABLE);
        ClickSpan.clickify(other, "settings", null);
        ClickableSpan[] inert = ((Spanned) other.getText()).getSpans(5, 13, ClickableSpan.class);
        assertEquals(1, inert.length);
        inert[0].onClick(other);
        assertEquals(1, clicks[0]);
    }

    /**
     * Applies every CustomTypefaceSpan covering the character at index to a blank TextPaint and
     * returns the typeface it ends with.
     */
    private static Typeface typefaceAt(Spannable text, int index) {
        TextPaint paint = new TextPaint();
        for (CustomTypefaceSpan span : text.getSpans(index, index + 1, CustomTypefaceSpan.class)) {
            span.updateDrawState(paint);
        }
        return paint.getTypeface();
    }

    // Rule: Utils.getSpannableWithBoldValue draws the label in the normal font and the value in bold.
    @Test
    public void boldValueRendersInBoldTypeface() {
        // "Speed: " is seven characters, so indices 0–6 are the label and 7–8 are the value "42".
        Spannable text = Utils.getSpannableWithBoldValue(app, "Speed: ", "42");
        assertEquals("Speed: 42", text.toString());
        Typeface normal = FontsUtil.getInstance().getTypeface(app, FontsUtil.Fonts.NORMAL);
        Typeface bold = FontsUtil.getInstance().getTypeface(app, FontsUtil.Fonts.BOLD);
        // assertSame relies on FontsUtil returning the same Typeface instance on each call; the
        // probes at 6 and 7 sit on either side of the label/value boundary.
        assertSame(normal, typefaceAt(text, 0));
        assertSame(normal, typefaceAt(text, 6));
        assertSame(bold, typefaceAt(text, 7));
        assertSame(bold, typefaceAt(text, 8));
    }
}
