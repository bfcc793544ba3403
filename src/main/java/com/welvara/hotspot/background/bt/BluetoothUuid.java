/*
 * Checks whether a device's advertised service UUIDs include every service a head unit needs.
 */
package com.welvara.hotspot.background.bt;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.List;

/**
 * The Bluetooth services a head unit must offer for this link.
 */
public class BluetoothUuid {

    public static final ParcelUuid HANDSFREE = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid AUDIO_SINK = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");

    private static final ParcelUuid[] HU_UUIDS = {HANDSFREE, AUDIO_SINK};

    /**
     * Null gives false. Extra or repeated UUIDs do not matter, only that each entry of HU_UUIDS
     * appears, so a list holding Hands-Free alone gives false.
     */
    public static boolean allHUuuidsSupported(ParcelUuid[] uuids) {
        if (uuids == null) {
            return false;
        }
        List<ParcelUuid> supported = Arrays.asList(uuids);
        for (ParcelUuid required : HU_UUIDS) {
            if (!supported.contains(required)) {
                return false;
            }
        }
        return true;
    }
}
