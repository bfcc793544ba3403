/*
 * Polls the access point for connected clients and lets the user pick one as the Wi-Fi device of
 * the active head unit. A ClientsCheckerTask polls WifiApManager once a second on a background
 * thread and hands each result to the UI thread, which installs a fresh APClientsAdapter. Tapping
 * a row stores that device's hardware address, with the hotspot SSID and password where they can
 * be read, on the active HeadUnit and posts a navigation event. The selectedWiFiDevice field links
 * the tap handler, the refresh button and the adapter's highlighting. Lifecycle and visibility
 * callbacks start and cancel the polling task, and the refresh button is disabled while a task
 * runs.
 */
package com.welvara.hotspot.ui.fragment.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.R;
import com.welvara.hotspot.background.wifi.ClientScanResult;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.AppLog;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.data.repo.LogDao;
import com.welvara.hotspot.ui.activity.ConfigActivity;
import com.welvara.hotspot.ui.event.ConfigNavigationEvent;
import com.welvara.hotspot.ui.fragment.BaseFragment;
import com.welvara.hotspot.ui.view.BrandDialog;
import com.welvara.hotspot.ui.view.MyDialogCallbackButtons;
import com.welvara.hotspot.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class APClientListFragment extends BaseFragment {

    private ListView clientsList;
    private APClientsAdapter adapter;
    /**
     * Holds the current polling task; the old task is cancelled before updateClientsList replaces
     * it, and onStart replaces it only once it has been cancelled.
     */
    private ClientsCheckerTask clientsListChecker;
    private WifiApManager wifiApManager;
    /**
     * Set by a row tap and cleared by refresh or when the page becomes visible; getView compares
     * its hardware address against each row to decide which row is highlighted.
     */
    private ClientScanResult selectedWiFiDevice;
    private View refresh;
    private View noDevicesText;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View toReturn = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_ap_client_list, null);

        setHasOptionsMenu(true);

        clientsList = toReturn.findViewById(R.id.clients_list);
        refresh = toReturn.findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the selection and redrawing removes the highlight, and the event below
                // reports this page with false, where a tap on a client reports true.
                refresh.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.refresh));
                refresh.animate();
                selectedWiFiDevice = null;
                adapter.notifyDataSetChanged();

                HotspotApplication.getInstance().getBus().post(new ConfigNavigationEvent(ConfigActivity.PAGE.AP_CLIENT_SELECTION, false));

                updateClientsList();
            }
        });

        noDevicesText = toReturn.findViewById(R.id.no_devices_info);

        wifiApManager = new WifiApManager(getActivity());

        clientsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows built by getView always carry a FeedViewHolder tag, so only those rows
                // react to a tap.
                APClientsAdapter.FeedViewHolder feedViewHolder = (APClientsAdapter.FeedViewHolder) view.getTag();
                if (feedViewHolder != null) {
                    // The position indexes the adapter installed by the latest poll, so the device
                    // is the one shown in that row.
                    selectedWiFiDevice = adapter.getItem(position);

                    HeadUnitRepo headUnitRepo = new HeadUnitRepo(getActivity());
                    HeadUnit toPersist = headUnitRepo.getActiveHeadUnit();
                    // With no active head unit nothing is saved and no event is posted, but the
                    // selection stays set until the list is next redrawn.
                    if (toPersist != null) {
                        toPersist.setMacWiFi(selectedWiFiDevice.getHWAddr());
                        toPersist.setWifiConnected(HeadUnit.ConnectionStatus.CONNECTED.ordinal());

                        // Before Oreo the SSID and key are read from the hotspot configuration,
                        // and the stored password is null for an open hotspot; from Oreo on, fixed
                        // placeholder text is stored for both.
                        if (!Utils.isVersionOreo()) {
                            toPersist.setLastPassword(Utils.isHotspotOpen(getActivity())
                                    ? null
                                    : wifiApManager.getWifiApConfiguration().preSharedKey);
                            toPersist.setLastSSID(wifiApManager.getWifiApConfiguration().SSID);
                        } else {
                            toPersist.setLastPassword("Not Known");
                            toPersist.setLastSSID("Not Known");
                        }

                        // The record is saved before the event that reports the step as done is
                        // posted.
                        headUnitRepo.save(toPersist, getActivity());
                        adapter.notifyDataSetChanged();

                        HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.AP_CLIENT_SELECTION, true));
                    }
                }
            }
        });

        toReturn.findViewById(R.id.label_check_mac_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A help dialog whose buttons both just close it.
                BrandDialog.showConfirmationDialog(getActivity(), R.string.check_mac_title, R.string.check_mac_tutorial, android.R.string.ok, new MyDialogCallbackButtons() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.cancel();
                    }

                    @Override
                    public void onNegative(Dialog dialog) {
                        dialog.cancel();
                    }
                });
            }
        });


        return toReturn;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, the selection is reset and polling restarts. Hiding
        // the page stops polling. Before the view exists, onStart starts it.
        if (isVisibleToUser && refresh != null) {
            LogDao.add(getActivity(), AppLog.LOGTYPE.USER_INTERACTION, AppLog.USER_CONFIG_PAGE4);
            refresh.setEnabled(true);
            selectedWiFiDevice = null;
            updateClientsList();
        } else {
            if (clientsListChecker != null) {
                clientsListChecker.cancel(true);
            }
        }
    }

    private void updateClientsList() {
        // The no-devices hint stays hidden until the first poll result decides whether to show it.
        noDevicesText.setVisibility(View.GONE);
        if (clientsListChecker != null) {
            clientsListChecker.cancel(true);
        }
        clientsListChecker = new ClientsCheckerTask();
        clientsListChecker.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh.setEnabled(true);
        // Only a task that was cancelled, for example by onStop, is restarted. A task that ended
        // because it found a client is not restarted. A page made visible before its view
        // existed starts its first one here.
        if (clientsListChecker != null ? clientsListChecker.isCancelled() : getUserVisibleHint()) {
            clientsListChecker = new ClientsCheckerTask();
            clientsListChecker.execute();
        }
    }

    @Override
    public void onStop() {
        if (clientsListChecker != null) {
            clientsListChecker.cancel(true);
        }
        super.onStop();
    }

    /**
     * Disables refresh before it starts, polls in doInBackground, and enables refresh again
     * whether it ends normally or through cancellation.
     */
    class ClientsCheckerTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each new task starts at false; the loop stops after the first non-empty scan.
         */
        boolean clientsDiscovered = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refresh.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Poll the access point once a second until a client shows up or the task is cancelled
            while (!clientsDiscovered && !isCancelled()) {
                // The scan runs synchronously on the background thread; only the view updates are
                // posted to the UI thread.
                final ArrayList<ClientScanResult> clients = wifiApManager.getClientListSync();
                clientsDiscovered = clients.size() > 0;
                Activity activity = getActivity();
                // getActivity returns null once the fragment is detached; that round's result is
                // then dropped, but polling continues.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noDevicesText.setVisibility(clientsDiscovered ? View.GONE : View.VISIBLE);

                            // Each round builds a new adapter around new scan objects. Because
                            // rows compare hardware addresses rather than object identity, the
                            // highlight survives the replacement.
                            adapter = new APClientsAdapter(clients);
                            clientsList.setAdapter(adapter);
                        }
                    });
                }
                try {
                    // cancel(true) interrupts this thread, so a cancelled task leaves the sleep
                    // early through the catch, and the loop condition then ends it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            refresh.setEnabled(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            refresh.setEnabled(true);
        }
    }

    class APClientsAdapter extends BaseAdapter {

        List<ClientScanResult> elements;

        public APClientsAdapter(List<ClientScanResult> list) {
            elements = list;
        }

        @Override
        public int getCount() {
            // Counts the latest scan's clients; with an empty scan the list shows no rows and the
            // task keeps polling.
            return elements.size();
        }

        @Override
        public ClientScanResult getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they are not stable across the per-second adapter
            // replacements.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            FeedViewHolder feedViewHolder;

            // A recycled row already holds its FeedViewHolder in its tag, so the child views are
            // looked up only when a row is first inflated.
            if (convertView == null) {
                feedViewHolder = new FeedViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_bluetooth, null);
                feedViewHolder.name = convertView.findViewById(R.id.name);
                feedViewHolder.checkbox = convertView.findViewById(R.id.success_indicator);
                convertView.setTag(feedViewHolder);
            } else {
                feedViewHolder = (FeedViewHolder) convertView.getTag();
            }

            ClientScanResult scanResult = getItem(position);

            // The selected row gets the accent colour and a visible indicator. Other rows use
            // INVISIBLE rather than GONE, so they keep the indicator's space and stay aligned.
            if (selectedWiFiDevice != null && selectedWiFiDevice.getHWAddr().equals(scanResult.getHWAddr())) {
                feedViewHolder.name.setTextColor(getResources().getColor(R.color.hyundai_accent));
                feedViewHolder.checkbox.setVisibility(View.VISIBLE);
            } else {
                feedViewHolder.name.setTextColor(getResources().getColor(R.color.dark_gray));
                feedViewHolder.checkbox.setVisibility(View.INVISIBLE);
            }
            // The hardware address is the only text a row shows, upper-cased for display.
            feedViewHolder.name.setText(scanResult.getHWAddr().toUpperCase());

            return convertView;
        }


        class FeedViewHolder {
            TextView name;
            View checkbox;
        }

    }
}
