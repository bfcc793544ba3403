package com.welvara.hotspot.background.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.welvara.hotspot.helper.LogHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reaches the platform's hidden hotspot methods of WifiManager by reflection, and reads the
 * hotspot's clients from the kernel's ARP table.
 */
public class WifiApManager {

    private static final String ARP_TABLE = "/proc/net/arp";
    private static final String MAC_PATTERN = "[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}";
    private static final String NO_MAC = "00:00:00:00:00:00";

    private final WifiManager mWifiManager;

    public WifiApManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * FAILED when the platform can't be asked.
     */
    public WIFI_AP_STATE getWifiApState() {
        try {
            int state = (Integer) mWifiManager.getClass().getMethod("getWifiApState").invoke(mWifiManager);
            // From Android 4.0 the states are numbered from 10.
            if (state >= 10) {
                state -= 10;
            }
            return WIFI_AP_STATE.values()[state];
        } catch (Exception e) {
            LogHelper.LogException(e);
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    public boolean isWifiApEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Null when the platform can't be asked.
     */
    public WifiConfiguration getWifiApConfiguration() {
        try {
            return (WifiConfiguration) mWifiManager.getClass().getMethod("getWifiApConfiguration").invoke(mWifiManager);
        } catch (Exception e) {
            LogHelper.LogException(e);
            return null;
        }
    }

    /**
     * Oreo and later start and stop the hotspot through startSoftAp and stopSoftAp. Returns the
     * platform's answer, false when it can't be asked.
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return (Boolean) mWifiManager.getClass()
                        .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                        .invoke(mWifiManager, wifiConfig, enabled);
            } else if (enabled) {
                return (Boolean) mWifiManager.getClass().getMethod("startSoftAp", WifiConfiguration.class)
                        .invoke(mWifiManager, wifiConfig);
            } else {
                return (Boolean) mWifiManager.getClass().getMethod("stopSoftAp").invoke(mWifiManager);
            }
        } catch (Exception e) {
            LogHelper.LogException(e);
            return false;
        }
    }

    /**
     * The clients the ARP table lists now with a complete hardware address; empty when the table
     * can't be read. Nothing is sent.
     */
    public ArrayList<ClientScanResult> getClientListSync() {
        ArrayList<ClientScanResult> clients = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(ARP_TABLE));
            String line;
            while ((line = reader.readLine()) != null) {
                // Columns: IP address, HW type, Flags, HW address, Mask, Device
                String[] columns = line.trim().split(" +");
                if (columns.length >= 4 && columns[3].matches(MAC_PATTERN) && !NO_MAC.equals(columns[3])) {
                    clients.add(new ClientScanResult(columns[3]));
                }
            }
        } catch (IOException e) {
            LogHelper.LogException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogHelper.LogException(e);
                }
            }
        }
        return clients;
    }
}
