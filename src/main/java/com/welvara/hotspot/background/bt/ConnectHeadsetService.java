package com.welvara.hotspot.background.bt;

import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound when Bluetooth comes on while the app is in the background: connects the head unit over
 * the headset profile unless it is connected already.
 */
public class ConnectHeadsetService extends Service {

    public static final String EXTRA_HU_BT_MAC = "EXTRA_HU_BT_MAC";

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ConnectHeadsetService getService() {
            return ConnectHeadsetService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        connectHeadUnit(this, intent.getStringExtra(EXTRA_HU_BT_MAC));
        return mBinder;
    }

    /**
     * Attaches to the headset profile proxy, asks for the head unit's connection unless it is
     * connected already, then closes the proxy. BluetoothEventsReceiver calls it too when it may
     * not bind this service.
     */
    public static void connectHeadUnit(Context context, final String huBTAddress) {
        final BluetoothSPP bluetoothSPP = new BluetoothSPP(context);
        bluetoothSPP.setProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (!bluetoothSPP.isConnected(huBTAddress)) {
                    bluetoothSPP.connect(huBTAddress);
                }
                bluetoothSPP.closeProxy();
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        });
    }
}
