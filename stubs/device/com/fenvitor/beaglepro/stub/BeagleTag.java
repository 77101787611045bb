// Stand-in for the key-finder tag, a BLE device that these machines lack: plays it under Robolectric's Bluetooth
// shadows with the GATT protocol of util.BluetoothUtils (advertising, bind, commands, battery, firmware, RSSI,
// button, alert, rename, going out of range). Like a real device it answers later, on the main looper: idle the
// main looper to let the tag answer.
package com.fenvitor.beaglepro.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.fenvitor.beaglepro.util.BluetoothUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The public fields hold the tag's state and may be set at any time, but the battery level and
 * firmware text are copied into characteristics when a connection opens, so new values reach the
 * app only on its next connection.
 */
public class BeagleTag {
    public final String address;
    public final BluetoothDevice device;
    public String name;
    /** The phone id it is bound to (null: free; another id: the bind answer is "already bound"). */
    public String owner;
    public boolean failBind;
    /** When set, the tag takes writes but confirms nothing. */
    public boolean mute;
    public int mode, battery = 80, rssi = -55;
    public boolean tetherBeep = true, findLight = true, ringing, inRange = true;
    public String firmware = "Application version 1.0";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean linked;

    public BeagleTag(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** 02 01 06 | FF A5 5A + address | FF address | 09 name. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(address.substring(3 * i, 3 * i + 2), 16);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.writeBytes(new byte[]{2, 0x01, 0x06, 9, (byte) 0xFF, (byte) 0xA5, 0x5A});
        out.writeBytes(mac);
        out.writeBytes(new byte[]{7, (byte) 0xFF});
        out.writeBytes(mac);
        out.writeBytes(new byte[]{(byte) (n.length + 1), 0x09});
        out.writeBytes(n);
        return out.toByteArray();
    }

    /** Delivers its advertisement to every running LE scan when in range. */
    public void advertise() {
        if (!inRange) return;
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(device, rssi, scanRecord());
        }
    }

    public boolean isConnected() {
        return linked;
    }

    public void pressButton() {
        ringing = false;
        reply(new byte[]{BluetoothUtils.OP_PRESS});
    }

    public void setRssi(int value) {
        rssi = value;
        if (gatt != null) shadowOf(gatt).setRssi(value);
    }

    /** Drops the link (the app sees a disconnection) and refuses connections until inRange is set again. */
    public void goOutOfRange() {
        inRange = false;
        if (linked) shadowOf(gatt).notifyDisconnection(address);
    }

    // Runs inside the app's connectGatt: builds the tag's services and answers the connection later.
    private void onNewGatt(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Link());
        shadowOf(g).setRssi(rssi);
        BluetoothGattService extra = service(BluetoothUtils.UUID_S_EXTRA);
        characteristic(extra, BluetoothUtils.UUID_S_EXTRA_C, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        characteristic(extra, BluetoothUtils.UUID_S_EXTRA_C_UNBIND, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        characteristic(extra, BluetoothUtils.UUID_S_EXTRA_C_RENAME, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        notify = characteristic(extra, BluetoothUtils.UUID_S_EXTRA_C_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothUtils.UUID_D_CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(g).allowCharacteristicNotification(notify);
        characteristic(service(BluetoothUtils.UUID_S_IMMEDIATE), BluetoothUtils.UUID_S_IMMEDIATE_C_ALERT,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        characteristic(service(BluetoothUtils.UUID_S_BATTERY), BluetoothUtils.UUID_S_BATTERY_C_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) battery});
        characteristic(service(BluetoothUtils.UUID_S_DEVICEINFO), BluetoothUtils.UUID_S_DEVICEINFO_C_FIRMWARE,
                BluetoothGattCharacteristic.PROPERTY_READ, firmware.getBytes(StandardCharsets.UTF_8));
        handler.post(() -> {
            if (shadowOf(g).isClosed() || g != gatt) return;
            if (inRange) {
                setLinked(true);
                shadowOf(g).notifyConnection(address);
            } else {
                app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(gatt).addDiscoverableService(s);
        return s;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.setValue(value);
        s.addCharacteristic(c);
        return c;
    }

    private void onWrite(BluetoothGattCharacteristic c) {
        byte[] v = c.getValue();
        UUID uuid = c.getUuid();
        if (uuid.equals(BluetoothUtils.UUID_S_IMMEDIATE_C_ALERT)) {
            ringing = v[0] != 0;
        } else if (uuid.equals(BluetoothUtils.UUID_S_EXTRA_C_RENAME)) {
            name = new String(v, StandardCharsets.UTF_8);
            shadowOf(device).setName(name);
        } else if (uuid.equals(BluetoothUtils.UUID_S_EXTRA_C_UNBIND)) {
            owner = null;
            reply(v);
        } else if (uuid.equals(BluetoothUtils.UUID_S_EXTRA_C)) {
            switch (v[0]) {
                case BluetoothUtils.OP_BIND:
                    String id = new String(v, 1, v.length - 1, StandardCharsets.UTF_8);
                    byte answer = failBind ? BluetoothUtils.BIND_FAIL
                            : owner != null && !owner.equals(id) ? BluetoothUtils.BIND_EXIST : BluetoothUtils.BIND_OK;
                    if (answer == BluetoothUtils.BIND_OK) owner = id;
                    reply(new byte[]{BluetoothUtils.OP_BIND, answer});
                    return;
                case BluetoothUtils.OP_MODE:
                    mode = v[1];
                    break;
                case BluetoothUtils.OP_TETHER_BEEP:
                    tetherBeep = v[1] == 1;
                    break;
                case BluetoothUtils.OP_FIND_LIGHT:
                    findLight = v[1] == 1;
                    break;
            }
            reply(v);
        }
    }

    // A notification from the tag, delivered later on the main looper.
    private void reply(byte[] value) {
        if (mute || !linked) return;
        BluetoothGatt g = gatt;
        handler.post(() -> {
            if (!linked || g != gatt) return;
            notify.setValue(value);
            app.onCharacteristicChanged(g, notify);
        });
    }

    // Keeps BluetoothManager's list of connected devices in step with the link.
    private void setLinked(boolean up) {
        linked = up;
        BluetoothManager bm = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        List<BluetoothDevice> connected = bm.getConnectedDevices(BluetoothProfile.GATT);
        ShadowBluetoothManager.reset();
        for (BluetoothDevice d : connected) {
            if (d != device) shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, d);
        }
        if (up) shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    // The app's callback as the tag sees it: writes reach the tag at once; every answer reaches the app later
    // on the main looper (none after the app closed the connection).
    private class Link extends BluetoothGattCallback {
        private void later(BluetoothGatt g, Runnable answer) {
            handler.post(() -> {
                if (!shadowOf(g).isClosed()) answer.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) setLinked(false);
            later(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(g, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(g, () -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(g, () -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(g, () -> app.onCharacteristicWrite(g, c, status));
            onWrite(c);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            later(g, () -> app.onReadRemoteRssi(g, value, status));
        }
    }
}
