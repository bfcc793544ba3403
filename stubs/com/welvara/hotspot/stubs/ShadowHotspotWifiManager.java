// Stand-in for the phone's tethering hardware: under Robolectric the WifiManager answers no
// hotspot call. This shadow holds the hotspot's state, moves it the way the platform does and
// sends WIFI_AP_STATE_CHANGED as the platform sends it. Everything else stays Robolectric's
// ShadowWifiManager.
package com.welvara.hotspot.stubs;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {

    public static final String WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    static final int DISABLING = 10;
    static final int DISABLED = 11;
    static final int ENABLING = 12;
    static final int ENABLED = 13;

    // One radio per phone, whichever context's WifiManager asks; each test's application is a new
    // phone, whose hotspot starts disabled.
    private static int apState = DISABLED;
    private static Application phone;

    @Implementation
    protected int getWifiApState() {
        return state();
    }

    // Like the platform, a hotspot that is on or switching on refuses another start.
    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        int state = state();
        if (state == ENABLING || state == ENABLED) {
            return false;
        }
        moveTo(ENABLING, ENABLED);
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        moveTo(DISABLING, DISABLED);
        return true;
    }

    // The transitional state is reported at once, the final one from the main looper after it.
    private static void moveTo(int transitional, final int last) {
        setState(transitional);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setState(last);
            }
        });
    }

    private static synchronized int state() {
        if (phone != RuntimeEnvironment.getApplication()) {
            phone = RuntimeEnvironment.getApplication();
            apState = DISABLED;
        }
        return apState;
    }

    private static synchronized void setState(int state) {
        Intent intent = new Intent(WIFI_AP_STATE_CHANGED);
        intent.putExtra("wifi_state", state);
        intent.putExtra("previous_wifi_state", state());
        apState = state;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }
}
