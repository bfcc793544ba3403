/*
 * Shows the hotspot (Wi-Fi access point) and Bluetooth state and the link state of the active head
 * unit, and lets the user toggle hotspot, Bluetooth and automatic mode through three switches.
 * onStart creates the managers, seeds the switch states from the system, registers one
 * BroadcastReceiver for AP and Bluetooth state changes and joins the Otto bus; onStop undoes both
 * registrations. The switch listeners, the receiver, bus events, onStart and onResume all end in
 * onUpdateUiEvent, which re-reads the active head unit and resyncs switches, labels, icons and
 * switch drawables. The shared SWITCH_STATE fields record whether a user toggle is still waiting
 * for the system to report its result.
 */
package com.welvara.hotspot.ui.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.R;
import com.welvara.hotspot.background.bt.BluetoothSPP;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.event.UpdateUiEvent;
import com.welvara.hotspot.ui.view.BrandDialog;
import com.welvara.hotspot.ui.view.LogDialogs;
import com.welvara.hotspot.ui.view.MyDialogCallbackButtons;
import com.welvara.hotspot.utils.CheckForConnectedDevice;
import com.welvara.hotspot.utils.Utils;
import com.squareup.otto.Subscribe;

import org.joda.time.DateTime;

public class ConnectionStateFragment extends BaseFragment {

    /**
     * An intent action, tried first by launchHotspotSettings on non-LG devices; the three class
     * names below are fallbacks inside SETTINGS_PACKAGE, each tried only when starting the
     * previous one throws.
     */
    public final static String COMMON_APN_SETTINGS = "com.android.settings.wifi.tether";
    public final static String HOTSPOT_SETTINGS_CLASS1 = "com.android.settings.Settings$TetherWifiSettingsActivity";
    public final static String HOTSPOT_SETTINGS_CLASS2 = "com.android.settings.Settings$WifiApSettingsActivity";
    public final static String HOTSPOT_SETTINGS_CLASSDEFAULT = "com.android.settings.TetherSettings";
    public final static String SETTINGS_PACKAGE = "com.android.settings";

    /**
     * Created lazily in onStart or in the setup methods, so code that runs before onStart must
     * check for null.
     */
    BluetoothSPP bluetoothSPP;
    WifiApManager wifiApManager;
    HeadUnitRepo headUnitRepo;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; the Wi-Fi listener checks for
     * null before using it.
     */
    CheckForConnectedDevice checkForConnectedDevice;
    SwitchCompat wifiButton;
    SwitchCompat btButton;
    SwitchCompat autoButton;

    // TextViews in the status box
    TextView wifiStateTxt;
    TextView btStateTxt;

    TextView timeoutCounter;

    ImageView btIcon; // the bluetooth icon
    ImageView wifiIcon; // the wifi icon

    View dumpButton; // the error button

    View footerLogo;

    /**
     * OFF and ON mirror the system state; LOCKED is set by a switch listener when the user
     * toggles, blocking re-entry and resyncing until a state broadcast or onStart sets ON or OFF
     * again.
     */
    private enum SWITCH_STATE {OFF, LOCKED, ON}

    SWITCH_STATE wifiSwitchState;
    SWITCH_STATE btSwitchState;

    Dialog passwordChangedDialog;

    /**
     * Stores the automatic-mode choice and logs it, but only once the initial check has passed.
     */
    CompoundButton.OnCheckedChangeListener autoSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The early return leaves the switch as the user set it, but nothing is stored or
            // logged.
            if (!PreferencesHelper.isInitialCheckPassed(getActivity())) {
                return; // no interaction until initial check is done
            } else if (isChecked) {
                PreferencesHelper.setAutostartHotspotEnabled(getActivity(), PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED);
                LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_AM_ENABLED);
                BrandDialog.showConfirmationDialog(getActivity(),
                        R.string.disclaimer_title, R.string.disclaimer_text,
                        android.R.string.ok, null);

