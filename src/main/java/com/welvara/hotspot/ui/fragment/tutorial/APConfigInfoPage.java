/*
 * Shows the device hotspot's network name and password, or a settings message in their place.
 * Views are looked up in onCreateView and filled in each onStart, so the values are read again
 * every time the page starts. When Utils.isVersionOreo() is true, the name label and both password
 * views are hidden and a text block is shown. That block gets a no-hotspot message only until
 * PreferencesHelper reports that the initial check has passed.
 */
package com.welvara.hotspot.ui.fragment.tutorial;

import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.hotspot.R;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.view.AutoResizeFontTextView;
import com.welvara.hotspot.ui.view.FontTextView;
import com.welvara.hotspot.utils.Utils;

public class APConfigInfoPage extends Fragment {

    WifiApManager apManager;

    FontTextView networkName;
    FontTextView networkPass;
    FontTextView labelNetworkName;
    FontTextView networkPassLabel;

    AutoResizeFontTextView settingsText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ap_config_page, null);
        apManager = new WifiApManager(getActivity());
        networkName = v.findViewById(R.id.network_name);
        networkPass = v.findViewById(R.id.network_pass);
        labelNetworkName = v.findViewById(R.id.label_network_name);
        networkPassLabel = v.findViewById(R.id.label_network_pass);
        settingsText = v.findViewById(R.id.settings_text);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Utils.isVersionOreo()) {
            labelNetworkName.setVisibility(View.GONE);
            networkPass.setVisibility(View.GONE);
            networkPassLabel.setVisibility(View.GONE);
            settingsText.setVisibility(View.VISIBLE);

            if(!PreferencesHelper.isInitialCheckPassed(getActivity())) {
                settingsText.setText(getString(R.string.wifi_msg_oreo_no_ap));
            }
        } else {

            WifiConfiguration wifiConfiguration = apManager.getWifiApConfiguration();
            // Any exception while reading the SSID is printed, and the name view keeps its current
            // text.
            try {
                networkName.setText(wifiConfiguration.SSID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the open-hotspot check throws, disabled stays false and the password branch is
            // used.
            boolean disabled = false;
            try {
                disabled = Utils.isHotspotOpen(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (disabled) {
                // With no password, the label carries the no-password text and the value view is
                // hidden.
                networkPassLabel.setText(R.string.no_password_needed);
                networkPass.setVisibility(View.GONE);
            } else {
                networkPassLabel.setText(R.string.fragment_wifi_ap_config_password);
                networkPass.setVisibility(View.VISIBLE);
                networkPass.setText(wifiConfiguration.preSharedKey);
            }
        }
    }

}
