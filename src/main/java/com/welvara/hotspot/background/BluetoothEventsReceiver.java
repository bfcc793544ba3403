/*
 * Reacts to four kinds of broadcast: Bluetooth adapter state changes, Wi-Fi hotspot (AP) state
 * changes, and Bluetooth ACL connect and disconnect. The first pass runs for every broadcast. It
 * writes an entry to LogDao and keeps BtLogDao's list of linked addresses in step. A second pass
 * runs only when HeadUnitRepo has an active head unit. It checks for a change in roaming, then
 * drives the hotspot: it turns the hotspot off when Bluetooth goes off or the head unit
 * disconnects, restarts it about half a second after the head unit connects, and turns Wi-Fi back
 * on after the AP goes down if Wi-Fi was on when the AP started. The head unit's state is then
 * saved, and a UI update event is posted at the end of every broadcast.
 */
package com.welvara.hotspot.background;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ReceiverCallNotAllowedException;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.background.bt.ConnectHeadsetService;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.BtLogDao;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.LogHelper;
import com.welvara.hotspot.helper.NotificationHelper;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.event.UpdateUiEvent;
import com.welvara.hotspot.utils.PermissionsUtil;
import com.welvara.hotspot.utils.Utils;

public class BluetoothEventsReceiver extends BroadcastReceiver {

    /**
     * Binding callback used when Bluetooth turns on. It stores the service and sets mBound when
     * the bind completes, and clears mBound on disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds only for a local, same-process binding to ConnectHeadsetService.
            ConnectHeadsetService.LocalBinder binder = (ConnectHeadsetService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    /**
     * Tells the Bluetooth-off branch whether this instance holds a binding to release. Unbinding a
     * connection that is not bound throws, so the flag guards that call.
     */
    private boolean mBound;
    private ConnectHeadsetService mService;

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context    The Context in which the receiver is running.
     * @param intent     The Intent being received.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.e("Checking Action", intent.getAction());
        String action = intent.getAction();
        HeadUnitRepo headUnitRepo = new HeadUnitRepo(context);
        // May be null when no head unit is active; in that case the whole automatic section below
        // is skipped.
        HeadUnit huCurr = headUnitRepo.getActiveHeadUnit();
        final WifiApManager wifiApManager = new WifiApManager(context);

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The default of 0 matches none of the STATE constants, so a missing extra falls
            // through the switch.
            int state= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

