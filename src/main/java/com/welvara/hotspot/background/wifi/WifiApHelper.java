package com.welvara.hotspot.background.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.PreferencesHelper;

public class WifiApHelper {

    public enum START_RESULT {
        STARTED,
        WIFI_CLIENT_RUNNING,
        FAILED
    }

    /**
     * Wi-Fi has to go for the hotspot to start; whether it was on is stored, so that it comes back
     * when the hotspot goes down. WIFI_CLIENT_RUNNING tells that a Wi-Fi connection was dropped.
     */
    public static START_RESULT startAPifPossible(WifiApManager wifiApManager, WifiManager wifiManager,
                                                 Context context, boolean noWifiConnection) {
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        PreferencesHelper.setWiFiEnabledWhenStartingAP(context, wifiEnabled);
        if (wifiEnabled) {
            wifiManager.setWifiEnabled(false);
            LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_WIFI_DISABLED);
        }

        PreferencesHelper.setAppEnablingHotspot(context, true);
        if (!wifiApManager.setWifiApEnabled(null, true)) {
            PreferencesHelper.setAppEnablingHotspot(context, false);
            return START_RESULT.FAILED;
        }
        return noWifiConnection ? START_RESULT.STARTED : START_RESULT.WIFI_CLIENT_RUNNING;
    }

    public static void stopAP(WifiApManager wifiApManager) {
        wifiApManager.setWifiApEnabled(null, false);
    }
}
