package com.welvara.hotspot.background.wifi;

/**
 * One client of the hotspot, as the kernel's ARP table lists it.
 */
public class ClientScanResult {

    private final String hwAddr;

    public ClientScanResult(String hwAddr) {
        this.hwAddr = hwAddr;
    }

    public String getHWAddr() {
        return hwAddr;
    }
}
