/*
 * A persisted, serializable record of a configured head unit. It holds the unit's name, its
 * Bluetooth and WiFi addresses, the last hotspot credentials, manual and active flags, and two
 * connection states stored as ConnectionStatus ordinals. The connection accessors are synchronized
 * on the instance, so updates and reads from different threads are serialized. isPasswordValid
 * checks the stored password against a WifiConfiguration.
 */
package com.welvara.hotspot.data.model;

import android.net.wifi.WifiConfiguration;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class HeadUnit implements java.io.Serializable {
    @DatabaseField(generatedId = true ) private int id ;
    @DatabaseField private String name;

    @DatabaseField private String macBt;
    @DatabaseField private String macWiFi;
    @DatabaseField private String lastSSID;
    @DatabaseField private String lastPassword;

    @DatabaseField private boolean isManual;
    @DatabaseField private boolean isActive;

    /**
     * Holds a ConnectionStatus ordinal (0 CONNECTED, 1 DISCONNECTED); the int default of 0 means a
     * new unit reads as CONNECTED until a setter runs.
     */
    @DatabaseField private int isWifiConnected;
    @DatabaseField private int isBtConnected;

    public int getId() {
        return id;
    }

    public String getMacBt() {
        return macBt;
    }

    public void setMacBt(String macBt) {
        this.macBt = macBt;
    }

    public String getMacWiFi() {
        return macWiFi;
    }

    public void setMacWiFi(String macWiFi) {
        this.macWiFi = macWiFi;
    }

    public String getLastSSID() {
        return lastSSID;
    }

    public void setLastSSID(String lastSSID) {
        this.lastSSID = lastSSID;
    }

    public String getLastPassword() {
        // Null is returned as "", so isPasswordValid can call equals and length without a null
        // check.
        return lastPassword == null ? "" : lastPassword;
    }

    public void setLastPassword(String lastPassword) {
        this.lastPassword = lastPassword;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        this.isManual = manual;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * If the config carries a pre-shared key and key-management bit 0
     * (WifiConfiguration.KeyMgmt.NONE) is clear, the result is plain string equality; otherwise it
     * is valid only when no password is stored. For example, a config with a null key and stored
     * password "abc" yields false.
     */
    public boolean isPasswordValid(WifiConfiguration config){
        if ((config.preSharedKey != null) && !config.allowedKeyManagement.get(0))
            return config.preSharedKey.equals(getLastPassword());

        if (getLastPassword().length() == 0)
            return true;
        else
            return false;
    }

    public synchronized ConnectionStatus getBtConnectionState () { return ConnectionStatus.values()[isBtConnected];}

    /**
     * Takes a raw int; any value outside 0..1 makes getBtConnectionState throw
     * ArrayIndexOutOfBoundsException, and the same holds for setWifiConnected with
     * getApConnectionState.
     */
    public synchronized void setBtConnected(int isConnected){
        isBtConnected = isConnected;
    }

    public synchronized ConnectionStatus getApConnectionState () { return ConnectionStatus.values()[isWifiConnected];}

    public synchronized boolean isWifiConnected() {
        return isWifiConnected == ConnectionStatus.CONNECTED.ordinal();
    }

    public synchronized boolean isBtConnected() {
        return isBtConnected == ConnectionStatus.CONNECTED.ordinal();
    }

    public synchronized void setWifiConnected(int isConnected){
        isWifiConnected = isConnected;
    }

    /**
     * The values are persisted by position, so adding or reordering constants changes how stored
     * rows read back.
     */
    public enum ConnectionStatus {
        CONNECTED,
        DISCONNECTED,
    }

}
