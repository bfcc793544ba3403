/*
 * Reports which runtime permissions the app still lacks and whether it may write system settings.
 * It also checks whether the running API level is below the app's limit. Both missing-permission
 * queries filter their fixed lists through checkSelfPermission.
 */
package com.welvara.hotspot.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {

    /**
     * The first API level the app is not built and tested against.
     */
    public static final int MAX_SDK_VERSION = 36;

    /**
     * Bluetooth discovery finds no device without location.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Storage is only needed for the log dump.
     */
    private static final String[] OPTIONAL_PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean isBelowMaxSdkVersion() {
        // API level 35 gives true, and 36 or later gives false.
        return Build.VERSION.SDK_INT < MAX_SDK_VERSION;
    }

    public static String[] getMissingRequiredPermissions(Context context) {
        // Starts from a new list, so only required permissions can appear in the result.
        return getMissing(context, REQUIRED_PERMISSIONS, new ArrayList<String>());
    }

    public static String[] getAllMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        // The array returned here is discarded; what matters is what this call adds to the shared
        // list. If both permissions are missing, the next line returns location, then storage.
        getMissing(context, REQUIRED_PERMISSIONS, missing);
        return getMissing(context, OPTIONAL_PERMISSIONS, missing);
    }

    public static boolean canWriteSettings(Context context) {
        // Below Marshmallow the app counts as allowed; from Marshmallow on, the user must allow it
        // separately in settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    private static String[] getMissing(Context context, String[] permissions, List<String> missing) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Gives an empty array when every permission is granted.
        return missing.toArray(new String[missing.size()]);
    }
}
