/*
 * Wraps the default Bluetooth adapter and keeps the headset profile proxy once the platform hands
 * it over. State queries and the reflective connect and disconnect calls all read that stored
 * proxy. A caller first calls setProfileProxy and acts inside its listener's onServiceConnected,
 * as ConnectHeadsetService does, then calls closeProxy. Without a live proxy, connection state
 * reads as disconnected and connect or disconnect return false.
 */
package com.welvara.hotspot.background.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.welvara.hotspot.helper.LogHelper;

/**
 * The app's hold on the phone's Bluetooth adapter and on the headset (Hands-Free) profile link to
 * the head unit. The profile's connect and disconnect are hidden, so they are reached by
 * reflection.
 */
public class BluetoothSPP {

    /**
     * Null on a device without a Bluetooth adapter, which isBluetoothAvailable reports.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Set and cleared by the wrapping listener in setProfileProxy, and cleared by closeProxy; null
     * means there is no live proxy.
     */
    private BluetoothProfile mHeadsetProxy;

    public BluetoothSPP(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothAvailable() {
        return mBluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    public void enable() {
        mBluetoothAdapter.enable();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public void cancelDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Asks for the headset profile proxy; once it connects it is kept here, then handed on.
     */
    public void setProfileProxy(Context context, final BluetoothProfile.ServiceListener listener) {
        mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Stored before the caller's listener runs, so that listener can already call
                // isConnected or connect from inside its callback.
                mHeadsetProxy = proxy;
                listener.onServiceConnected(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                mHeadsetProxy = null;
                listener.onServiceDisconnected(profile);
            }
        }, BluetoothProfile.HEADSET);
    }

    public void closeProxy() {
        if (mHeadsetProxy != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetProxy);
            // Cleared after closing, so a second call to closeProxy does nothing.
            mHeadsetProxy = null;
        }
    }

    public void stopService() {
        closeProxy();
    }

    public boolean isConnected(BluetoothDevice device) {
        return getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected(String mac) {
        // getRemoteDevice throws IllegalArgumentException when the string is not a valid Bluetooth
        // address.
        return isConnected(mBluetoothAdapter.getRemoteDevice(mac));
    }

    public int getConnectionState(BluetoothDevice device) {
        // Read once into a local, so a clear made between the null check and the call cannot end
        // in a null dereference.
        BluetoothProfile proxy = mHeadsetProxy;
        return proxy == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    public boolean connect(BluetoothDevice device) {
        return invokeOnProxy("connect", device);
    }

    public boolean connect(String mac) {
        return connect(mBluetoothAdapter.getRemoteDevice(mac));
    }

    public boolean disconnect(String mac) {
        return invokeOnProxy("disconnect", mBluetoothAdapter.getRemoteDevice(mac));
    }

    private boolean invokeOnProxy(String methodName, BluetoothDevice device) {
        BluetoothProfile proxy = mHeadsetProxy;
        if (proxy == null) {
            return false;
        }
        try {
            // Looks up a public method taking one BluetoothDevice on the proxy's runtime class and
            // unboxes its Boolean result; a missing method, a refused access or an exception
            // inside the call all end in the catch and give false.
            return (Boolean) proxy.getClass().getMethod(methodName, BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            LogHelper.LogException(e);
            return false;
        }
    }
}
