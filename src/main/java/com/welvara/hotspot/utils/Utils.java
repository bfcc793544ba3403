package com.welvara.hotspot.utils;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.Toast;

import com.welvara.hotspot.background.NotificationCanceller;
import com.welvara.hotspot.background.wifi.WIFI_AP_STATE;
import com.welvara.hotspot.background.wifi.WifiApHelper;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.ARPLog;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.ARPDao;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.helper.LogHelper;
import com.welvara.hotspot.helper.NotificationHelper;
import com.welvara.hotspot.helper.PreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;

import org.joda.time.DateTime;

public class Utils {

	/**
	 * Used to set as active the manual selected Head Unit.
	 *
	 * @param context
	 *            Context
	 * @param device
	 *            to save
	 */
	public static void onHUBluetoothDeviceSelected(Context context,
			BluetoothDevice device) {
		// The repo is cleared first so only the newly selected head unit is stored and active.
		HeadUnitRepo repo = new HeadUnitRepo(context);

		// Only one is active
		repo.clear();
		
		HeadUnit headUnit = new HeadUnit();

		headUnit.setName(device.getName());
		headUnit.setMacBt(device.getAddress());
		headUnit.setBtConnected(HeadUnit.ConnectionStatus.CONNECTED.ordinal());

		repo.save(headUnit, context);

	}

	/**
	 * Helper method used to mark a Head Unit as being connected
	 *
	 * @param context
	 *            Context
	 * @param device
	 *            Bluetooth device
	 * @return the Head Unit connected
	 */
	public static HeadUnit onBluetoothDeviceConnected(Context context,
			BluetoothDevice device) {

		LogHelper.LogMessage("onDeviceConnected");

		// The active head unit is returned whether or not the address matched; it is only updated
		// and saved on a match.
		HeadUnitRepo repo = new HeadUnitRepo(context);
		HeadUnit headUnit = repo.getActiveHeadUnit();

		if (headUnit != null && headUnit.getMacBt()!=null) {
			if (headUnit.getMacBt().equals(device.getAddress())) {
				headUnit.setBtConnected(HeadUnit.ConnectionStatus.CONNECTED.ordinal());
				repo.save(headUnit, context);
			}
		}
		return headUnit;
	}

	public static HeadUnit onBluetoothDeviceDisconnected(Context context,
			BluetoothDevice device) {

		LogHelper.LogMessage("onDeviceDisconnected address:"
				+ device.getAddress());

		HeadUnitRepo repo = new HeadUnitRepo(context);

		HeadUnit headUnit = repo.getActiveHeadUnit();

		// equals is called on the device address, so an active head unit with no Bluetooth MAC
		// simply does not match.
		if (headUnit != null && device.getAddress().equals(headUnit.getMacBt())) {
			headUnit.setBtConnected(HeadUnit.ConnectionStatus.DISCONNECTED
					.ordinal());
			repo.save(headUnit, context);
		}
		return headUnit;
	}

	/**
	 * Enable the phone hotspot.
	 *
	 * @param context
	 *            Context
	 */
	public static void enableAP(Context context) {
		enableAP(context, true);
	}

