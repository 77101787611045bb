package com.fenvitor.beaglepro.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.fenvitor.beaglepro.ble.BleHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * The tag's GATT protocol. Commands go to UUID_S_EXTRA_C as {op, arg}; the tag answers each on
 * UUID_S_EXTRA_C_NOTIFY: mode, tether beep and find light with the same two bytes, unbind with {OP_UNBIND},
 * a bind request with {OP_BIND, BIND_*}, and a short button press with {OP_PRESS}.
 */
public class BluetoothUtils {
    private static final String TAG = "BluetoothUtils";

    // 标准服务：立即报警、设备信息、电量
    public static final UUID UUID_S_IMMEDIATE = uuid(0x1802);
    public static final UUID UUID_S_IMMEDIATE_C_ALERT = uuid(0x2A06);
    public static final UUID UUID_S_DEVICEINFO = uuid(0x180A);
    public static final UUID UUID_S_DEVICEINFO_C_FIRMWARE = uuid(0x2A26);
    public static final UUID UUID_S_BATTERY = uuid(0x180F);
    public static final UUID UUID_S_BATTERY_C_LEVEL = uuid(0x2A19);
    public static final UUID UUID_D_CCC = uuid(0x2902);
    // 自定义服务
    public static final UUID UUID_S_EXTRA = uuid(0xFFF0);
    public static final UUID UUID_S_EXTRA_C = uuid(0xFFF1);
    public static final UUID UUID_S_EXTRA_C_UNBIND = uuid(0xFFF2);
    public static final UUID UUID_S_EXTRA_C_RENAME = uuid(0xFFF3);
    public static final UUID UUID_S_EXTRA_C_NOTIFY = uuid(0xFFF4);

    public static final byte OP_BIND = 1, OP_MODE = 2, OP_TETHER_BEEP = 3, OP_FIND_LIGHT = 4, OP_UNBIND = 5, OP_PRESS = 6;
    public static final byte BIND_OK = 0, BIND_EXIST = 1, BIND_FAIL = 2;

    public static final byte[] VALUE_IMMEDIATE_OFF = {0};
    public static final byte[] VALUE_IMMEDIATE_ON = {2};
    public static final byte[] VALUE_MODE_THETHER = {OP_MODE, 0};
    public static final byte[] VALUE_MODE_FIND = {OP_MODE, 1};
    public static final byte[] VALUE_TETHER_BEEP_OFF = {OP_TETHER_BEEP, 0};
    public static final byte[] VALUE_TETHER_BEEP_ON = {OP_TETHER_BEEP, 1};
    public static final byte[] VALUE_FIND_LIGHT_OFF = {OP_FIND_LIGHT, 0};
    public static final byte[] VALUE_FIND_LIGHT_ON = {OP_FIND_LIGHT, 1};
    public static final byte[] VALUE_UNBIND = {OP_UNBIND};

    private static UUID uuid(int id) {
        return UUID.fromString(String.format(Locale.US, "0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * {OP_BIND} followed by the phone's id (UTF-8, cut to 19 bytes so the write fits one 20-byte packet).
     */
    public static byte[] bindRequest(String phoneId) {
        byte[] id = phoneId.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[1 + Math.min(id.length, 19)];
        value[0] = OP_BIND;
        System.arraycopy(id, 0, value, 1, value.length - 1);
        return value;
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    /**
     * Writes value to the tag's characteristic; does nothing while the tag is not connected.
     */
    public static void sendValueToBle(String mac, UUID service, UUID characteristic, byte[] value) {
        BluetoothGatt gatt = BleHelper.getBluetoothGatt(mac);
        BluetoothGattCharacteristic c = find(gatt, service, characteristic);
        LogUtil.d(TAG, "写入 " + mac + " " + characteristic + ": " + Arrays.toString(value));
        if (c != null) {
            c.setValue(value);
            gatt.writeCharacteristic(c);
        }
    }

    public static void readCharacteristic(String mac, UUID service, UUID characteristic) {
        BluetoothGatt gatt = BleHelper.getBluetoothGatt(mac);
        BluetoothGattCharacteristic c = find(gatt, service, characteristic);
        if (c != null) {
            gatt.readCharacteristic(c);
        }
    }

    public static void readRemoteRssi(String mac) {
        BluetoothGatt gatt = BleHelper.getBluetoothGatt(mac);
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }
}
