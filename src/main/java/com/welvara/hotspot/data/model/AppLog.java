/*
 * A persisted diagnostic log entry. The context constructor stores a message and its type together
 * with a snapshot of device and app state taken at that moment: head-unit configuration and
 * connection, the Bluetooth, access-point and WiFi switches, automatic mode, the stored Bluetooth
 * device addresses, roaming state, the app's version code and a timestamp. The string constants
 * are the message texts callers pass in. toString(Context) renders one entry as a single line of
 * text.
 */
package com.welvara.hotspot.data.model;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.repo.BtLogDao;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import org.joda.time.DateTime;

@DatabaseTable
public class AppLog {
    @DatabaseField(generatedId = true ) private int id ;
    /**
     * Holds LOGTYPE.ordinal(), so reordering or inserting LOGTYPE constants changes how existing
     * rows read back.
     */
    @DatabaseField private int type;
    @DatabaseField private String message;

    @DatabaseField private boolean isHuConfigured;
    /**
     * Wrapper types so these stay null when no head unit is active; the %b conversion in
     * toString(Context) prints a null as "false".
     */
    @DatabaseField private Boolean isBtConnected;
    @DatabaseField private Boolean isApConnected;

    @DatabaseField private String apMac;
    @DatabaseField private String btMac;

    @DatabaseField private boolean isBtEnabled;
    @DatabaseField private boolean isApEnabled;
    /**
     * Column added by DataHelper.onUpgrade at schema version 9; buildVersion below was added at
     * version 8.
     */
    @DatabaseField private boolean isWifiEnabled;
    @DatabaseField private boolean isAlarmSet;
    @DatabaseField private boolean isAutoModeEnabled;
    @DatabaseField private String connectedBtDeviceMac;
    @DatabaseField private int csCheckerCount;
    @DatabaseField private boolean isInRoaming;
    @DatabaseField private boolean isRoamingDataEnabled;
    @DatabaseField private int buildVersion;
    @DatabaseField private String timestamp;

    public static final String USER_BT_ENABLED = "Enable Bluetooth";
    public static final String USER_BT_DISABLED = "Disable Bluetooth";
    public static final String USER_AP_ENABLED = "Enable Access Point";
    public static final String USER_AP_DISABLED = "Disable Access Point";
    public static final String USER_AM_ENABLED = "Enable Automatic mode";
    public static final String USER_AM_DISABLED = "Disable Automatic mode";
    public static final String USER_HOME_STARTED = "Home screen started";
    public static final String USER_HOME_CLOSED = "Home screen closed";
    public static final String USER_FORCE_QUIT = "Force quit clicked";
    public static final String USER_CONFIG_START = "Configuration process started";
    public static final String USER_CONFIG_PAGE2 = "Configuration page 2 entered";
    public static final String USER_CONFIG_PAGE3 = "Configuration page 3 entered";
    public static final String USER_CONFIG_PAGE4 = "Configuration page 4 entered";
    public static final String USER_CONFIG_FINISHED = "Configuration finished";

    public static final String BROADCAST_BT_ENABLED = "Bluetooth enabled";
    public static final String BROADCAST_BT_DISABLED = "Bluetooth disabled";
    public static final String BROADCAST_AP_DISABLED = "Access Point disabled";
    public static final String BROADCAST_AP_ENABLED = "Access Point enabled";
    public static final String BROADCAST_AP_FAILED = "Access Point failed";
    /**
     * Format pattern with two %s slots that callers fill before passing it as the message; the
     * device-connected pattern has the same shape.
     */
    public static final String BROADCAST_DEVICE_DISCONNECTED = "%s(%s) BT device disconnected";
    public static final String BROADCAST_DEVICE_CONNECTED = "%s(%s) BT device connected";
    public static final String BROADCAST_ROAMING_DETECTED = "Roaming detected";

    public static final String TIMER_TICK = "Timer triggered";
    /**
     * Same text as USER_AP_DISABLED and APP_AP_DISABLED, so only the stored type tells these
     * entries apart.
     */
    public static final String TIMER_AP_DISABLED = "Disable Access Point";
    public static final String TIMER_START = "Timer started";
    public static final String TIMER_STOP = "Timer stopped";

    public static final String APP_BT_DISCONNECTED = "Bluetooth: HU disconnected";
    public static final String APP_BT_CONNECTED = "Bluetooth: HU connected";
    public static final String APP_AP_DISCONNECTED = "Access Point: HU disconnected";
    public static final String APP_AP_CONNECTED = "Access Point: HU connected";
    public static final String APP_AP_ENABLED = "Enable Access Point";
    public static final String APP_WIFI_ENABLED = "Enabling WiFi";
    public static final String APP_AP_DISABLED = "Disable Access Point";
    public static final String APP_WIFI_DISABLED = "Disabling WiFi";
    public static final String APP_AM_ENABLED = "Enable Automatic mode";
    public static final String APP_AM_DISABLED = "Disable Automatic mode";

