package com.fenvitor.beaglepro.listener;

import com.fenvitor.beaglepro.greendao.Beagle;

/**
 * Told which device is selected in the device list (null when there is none).
 */
public interface DeviceListener {
    void onDeviceChanged(Beagle beagle);
}
