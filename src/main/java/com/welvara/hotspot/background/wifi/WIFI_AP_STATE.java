package com.welvara.hotspot.background.wifi;

/**
 * The hotspot's states in the platform's order (WifiManager's hidden states 10 to 14, 0 to 4 on
 * old releases).
 */
public enum WIFI_AP_STATE {
    WIFI_AP_STATE_DISABLING,
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLING,
    WIFI_AP_STATE_ENABLED,
    WIFI_AP_STATE_FAILED
}
