/*
 * Runs the main screen of the hotspot app. A right-side drawer menu swaps fragments into one
 * container, and the toolbar title and drawer item colours follow whichever fragment is current.
 * onStart has two outcomes: an unconfigured install is sent to the get-started flow, while a
 * configured one gets a roaming check, a comparison of the hotspot settings with the stored active
 * head unit, a start of the background service and, after a force quit, automatic mode switched
 * back on. A broadcast receiver for hotspot, connectivity and Bluetooth events lives from onCreate
 * to onDestroy. ClientsCheckerTask polls the hotspot's client list and offers reconfiguration when
 * the head unit's Wi-Fi address is missing, sharing one prompt dialog with the startup check.
 */
package com.welvara.hotspot.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvara.hotspot.R;
import com.welvara.hotspot.background.BluetoothEventsReceiver;
import com.welvara.hotspot.background.MainService;
import com.welvara.hotspot.background.bt.BluetoothSPP;
import com.welvara.hotspot.background.wifi.ClientScanResult;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.LogHelper;
import com.welvara.hotspot.helper.NotificationHelper;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.fragment.BaseFragment;
import com.welvara.hotspot.ui.fragment.ConnectionStateFragment;
import com.welvara.hotspot.ui.fragment.DebugInfoFragment;
import com.welvara.hotspot.ui.fragment.GetStartedFragment;
import com.welvara.hotspot.ui.fragment.HelpFragment;
import com.welvara.hotspot.ui.fragment.LegalInfoFragment;
import com.welvara.hotspot.ui.fragment.LogsFragment;
import com.welvara.hotspot.ui.view.BrandDialog;
import com.welvara.hotspot.ui.view.FontTextView;
import com.welvara.hotspot.ui.view.MyDialogCallbackButtons;
import com.welvara.hotspot.utils.CheckForConnectedDevice;
import com.welvara.hotspot.utils.Utils;

import java.util.ArrayList;

/**
 * Implements the connected-device callbacks at the end of the class, which start or stop a
 * background poll for hotspot clients.
 */
public class MainActivity extends BaseActivity implements CheckForConnectedDevice {

    /**
     * Intent extra read in onCreate; when it is true and automatic mode is ENABLED, the disclaimer
     * is shown and the main screen is loaded at once.
     */
    public static final String EXTRA_SHOW_DISCLAIMER = "EXTRA_SHOW_DISCLAIMER";

    FontTextView homeView;
    FontTextView connectionProcessView;
    FontTextView connectionInfoView;
    FontTextView legalInfoView;
    FontTextView forceQuitView;
    FontTextView helpView;
    FontTextView logsView;
    /**
     * One reconfiguration prompt shared by onStart and ClientsCheckerTask; because both use this
     * instance, each can check isShowing and avoid stacking a second copy.
     */
    Dialog passwordChangedDialog;
    DrawerLayout drawerLayout;
    /**
     * Fragment now in the container. It is null until switchScreen first runs, and onStart uses
     * that to decide whether to load the main screen; the title, drawer colours and back handling
     * all read it.
     */
    BaseFragment currentFragment;
    /**
     * Built once in onCreate; the same intent starts the service in onStart and stops it in
     * onStop, so the service runs only between those two calls.
     */
    Intent connectionCheckerIntent;
    /**
     * Latest polling task, kept so that a new check can cancel the one before it.
     */
    ClientsCheckerTask clientsCheckerTask;
    FontTextView toolbarTitle;
    private ImageView toolbarToggle;
    /**
     * Request code for NavigationSelectionActivity; onActivityResult reacts only to RESULT_OK with
     * this code.
     */
    public static final int REQUEST_SHOW_DISCLAIMER = 1001;
    /**
     * Set after a successful configuration when automatic mode is ENABLED; onStart consumes it by
     * reloading the main screen once and clearing it.
     */
    boolean startAfterConfig = false;