            switch(state){
                case BluetoothAdapter.STATE_OFF:
                    LogDao.add(context, AppLog.LOGTYPE.BROADCAST, AppLog.BROADCAST_BT_DISABLED);
                    // When the adapter is off, the stored connected addresses are wiped.
                    BtLogDao.clear(context);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_ON:
                    LogDao.add(context, AppLog.LOGTYPE.BROADCAST, AppLog.BROADCAST_BT_ENABLED);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
            }

        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)){
             // The AP state is read from WifiApManager, not from the intent extras, so it reflects
             // the state at the time of receipt.
             switch (wifiApManager.getWifiApState()) {
                case WIFI_AP_STATE_ENABLING:
                    break;
                case WIFI_AP_STATE_ENABLED:
                    LogDao.add(context, AppLog.LOGTYPE.BROADCAST, AppLog.BROADCAST_AP_ENABLED);
                    break;
                case WIFI_AP_STATE_DISABLING:
                    break;
                case WIFI_AP_STATE_DISABLED:
                    LogDao.add(context, AppLog.LOGTYPE.BROADCAST, AppLog.BROADCAST_AP_DISABLED);
                    break;
                case WIFI_AP_STATE_FAILED:
                    LogDao.add(context, AppLog.LOGTYPE.BROADCAST, AppLog.BROADCAST_AP_FAILED);
                    break;
             }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The address is added here and removed on disconnect, so BtLogDao holds the addresses
            // currently linked.
            BtLogDao.add(context, btDevice.getAddress());
            LogDao.add(context, AppLog.LOGTYPE.BROADCAST,
                    String.format(AppLog.BROADCAST_DEVICE_CONNECTED, btDevice.getName(), btDevice.getAddress()));
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BtLogDao.delete(context, btDevice.getAddress());
            LogDao.add(context, AppLog.LOGTYPE.BROADCAST,
                    String.format(AppLog.BROADCAST_DEVICE_DISCONNECTED, btDevice.getName(), btDevice.getAddress()));
        }

        if(huCurr != null) {
            // The notification fires only on a transition. For example, a stored value of false,
            // roaming now, and roaming data off give a notification. The next broadcast reads a
            // stored value of true, so the notification is not repeated.
            boolean isCurRoaming = PreferencesHelper.isLastNetworkStateRoaming(context);
            if(!isCurRoaming && Utils.isInRoaming(context)){
                if(!Utils.isRoamingDataEnabled(context)){
                    NotificationHelper.notify(NotificationHelper.Info.ROAMING_DISCOVERED_MOBILE_DATA_OFF, context);
                    LogDao.add(context, AppLog.LOGTYPE.BROADCAST, AppLog.BROADCAST_ROAMING_DETECTED);
                }
            }
            // Stored after the check, so the next broadcast compares against this one.
            PreferencesHelper.setLastNetworkStateRoaming(context, Utils.isInRoaming(context));

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                LogHelper.LogMessage("ACTION_STATE_CHANGED");
                int state= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        // shutDownHotspot(null, ...) returns null, and its result is discarded
                        // here, so huCurr keeps the active head unit for the save below.
                        if(shouldPerformAutomaticAction(context) && wifiApManager.isWifiApEnabled()) {
                            shutDownHotspot(null, context);
                        }
                        huCurr.setBtConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
                        // Unbinds only when this receiver instance itself completed a bind.
                        if (mBound) {
                            context.unbindService(mConnection);
                            mBound = false;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Reconnecting is attempted only if the head unit has a Bluetooth MAC and
                        // the stored preference says the app is in the background.
                        if(null != huCurr.getMacBt() && PreferencesHelper.isAppIsInBackground(context)){
                            try {
                                Intent serviceIntent = new Intent(context, ConnectHeadsetService.class);
                                serviceIntent.putExtra(ConnectHeadsetService.EXTRA_HU_BT_MAC, huCurr.getMacBt());
                                // The Context given to a manifest-declared receiver throws
                                // ReceiverCallNotAllowedException on bindService, which leads to
                                // the catch below.
                                context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                            } catch (ReceiverCallNotAllowedException e){
                                // Binding is not allowed from this receiver; attach to the profile proxy instead
                                connectThroughProfileProxy(context);
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                LogHelper.LogMessage("WIFI_AP_STATE_CHANGED_ACTION");
                LogHelper.LogExtras(intent);

                switch (wifiApManager.getWifiApState()) {
                    case WIFI_AP_STATE_ENABLING:
                        LogHelper.LogMessage("WIFI_AP_STATE_ENABLING");
                        break;
                    case WIFI_AP_STATE_ENABLED:
                        LogHelper.LogMessage("WIFI_AP_STATE_ENABLED");
                        // Turns off a hotspot that the app itself started while the head unit is
                        // not connected over Bluetooth. The flag is reset in the ENABLED, DISABLED
                        // and FAILED cases, so it covers a single AP start.
                        if (shouldPerformAutomaticAction(context) && !huCurr.isBtConnected() && PreferencesHelper.isAppEnablingHotspot(context)) {
                            shutDownHotspot(null, context);
                        }
                        PreferencesHelper.setAppEnablingHotspot(context, false);
                        break;
                    case WIFI_AP_STATE_DISABLING:
                        LogHelper.LogMessage("WIFI_AP_STATE_DISABLING");
                        break;
                    case WIFI_AP_STATE_DISABLED:
                        LogHelper.LogMessage("WIFI_AP_STATE_DISABLED");
                        huCurr.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
                        // Restore WiFi if it was on when the access point was started
                        if(PreferencesHelper.isWiFiEnabledWhenStartingAP(context)){
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            // Turns Wi-Fi back on through the WifiManager system service.
                            wifiManager.setWifiEnabled(true);
                            LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_WIFI_ENABLED);
                        }
                        PreferencesHelper.setAppEnablingHotspot(context, false);
                        break;
                    case WIFI_AP_STATE_FAILED:
                        LogHelper.LogMessage("WIFI_AP_STATE_FAILED");
                        huCurr.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
                        PreferencesHelper.setAppEnablingHotspot(context, false);
                        break;
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                LogHelper.LogMessage("ACTION_ACL_CONNECTED");
                final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LogHelper.LogMessage("name:" + btDevice.getName()+ " address:" + btDevice.getAddress());

                // huCurr is replaced by the head unit that Utils returns. The device check then
                // requires both of its MACs and a Bluetooth MAC equal to the device address.
                huCurr = Utils.onBluetoothDeviceConnected(context, btDevice);
                if(shouldPerformAutomaticAction(context, huCurr, btDevice)) {
                    // If the AP is already on, it is shut down here and re-enabled by the delayed
                    // task below, which amounts to a restart. The head unit returned from the
                    // disconnect bookkeeping becomes what gets saved.
                    if (wifiApManager.isWifiApEnabled()) {
                        huCurr = shutDownHotspot(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), context);
                    }
                }

                // Runs 500 ms later on the main looper, after the shutdown above. It re-checks the
                // conditions and enables the AP only if the AP is still off.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Shadows the outer huCurr and is recomputed when the task runs.
                        HeadUnit huCurr = Utils.onBluetoothDeviceConnected(context, btDevice);
                        if(shouldPerformAutomaticAction(context, huCurr, btDevice)) {
                            if (!wifiApManager.isWifiApEnabled()) {
                                Utils.enableAP(context);
                                LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_ENABLED);
                            }
                        }
                    }
                }, 500);

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                LogHelper.LogMessage("ACTION_ACL_DISCONNECTED");

                // As on connect, the head unit returned here replaces huCurr and is what gets saved.
                huCurr = Utils.onBluetoothDeviceDisconnected(context, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                // The hotspot is shut down only when the disconnected device is the head unit's
                // Bluetooth MAC and the AP is on.
                if(shouldPerformAutomaticAction(context, huCurr, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                    if (wifiApManager.isWifiApEnabled()) {
                        huCurr = shutDownHotspot(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), context);
                    }
                }
            }

            // Saves whatever huCurr holds after the branches above; on the ACL paths, that is the
            // value returned from Utils.
            headUnitRepo.save(huCurr, context);
        }


        // Posted for every broadcast, including those where no head unit is active.
        HotspotApplication.getInstance().post(new UpdateUiEvent());
    }

    /**
     * After a 100 ms delay, attaches to the Bluetooth profile proxy. If the head unit's address is
     * not connected, a connection is requested; then the proxy is closed.
     */
    private void connectThroughProfileProxy(final Context context) {
        // Short delay before attaching to the Bluetooth profile proxy
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("HOTSPOT", "ConnectHeadsetService started");

                HeadUnitRepo headUnitRepo = new HeadUnitRepo(context);
                // The active head unit is read when the task runs, not when it was scheduled.
                HeadUnit huCurr = headUnitRepo.getActiveHeadUnit();
                try {
                    // A second ReceiverCallNotAllowedException is only printed; no further attempt
                    // follows.
                    ConnectHeadsetService.connectHeadUnit(context, huCurr.getMacBt());
                } catch (ReceiverCallNotAllowedException e){
                    e.printStackTrace();
                }

            }
        }, 100);

    }

    /**
     * Disables the AP and logs the action. With a device, it also runs the disconnect bookkeeping
     * and returns that head unit; without one, it returns null.
     */
    private HeadUnit shutDownHotspot(@Nullable BluetoothDevice btDevice, Context context){
        HeadUnit huCurr = null;

        if(btDevice != null){
            LogHelper.LogMessage("name:" + btDevice.getName()+ " address:" + btDevice.getAddress());
            huCurr = Utils.onBluetoothDeviceDisconnected(context, btDevice);
        }

        Utils.disableAP(context);
        LogDao.add(context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_DISABLED);

        return huCurr;
    }

    /**
     * Adds device checks to the global ones. A head unit missing either MAC, or whose Bluetooth
     * MAC differs from the device address, yields false.
     */
    private boolean shouldPerformAutomaticAction(Context context, @NonNull HeadUnit huCurr, @NonNull BluetoothDevice btDevice){
        return shouldPerformAutomaticAction(context)
                        && huCurr.getMacBt() != null && huCurr.getMacWiFi() != null
                        && huCurr.getMacBt().equals(btDevice.getAddress());
    }

    /**
     * Because == binds tighter than &&, this reads as canWriteSettings && (autostart state ==
     * ENABLED). Both conditions must hold.
     */
    private boolean shouldPerformAutomaticAction(Context context) {
        return  PermissionsUtil.canWriteSettings(context)
                && PreferencesHelper.isAutostartHotspotEnabled(context)
                == PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED;
    }
}
