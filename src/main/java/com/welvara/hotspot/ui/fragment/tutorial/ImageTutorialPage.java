/*
 * Renders one tutorial page from its arguments: an image, an optional overlay at a given position,
 * and a help text resource. The text is chosen in onStart, so it is rebuilt every time the page
 * starts. Two text resources get special handling. When Utils.isVersionOreo() is false, they show
 * the hotspot's SSID or password. When it is true, they show a button that opens the system
 * hotspot settings through a chain of fallback intents. When the page carrying tutorial_bt_5
 * becomes visible during first configuration, setUserVisibleHint posts a navigation event.
 */
package com.welvara.hotspot.ui.fragment.tutorial;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvara.hotspot.HotspotApplication;
import com.welvara.hotspot.R;
import com.welvara.hotspot.background.wifi.WifiApManager;
import com.welvara.hotspot.helper.PreferencesHelper;
import com.welvara.hotspot.ui.activity.ConfigActivity;
import com.welvara.hotspot.ui.event.ConfigNavigationEvent;
import com.welvara.hotspot.ui.view.AutoResizeFontTextView;
import com.welvara.hotspot.ui.view.OverlayRelativeLayout;
import com.welvara.hotspot.utils.Utils;

public class ImageTutorialPage extends Fragment {
    /**
     * Argument keys, each optional. The splash pager adapter writes them when it builds a page.
     */
    public static final String EXTRA_IMAGE_RESOURCE = "EXTRA_IMAGE_RESOURCE";
    public static final String EXTRA_OVERLAY_POSX = "EXTRA_OVERLAY_POSX";
    public static final String EXTRA_OVERLAY_POSY = "EXTRA_OVERLAY_POSY";
    public static final String EXTRA_TEXT_RESOURCE = "EXTRA_TEXT_RESOURCE";

    /**
     * Settings component class names, tried in this order by launchHotspotSettings after the first
     * attempt throws.
     */
    public static final String HOTSPOT_SETTINGS_CLASS1 = "com.android.settings.Settings$TetherWifiSettingsActivity";
    public static final String HOTSPOT_SETTINGS_CLASS2 = "com.android.settings.Settings$WifiApSettingsActivity";
    public static final String HOTSPOT_SETTINGS_CLASSDEFAULT = "com.android.settings.TetherSettings";
    public static final String SETTINGS_PACKAGE = "com.android.settings";
    /**
     * Used as the intent action string in the first launch attempt, not as a component name.
     */
    public static final String COMMON_APN_SETTINGS = "com.android.settings.wifi.tether";

    WifiApManager apManager;
    AutoResizeFontTextView helpText;
    AutoResizeFontTextView settingsButton;
    /**
     * Text resource id from the arguments, read again by onStart and setUserVisibleHint. It stays
     * 0 when no text was given.
     */
    int resId;

