/*
 * Declares calls to start and cancel a Wi-Fi connection check.
 */
package com.welvara.hotspot.utils;

public interface CheckForConnectedDevice {
    public void performWifiConnectionCheck();
    public void cancelWifiConnectionCheck();
}
