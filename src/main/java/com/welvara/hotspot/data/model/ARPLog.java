/*
 * Records one snapshot of the clients connected to the hotspot. The list-based constructor stores
 * the current time, the client count and the clients' hardware addresses joined by "; ".
 */
package com.welvara.hotspot.data.model;

import com.welvara.hotspot.background.wifi.ClientScanResult;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import org.joda.time.DateTime;

@DatabaseTable
public class ARPLog {

    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    String timestamp;
    @DatabaseField
    int devicesCount;
    @DatabaseField
    String devicesAddresses;

    /**
     * ORMLite needs this no-argument constructor to instantiate rows it reads back.
     */
    public ARPLog(){ }

    /**
     * The list must not be null; for clients with addresses A, B and C the stored text is "A; B;
     * C" with count 3, and an empty list gives "" with count 0.
     */
    public ARPLog(ArrayList<ClientScanResult> devices) {
        timestamp = DateTime.now().toString();
        devicesCount = devices.size();
        StringBuilder macs = new StringBuilder();
        if (devicesCount > 0){
            macs.append(devices.get(0).getHWAddr());
            if (devicesCount > 1){
                for (int i = 1; i < devicesCount; i++) {
                    macs.append(String.format("; %s", devices.get(i).getHWAddr()));
                }
            }
        }
        devicesAddresses = macs.toString();
    }

    @Override
    public String toString() {
        return String.format("%s: Connected clients: %d (%s)", timestamp, devicesCount, devicesAddresses);
    }
}