                // Enabling applies the rule at once: a connected active head unit turns the AP on,
                // while no head unit or a disconnected one turns it off.
                HeadUnit activeHeadUnit = new HeadUnitRepo(getActivity()).getActiveHeadUnit();
                if (activeHeadUnit != null && activeHeadUnit.isBtConnected()) {
                    Utils.enableAP(getActivity());
                } else {
                    Utils.disableAP(getActivity());
                }

            } else {
                // Disabling only stores and logs the choice; the AP is left in its current state.
                PreferencesHelper.setAutostartHotspotEnabled(getActivity(), PreferencesHelper.AUTOMATIC_MODE_STATE.DISABLED);
                LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_AM_DISABLED);
            }
        }
    };


    /**
     * Turns the Bluetooth adapter on or off to match the switch.
     */
    CompoundButton.OnCheckedChangeListener btSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (btSwitchState == SWITCH_STATE.LOCKED) {
                return;
            }
            // LOCKED stays set until the adapter's ACTION_STATE_CHANGED broadcast reaches
            // wifiApListener. Until then setupBTState leaves the switch alone, and further taps do
            // nothing.
            btSwitchState = SWITCH_STATE.LOCKED;
            if (bluetoothSPP == null) {
                return;
            }
            if (isChecked) {
                // The adapter is called only when its state differs from the request, so the log
                // records real changes only.
                if (!bluetoothSPP.isBluetoothEnabled()) {
                    bluetoothSPP.getBluetoothAdapter().enable();
                    LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_BT_ENABLED);
                }
            } else {
                if (bluetoothSPP.isBluetoothEnabled()) {
                    bluetoothSPP.getBluetoothAdapter().disable();
                    LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_BT_DISABLED);
                }
            }
            // While LOCKED the thumb and track use the off drawables, because only ON selects the
            // on ones.
            onUpdateUiEvent(null);
        }
    };

    /**
     * Before the initial check, any toggle opens the system hotspot settings and sets no lock;
     * after it, the toggle turns the AP on or off and locks the switch until a state broadcast
     * arrives.
     */
    CompoundButton.OnCheckedChangeListener wifiSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!PreferencesHelper.isInitialCheckPassed(getActivity())) {
                launchHotspotSettings();
            } else if (wifiSwitchState == SWITCH_STATE.LOCKED) {
                return;
            } else {
                wifiSwitchState = SWITCH_STATE.LOCKED;

                if (isChecked) {
                    if (wifiButton != null) {
                        // Stays disabled until wifiApListener sees a final AP state or onStart
                        // runs again.
                        wifiButton.setEnabled(false);
                    }

                    Utils.enableAP(getActivity());
                    LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_AP_ENABLED);
                    // On Oreo the host's connected-device check is started with the AP and
                    // cancelled with it; it is skipped when the fragment is detached.
                    if (Utils.isVersionOreo()) {
                        if (checkForConnectedDevice != null) {
                            checkForConnectedDevice.performWifiConnectionCheck();
                        }
                    }
                } else {
                    // Both dialog buttons only close it; the AP is disabled whatever the user
                    // picks.
                    BrandDialog.showConfirmationDialog(getActivity(),
                            R.string.ap_disabled_manually_title,
                            R.string.ap_disabled_manually_content,
                            android.R.string.ok,
                            new MyDialogCallbackButtons() {
                                @Override
                                public void onPositive(Dialog d) {
                                    d.cancel();
                                }

                                @Override
                                public void onNegative(Dialog d) {
                                    d.cancel();
                                }
                            });
                    Utils.disableAP(getActivity());
                    if (Utils.isVersionOreo()) {
                        if (checkForConnectedDevice != null) {
                            checkForConnectedDevice.cancelWifiConnectionCheck();
                        }
                    }
                    LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_AP_DISABLED);
                }
                onUpdateUiEvent(null);
            }
        }
    };

    /**
     * One receiver, registered in onStart with two filters, handles both the AP and the Bluetooth
     * state actions.
     */
    BroadcastReceiver wifiApListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive while the fragment is hidden are dropped; the refresh in
            // onStart and onResume re-reads the system state instead.
            if (!isVisible() || !isAdded()) {
                // if not visible, no need to update
                return;
            }
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                if (wifiApManager == null) {
                    wifiApManager = new WifiApManager(getActivity());
                }
                // Only DISABLED, ENABLED and FAILED unlock the switch, with FAILED counted as OFF;
                // any other state leaves it disabled and LOCKED.
                switch (wifiApManager.getWifiApState()) {
                    case WIFI_AP_STATE_DISABLED:
                        wifiButton.setEnabled(true);
                        wifiSwitchState = SWITCH_STATE.OFF;
                        break;

                    case WIFI_AP_STATE_ENABLED:
                        wifiButton.setEnabled(true);
                        wifiSwitchState = SWITCH_STATE.ON;
                        break;

                    case WIFI_AP_STATE_FAILED:
                        wifiButton.setEnabled(true);
                        wifiSwitchState = SWITCH_STATE.OFF;
                        break;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (bluetoothSPP == null) {
                    bluetoothSPP = new BluetoothSPP(getActivity());
                }
                // The turning-on and turning-off states, and the default 0 for a missing extra,
                // match neither case, so the switch stays locked until STATE_ON or STATE_OFF
                // arrives.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_ON:
                        btButton.setEnabled(true);
                        btSwitchState = SWITCH_STATE.ON;
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        btButton.setEnabled(true);
                        btSwitchState = SWITCH_STATE.OFF;
                        break;
                }
            }
            // Runs for both actions after the state field is updated, so the drawables reflect the
            // new state.
            onUpdateUiEvent(null);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_connection_state, null);
        wifiButton = rootView.findViewById(R.id.wifi_state_switch_btn);
        btButton = rootView.findViewById(R.id.bt_state_switch_btn);
        autoButton = rootView.findViewById(R.id.auto_mode_switch_btn);

        wifiStateTxt = rootView.findViewById(R.id.tv_wifi_connection_state);
        btStateTxt = rootView.findViewById(R.id.tv_bt_connection_state);
        wifiIcon = rootView.findViewById(R.id.wifi_icon);
        btIcon = rootView.findViewById(R.id.bluetooth_icon);
        timeoutCounter = rootView.findViewById(R.id.timeout_counter);
        footerLogo = rootView.findViewById(R.id.footer_logo);

        dumpButton = rootView.findViewById(R.id.report_error);
        // With the debug resource set, the footer logo is replaced by an error-report button that
        // passes the current time in milliseconds.
        if (getResources().getBoolean(R.bool.showdebugoptions)) {
            footerLogo.setVisibility(View.GONE);
            dumpButton.setVisibility(View.VISIBLE);
            dumpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogDialogs.reportError(getActivity(), DateTime.now().getMillis());
                }
            });
        }

        wifiButton.setOnCheckedChangeListener(wifiSwitchListener);
        btButton.setOnCheckedChangeListener(btSwitchListener);

        // Before the initial check, automatic mode is forced off in both the switch and the
        // preferences.
        if (!PreferencesHelper.isInitialCheckPassed(getActivity())) {
            autoButton.setChecked(false);
            PreferencesHelper.setAutostartHotspotEnabled(getActivity(), PreferencesHelper.AUTOMATIC_MODE_STATE.DISABLED);
            // setupAutoModeState also attaches autoSwitchListener on each refresh, so both
            // listeners end up on the switch. Until the check passes, that listener returns early
            // and this click listener reverts the switch.
            autoButton.setOnClickListener(autoSwitchClickListener);
        } else {
            autoButton.setChecked(PreferencesHelper.isAutostartHotspotEnabled(getActivity()) == PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED);
            autoButton.setOnCheckedChangeListener(autoSwitchListener);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The same lazy creation as in the setup methods; onStart needs both managers to seed the
        // switch states.
        if (wifiApManager == null) {
            wifiApManager = new WifiApManager(getActivity());
        }
        if (bluetoothSPP == null) {
            bluetoothSPP = new BluetoothSPP(getActivity());
        }
        if (headUnitRepo == null) {
            headUnitRepo = new HeadUnitRepo(getActivity());
        }

        // Seeding from the system also clears any LOCKED state left over from before the stop.
        btSwitchState = (bluetoothSPP.isBluetoothEnabled()) ? SWITCH_STATE.ON : SWITCH_STATE.OFF;
        wifiSwitchState = (wifiApManager.isWifiApEnabled()) ? SWITCH_STATE.ON : SWITCH_STATE.OFF;
        IntentFilter wifiIntentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        IntentFilter btStateChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // One unregisterReceiver call in onStop removes the receiver from both filters.
        getActivity().registerReceiver(wifiApListener, wifiIntentFilter);
        getActivity().registerReceiver(wifiApListener, btStateChangedFilter);
        // Bus registration lets onUpdateUiEvent receive posted UpdateUiEvents; it is undone in
        // onStop.
        HotspotApplication.getInstance().getBus().register(this);

        // Re-enables the switches, since a Wi-Fi toggle may have left its switch disabled while
        // its broadcast was dropped.
        if (wifiButton != null) {
            wifiButton.setEnabled(true);
        }
        if (btButton != null) {
            btButton.setEnabled(true);
        }
        onUpdateUiEvent(null);
    }

    @Override
    public void onStop() {
        // The bus and the receiver are released before super.onStop, matching the order they were
        // registered in onStart.
        HotspotApplication.getInstance().getBus().unregister(this);
        getActivity().unregisterReceiver(wifiApListener);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The event argument is never read, so passing a new event here acts the same as the null
        // used elsewhere.
        onUpdateUiEvent(new UpdateUiEvent());
    }

    /**
     * Chooses one of three labels: adapter off gives gray "off"; adapter on and head unit
     * connected gives the connected colour; anything else gives gray "disconnected". With no
     * active head unit the labels keep their previous text.
     */
    private void setupBTConnectionState(HeadUnit activeHeadUnit) {
        if (activeHeadUnit == null || bluetoothSPP == null) {
            return;
        }

        if (bluetoothSPP.isBluetoothEnabled()) {
            if (activeHeadUnit.getBtConnectionState() == HeadUnit.ConnectionStatus.CONNECTED) {
                btIcon.setImageResource(R.drawable.bluetooth_connected);
                btStateTxt.setTextColor(getResources().getColor(R.color.connection_state_connected));
                btStateTxt.setText(getString(R.string.connected));
            } else {
                btIcon.setImageResource(R.drawable.bluetooth_disconnected);
                btStateTxt.setTextColor(getResources().getColor(R.color.gray));
                btStateTxt.setText(getString(R.string.disconnected));
            }
        } else {
            btIcon.setImageResource(R.drawable.bluetooth_disconnected);
            btStateTxt.setTextColor(getResources().getColor(R.color.gray));
            btStateTxt.setText(getString(R.string.off));
        }
    }

    private void setupAPState() {
        if (wifiApManager == null) {
            wifiApManager = new WifiApManager(getActivity());
        }
        // Resyncs only when the switch is unlocked and differs from the system. The listener is
        // detached around setChecked so the change does not run wifiSwitchListener, which would
        // toggle the AP and log a user action. For example, if the hotspot is turned on in system
        // settings, the broadcast sets ON, then the unchecked switch is checked here without side
        // effects.
        if (isAdded() && wifiSwitchState != SWITCH_STATE.LOCKED && wifiButton.isChecked() != wifiApManager.isWifiApEnabled()) {
            wifiButton.setOnCheckedChangeListener(null);
            wifiButton.setChecked(wifiApManager.isWifiApEnabled());
            wifiButton.setOnCheckedChangeListener(wifiSwitchListener);
            wifiSwitchState = (wifiApManager.isWifiApEnabled()) ? SWITCH_STATE.ON : SWITCH_STATE.OFF;
        }
    }

    private void setupBTState() {
        if (bluetoothSPP == null) {
            bluetoothSPP = new BluetoothSPP(getActivity());
        }
        // The same guarded resync as setupAPState, applied to Bluetooth; with the listener
        // detached, setChecked does not call the adapter or lock the switch.
        if (isAdded() && btSwitchState != SWITCH_STATE.LOCKED && btButton.isChecked() != bluetoothSPP.isBluetoothEnabled()) {
            btButton.setOnCheckedChangeListener(null);
            btButton.setChecked(bluetoothSPP.isBluetoothEnabled());
            btButton.setOnCheckedChangeListener(btSwitchListener);
            btSwitchState = (bluetoothSPP.isBluetoothEnabled()) ? SWITCH_STATE.ON : SWITCH_STATE.OFF;
        }
    }

    /**
     * Re-applies the stored preference on every refresh with no lock check. Detaching the listener
     * keeps this from storing or logging the value again.
     */
    private void setupAutoModeState() {
        if (isAdded()) {
            autoButton.setOnCheckedChangeListener(null);
            autoButton.setChecked(PreferencesHelper.isAutostartHotspotEnabled(getActivity()) == PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED);
            autoButton.setOnCheckedChangeListener(autoSwitchListener);
        }
    }

    /**
     * Mirrors setupBTConnectionState for the AP, using the head unit's AP link state.
     */
    private void setupAPConnectionState(HeadUnit activeHeadUnit) {
        if (activeHeadUnit == null || wifiApManager == null) {
            return;
        }

        if (wifiApManager.isWifiApEnabled()) {
            if (activeHeadUnit.getApConnectionState() == HeadUnit.ConnectionStatus.CONNECTED) {
                wifiIcon.setImageResource(R.drawable.wifi_connected);
                wifiStateTxt.setTextColor(getResources().getColor(R.color.connection_state_connected));
                wifiStateTxt.setText(getString(R.string.connected));
            } else {
                wifiIcon.setImageResource(R.drawable.wifi_disconnected);
                wifiStateTxt.setTextColor(getResources().getColor(R.color.gray));
                wifiStateTxt.setText(getString(R.string.disconnected));
            }
        } else {
            wifiIcon.setImageResource(R.drawable.wifi_disconnected);
            wifiStateTxt.setTextColor(getResources().getColor(R.color.gray));
            wifiStateTxt.setText(getString(R.string.off));
        }
    }

    @Subscribe
    public void onUpdateUiEvent(UpdateUiEvent e) {
        // Skipped when detached, because the setup methods touch views and resources.
        if (isAdded()) {
            if (headUnitRepo == null) {
                headUnitRepo = new HeadUnitRepo(getActivity());
            }
            HeadUnit activeHeadUnit = headUnitRepo.getActiveHeadUnit();

            // The switch syncs run first, so the state fields are final before the drawables below
            // are chosen from them.
            setupAPState();
            setupBTState();
            setupBTConnectionState(activeHeadUnit);
            setupAPConnectionState(activeHeadUnit);
            setupAutoModeState();

            btButton.setThumbResource(btSwitchState == SWITCH_STATE.ON ? R.drawable.slide_on_circle : R.drawable.slide_off_circle);
            btButton.setTrackResource(btSwitchState == SWITCH_STATE.ON ? R.drawable.slide_on : R.drawable.slide_off);
            wifiButton.setThumbResource(wifiSwitchState == SWITCH_STATE.ON ? R.drawable.slide_on_circle : R.drawable.slide_off_circle);
            wifiButton.setTrackResource(wifiSwitchState == SWITCH_STATE.ON ? R.drawable.slide_on : R.drawable.slide_off);
            // The auto switch has no state enum, so its drawables follow its checked state
            // directly.
            autoButton.setThumbResource(autoButton.isChecked() ? R.drawable.slide_on_circle : R.drawable.slide_off_circle);
            autoButton.setTrackResource(autoButton.isChecked() ? R.drawable.slide_on : R.drawable.slide_off);
        }
    }

    /**
     * Each fallback is reached only when the previous startActivityForResult throws; the last
     * attempt is not caught, so its exception reaches the caller. All attempts use request code
     * 12.
     */
    private void launchHotspotSettings() {
        try {
            // On devices whose brand is "lge" in lower case, an explicit component is tried before
            // the generic action.
            if (Build.BRAND.toLowerCase().equals("lge")) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                ComponentName cn = new ComponentName("android.settings.TETHER_SETTINGS_EXTERNAL", "/.activity.TetherSettingsActivity");
                intent.setComponent(cn);
                startActivityForResult(intent, 12);
            } else {
                Intent intent = new Intent(COMMON_APN_SETTINGS);
                startActivityForResult(intent, 12);
            }
        } catch (Exception e) {
            try {
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.setComponent(new ComponentName(SETTINGS_PACKAGE, HOTSPOT_SETTINGS_CLASS1));
                startActivityForResult(i, 12);
            } catch (Exception e1) {
                try {
                    Intent i1 = new Intent(Intent.ACTION_MAIN, null);
                    i1.setComponent(new ComponentName(SETTINGS_PACKAGE, HOTSPOT_SETTINGS_CLASS2));
                    startActivityForResult(i1, 12);
                } catch (Exception e2) {
                    Intent i2 = new Intent(Intent.ACTION_MAIN, null);
                    i2.setComponent(new ComponentName(SETTINGS_PACKAGE, HOTSPOT_SETTINGS_CLASSDEFAULT));
                    startActivityForResult(i2, 12);
                }
            }
        }
    }

    /**
     * Only attached when the view is made before the initial check passes. Until it passes, it
     * reverts the switch to unchecked and explains why automatic mode is unavailable; after that,
     * autoSwitchListener alone handles the switch.
     */
    private View.OnClickListener autoSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PreferencesHelper.isInitialCheckPassed(getActivity())) {
                return;
            }
            autoButton.setChecked(false);
            BrandDialog.showConfirmationDialog(getActivity(),
                    R.string.auto_switch_not_available,
                    R.string.auto_switch_not_available_content,
                    android.R.string.ok,
                    new MyDialogCallbackButtons() {
                        @Override
                        public void onPositive(Dialog d) {
                            d.cancel();
                        }

                        @Override
                        public void onNegative(Dialog d) {
                            d.cancel();
                        }
                    });
        }
    };

    /**
     * The host context must implement CheckForConnectedDevice, or the cast throws
     * ClassCastException during attach.
     */
    @Override
    public void onAttach(Context context) {
        checkForConnectedDevice = (CheckForConnectedDevice) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cleared so that the Wi-Fi listener skips the connection check once the fragment no
        // longer has a host.
        checkForConnectedDevice = null;
        super.onDetach();
    }
}
