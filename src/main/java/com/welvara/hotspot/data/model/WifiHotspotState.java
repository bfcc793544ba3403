/*
 * Carries one flag telling whether the Wi-Fi hotspot should be turned on.
 */
package com.welvara.hotspot.data.model;

public class WifiHotspotState {

    boolean shouldEnable;

    public WifiHotspotState(boolean shouldEnable) {
        this.shouldEnable = shouldEnable;
    }

    public boolean isShouldEnable() {
        return shouldEnable;
    }
}
