package com.welvara.hotspot.ui.fragment.config;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.R;
import com.welvara.hotspot.background.bt.BluetoothSPP;
import com.welvara.hotspot.background.bt.BluetoothUuid;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.ConnectedBtDevice;
import com.welvara.hotspot.data.repo.BtLogDao;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.ui.activity.ConfigActivity;
import com.welvara.hotspot.ui.event.CancelConfigurationProcessEvent;
import com.welvara.hotspot.ui.event.ConfigNavigationEvent;
import com.welvara.hotspot.ui.fragment.BaseFragment;
import com.welvara.hotspot.ui.view.BrandDialog;
import com.welvara.hotspot.ui.view.MyDialogCallbackButtons;
import com.welvara.hotspot.utils.Utils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static com.welvara.hotspot.helper.LogHelper.LogMessage;

/**
 * Second configuration page. It lists nearby and already connected Bluetooth devices, connects the
 * one tapped and reports through ConfigNavigationEvent whether the page is complete.
 */
public class BluetoothListFragment extends BaseFragment {

    private static final int PROGRESS_BAR_VISIBILITY_SCANNING = 1;
    private static final int PROGRESS_BAR_VISIBILITY_CONNECTING = 2;

    private BluetoothSPP bluetoothSPP;
    private BluetoothDevicesAdapter bluetoothDevicesAdapter;
    private BluetoothDevice selectedDevice;
    private BluetoothDevice connectedDevice;

    private boolean itemSelectionEnabled;

    private ListView listView;
    private SmoothProgressBar bar;
    private TextView progressText;
    private View refreshButton;

    private DeviceConnectionChecker connectionChecker;

    private static final int MAX_CONNECTION_CHECKS = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMessage("BluetoothListFragment onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        initScanningResources();
        HotspotApplication.getInstance().getBus().register(this);
    }

    @Override
    public void onStop() {
        clearFragmentResources();
        HotspotApplication.getInstance().getBus().unregister(this);
        super.onStop();
    }

    /**
     * Priority of the last showProgressBar call; hideProgressBar compares against it.
     */
    private int progressBarVisibilityPriority = 0;

    private void showProgressBar(int message, int priority) {
        progressBarVisibilityPriority = priority;
        if (bar != null && progressText != null) {
            bar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText(message);
        }
    }

