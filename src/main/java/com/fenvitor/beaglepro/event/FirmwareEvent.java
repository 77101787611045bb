/*
 * Carries a tag's MAC and the firmware characteristic's value, which BleHelper reads as a string
 * from offset 0, to EventBus subscribers.
 */
package com.fenvitor.beaglepro.event;

/**
 * Firmware version string read from a device.
 */
public class FirmwareEvent {

    private String mac;
    private String version;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
