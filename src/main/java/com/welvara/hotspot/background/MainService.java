/*
 * Keeps the active head unit's Bluetooth and WiFi connection statuses current while the service
 * runs, saving them through HeadUnitRepo and posting UpdateUiEvent on the main thread. onCreate
 * resets both stored statuses to DISCONNECTED and, if a head unit is configured, opens a Bluetooth
 * headset profile proxy once to mark it connected. onStartCommand sets serviceActive and starts a
 * checker thread that polls every second. onDestroy clears the flag so the thread exits. WiFi is
 * reported disconnected only after the head unit is missing from the hotspot's client list for
 * more than ALLOWED_DISCONNECTION_CHECKS passes in a row.
 */
package com.welvara.hotspot.background;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.background.bt.BluetoothSPP;
import com.welvara.hotspot.background.wifi.ClientScanResult;
import com.welvara.hotspot.background.wifi.WIFI_AP_STATE;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.ARPDao;
import com.welvara.hotspot.data.repo.BtLogDao;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.helper.LogHelper;
import com.welvara.hotspot.ui.event.UpdateUiEvent;
import com.welvara.hotspot.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainService extends Service {

	public final static String INTENT_FILTER = "com.welvara.hotspot.background.MainService";
	static final int SLEEP_TIME = 1000; // ms
	// Number of active checks HeadUnit is disconnected until WiFi connection status is changed to DISCONNECTED
	static final int ALLOWED_DISCONNECTION_CHECKS = 3;

	private Handler mainHandler;

	/**
	 * Volatile because the main thread writes it in onStartCommand and onDestroy while the checker
	 * thread reads it on every pass.
	 */
	private volatile boolean serviceActive;
	private WifiApManager wifiApManager;

	// Counter for number of subsequent passes when HeadUnit is disconnected
	int lastChecksDisconnectedCount;

	private BluetoothSPP bluetoothSPP;

	// Thread checker to check connection status of the HeadUnit
	Runnable connectionStateChecker = new Runnable() {

		@Override
		public void run() {
			while (serviceActive) {

				try {
					// Sleeping first means the first check runs one second after the thread
					// starts.
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					LogHelper.LogMessage("Checker thread crashed");
					e.printStackTrace();
					return;
				}

				// The flag is checked again after the sleep, so a service destroyed mid-sleep ends
				// the loop without touching the repo.
				if (!serviceActive) {
					LogHelper.LogMessage("Checker thread stopped");
					return;
				}

				HeadUnitRepo headUnitRepo = new HeadUnitRepo(MainService.this);
				HeadUnit headUnit = headUnitRepo.getActiveHeadUnit();
				// Without a head unit or either MAC nothing can be matched, so the flag is cleared
				// and continue drops straight to the loop condition, ending the thread.
				if (headUnit == null || headUnit.getMacBt() == null || headUnit.getMacWiFi() == null) {
					serviceActive = false;
					continue;
				}

				// With the adapter off, Bluetooth is marked disconnected without consulting the
				// connection log.
				if (bluetoothSPP.isBluetoothEnabled()) {
					String btMacAddr = headUnit.getMacBt();
					if (BtLogDao.isBtDeviceConnected(MainService.this, btMacAddr)) {
						headUnit.setBtConnected(HeadUnit.ConnectionStatus.CONNECTED.ordinal());
					} else {
						headUnit.setBtConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
					}
				} else {
					headUnit.setBtConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
				}
				headUnitRepo.save(headUnit, MainService.this);

				if (wifiApManager.getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
					ArrayList<ClientScanResult> clients = wifiApManager.getClientListSync();
					ARPDao.add(MainService.this, clients);
					Log.d("MainService", String.format("%d AP clients found", clients.size()));
					if (clients.size() > 0) {
						boolean isDeviceFound = false;
						// The loop does not break on a match, so every client is compared and any
						// match resets the miss counter.
						for (ClientScanResult hostClient : clients) {
							if (hostClient.getHWAddr().equals(headUnit.getMacWiFi())) {
								headUnit.setWifiConnected(HeadUnit.ConnectionStatus.CONNECTED.ordinal());
								lastChecksDisconnectedCount = 0;
								isDeviceFound = true;
							}
						}
						// Worked example: after a match the counter is 0, so misses bring it to 1,
						// 2 and 3 with the status left unchanged, and the fourth miss (4 > 3) sets
						// DISCONNECTED.
						if (!isDeviceFound) {
							lastChecksDisconnectedCount++;
							if (lastChecksDisconnectedCount > ALLOWED_DISCONNECTION_CHECKS) {
								headUnit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
							}
						}
					} else {
						lastChecksDisconnectedCount++;
						if (lastChecksDisconnectedCount > ALLOWED_DISCONNECTION_CHECKS) {
							headUnit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
						}
					}
					// Update HeadUnit DB records
					headUnitRepo.save(headUnit, MainService.this);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Update UI asynchronously
							// Send UPDATE UI EVENT
							HotspotApplication.getInstance().post(new UpdateUiEvent());
						}
					});
				} else {
					// Setting the counter to the threshold means that, once the AP is back on, a
					// single pass without the head unit (3 + 1 > 3) keeps it disconnected.
					Log.d("MainService", "AP disabled, HU disconnected");
					// Cannot check HeadUnit connected to our AP as our AP is disabled
					lastChecksDisconnectedCount = ALLOWED_DISCONNECTION_CHECKS;
					// Force HeadUnit disconnect
					headUnit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
					// Update HeadUnit DB records
					headUnitRepo.save(headUnit, MainService.this);
				}

				// Posting through mainHandler delivers the bus event on the main thread instead of
				// the checker thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Update UI asynchronously
						// Send UPDATE UI EVENT
						HotspotApplication.getInstance().post(new UpdateUiEvent());
					}
				});
			}

			LogHelper.LogMessage("Checker thread stopped");
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means clients cannot bind, so the service is only started.
		return null;
	}

	@Override
	public void onCreate() {

		wifiApManager = new WifiApManager(this);
		mainHandler = new Handler(getMainLooper());
		serviceActive = false;
		// Starting at the threshold means the first pass that misses the head unit marks it
		// disconnected at once, rather than after several passes.
		lastChecksDisconnectedCount = ALLOWED_DISCONNECTION_CHECKS;

		// Force HeadUnit statuses to be DISCONNECTED
		HeadUnitRepo headUnitRepo = new HeadUnitRepo(this);
		// Clears statuses left over from an earlier run, so no stale CONNECTED state is shown
		// before the first check.
		HeadUnit headUnit = headUnitRepo.getActiveHeadUnit();
		if (headUnit != null) {
			headUnit.setWifiConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
			headUnit.setBtConnected(HeadUnit.ConnectionStatus.DISCONNECTED.ordinal());
			headUnitRepo.save(headUnit, this);
		}

		bluetoothSPP = new BluetoothSPP(this);

		if (Utils.isHUConfigured(MainService.this)) {

			bluetoothSPP.setProfileProxy(this, new BluetoothProfile.ServiceListener() {

				@Override
				public void onServiceDisconnected(int profile) {
					Log.d("MainService", "bluetooth proxy disconnected");
				}

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					Log.d("MainService", "bluetooth proxy connected");

					// Only the headset profile is read, and the configuration is checked again
					// because the callback arrives later.
					if (Utils.isHUConfigured(MainService.this) && profile == BluetoothProfile.HEADSET) {
						HeadUnitRepo headUnitRepo = new HeadUnitRepo(MainService.this);
						HeadUnit headUnit = headUnitRepo.getActiveHeadUnit();
						List<BluetoothDevice> devices = proxy.getConnectedDevices();
						for (BluetoothDevice device : devices) {
							// MACs are compared by exact string equality, so they must match in
							// letter case.
							if (device.getAddress().equals(headUnit.getMacBt())) {
								BtLogDao.add(MainService.this, device.getAddress());
								// Set BT connection status to CONNECTED as this particular device is definitely
								// connected.
								headUnit.setBtConnected(HeadUnit.ConnectionStatus.CONNECTED.ordinal());
								// Update DB records
								headUnitRepo.save(headUnit, MainService.this);
							}
						}
					}

					// Close proxy connection soon.
					if (bluetoothSPP != null) {
						// The proxy serves only this one lookup, so it is closed as soon as the
						// connected devices have been read.
						bluetoothSPP.closeProxy();
					}
				}

			});

		}

		// Registered on the application bus here and unregistered in onDestroy.
		HotspotApplication.getInstance().getBus().register(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		LogHelper.LogMessage("MainService onStartCommand");

		// One checker thread at a time: while one runs, a repeated start leaves it polling.
		if (serviceActive) {
			return Service.START_STICKY;
		}

		// Set before the thread starts so its loop condition is already true.
		serviceActive = true;

		// Start checker thread to check connection status of the head unit
		Thread checkerThread = new Thread(connectionStateChecker);
		checkerThread.start();

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		LogHelper.LogMessage("Service gets destroyed");
		// The checker thread ends within one sleep interval of this.
		serviceActive = false;
		bluetoothSPP.stopService();
		// Drops UI posts still queued so none run after the service is gone.
		mainHandler.removeCallbacksAndMessages(null);
		HotspotApplication.getInstance().getBus().unregister(this);
		super.onDestroy();
	}

}
