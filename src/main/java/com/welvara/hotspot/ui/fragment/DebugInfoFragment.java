/*
 * Shows diagnostic details for the active head unit and the app: its Bluetooth and Wi-Fi MAC
 * addresses, the hotspot SSID and passphrase, and the app's version name and code. Views are
 * looked up once in onCreateView, and onStart fills them each time the fragment becomes visible,
 * reading the active head unit from HeadUnitRepo. When there is no active head unit, nothing is
 * filled in, including the version fields.
 */
package com.welvara.hotspot.ui.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvara.hotspot.R;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.data.model.HeadUnit;
import com.welvara.hotspot.data.repo.HeadUnitRepo;
import com.welvara.hotspot.ui.view.FontTextView;
import com.welvara.hotspot.utils.Utils;

public class DebugInfoFragment extends BaseFragment {

    private FontTextView btMacAddress;
    private FontTextView wifiMacAddress;
    private FontTextView apSSID;
    private FontTextView apPass;
    private FontTextView versionName;
    private FontTextView versionCode;
    private WifiApManager apManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_info, null);
        // The manager is created here and used later in onStart, so onCreateView has to run first.
        apManager = new WifiApManager(getActivity());
        btMacAddress = view.findViewById(R.id.bt_mac_address);
        wifiMacAddress = view.findViewById(R.id.wifi_mac_address);
        apSSID = view.findViewById(R.id.ap_ssid);
        apPass = view.findViewById(R.id.ap_pass);

        versionName = view.findViewById(R.id.version_name);
        versionCode = view.findViewById(R.id.version_code);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        HeadUnitRepo headUnitRepo = new HeadUnitRepo(getActivity());
        HeadUnit headUnit = headUnitRepo.getActiveHeadUnit();
        if (headUnit != null) {
            btMacAddress.setText(headUnit.getMacBt().toUpperCase());
            // The Wi-Fi MAC can be null, in which case the field keeps whatever text it already
            // had.
            if (headUnit.getMacWiFi() != null) {
                wifiMacAddress.setText(headUnit.getMacWiFi().toUpperCase());
            }
            // When Utils.isVersionOreo() reports true, the hotspot configuration is not read
            // through apManager and placeholders are shown instead.
            if(Utils.isVersionOreo()){
                apSSID.setText("Not Known");
                apPass.setText("Not Known");
            } else {
                apSSID.setText(apManager.getWifiApConfiguration().SSID);
                // An open hotspot has no passphrase, so an empty string is shown instead of the
                // configured key.
                String apPassValue = Utils.isHotspotOpen(getActivity()) ? "" : apManager.getWifiApConfiguration().preSharedKey;

                apPass.setText(apPassValue);
            }

            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName.setText(packageInfo.versionName);
                versionCode.setText(Integer.toString(packageInfo.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                //should never happen
            }

        }
    }
}
