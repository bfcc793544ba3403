/*
 * Shows a splash screen and, before moving on to MainActivity, tests once whether the device can
 * switch on a Wi-Fi hotspot. onStart stops early if the SDK is not below the maximum, or if
 * permissions or settings write access are missing. If an earlier test is recorded as performed
 * and passed, onStart only waits the splash delay; otherwise it runs CheckWifiAPTask. The task
 * turns Wi-Fi off, enables the hotspot, waits for a broadcast reporting it enabled, switches it
 * off again and restores Wi-Fi, storing the outcome in preferences. onStop cancels the task and
 * the pending launch, and apAvailableCheckFinished picks the next screen or a close dialog.
 */
package com.welvara.hotspot.ui.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.welvara.hotspot.R;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.LogHelper;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.view.BrandDialog;
import com.welvara.hotspot.ui.view.MyDialogCallbackButtons;
import com.welvara.hotspot.utils.PermissionsUtil;
import com.welvara.hotspot.utils.Utils;

public class SplashActivity extends BaseActivity {
    /**
     * Delay before the splash moves on, used by both callToNextScreen and SplashTask; 2000 ms is
     * two seconds.
     */
    private static final int SPLASH_SCREEN_DURATION_MILLIS = 2000;

    private Handler handler;
    private WifiApManager wifiApManager;
    private CheckWifiAPTask checkWifiAPTask;
    /**
     * Posted to the main-thread handler in onStart and removed in onStop, so leaving the splash
     * within the delay keeps MainActivity from opening.
     */
    private Runnable callToNextScreen = new Runnable() {
        @Override
        public void run() {
            final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // When a launcher intent arrives for a task that already holds activities, the splash
        // finishes at once and the existing activities show. Intents without the launcher
        // category, such as the one from performRelaunchApplication, carry on.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the SDK is not below the limit, nothing else happens: no handler is created and the
        // activity stays on the splash.
        if (!PermissionsUtil.isBelowMaxSdkVersion()) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        // Without write-settings access or with a required permission missing, the splash stays
        // put; onStart runs these checks again whenever the activity returns to the foreground.
        if (!PermissionsUtil.canWriteSettings(SplashActivity.this)
                || PermissionsUtil.getMissingRequiredPermissions(SplashActivity.this).length > 0) {
            return;
        }
        wifiApManager = new WifiApManager(SplashActivity.this);
        // Both flags must be true to skip the hotspot test; with no record or a recorded failure,
        // the test runs again on this start.
        if (PreferencesHelper.isInitialCheckPerformed(this) && PreferencesHelper.isInitialCheckPassed(this)) {
            handler.postDelayed(callToNextScreen, SPLASH_SCREEN_DURATION_MILLIS);
            return;
        }
        // Any earlier task is cancelled first so that only one test runs at a time.
        if (checkWifiAPTask != null) {
            checkWifiAPTask.cancel(true);
            checkWifiAPTask = null;
        }
        checkWifiAPTask = new CheckWifiAPTask(this);
        checkWifiAPTask.execute();
    }

    /**
     * Schedules a one-shot alarm that reopens this activity in a new task two seconds from now,
     * then kills the process so the app restarts from scratch.
     */
    public void performRelaunchApplication() {
        Log.i("Relaunch Application", "Creating activity");
        final Intent startIntent = new Intent(this, SplashActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final int pendingIntentId = 15;
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(this, pendingIntentId, startIntent, PendingIntent.FLAG_ONE_SHOT);
        final AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) interrupts the task's sleep, and the polling loop then gives up at its next
        // check, switching the hotspot off and restoring Wi-Fi.
        if (checkWifiAPTask != null) {
            checkWifiAPTask.cancel(true);
            checkWifiAPTask = null;
        }
        if (handler != null) {
            handler.removeCallbacks(callToNextScreen);
        }
    }

    /**
     * resume is the task's result. When Utils.isVersionOreo is true, MainActivity opens whatever
     * the result and the test is recorded as performed. Otherwise a passed test opens
     * MainActivity, and a failed one shows a dialog whose close button only finishes the splash.
     */
    private void apAvailableCheckFinished(boolean resume) {
        if (Utils.isVersionOreo()) {
            LogHelper.LogMessage("Condition where WiFi Hotspot is not accessible");
            PreferencesHelper.setInitialCheckPerformed(this, true);
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else if (resume) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            BrandDialog.showConfirmationDialog(SplashActivity.this, R.string.ap_not_available_title,
                    R.string.ap_not_available_content, R.string.close_app, new MyDialogCallbackButtons() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            dialog.cancel();
                            SplashActivity.this.finish();
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            dialog.cancel();
                        }
                    });
        }
    }

    class CheckWifiAPTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written by the receiver on the main thread and read by the polling loop on the
         * background thread, so it is volatile to make the change visible to the loop.
         */
        volatile boolean turnedOnAP = false;
        private final Context context;

        public CheckWifiAPTask(Context ctx) {
            this.context = ctx;
        }

        BroadcastReceiver wifiOnReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                LogHelper.LogMessage("WIFI_AP_STATE_CHANGED_ACTION");
                LogHelper.LogExtras(intent);
                // The broadcast's extras are only logged; the state itself is read from
                // wifiApManager.
                switch (wifiApManager.getWifiApState()) {
                    case WIFI_AP_STATE_ENABLED:
                        turnedOnAP = true;
                        // The receiver unregisters itself once the hotspot is enabled, which is
                        // why the give-up path and onCancelled catch the error from unregistering
                        // again.
                        c.unregisterReceiver(this);
                        break;
                    default:
                        break;
                }
            }

        };

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.O)
        protected Boolean doInBackground(Void... voids) {

            LogHelper.LogMessage("checking wi-fi ap api");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            // Wi-Fi is switched off before the hotspot is tried, and wifiEnabled decides whether
            // each exit of this method turns it back on.
            if (wifiEnabled) {
                wifiManager.setWifiEnabled(false);
                LogDao.add(this.context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_WIFI_DISABLED);
            }

            LogHelper.LogMessage("setWifiApEnabled true");
            // If enabling fails straight away, the receiver is not registered yet, so only Wi-Fi
            // needs restoring.
            if (!wifiApManager.setWifiApEnabled(null, true)) {
                LogHelper.LogMessage("stopped wifi hotspot");
                if (wifiEnabled) {
                    wifiManager.setWifiEnabled(true);
                }
                return false;
            }

            LogHelper.LogMessage("started wifi");
            // Registered only after enabling succeeded; from here each exit relies either on the
            // receiver's own unregister or on an explicit one.
            context.registerReceiver(wifiOnReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));

            int count = 0;
            // Polls once per second. The give-up test runs when count reaches 31, after 32 sleeps,
            // so the limit is about 32 seconds. A cancel gives up at the next poll. Giving up switches
            // the hotspot off and Wi-Fi back on.
            while (!turnedOnAP) {
                LogHelper.LogMessage("Counting " + count);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (count > 30 || isCancelled()) {
                    // A timeout or cancel records the test as not performed, so the next start
                    // runs it again.
                    PreferencesHelper.setInitialCheckPerformed(context, false);
                    try {
                        context.unregisterReceiver(wifiOnReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    wifiApManager.setWifiApEnabled(null, false);
                    if (wifiEnabled) {
                        wifiManager.setWifiEnabled(true);
                    }
                    return false;
                }
                count++;
            }

            LogHelper.LogMessage("setWifiApEnabled false");
            // The hotspot is switched off again as soon as its enabled state is seen, since the
            // test only proves that it can start.
            if (!wifiApManager.setWifiApEnabled(null, false)) {
                if (wifiEnabled) {
                    wifiManager.setWifiEnabled(true);
                }
                return false;
            }

            // When Utils.isVersionOreo is false, the hotspot configuration must also be readable
            // for the test to pass.
            if (!Utils.isVersionOreo()) {
                LogHelper.LogMessage("getWifiApConfiguration");
                if (wifiApManager.getWifiApConfiguration() == null) {
                    if (wifiEnabled) {
                        wifiManager.setWifiEnabled(true);
                    }
                    return false;
                }
            }

            if (wifiEnabled) {
                wifiManager.setWifiEnabled(true);
                LogDao.add(this.context, AppLog.LOGTYPE.APP_ACTION, AppLog.APP_WIFI_ENABLED);
            }

            LogHelper.LogMessage("result:" + true);
            // Only a full success records the test as performed here; onPostExecute then stores
            // the result as passed.
            PreferencesHelper.setInitialCheckPerformed(context, true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread with the result. It is not called after a cancel, so in that
            // case the passed flag and the next screen are left as they were.
            PreferencesHelper.setInitialCheckPassed(context, result);
            apAvailableCheckFinished(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                // unregisterReceiver throws if the receiver is not registered. Cancellation can
                // come before registration or after onReceive or the give-up has already
                // unregistered it.
                context.unregisterReceiver(wifiOnReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sleeps the splash duration on a background thread, then opens MainActivity and finishes the
     * splash, doing the same job as callToNextScreen.
     */
    public class SplashTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(SPLASH_SCREEN_DURATION_MILLIS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