    View buttonSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image_tutorial, null);

        apManager = new WifiApManager(getActivity());

        settingsButton = v.findViewById(R.id.settings_button);
        buttonSettings = v.findViewById(R.id.openButton);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchHotspotSettings();
            }
        });

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(EXTRA_IMAGE_RESOURCE)) {
                ((ImageView) v.findViewById(R.id.page_image)).setImageResource(arguments.getInt(EXTRA_IMAGE_RESOURCE));
            }
            // The overlay is shown only when both coordinates are present. The adapter writes both
            // or neither.
            if (arguments.containsKey(EXTRA_OVERLAY_POSX) && arguments.containsKey(EXTRA_OVERLAY_POSY)) {
                OverlayRelativeLayout overlayRelativeLayout = v.findViewById(R.id.overlay_layout);
                overlayRelativeLayout.setOverlayVisibility(true);
                overlayRelativeLayout.setPosition(arguments.getFloat(EXTRA_OVERLAY_POSX), arguments.getFloat(EXTRA_OVERLAY_POSY));
            }
            if (arguments.containsKey(EXTRA_TEXT_RESOURCE)) {
                resId = arguments.getInt(EXTRA_TEXT_RESOURCE);
                // helpText is assigned only when a text resource exists. Without one, onStart
                // skips all text handling, and the layout's own text stays.
                helpText = v.findViewById(R.id.page_text);


            }
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (helpText != null) {
            switch(resId) {
                // On the non-Oreo branch, a line break and the SSID are passed as the value
                // argument to Utils.getSpannableWithBoldValue. The Oreo branch passes an empty
                // value and shows both settings views instead.
                case R.string.tutorial_ap_5:
                    if (Utils.isVersionOreo()) {
                        helpText.setText(Utils.getSpannableWithBoldValue(getActivity(),
                                getString(R.string.tutorial_ap_5_oreo) + " " +
                                        getString(R.string.msg_tutorial_5_oreo1), ""));
                        settingsButton.setVisibility(View.VISIBLE);
                        buttonSettings.setVisibility(View.VISIBLE);
                    } else {
                        helpText.setText(Utils.getSpannableWithBoldValue(getActivity(), getString(resId),
                                "\n" + apManager.getWifiApConfiguration().SSID));
                        settingsButton.setVisibility(View.GONE);
                        buttonSettings.setVisibility(View.GONE);
                    }
                    break;
                // Works like the case above, but the value is the pre-shared key. An open hotspot
                // shows a fixed no-password description instead.
                case R.string.tutorial_ap_6:
                    if (Utils.isVersionOreo()) {
                        helpText.setText(Utils.getSpannableWithBoldValue(getActivity(),
                                getString(R.string.tutorial_ap_6_oreo) + "\n" +
                                        getString(R.string.msg_tutorial_5_oreo2), ""));
                        settingsButton.setVisibility(View.VISIBLE);
                        buttonSettings.setVisibility(View.VISIBLE);
                    } else {
                        settingsButton.setVisibility(View.GONE);
                        buttonSettings.setVisibility(View.GONE);
                        // If the open-hotspot check throws, disabled stays false and the password
                        // text is shown.
                        boolean disabled = false;
                        try {
                            disabled = Utils.isHotspotOpen(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (disabled) {
                            helpText.setText(R.string.no_password_needed_desc);
                        } else {
                            helpText.setText(Utils.getSpannableWithBoldValue(getActivity(), getString(resId),
                                    "\n" + apManager.getWifiApConfiguration().preSharedKey));
                        }
                    }
                    break;
                default:
                    helpText.setText(resId);
                    break;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentActivity activity = getActivity();
        // Before onCreateView has read the arguments, resId is still 0, so a hint that arrives
        // early posts nothing. Hiding the page never posts.
        if (activity != null && PreferencesHelper.isFirstConfiguration(activity)) {
            if (resId == R.string.tutorial_bt_5) {
                if (isVisibleToUser) {
                    HotspotApplication.getInstance().post(new ConfigNavigationEvent(ConfigActivity.PAGE.BLUETOOTH_ENABLED_SPLASH, true));
                }
            }
        }
    }

    /**
     * Tries intents in order and moves to the next one only when startActivityForResult throws,
     * for example when nothing handles the intent. The last fallback is not caught, so its
     * exception leaves this method. Every attempt uses request code 12.
     */
    private void launchHotspotSettings() {
        try {
            // A brand check picks an explicit component intent for one brand. Every other brand
            // uses COMMON_APN_SETTINGS as the action.
            if (Build.BRAND.toLowerCase().equals("lge")) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.setComponent(new ComponentName("android.settings.TETHER_SETTINGS_EXTERNAL", "/.activity.TetherSettingsActivity"));
                startActivityForResult(intent, 12);
            } else {
                Intent intent = new Intent(COMMON_APN_SETTINGS);
                startActivityForResult(intent, 12);
            }
        } catch (Exception e) {
            // Each fallback builds a fresh ACTION_MAIN intent with an explicit component in the
            // settings package.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            try {
                intent.setComponent(new ComponentName(SETTINGS_PACKAGE, HOTSPOT_SETTINGS_CLASS1));
                startActivityForResult(intent, 12);
            } catch (Exception e1) {
                try {
                    intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.setComponent(new ComponentName(SETTINGS_PACKAGE, HOTSPOT_SETTINGS_CLASS2));
                    startActivityForResult(intent, 12);
                } catch (Exception e2) {
                    intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.setComponent(new ComponentName(SETTINGS_PACKAGE, HOTSPOT_SETTINGS_CLASSDEFAULT));
                    startActivityForResult(intent, 12);
                }
            }
        }
    }

}