    /**
     * A hide only takes effect when its priority is at least that of the last show. The end of a
     * scan (1) therefore cannot hide a running connection (2), while a connecting hide clears
     * either.
     */
    private void hideProgressBar(int priority) {
        if (priority >= progressBarVisibilityPriority) {
            if (bar != null && progressText != null) {
                bar.setVisibility(View.INVISIBLE);
                progressText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bluetoothDevicesAdapter = new BluetoothDevicesAdapter(getActivity(), new ArrayList<BluetoothDevice>());
        selectedDevice = null;
        connectedDevice = null;
        bluetoothDevicesAdapter.setSelectionEnabled(true);

        bluetoothSPP = new BluetoothSPP(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_bluetooth_list, container, false);
        listView = rootView.findViewById(R.id.fragment_bluetooth_list_list);
        listView.setAdapter(bluetoothDevicesAdapter);

        bar = rootView.findViewById(R.id.fragment_bluetooth_list_bar);
        progressText = rootView.findViewById(R.id.progress_text);

        refreshButton = rootView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (bluetoothSPP != null && bluetoothSPP.isBluetoothEnabled()) {

                    Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh);
                    refreshButton.setAnimation(rotate);
                    refreshButton.animate();

                    selectedDevice = null;
                    connectedDevice = null;

                    HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, false));

                    bluetoothDevicesAdapter.setSelectionEnabled(true);
                    doDiscovery();
                } else {
                    BrandDialog.showQuestionDialog(BluetoothListFragment.this.getActivity(), R.string.dialog_bt_disabled_title, R.string.dialog_bt_disabled_content, R.string.activate, R.string.cancel, new MyDialogCallbackButtons() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            bluetoothSPP.enable();
                            LogDao.add(BluetoothListFragment.this.getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_BT_ENABLED);
                            dialog.cancel();
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            HotspotApplication.getInstance().post(new CancelConfigurationProcessEvent());
                            dialog.cancel();
                        }
                    });
                }
            }
        });

        connectionChecker = new DeviceConnectionChecker();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only rows built by getView carry a FeedViewHolder tag; clicks on anything else
                // are ignored. Class.cast returns null for a null tag.
                if (BluetoothDevicesAdapter.FeedViewHolder.class.cast(view.getTag()) != null) {
                    selectedDevice = bluetoothDevicesAdapter.getItem(i);

                    // A device that is already connected skips the whole connection path.
                    if (bluetoothSPP.isConnected(selectedDevice))
                        onBluetoothDeviceConnected(selectedDevice);

                    else {

                        // Every address logged in BtLogDao is disconnected first, so only the
                        // newly chosen device is connected when the checker starts polling.
                        for (ConnectedBtDevice connectedBtDevice : BtLogDao.getAll(BluetoothListFragment.this.getActivity()))
                            bluetoothSPP.disconnect(connectedBtDevice.getMac());

                        connectedDevice = null;

                        showProgressBar(R.string.connecting, PROGRESS_BAR_VISIBILITY_CONNECTING);
                        bluetoothDevicesAdapter.setSelectionEnabled(false);

                        HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, false));

                        // Discovery is cancelled before connecting, since a running inquiry
                        // competes with the connection for the radio.
                        if (bluetoothSPP.getBluetoothAdapter().isDiscovering())
                            bluetoothSPP.getBluetoothAdapter().cancelDiscovery();

                        // Only one checker may run. The old one is cancelled so its result cannot
                        // trigger a second callback for an earlier selection.
                        if (connectionChecker != null)
                            connectionChecker.cancel(true);

                        connectionChecker = new DeviceConnectionChecker();
                        connectionChecker.execute();

                        ParcelUuid[] uuids = selectedDevice.getUuids();
                        // Without cached UUIDs an SDP query is started. Its answer comes back as
                        // ACTION_UUID, and the receiver continues from there into connectToDevice.
                        if (uuids == null)
                            selectedDevice.fetchUuidsWithSdp();
                        else if (counterForReconnection >= 1) {
                            // After a failed attempt the device is bonded again instead of connected directly
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // The counter is reset only once bonding has been started. A
                                // failed reflective call therefore keeps the next tap on the
                                // bonding path.
                                selectedDevice.createBond();
                                counterForReconnection = 0;
                            } else {
                                // BluetoothDevice.createBond is only public from API 19, so older
                                // releases call it through reflection.
                                try {
                                    Class<?> btDevice = Class.forName("android.bluetooth.BluetoothDevice");
                                    Method createBond = selectedDevice.getClass().getMethod("createBond");
                                    createBond.invoke(selectedDevice);
                                    counterForReconnection = 0;
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else
                            connectToDevice(selectedDevice, uuids);
                    }
                }
            }
        });

        return rootView;
    }

    private void onBluetoothDeviceConnected(BluetoothDevice device) {
        refreshButton.setEnabled(true);

        this.connectedDevice = device;
        if (bluetoothSPP.getBluetoothAdapter().isDiscovering())
            bluetoothSPP.getBluetoothAdapter().cancelDiscovery();

        BtLogDao.add(BluetoothListFragment.this.getActivity(), connectedDevice.getAddress());

        Utils.onHUBluetoothDeviceSelected(getActivity(), connectedDevice);

        HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, true));

        if (bluetoothDevicesAdapter != null) {
            bluetoothDevicesAdapter.setSelectionEnabled(false);
            bluetoothDevicesAdapter.notifyDataSetChanged();
        }

        hideProgressBar(PROGRESS_BAR_VISIBILITY_CONNECTING);

        if (progressText != null) {
            // The priority is raised after the hide so the success text stays visible. A later
            // DISCOVERY_FINISHED hides with the lower scanning priority and is ignored.
            progressBarVisibilityPriority = PROGRESS_BAR_VISIBILITY_CONNECTING;
            progressText.setText(R.string.device_connected_successfully);
            progressText.setVisibility(View.VISIBLE);
        }
    }

    private void onConnectionFailed() {
        refreshButton.setEnabled(true);

        hideProgressBar(PROGRESS_BAR_VISIBILITY_CONNECTING);

        if (bluetoothDevicesAdapter != null) {
            // clear() also resets the selection, re-enables selection and reports the page as not
            // complete.
            bluetoothDevicesAdapter.clear();
        }

        if (progressText != null) {
            progressText.setText("");
            progressText.setVisibility(View.VISIBLE);
        }

        // Counted so that the next tap on a device with known UUIDs bonds it instead of connecting
        // straight away.
        counterForReconnection++;

        BrandDialog.showQuestionDialog(getActivity(), R.string.pairing_failed_title, R.string.pairing_failed_content, R.string.try_again, R.string.cancel,
                new MyDialogCallbackButtons() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        if (bluetoothSPP != null && bluetoothSPP.isBluetoothEnabled()) {
                            selectedDevice = null;
                            connectedDevice = null;

                            HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, false));
                            bluetoothDevicesAdapter.setSelectionEnabled(true);
                            doDiscovery();

                            tryAgainClicked = true;
                            dialog.cancel();
                        }
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        HotspotApplication.getInstance().post(new CancelConfigurationProcessEvent());
                        dialog.cancel();
                    }
                });
    }

    /**
     * Devices are matched by address, ignoring case and surrounding spaces, so repeated
     * ACTION_FOUND broadcasts don't duplicate rows. New devices go to the top unless a device is
     * connected; in that case the connected one keeps index 0 and others are inserted below it.
     */
    private void addUnique(BluetoothDevice btDevice) {
        boolean isUnique = true;
        for (int i = 0; i < bluetoothDevicesAdapter.getCount(); i++)
            if (bluetoothDevicesAdapter.getItem(i).getAddress().trim().equalsIgnoreCase(btDevice.getAddress().trim()))
                isUnique = false;

        if (isUnique) {
            if (connectedDevice != null) {
                if (connectedDevice.getAddress().equals(btDevice.getAddress()))
                    bluetoothDevicesAdapter.add(btDevice, 0);
                else
                    bluetoothDevicesAdapter.add(btDevice, 1);
            } else
                bluetoothDevicesAdapter.add(btDevice, 0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_CONFIG_PAGE2);
            initScanningResources();
            if (bluetoothSPP != null) {
                if (bluetoothSPP.isBluetoothEnabled()) {
                    doDiscovery();
                } else {
                    BrandDialog.showQuestionDialog(BluetoothListFragment.this.getActivity(), R.string.dialog_bt_disabled_title, R.string.dialog_bt_disabled_content, R.string.activate, R.string.cancel, new MyDialogCallbackButtons() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            bluetoothSPP.enable();
                            LogDao.add(BluetoothListFragment.this.getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_BT_ENABLED);
                            dialog.cancel();
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            HotspotApplication.getInstance().post(new CancelConfigurationProcessEvent());
                            dialog.cancel();
                        }
                    });
                }
            }
        } else clearFragmentResources();
    }

    BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceDisconnected(int profile) {
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (bluetoothDevicesAdapter != null) {
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                // Exactly one connected device on the profile is taken as the chosen device, and
                // the page is marked complete. With none or several, the user must pick. All
                // connected devices are still added to the list.
                if (devices.size() == 1) {
                    selectedDevice = devices.get(0);
                    connectedDevice = devices.get(0);

                    BtLogDao.add(BluetoothListFragment.this.getActivity(), connectedDevice.getAddress());
                    Utils.onHUBluetoothDeviceSelected(getActivity(), selectedDevice);
                    HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, true));
                    bluetoothDevicesAdapter.notifyDataSetChanged();
                }

                for (BluetoothDevice bluetoothHeadset : proxy.getConnectedDevices())
                    addUnique(bluetoothHeadset);
            }
        }
    };

    /**
     * Unregistering first keeps repeated calls from onStart and setUserVisibleHint from
     * registering the receiver twice. Android throws IllegalArgumentException when the receiver
     * was not registered. Each following call adds one more action filter for the same receiver.
     */
    private void initScanningResources() {
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }

        getActivity().registerReceiver(mReceiver, discoveryFinished);
        getActivity().registerReceiver(mReceiver, discoveryStarted);
        getActivity().registerReceiver(mReceiver, deviceUuid);
        getActivity().registerReceiver(mReceiver, deviceFound);
        getActivity().registerReceiver(mReceiver, bluetoothStateChange);
        getActivity().registerReceiver(mReceiver, deviceDisconnected);
        getActivity().registerReceiver(mReceiver, bondStateChanged);
        getActivity().registerReceiver(mReceiver, disconnectRequested);
        getActivity().registerReceiver(mReceiver, pairingRequested);

        refreshButton.setEnabled(true);
    }

    /**
     * Reverses initScanningResources, stops discovery, closes the profile proxy and cancels any
     * running check. It can run more than once, since a second unregister is swallowed.
     */
    private void clearFragmentResources() {
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception ex) {
        }

        if (bluetoothSPP != null) {
            bluetoothSPP.cancelDiscovery();
            bluetoothSPP.closeProxy();
        }

        hideProgressBar(PROGRESS_BAR_VISIBILITY_CONNECTING);

        if (connectionChecker != null) {
            connectionChecker.cancel(true);
            connectionChecker = null;
        }
    }

    private void connectToDevice(BluetoothDevice device, ParcelUuid[] uuids) {

        // Only devices whose UUIDs pass BluetoothUuid.allHUuuidsSupported are connected. Any other
        // device resets the selection and leaves a not-supported message.
        if (BluetoothUuid.allHUuuidsSupported(uuids)) {
            bluetoothSPP.connect(device);
        } else {
            selectedDevice = null;
            connectedDevice = null;

            HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, false));
            if (bluetoothDevicesAdapter != null) {
                bluetoothDevicesAdapter.notifyDataSetChanged();
                bluetoothDevicesAdapter.setSelectionEnabled(true);
            }

            hideProgressBar(PROGRESS_BAR_VISIBILITY_CONNECTING);

            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(R.string.selected_device_not_supported);
            }
        }
    }

    /**
     * Failed attempts since the last bond. At 1 or more, the next tap bonds instead of connecting.
     */
    int counterForReconnection = 0;

    private void doDiscovery() {
        LogMessage("doDiscovery");
        connectedDevice = null;
        selectedDevice = null;
        if (bluetoothDevicesAdapter != null)
            bluetoothDevicesAdapter.clear();

        // The profile proxy reports devices that are already connected, which discovery may not
        // return.
        bluetoothSPP.setProfileProxy(getActivity(), profileListener);

        // A running inquiry is cancelled so the new one starts from scratch on the cleared list.
        if (bluetoothSPP.getBluetoothAdapter().isDiscovering()) {
            bluetoothSPP.getBluetoothAdapter().cancelDiscovery();
        }

        bluetoothSPP.getBluetoothAdapter().startDiscovery();

        // Re-enabled by ACTION_DISCOVERY_FINISHED, a Bluetooth state change or the end of a
        // connection attempt.
        refreshButton.setEnabled(false);
        showProgressBar(R.string.scanning, PROGRESS_BAR_VISIBILITY_SCANNING);
    }

    /**
     * Set by "Try again" in the failure dialog and used once by the next ACL disconnect of a
     * different device.
     */
    private boolean tryAgainClicked = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                LogMessage("ACTION_FOUND");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addUnique(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogMessage("ACTION_DISCOVERY_FINISHED");
                hideProgressBar(PROGRESS_BAR_VISIBILITY_SCANNING);
                refreshButton.setEnabled(true);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                LogMessage("ACTION_DISCOVERY_STARTED");
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {

                BluetoothDevice btDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only the answer for the selected device matters; UUID results for other devices
                // are dropped. Without EXTRA_UUID, the device's cached UUIDs are used instead.
                if (btDevice != null && selectedDevice != null && btDevice.getAddress().equals(selectedDevice.getAddress())) {
                    LogMessage("ACTION_UUID " + btDevice.getAddress() + " " + btDevice.getName());
                    Parcelable[] uuidExtra = intent
                            .getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    if (uuidExtra != null) {
                        // A Parcelable[] cannot be cast to ParcelUuid[] as a whole, so each
                        // element is cast into a new array.
                        ParcelUuid[] uuids = new ParcelUuid[uuidExtra.length];
                        for (int i = 0; i < uuids.length; i++) {
                            uuids[i] = (ParcelUuid) uuidExtra[i];
                        }
                        connectToDevice(btDevice, uuids);
                    } else {
                        connectToDevice(btDevice, btDevice.getUuids());
                    }
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                LogMessage("ACTION_STATE_CHANGED");
                refreshButton.setEnabled(true);
                // Defaults to 0 when the extra is missing, which matches neither case below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, false));
                        if (bluetoothDevicesAdapter != null)
                            bluetoothDevicesAdapter.clear();
                        selectedDevice = null;
                        connectedDevice = null;
                        hideProgressBar(PROGRESS_BAR_VISIBILITY_CONNECTING);
                        break;

                    // Turning Bluetooth on from the enable dialog starts the scan here.
                    case BluetoothAdapter.STATE_ON:
                        doDiscovery();
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice btDevice = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (selectedDevice != null && selectedDevice.getAddress().equals(btDevice.getAddress())) {
                    // Defaults to -99 when missing, which is no bond state. pairingInProgress
                    // follows BOND_BONDING, so a drop from bonding to BOND_NONE counts as a failed
                    // pairing.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -99);
                    if (pairingInProgress && bondState == BluetoothDevice.BOND_NONE) {
                        onConnectionFailed();
                    }
                    pairingInProgress = bondState == BluetoothDevice.BOND_BONDING;
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Link drops during bonding are expected and ignored. A disconnect of another
                // device after "Try again" starts a new scan, and tryAgainClicked is consumed
                // after one use.
                if (!pairingInProgress) {
                    BluetoothDevice btDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (selectedDevice != null && selectedDevice.getAddress().equals(btDevice.getAddress())) {
                        onConnectionFailed();
                    } else if (tryAgainClicked) {
                        tryAgainClicked = false;
                        doDiscovery();
                    }
                }
            }
        }
    };

    /**
     * True while the selected device reports BOND_BONDING.
     */
    private boolean pairingInProgress = false;

    private IntentFilter discoveryFinished = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    private IntentFilter discoveryStarted = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    private IntentFilter deviceFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    private IntentFilter deviceUuid = new IntentFilter(BluetoothDevice.ACTION_UUID);
    private IntentFilter bluetoothStateChange = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    private IntentFilter deviceDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    private IntentFilter bondStateChanged = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    private IntentFilter pairingRequested = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
    private IntentFilter disconnectRequested = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

    private class DeviceConnectionChecker extends AsyncTask<Void, Void, CONNECTION_RESULT> {

        /**
         * The device this check polls, taken when it is made; selectedDevice is only read to see
         * whether the selection was reset, since the UI thread may clear it at any time.
         */
        private final BluetoothDevice device = selectedDevice;

        @Override
        protected void onPreExecute() {
            // Selection is locked and the connecting bar shown before polling starts.
            if (bluetoothDevicesAdapter != null) {
                bluetoothDevicesAdapter.setSelectionEnabled(false);
                BluetoothListFragment.this.showProgressBar(R.string.connecting, PROGRESS_BAR_VISIBILITY_CONNECTING);
            }

            HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, false));
        }

        @Override
        protected CONNECTION_RESULT doInBackground(Void... voids) {
            // Polls once per second; a falling state or a disconnecting state counts as a failed connection
            int previousConnectionValue = BluetoothProfile.STATE_DISCONNECTED;

            // Polls up to MAX_CONNECTION_CHECKS times, one second apart, so a stalled attempt is
            // given up after about 30 seconds. A null selectedDevice means the selection was reset
            // in the meantime, and the task ends as INTERRUPTED.
            for (int i = 0; i < MAX_CONNECTION_CHECKS; i++) {
                if (selectedDevice != null) {
                    if (isCancelled())
                        break;
                    if (bluetoothSPP.isConnected(device))
                        break;

                    int connectionValue = bluetoothSPP.getConnectionState(device);
                    // BluetoothProfile orders its states DISCONNECTED 0, CONNECTING 1, CONNECTED
                    // 2, DISCONNECTING 3. A drop such as 1 to 0 means the attempt fell back, and
                    // it is reported as a failure without waiting out the remaining checks.
                    if (connectionValue < previousConnectionValue)
                        return CONNECTION_RESULT.DISCONNECTED;
                    if (connectionValue >= BluetoothProfile.STATE_DISCONNECTING)
                        return CONNECTION_RESULT.DISCONNECTED;

                    previousConnectionValue = connectionValue;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // cancel(true) interrupts this sleep. That is how a new tap or
                        // clearFragmentResources stops a running check without showing the failure
                        // dialog.
                        return CONNECTION_RESULT.INTERRUPTED;
                    }
                } else
                    return CONNECTION_RESULT.INTERRUPTED;
            }
            if (isCancelled())
                return CONNECTION_RESULT.INTERRUPTED;

            return (selectedDevice != null && !isCancelled()) ?
                    (bluetoothSPP.isConnected(device) ? CONNECTION_RESULT.CONNECTED : CONNECTION_RESULT.DISCONNECTED) :
                    CONNECTION_RESULT.INTERRUPTED;
        }

        @Override
        protected void onPostExecute(CONNECTION_RESULT connectionResult) {
            // Runs on the UI thread. INTERRUPTED changes nothing, so a cancelled or superseded
            // check leaves the UI to whoever cancelled it; so does a selection reset after the
            // check ended.
            switch (connectionResult) {
                case CONNECTED:
                    if (selectedDevice != null)
                        onBluetoothDeviceConnected(device);
                    break;

                case DISCONNECTED:
                    onConnectionFailed();
                    break;

                case INTERRUPTED:
                    break;
            }
        }
    }

    private enum CONNECTION_RESULT {CONNECTED, DISCONNECTED, INTERRUPTED}

    /**
     * Keeps its own item list and overrides getCount, getItem, clear and add over it.
     * ArrayAdapter's own storage stays empty, so only these overridden methods see the devices.
     */
    public class BluetoothDevicesAdapter extends ArrayAdapter<BluetoothDevice> {
        private final LayoutInflater layoutInflater;
        private final ArrayList<BluetoothDevice> items;

        public BluetoothDevicesAdapter(Context context, ArrayList<BluetoothDevice> objects) {
            super(context, 0);
            this.items = objects;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Besides emptying the list, this resets the selected and connected device, re-enables
         * selection and marks the page as not complete.
         */
        @Override
        public void clear() {
            selectedDevice = null;
            connectedDevice = null;
            items.clear();
            notifyDataSetChanged();

            HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_DEVICE_SELECTION, false));
            bluetoothDevicesAdapter.setSelectionEnabled(true);
        }

        public void add(BluetoothDevice device, int index) {
            items.add(index, device);
            notifyDataSetChanged();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FeedViewHolder holder;
            if (convertView == null) {
                holder = new FeedViewHolder();
                convertView = layoutInflater.inflate(R.layout.row_bluetooth, parent, false);
                holder.name = convertView.findViewById(R.id.name);
                holder.checkbox = convertView.findViewById(R.id.success_indicator);
                holder.progress = convertView.findViewById(R.id.progress);
            } else {
                holder = (FeedViewHolder) convertView.getTag();
            }

            BluetoothDevice item = getItem(position);

            // A connected row shows the check mark in accent color, the selected row shows a
            // progress indicator, and all others show neither. Views are recycled, so each branch
            // sets every state.
            if (connectedDevice != null && connectedDevice.getAddress().equals(item.getAddress())) {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.name.setTextColor(getResources().getColor(R.color.hyundai_accent));
            } else if (selectedDevice != null && selectedDevice.getAddress().equals(item.getAddress())) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.checkbox.setVisibility(View.INVISIBLE);
                holder.name.setTextColor(getResources().getColor(R.color.dark_gray));
            } else {
                holder.progress.setVisibility(View.INVISIBLE);
                holder.checkbox.setVisibility(View.INVISIBLE);
                holder.name.setTextColor(getResources().getColor(R.color.dark_gray));
            }
            if (item != null) {
                LogMessage(item.getName() + "");
                // Devices without a name are shown by address.
                if (item.getName() == null) {
                    holder.name.setText(item.getAddress());
                } else {
                    holder.name.setText(item.getName());
                }
            }
            convertView.setTag(holder);
            return convertView;
        }

        class FeedViewHolder {
            TextView name;
            View checkbox;
            View progress;
        }

        /**
         * The flag applies to all rows at once, so the fragment can lock the whole list while
         * connecting.
         */
        @Override
        public boolean isEnabled(int position) {
            return itemSelectionEnabled;
        }

        public void setSelectionEnabled(boolean selectionEnabled) {
            itemSelectionEnabled = selectionEnabled;
            notifyDataSetChanged();
        }
    }
}
