/*
 * Reacts to phone Bluetooth state broadcasts by logging the intent and every extra. When the
 * adapter reports STATE_ON, it loads all saved Beagle records from the greenDAO session and asks
 * BleHelper to connect to each one by MAC address. The turning-on, turning-off and off states are
 * only logged.
 */
package com.fenvitor.beaglepro.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.util.LogUtil;

import java.util.List;
import java.util.Set;

/**
 * 广播监听手机蓝牙开关状态
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.w(TAG, intent.toString());
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // getExtras returns null for an intent without extras, and in that case the dump is
        // skipped.
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                LogUtil.d(TAG, key + "  :  " + bundle.get(key));
            }
        }

        if (TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing state extra yields BluetoothAdapter.ERROR, which matches no case, so
            // nothing happens.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {

                case BluetoothAdapter.STATE_TURNING_ON:
                    LogUtil.d(TAG, "STATE_TURNING_ON 手机蓝牙正在开启");
                    break;
                case BluetoothAdapter.STATE_ON:
                    LogUtil.d(TAG, "STATE_ON 手机蓝牙开启完毕。开始连接所有设备!");

                    // Every stored device is reconnected whatever its last state was, and an empty
                    // table means no connect calls.
                    List<Beagle> beagles = App.getInstance().getDaoSession().getBeagleDao().loadAll();

                    for (Beagle beagle : beagles) {
                        LogUtil.i(TAG, "连接设备: " + beagle.getMac());
                        BleHelper.connect(beagle.getMac());
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    LogUtil.d(TAG, "STATE_TURNING_OFF 手机蓝牙正在关闭");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    LogUtil.d(TAG, "STATE_OFF 手机蓝牙关闭");
                    break;
            }
        }
    }
}