	/**
	 * Enable the phone hotspot. Will show {@link NotificationHelper.Info} on some cases if the
	 * parameter {@code showNotification} is true.
	 *
	 * @param context required to enable the hotspot
	 * @param showNotification when {@code true} {@link NotificationHelper} will be triggered
	 */
	public static void enableAP(Context context, boolean showNotification) {
		WifiApManager wifiApManager = new WifiApManager(context);
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Nothing happens when the hotspot is already enabled. The last argument tells the helper
		// whether the phone currently lacks a Wi-Fi client connection.
		if (wifiApManager.getWifiApState() != WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
			switch (WifiApHelper.startAPifPossible(wifiApManager,
					manager, context, !networkInfo.isConnected())) {
				case STARTED: {
					LogHelper.LogMessage("STARTED");
					break;
				}
				case WIFI_CLIENT_RUNNING: {
					LogHelper.LogMessage("WIFI_CLIENT_RUNNING");
					// The notification appears only when the app is switched on and the caller
					// asked for it; the enableAP(Context) overload always asks.
					if (PreferencesHelper.isApplicationOn(context) && showNotification) {
						NotificationHelper.notify(NotificationHelper.Info.WIFI_CLIENT_RUNNING,
								context);
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Returns whether the app is properly configured, based on the database.
	 *
	 * @param context required to open the DB
	 * @return true if HU is configured, false otherwise.
	 */
	public static boolean isHUConfigured(Context context) {
		HeadUnitRepo repo = new HeadUnitRepo(context);
		HeadUnit headUnit = repo.getActiveHeadUnit();

		// Both the Bluetooth and the Wi-Fi MAC must be known before the head unit counts as
		// configured.
		return headUnit != null
				&& headUnit.getMacBt() != null
				&& headUnit.getMacWiFi() != null;
	}

	public static boolean isHotspotOpen(Context context) {
		WifiApManager wifiApManager = new WifiApManager(context);
		WifiConfiguration configuration = wifiApManager.getWifiApConfiguration();
		// Without a pre-shared key the hotspot counts as open; otherwise bit 0 of
		// allowedKeyManagement, which is KeyMgmt.NONE, decides.
		String password = configuration.preSharedKey;
		if (password == null || password.length() == 0) {
			return true;
		} else {
			return (configuration.allowedKeyManagement.get(0) == true);
		}
	}

	public static boolean isVersionOreo() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
	}

	/**
	 * Stops the Hotspot network
	 *
	 * @param context used to stop the Hotspot and to modify its running state on the DB
	 */
	public static void disableAP(Context context) {
		// The hotspot is stopped first, then the active head unit, if any, is marked as Wi-Fi
		// disconnected.
		WifiApManager manager = new WifiApManager(context);
		WifiApHelper.stopAP(manager);

		HeadUnitRepo repo = new HeadUnitRepo(context);
		HeadUnit headUnit = repo.getActiveHeadUnit();

		if (headUnit != null) {
			headUnit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
			repo.save(headUnit, context);
		}
	}

	public static PendingIntent getNotificationCancellerIntent(Context context){
		// This request code with this intent identifies the PendingIntent, so repeated calls match
		// the same broadcast.
		return PendingIntent.getBroadcast(context, NotificationCanceller.REQUEST_CANCELLER, new Intent(context, NotificationCanceller.class), 0);
	}

    /**
     * @param context used to call the {@link ContentResolver}
     * @return true if roaming data is enabled, false otherwise.
     */
    public static boolean isRoamingDataEnabled(Context context) {
        ContentResolver cr = context.getContentResolver();

        // Find the correct Settings.Secure/Settings.Global field for the roaming setting, depending on Android version
        String settingName = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                ? Settings.Secure.DATA_ROAMING
                : Settings.Global.DATA_ROAMING;

        try {
            int settingValue = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    ? Settings.Secure.getInt(cr, settingName)
                    : Settings.Global.getInt(cr, settingName);

            // Only the value 1 counts as enabled; a missing setting is treated as enabled.
            return (settingValue == 1);
        } catch (Settings.SettingNotFoundException e) {
            // Assume roaming data enabled if the setting is unknown
            return true;
        }
    }

    public static boolean isInRoaming(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Log.d("ROAMING", String.format("State: %b", tm.isNetworkRoaming()));
		return tm.isNetworkRoaming();
	}

	/**
	 * Example: nonBold "Speed: " (7 chars) and bold "42" give "Speed: 42", with the normal font
	 * over 0..7, and the bold font at 1.2x size over 7..9. nonBold must not be null.
	 */
	public static Spannable getSpannableWithBoldValue(Context ctx, String nonBold, String bold) {
		Spannable spannable = new SpannableString(bold != null ? nonBold + bold : nonBold);
		spannable.setSpan(new CustomTypefaceSpan(
						FontsUtil.getInstance().getTypeface(ctx, FontsUtil.Fonts.NORMAL)),
				0,
				nonBold.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (bold != null) {
			spannable.setSpan(new CustomTypefaceSpan(
							FontsUtil.getInstance().getTypeface(ctx, FontsUtil.Fonts.BOLD)),
					nonBold.length(),
					nonBold.length() + bold.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannable.setSpan(new RelativeSizeSpan(FontsUtil.RELATIVE_SPAN_TEXT_SIZE),
					nonBold.length(),
					nonBold.length() + bold.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannable;
	}

	public static void dumpLogsToFile(Context context) {
		try {
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hotspot_logs");
				if (!baseDir.exists()) {
					// mkdir creates only the last folder level; the external storage root already
					// exists when the media is mounted.
					baseDir.mkdir();
				}
				// Both files share one timestamp, so each APP and ARP dump can be paired by name.
				String dateTime = DateTime.now().toString();

				// App logs
				File appLogs = new File(String.format("%s/[APP]%s.txt", baseDir.getAbsolutePath(), dateTime));
				StringBuilder appLogsStringBuilder = new StringBuilder();
				Iterator<AppLog> appLogIterator = LogDao.getAll(context).iterator();
				while (appLogIterator.hasNext()) {
					appLogsStringBuilder.append(String.format("%s\n", appLogIterator.next().toString(context)));
				}
				try (OutputStreamWriter appLogsOutputStreamWriter = new OutputStreamWriter(new FileOutputStream(appLogs))) {
					appLogsOutputStreamWriter.write(appLogsStringBuilder.toString());
				}

				// ARP logs
				File arpLogs = new File(String.format("%s/[ARP]%s.txt", baseDir.getAbsolutePath(), dateTime));
				StringBuilder arpLogsStringBuilder = new StringBuilder();
				Iterator<ARPLog> arpLogIterator = ARPDao.getAll(context).iterator();
				while (arpLogIterator.hasNext()) {
					arpLogsStringBuilder.append(String.format("%s\n", arpLogIterator.next().toString()));
				}
				try (OutputStreamWriter arpLogsOutputStreamWriter = new OutputStreamWriter(new FileOutputStream(arpLogs))) {
					arpLogsOutputStreamWriter.write(arpLogsStringBuilder.toString());
				}

				// Reached only after both files are written; an IOException from either write
				// skips this toast and shows the failure toast instead.
				Toast.makeText(context, "Log files dumped to /hotspot_logs/", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "External storage unavailable", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Failed to dump logs", Toast.LENGTH_SHORT).show();
		}
	}
}