    /**
     * Values are persisted by position, so the declaration order must stay fixed.
     */
    public enum LOGTYPE {USER_INTERACTION,  BROADCAST, TIMER, APP_ACTION, ERROR_REPORT};

    public String getApMac() {
        return apMac;
    }

    public String getBtMac() {
        return btMac;
    }

    /**
     * ORMLite needs this no-argument constructor to instantiate rows it reads back.
     */
    public AppLog(){

    }

    /**
     * Gathers every field at construction time by querying the database, system services and
     * preferences, so context must be non-null.
     */
    public AppLog(Context context, LOGTYPE type, String message) {
        this.type = type.ordinal();
        this.message = message;
        this.isHuConfigured = Utils.isHUConfigured(context);

        HeadUnitRepo headUnitRepo = new HeadUnitRepo(context);
        HeadUnit connectedHeadUnit = headUnitRepo.getActiveHeadUnit();
        // With no active head unit the two connection flags and both addresses stay null.
        if (connectedHeadUnit != null){
            this.isBtConnected = connectedHeadUnit.isBtConnected();
            this.isApConnected = connectedHeadUnit.isWifiConnected();
            this.apMac = connectedHeadUnit.getMacWiFi();
            this.btMac = connectedHeadUnit.getMacBt();
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        this.isBtEnabled = bluetoothAdapter.isEnabled();
        WifiApManager apManager = new WifiApManager(context);
        this.isApEnabled = apManager.isWifiApEnabled();
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        this.isWifiEnabled = wifiManager.isWifiEnabled();
        // This constructor always records the alarm flag as false and, further down,
        // csCheckerCount as 0.
        this.isAlarmSet = false;
        // Only the ENABLED state counts as on; any other preference state records false.
        this.isAutoModeEnabled = PreferencesHelper.isAutostartHotspotEnabled(context) == PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED;

        List<ConnectedBtDevice> connectedBtDevices = BtLogDao.getAll(context);
        StringBuilder connectedBtDeviceBuilder = new StringBuilder();
        // Appends every address but the last with a trailing "; ", then the last one alone: [A, B,
        // C] gives "A; B; C", and an empty list gives "".
        for (int i = 0; i < connectedBtDevices.size() - 1; i ++){
            connectedBtDeviceBuilder.append(String.format("%s; ", connectedBtDevices.get(i).getMac()));
        }
        if (connectedBtDevices.size() > 0)
            connectedBtDeviceBuilder.append(connectedBtDevices.get(connectedBtDevices.size() - 1 ).getMac());
        this.connectedBtDeviceMac = connectedBtDeviceBuilder.toString();

        this.csCheckerCount = 0;
        this.isInRoaming = Utils.isInRoaming(context);
        this.isRoamingDataEnabled = Utils.isRoamingDataEnabled(context);
        // If the package lookup fails, the stack trace is printed and buildVersion keeps its
        // default of 0.
        try {
            this.buildVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Joda's DateTime.toString gives an ISO-8601 string with the local offset.
        this.timestamp = DateTime.now().toString();
    }

    /**
     * The head-unit addresses are the ones stored with the entry; the restore-WiFi flag is read
     * again at formatting time.
     */
    public String toString(Context context){
        boolean shouldRestoreWifi = PreferencesHelper.isWiFiEnabledWhenStartingAP(context);
        // The ordinal is mapped back through LOGTYPE.values(), and the trailing newline lets
        // formatted entries be concatenated one per line.
        return String.format("%s: %s (%s): HU configured: %b; BT enabled: %b; AP enabled: %b; WiFi enabled:" +
                        " %b; BT connected: %b; AP connected: %b; HU WiFi address: %s; HU BT address: %s;" +
                        " connected BT device: %s; Auto mode: %b; Should restore WiFi: %b; App version: %d\n",
                timestamp, LOGTYPE.values()[type], message, isHuConfigured, isBtEnabled, isApEnabled, isWifiEnabled,
                isBtConnected, isApConnected, apMac, btMac, connectedBtDeviceMac, isAutoModeEnabled,
                shouldRestoreWifi, buildVersion);
    }

    public int getId() {
        return id;
    }

    public LOGTYPE getType() {
        // A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        return LOGTYPE.values()[type];
    }

    public String getMessage() {
        return message;
    }

    public boolean isHuConfigured() {
        return isHuConfigured;
    }

    public Boolean getIsBtConnected() {
        return isBtConnected;
    }

    public Boolean getIsApConnected(){
        return isApConnected;
    }
    public boolean isBtEnabled() {
        return isBtEnabled;
    }

    public boolean isApEnabled() {
        return isApEnabled;
    }

    public boolean isAlarmSet() {
        return isAlarmSet;
    }

    public boolean isAutoModeEnabled() {
        return isAutoModeEnabled;
    }

    public int getCsCheckerCount() {
        return csCheckerCount;
    }

    public String getConnectedBtDeviceMac() {
        return connectedBtDeviceMac;
    }

    public boolean isInRoaming() {
        return isInRoaming;
    }

    public boolean isRoamingDataEnabled() {
        return isRoamingDataEnabled;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
