/*
 * Carries a tag's MAC and the battery level that BleHelper read as an unsigned byte from the level
 * characteristic to EventBus subscribers.
 */
package com.fenvitor.beaglepro.event;

/**
 * Battery level (percent) read from a device.
 */
public class BatteryEvent {

    private String mac;
    private int level;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