    /**
     * Falls back to a new, unattached View when nothing has focus, so there is always a view to
     * take a window token from instead of dereferencing null.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null)
            currentFocusedView = new View(activity);
        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_font_title);
        toolbarTitle.setText(R.string.toolbar_title_home);
        toolbar.findViewById(R.id.toolbar_vertical_separator).setVisibility(View.VISIBLE);
        toolbar.setLogo(R.drawable.logo_toolbar);
        // The default title is blanked so only the custom FontTextView title shows in the toolbar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbarToggle = findViewById(R.id.toolbar_right_drawer_toggle);
        toolbarToggle.setVisibility(View.VISIBLE);
        // The toggle opens or closes the drawer and swaps the icon and background to match; the
        // drawer listener below does the same for swipe gestures, so the icon stays in step either
        // way.
        toolbarToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    MainActivity.this.drawerLayout.closeDrawer(Gravity.RIGHT);
                    toolbarToggle.setImageResource(R.drawable.menu_closed);
                    toolbarToggle.setBackgroundResource(R.drawable.toolbar_background);
                }
                else {
                    MainActivity.this.drawerLayout.openDrawer(Gravity.RIGHT);
                    toolbarToggle.setImageResource(R.drawable.menu_opened);
                    toolbarToggle.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.drawer_opened_background));
                }
            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                toolbarToggle.setImageResource(R.drawable.menu_opened);
                toolbarToggle.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.drawer_opened_background));
                // Dismisses the soft keyboard whenever the drawer finishes opening, so it does not
                // sit over the menu.
                MainActivity.hideKeyboard(MainActivity.this);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                toolbarToggle.setImageResource(R.drawable.menu_closed);
                toolbarToggle.setBackgroundResource(R.drawable.toolbar_background);
            }
        });

        homeView = drawerLayout.findViewById(R.id.home);
        // Home starts highlighted because the main screen is the default;
        // setupDrawerItemsColorsAndTitle recolours the items on each screen switch.
        homeView.setTextColor(getResources().getColor(R.color.hyundai_accent));
        connectionProcessView = drawerLayout.findViewById(R.id.connection_process);
        connectionInfoView = drawerLayout.findViewById(R.id.connection_info);
        legalInfoView = drawerLayout.findViewById(R.id.legal_info);
        forceQuitView = drawerLayout.findViewById(R.id.force_quit);
        helpView = drawerLayout.findViewById(R.id.help);
        logsView = drawerLayout.findViewById(R.id.logs);

        // The logs entry and its separator are made visible only when the showdebugoptions
        // resource is true; otherwise they keep their layout visibility.
        if(getResources().getBoolean(R.bool.showdebugoptions)) {
            logsView.setVisibility(View.VISIBLE);
            drawerLayout.findViewById(R.id.logs_separator).setVisibility(View.VISIBLE);
        }

        homeView.setOnClickListener(drawerItemClickListener);
        connectionProcessView.setOnClickListener(drawerItemClickListener);
        connectionInfoView.setOnClickListener(drawerItemClickListener);
        helpView.setOnClickListener(drawerItemClickListener);
        logsView.setOnClickListener(drawerItemClickListener);
        legalInfoView.setOnClickListener(drawerItemClickListener);
        forceQuitView.setOnClickListener(drawerItemClickListener);
        // finish() does not return, so without Bluetooth the rest of onCreate still runs,
        // including receiver registration, which onDestroy later undoes.
        BluetoothSPP bt = new BluetoothSPP(this);
        if(!bt.isBluetoothAvailable()) {
            Toast.makeText(getApplicationContext()
                    , getString(R.string.messages_bt_not_available)
                    , Toast.LENGTH_SHORT).show();
            finish();
        }

        connectionCheckerIntent = new Intent(this, MainService.class);
        connectionCheckerIntent.setAction(MainService.INTENT_FILTER);

        // Yes opens NavigationSelectionActivity for a result; no turns prompts off through
        // setAskForReconfiguration(false), so neither onStart nor the task shows this dialog again
        // while that preference stays false.
        passwordChangedDialog = BrandDialog.getQuestionDialog(
                this
                , R.string.wrong_configuration_title
                , R.string.wrong_configuration_content
                , R.string.yes
                , R.string.no
                , new MyDialogCallbackButtons() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        Intent intent = new Intent(MainActivity.this, NavigationSelectionActivity.class);
                        dialog.cancel();
                        startActivityForResult(intent, REQUEST_SHOW_DISCLAIMER);
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        dialog.cancel();
                        PreferencesHelper.setAskForReconfiguration(MainActivity.this, false);
                    }
                });

        Bundle bundle = getIntent().getExtras();
        // All three checks must hold: the extra is present, it is true, and automatic mode is
        // ENABLED. In any other case currentFragment stays null and onStart loads the main screen
        // instead.
        if(bundle != null && bundle.containsKey(EXTRA_SHOW_DISCLAIMER))
            if(bundle.getBoolean(EXTRA_SHOW_DISCLAIMER))
                if(PreferencesHelper.isAutostartHotspotEnabled(this) == PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED) {
                    BrandDialog.showConfirmationDialog(this, R.string.disclaimer_title, R.string.disclaimer_text
                            , android.R.string.ok, null);
                    switchScreen(SCREEN_VIEW.MAIN);
                }
        // Registered here and unregistered in onDestroy, so the receiver covers the whole activity
        // lifetime, not only the visible part.
        registerBluetoothEventReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from configuration with automatic mode ENABLED shows the
        // disclaimer and arms startAfterConfig.
        if(requestCode == REQUEST_SHOW_DISCLAIMER && resultCode == Activity.RESULT_OK) {
            if(PreferencesHelper.isAutostartHotspotEnabled(this) == PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED) {
                startAfterConfig = true;
                BrandDialog.showConfirmationDialog(this, R.string.disclaimer_title, R.string.disclaimer_text
                        , android.R.string.ok, null);
            }
        }
    }

    /**
     * One listener for every drawer item, dispatching on view id; every path ends by closing the
     * drawer, including the ones that only open a dialog.
     */
    View.OnClickListener drawerItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.home:
                    switchScreen(SCREEN_VIEW.MAIN);
                    break;
                case R.id.connection_process:
                    // Reconfiguring needs a yes in a confirmation dialog; it then launches
                    // NavigationSelectionActivity with the same request code as the
                    // reconfiguration prompt, so onActivityResult handles both alike.
                    BrandDialog.showQuestionDialog(MainActivity.this, R.string.configuration, R.string.reset_data_alert
                            , R.string.yes, R.string.no, new MyDialogCallbackButtons() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    dialog.cancel();
                                    startActivityForResult(new Intent(MainActivity.this, NavigationSelectionActivity.class), REQUEST_SHOW_DISCLAIMER);
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    dialog.cancel();
                                }
                            });
                    break;
                case R.id.connection_info:
                    switchScreen(SCREEN_VIEW.DEBUG_INFO);
                    break;
                case R.id.help:
                    switchScreen(SCREEN_VIEW.HELP);
                    break;
                case R.id.legal_info:
                    switchScreen(SCREEN_VIEW.LEGAL_INFO);
                    break;
                case R.id.logs:
                    switchScreen(SCREEN_VIEW.LOGS);
                    break;
                case R.id.force_quit:
                    BrandDialog.showQuestionDialog(MainActivity.this, R.string.force_quit_label, R.string.force_quit_message
                            , android.R.string.ok, R.string.cancel, new MyDialogCallbackButtons() {
                                @Override
                                public void onPositive(Dialog dialog) {
                                    // Force quit logs the user action, marks the active head
                                    // unit's Wi-Fi as DISCONNECTED and saves it, turns the hotspot
                                    // off if it is on, sets automatic mode to FORCE_QUIT and
                                    // finishes. Both branches set FORCE_QUIT; only the enabled
                                    // branch disables the hotspot and logs that.
                                    LogDao.add(MainActivity.this, AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_FORCE_QUIT);
                                    HeadUnitRepo headUnitRepo = new HeadUnitRepo(MainActivity.this);
                                    HeadUnit headUnit = headUnitRepo.getActiveHeadUnit();
                                    // The head unit stores the status as the enum ordinal, so the
                                    // order of the ConnectionStatus constants is part of the saved
                                    // data.
                                    headUnit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
                                    headUnitRepo.save(headUnit, MainActivity.this);
                                    WifiApManager apManager = new WifiApManager(MainActivity.this);
                                    if(apManager.isWifiApEnabled()) {
                                        Utils.disableAP(MainActivity.this);
                                        LogDao.add(MainActivity.this, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_DISABLED);

                                        // FORCE_QUIT is undone by the next onStart, which sets
                                        // automatic mode back to ENABLED.
                                        PreferencesHelper.setAutostartHotspotEnabled(MainActivity.this, PreferencesHelper.AUTOMATIC_MODE_STATE.FORCE_QUIT);
                                        LogDao.add(MainActivity.this, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AM_DISABLED);
                                    } else {
                                        PreferencesHelper.setAutostartHotspotEnabled(MainActivity.this, PreferencesHelper.AUTOMATIC_MODE_STATE.FORCE_QUIT);
                                        LogDao.add(MainActivity.this, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AM_DISABLED);
                                    }
                                    dialog.cancel();
                                    finish();
                                }

                                @Override
                                public void onNegative(Dialog dialog) {
                                    dialog.cancel();
                                }
                            });
                    break;
            }
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    };


    /**
     * Only home, connection info and legal info are recoloured; help and logs keep whatever colour
     * they have. Every fragment other than debug info, legal info and help, including LogsFragment
     * and a null fragment, falls back to the home title.
     */
    private void setupDrawerItemsColorsAndTitle() {
        homeView.setTextColor(getResources().getColor((currentFragment instanceof ConnectionStateFragment) ? R.color.hyundai_accent : android.R.color.black));
        connectionInfoView.setTextColor(getResources().getColor((currentFragment instanceof DebugInfoFragment) ? R.color.hyundai_accent : android.R.color.black));
        legalInfoView.setTextColor(getResources().getColor((currentFragment instanceof LegalInfoFragment) ? R.color.hyundai_accent : android.R.color.black));

        if(currentFragment instanceof DebugInfoFragment)
            toolbarTitle.setText(R.string.toolbar_title_connection_info);
        else if(currentFragment instanceof LegalInfoFragment)
            toolbarTitle.setText(R.string.toolbar_title_legal_info);
        else if(currentFragment instanceof HelpFragment)
            toolbarTitle.setText(R.string.toolbar_title_help);
        else
            toolbarTitle.setText(R.string.toolbar_title_home);
    }

    @Override
    public void onStop() {
        // Paired with onStart: the service is stopped and the started flag cleared each time the
        // activity leaves the screen.
        stopService(connectionCheckerIntent);
        PreferencesHelper.setApplicationStarted(this, false);
        LogDao.add(this, AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_HOME_CLOSED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it here still lets super.onDestroy run.
        try {
            unregisterBluetoothEventReceiver();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        PreferencesHelper.setApplicationStarted(this, true);
        LogDao.add(this, AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_HOME_STARTED);

        // Without a configured head unit, the stored head units are cleared, the get-started
        // screen opens, this activity finishes and the rest of onStart is skipped.
        if(!Utils.isHUConfigured(this)) {
            HeadUnitRepo headUnitRepo = new HeadUnitRepo(this);
            headUnitRepo.clear();
            startActivity(new Intent(this, GetStartedActivity.class));
            finish();
        } else {
            // Notifies only on the change into roaming: the stored state was not roaming, the
            // device roams now and roaming data is off. The stored state is then updated, so a
            // stored false followed by roaming notifies once, and the next onStart, with true
            // stored, stays quiet until roaming ends and starts again.
            if (!PreferencesHelper.isLastNetworkStateRoaming(this) && Utils.isInRoaming(this) && !Utils.isRoamingDataEnabled(this))
                NotificationHelper.notify(NotificationHelper.Info.ROAMING_DISCOVERED_MOBILE_DATA_OFF, this);

            PreferencesHelper.setLastNetworkStateRoaming(MainActivity.this, Utils.isInRoaming(MainActivity.this));
            WifiApManager apManager = new WifiApManager(this);
            HeadUnitRepo repo = new HeadUnitRepo(this);
            HeadUnit headUnit = repo.getActiveHeadUnit();
            // Only before Oreo, the hotspot SSID and password are compared with the active head
            // unit's last SSID and password; a mismatch shows the prompt when prompts are allowed
            // and it is not already showing. From Oreo on, this comparison is skipped.
            if(!Utils.isVersionOreo()) {
                if (!apManager.getWifiApConfiguration().SSID.equals(headUnit.getLastSSID())
                        || !headUnit.isPasswordValid(apManager.getWifiApConfiguration())) {
                    if (PreferencesHelper.isAskForReconfiguration(this)) {
                        if (!passwordChangedDialog.isShowing())
                            passwordChangedDialog.show();
                    }
                }
            }

            // The main screen is loaded on the first start, when no fragment exists yet, or just
            // after configuration; otherwise the screen the user was on is kept.
            if(currentFragment == null || startAfterConfig) {
                startAfterConfig = false;
                switchScreen(SCREEN_VIEW.MAIN);
            }

            startService(connectionCheckerIntent);

            // Restores ENABLED after a force quit, and turns the hotspot back on only when a head
            // unit exists, is connected over Bluetooth and the hotspot is off. For example,
            // quitting with the hotspot on and reopening while Bluetooth is connected brings the
            // hotspot back up.
            if(PreferencesHelper.isAutostartHotspotEnabled(this) == PreferencesHelper.AUTOMATIC_MODE_STATE.FORCE_QUIT) {
                PreferencesHelper.setAutostartHotspotEnabled(this, PreferencesHelper.AUTOMATIC_MODE_STATE.ENABLED);
                LogDao.add(this, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AM_ENABLED);
                if(headUnit != null && headUnit.isBtConnected() && !apManager.isWifiApEnabled()) {
                    Utils.enableAP(this);
                    LogDao.add(this, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_AP_ENABLED);
                }
            }
        }
    }

    /**
     * Secondary screens return to the main screen. On the main screen, when the initial check was
     * not performed or did not pass, the whole process is killed instead of the usual finish.
     */
    @Override
    public void onBackPressed() {
        if(     (currentFragment instanceof LegalInfoFragment)
                || (currentFragment instanceof HelpFragment)
                || (currentFragment instanceof DebugInfoFragment)
                || (currentFragment instanceof LogsFragment)
                )
            switchScreen(SCREEN_VIEW.MAIN);
        else if(!PreferencesHelper.isInitialCheckPerformed(this) || !PreferencesHelper.isInitialCheckPassed(this))
            android.os.Process.killProcess(android.os.Process.myPid());
        else
            super.onBackPressed();
    }

    /**
     * Screens that switchScreen can show; FIRST_RUN maps to GetStartedFragment, though no drawer
     * item in this class selects it.
     */
    public enum SCREEN_VIEW {
        FIRST_RUN,
        MAIN,
        LEGAL_INFO,
        HELP,
        DEBUG_INFO,
        LOGS
    }

    /**
     * Each call builds a new fragment and replaces the container without adding to the back stack,
     * so the previous screen's state is dropped and back navigation is left to onBackPressed. The
     * null check matters only for a value with no case.
     */
    public void switchScreen(SCREEN_VIEW view) {
        currentFragment = null;
        switch (view) {
            case FIRST_RUN:
                currentFragment = new GetStartedFragment();
                break;
            case MAIN:
                currentFragment = new ConnectionStateFragment();
                break;
            case LEGAL_INFO:
                currentFragment = new LegalInfoFragment();
                break;
            case HELP:
                currentFragment = new HelpFragment();
                break;
            case LOGS:
                currentFragment = new LogsFragment();
                break;
            case DEBUG_INFO:
                currentFragment = new DebugInfoFragment();
                break;
        }

        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, currentFragment).commit();
            setupDrawerItemsColorsAndTitle();
        }
    }
    /**
     * Created on the first registration and reused after that; unregistering does nothing if it
     * was never created.
     */
    private BluetoothEventsReceiver bluetoothEventsReceiver = null;

    public void registerBluetoothEventReceiver() {
        LogHelper.LogMessage("Registering Receiver");
        IntentFilter intentFilter = new IntentFilter();
        // Hotspot state, connectivity, Bluetooth adapter state and ACL connect or disconnect
        // broadcasts all go to the one receiver.
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

        if(bluetoothEventsReceiver == null)
            bluetoothEventsReceiver = new BluetoothEventsReceiver();

        registerReceiver(bluetoothEventsReceiver, intentFilter);
    }


    public void unregisterBluetoothEventReceiver() {
        LogHelper.LogMessage("Unregistering Receiver");
        if (bluetoothEventsReceiver != null)
            unregisterReceiver(bluetoothEventsReceiver);
    }

    @Override
    public void performWifiConnectionCheck() {
        // Cancelling first keeps at most one polling task from this activity running; cancel(true)
        // interrupts the task's sleep, which makes doInBackground return.
        cancelWifiConnectionCheck();
        clientsCheckerTask = new ClientsCheckerTask();
        clientsCheckerTask.execute();
    }

    @Override
    public void cancelWifiConnectionCheck() {
        if(clientsCheckerTask != null)
            clientsCheckerTask.cancel(true);
    }

    /**
     * Inner class, so it reads and writes the activity's passwordChangedDialog and checks whether
     * the activity is finishing.
     */
    class ClientsCheckerTask extends AsyncTask<Void, Void, Void> {

        /**
         * Per-run loop state; an AsyncTask runs only once, so each check starts from false and
         * zero.
         */
        boolean clientsDiscovered = false;
        int countCheck = 0;
        private WifiApManager wifiApManager;
        ArrayList<ClientScanResult> clients;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The manager is created on the UI thread before the background loop uses it.
            if(wifiApManager == null)
                wifiApManager = new WifiApManager(MainActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass polls once and then sleeps one second, so the loop runs at most 31 times
            // (countCheck 1 to 31), or about 31 seconds. It stops early as soon as any client is
            // listed, or when a cancel interrupts its sleep.
            while (!clientsDiscovered && countCheck <= 30) {
                countCheck++;
                // Overwritten on each pass; after the loop it holds the last scan, which
                // onPostExecute searches.
                clients = wifiApManager.getClientListSync();
                clientsDiscovered = clients.size() > 0;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
                Log.e("Check Count", ""+countCheck);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            // Builds the same prompt as onCreate when the shared field is null, so the checks
            // below can call isShowing on it.
            if(passwordChangedDialog == null) {
                passwordChangedDialog = BrandDialog.getQuestionDialog(
                        MainActivity.this
                        , R.string.wrong_configuration_title
                        , R.string.wrong_configuration_content
                        , R.string.yes
                        , R.string.no
                        , new MyDialogCallbackButtons() {
                            @Override
                            public void onPositive(Dialog dialog) {
                                Intent intent = new Intent(MainActivity.this, NavigationSelectionActivity.class);
                                dialog.cancel();
                                startActivityForResult(intent, REQUEST_SHOW_DISCLAIMER);
                            }

                            @Override
                            public void onNegative(Dialog dialog) {
                                dialog.cancel();
                                PreferencesHelper.setAskForReconfiguration(MainActivity.this, false);
                            }
                        });
            }

            // Prompts only when prompts are allowed, the dialog is not showing, the hotspot is on
            // and an active head unit exists.
            if(PreferencesHelper.isAskForReconfiguration(MainActivity.this))
                if(!passwordChangedDialog.isShowing())
                    if(wifiApManager.isWifiApEnabled()) {
                        HeadUnitRepo headUnitRepo = new HeadUnitRepo(MainActivity.this);
                        HeadUnit headUnit = headUnitRepo.getActiveHeadUnit();
                        if(headUnit != null) {
                            // Ask for reconfiguration when the head unit is not among the hotspot clients
                            boolean needReconfigurationAlert = true;
                            // Exact string match of each client's hardware address against the
                            // head unit's Wi-Fi MAC. If no client appeared in 31 polls, the list
                            // is empty and the prompt is shown; if one entry matches, no prompt.
                            for (int i = 0; i < clients.size(); i++)
                                if (clients.get(i).getHWAddr().equals(headUnit.getMacWiFi())) {
                                    needReconfigurationAlert = false;
                                    break;
                                }
                            if (needReconfigurationAlert)
                                if (!MainActivity.this.isFinishing())
                                    passwordChangedDialog.show();
                        }
                    }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
