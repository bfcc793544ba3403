/*
 * A row in table "btdeviceslog" holding one Bluetooth device address under a generated id; AppLog
 * reads all of these rows to list the stored addresses.
 */
package com.welvara.hotspot.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "btdeviceslog")
public class ConnectedBtDevice {

    @DatabaseField(generatedId = true ) private int id ;
    @DatabaseField private String mac;

    public ConnectedBtDevice() {}

    public ConnectedBtDevice(String mac) {
        this.mac = mac;
    }

    public int getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

}
