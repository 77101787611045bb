/*
 * Keeps one BluetoothGatt per tag MAC in static maps and drives each link through a fixed chain of
 * callbacks: connect, discover services, turn on notifications of the extra characteristic, then
 * read the battery level. The first battery read after a connect marks the link ready; it then
 * either sends the bind request or posts ACTION_SERVICECONNECTED. Notifications from the tag pass
 * through toAction and onReply, which update the Beagle and SilentPeriod tables and post events.
 * ring and cancelBell share one static MediaPlayer and one notification id, and isSilent decides
 * whether a ring is skipped.
 */
package com.fenvitor.beaglepro.ble;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.event.BatteryEvent;
import com.fenvitor.beaglepro.event.BindEvent;
import com.fenvitor.beaglepro.event.FirmwareEvent;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.DaoSession;
import com.fenvitor.beaglepro.greendao.SilentPeriod;
import com.fenvitor.beaglepro.greendao.SilentPeriodDao;
import com.fenvitor.beaglepro.receiver.NotificationReceiver;
import com.fenvitor.beaglepro.util.BluetoothUtils;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.SPUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One GATT connection per tag MAC. Turns what the tag says into StatusEvent, BindEvent, BatteryEvent and
 * FirmwareEvent, and rings the phone when a tether-mode tag is left behind or a find-mode tag's button is pressed.
 */
public class BleHelper {
    private static final String TAG = "BleHelper";
    private static final int ID_BELL = 100667;//响铃通知的id

    /**
     * Holds the gatt from connectGatt until disconnect or a disconnected callback removes it. Its
     * presence is what makes connect skip a second connection, even while the link is still
     * opening.
     */
    private static final ConcurrentHashMap<String, BluetoothGatt> mGatts = new ConcurrentHashMap<>();
    /**
     * MACs whose link reported STATE_CONNECTED and has not gone down since. getBluetoothGatt hands
     * out a gatt only for these.
     */
    private static final Set<String> mConnected = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * MACs waiting for a bind reply. connect with bind adds them, and any bind reply in onReply
     * removes them.
     */
    private static final Set<String> mBinding = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // 连接后首次读到电量即就绪（绑定或通知服务已连接），之后读到的电量只上报
    private static final Set<String> mReady = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // 界面读固件时顺带读电量的时间：界面收到电量后会再读固件，2秒内不再读电量
    private static final ConcurrentHashMap<String, Long> mBatteryAsked = new ConcurrentHashMap<>();
    /**
     * One player for all tags. While it is playing, a further ring only replaces the notification,
     * and null means no tone is playing.
     */
    private static MediaPlayer mPlayer;

    /**
     * BluetoothGatt calls these on a binder thread, not the main thread. EventBus subscribers pick
     * their own thread mode.
     */
    private static final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            LogUtil.i(TAG, "连接状态 " + mac + ": status=" + status + ", newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected.add(mac);
                // Clearing ready on each new link makes the first battery read after a reconnect
                // count as ready again, so bind or service-connected runs once per connection.
                mReady.remove(mac);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // remove reports whether this link had reached STATE_CONNECTED. A failed attempt
                // that never connected gives false and so cannot raise the alarm below.
                boolean wasConnected = mConnected.remove(mac);
                // disconnect()主动断开时已先移除，只有掉线才可能报警
                boolean dropped = mGatts.remove(mac, gatt);
                // The two-argument remove above leaves a newer gatt stored for this MAC in place,
                // while this one is closed either way.
                gatt.close();
                // Posted for every STATE_DISCONNECTED callback, whether the link dropped or not.
                post(StatusEvent.ACTION_GATT_DISCONNECTED, mac, 0);
                Beagle beagle = getBeagle(mac);
                // The alarm needs all of these: the link went down by itself after being
                // connected, the Beagle is stored, its mode is 0 (tether), and phoneAlarm is TRUE.
                // A null phoneAlarm counts as off.
                if (dropped && wasConnected && beagle != null && beagle.getMode() == 0
                        && Boolean.TRUE.equals(beagle.getPhoneAlarm())) {
                    ring(beagle, false);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 订阅设备的通知
            BluetoothGattCharacteristic c = gatt.getService(BluetoothUtils.UUID_S_EXTRA)
                    .getCharacteristic(BluetoothUtils.UUID_S_EXTRA_C_NOTIFY);
            gatt.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(BluetoothUtils.UUID_D_CCC);
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(d);
        }

        // Android's BluetoothGatt runs one operation at a time, so the battery read waits until
        // the descriptor write has completed.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // 读电量，读到后连接就绪
            gatt.readCharacteristic(gatt.getService(BluetoothUtils.UUID_S_BATTERY)
                    .getCharacteristic(BluetoothUtils.UUID_S_BATTERY_C_LEVEL));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            String mac = gatt.getDevice().getAddress();
            // A failed read posts nothing, and a failed battery read also leaves the link not
            // ready.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            if (BluetoothUtils.UUID_S_BATTERY_C_LEVEL.equals(c.getUuid())) {
                BatteryEvent event = new BatteryEvent();
                event.setMac(mac);
                // FORMAT_UINT8 at offset 0, so a byte 0x64 gives level 100.
                event.setLevel(c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                EventBus.getDefault().post(event);
                // add returns false when the MAC is already ready, so only the first battery read
                // of a connection goes on to bind or to report the connection.
                if (!mReady.add(mac)) return;
                // A pending bind sends its request now that notifications are on, so the tag's
                // reply can arrive. Without a pending bind, subscribers hear that the service is
                // connected.
                if (mBinding.contains(mac)) {
                    sendBindRequest(mac);
                } else {
                    post(StatusEvent.ACTION_SERVICECONNECTED, mac, 0);
                }
            } else if (BluetoothUtils.UUID_S_DEVICEINFO_C_FIRMWARE.equals(c.getUuid())) {
                FirmwareEvent event = new FirmwareEvent();
                event.setMac(mac);
                // Reads the whole value from offset 0 as a string.
                event.setVersion(c.getStringValue(0));
                EventBus.getDefault().post(event);
                long now = SystemClock.elapsedRealtime();
                Long asked = mBatteryAsked.get(mac);
                // Example: a firmware read at 10000 ms asks for the battery level, while one at
                // 11500 ms (under 2000 later) does not. This stops the chain of battery read,
                // firmware read and battery read from looping.
                if (asked == null || now - asked >= 2000) {
                    mBatteryAsked.put(mac, now);
                    gatt.readCharacteristic(gatt.getService(BluetoothUtils.UUID_S_BATTERY)
                            .getCharacteristic(BluetoothUtils.UUID_S_BATTERY_C_LEVEL));
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Only a successful write to the immediate alert characteristic is reported. Other
            // writes, the bind request among them, post nothing here.
            if (status == BluetoothGatt.GATT_SUCCESS && BluetoothUtils.UUID_S_IMMEDIATE_C_ALERT.equals(c.getUuid())) {
                post(StatusEvent.ACTION_IMMEDIATE, gatt.getDevice().getAddress(), 0);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Replies come only on the extra notify characteristic, and changes on others are
            // ignored.
            if (BluetoothUtils.UUID_S_EXTRA_C_NOTIFY.equals(c.getUuid())) {
                onReply(gatt, c.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Each successful RSSI reading is posted with its value in rssi; all other
            // StatusEvents carry 0.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(StatusEvent.ACTION_RSSI, gatt.getDevice().getAddress(), rssi);
            }
        }
    };

    /**
     * The event action for a reply of the tag (a StatusEvent ACTION_* or a BindEvent action), null if unknown.
     */
    public static String toAction(byte[] reply) {
        // A one-byte reply gets arg 0, so a bare OP_MODE maps to tether and a bare OP_BIND to bind
        // fail. reply[1] is a signed byte, and an empty array throws at reply[0].
        int arg = reply.length > 1 ? reply[1] : 0;
        switch (reply[0]) {
            case BluetoothUtils.OP_BIND:
                return arg == BluetoothUtils.BIND_OK ? BindEvent.ACTION_BIND_SUCCESS
                        : arg == BluetoothUtils.BIND_EXIST ? BindEvent.ACTION_BIND_EXIST : BindEvent.ACTION_BIND_FAIL;
            case BluetoothUtils.OP_MODE:
                // Example: reply {OP_MODE, 1} gives ACTION_MODE_FIND, and any other second byte
                // gives tether.
                return arg == 1 ? StatusEvent.ACTION_MODE_FIND : StatusEvent.ACTION_MODE_THETHER;
            case BluetoothUtils.OP_TETHER_BEEP:
                return arg == 1 ? StatusEvent.ACTION_TETHER_BEEP_ON : StatusEvent.ACTION_TETHER_BEEP_OFF;
            case BluetoothUtils.OP_FIND_LIGHT:
                return arg == 1 ? StatusEvent.ACTION_FIND_LIGHT_ON : StatusEvent.ACTION_FIND_LIGHT_OFF;
            case BluetoothUtils.OP_UNBIND:
                return StatusEvent.ACTION_UNBIND;
            case BluetoothUtils.OP_PRESS:
                return StatusEvent.ACTION_PRESS_SHORT;
        }
        // Unknown opcodes give null, which onReply logs and drops.
        return null;
    }

    private static void onReply(BluetoothGatt gatt, byte[] reply) {
        String mac = gatt.getDevice().getAddress();
        String action = toAction(reply);
        LogUtil.i(TAG, "设备回复 " + mac + ": " + Arrays.toString(reply) + " -> " + action);
        if (action == null) return;
        DaoSession session = App.getInstance().getDaoSession();
        // All three BindEvent actions share this prefix. Bind replies return early and post no
        // StatusEvent of their own.
        if (action.startsWith("action_bind_")) {
            // Any bind reply ends the pending bind, so a later first battery read will not send
            // the request again.
            mBinding.remove(mac);
            boolean success = BindEvent.ACTION_BIND_SUCCESS.equals(action);
            if (success) {
                String name = gatt.getDevice().getName();
                // On success the Beagle is stored under its MAC with the device name, or the app
                // name when the name is null, a default icon and fixed values for the other
                // fields. insertOrReplace overwrites an earlier row for the same MAC.
                session.getBeagleDao().insertOrReplace(new Beagle(mac,
                        name != null ? name : App.getInstance().getString(R.string.app_name),
                        "drawable://" + R.drawable.ic_device_default, 0, 0, 0, true, true, true, true));
            } else {
                // On fail or exist the link is closed and nothing is stored.
                disconnect(mac);
            }
            BindEvent event = new BindEvent();
            event.setAction(action);
            event.setMac(mac);
            EventBus.getDefault().post(event);
            // Comes after the row is stored and after the BindEvent, so a subscriber that reacts
            // to it can already load the Beagle.
            if (success) post(StatusEvent.ACTION_SERVICECONNECTED, mac, 0);
            return;
        }
        if (StatusEvent.ACTION_UNBIND.equals(action)) {
            // An unbind from the tag deletes its Beagle and all its silent periods before the
            // event is posted, so subscribers see both tables already cleared.
            session.getBeagleDao().deleteByKey(mac);
            session.getSilentPeriodDao().deleteInTx(periods(mac));
        }
        post(action, mac, 0);
        // A short press rings the phone only for a tag in mode 1 (find). The StatusEvent above is
        // posted for every mode.
        if (StatusEvent.ACTION_PRESS_SHORT.equals(action)) {
            Beagle beagle = getBeagle(mac);
            if (beagle != null && beagle.getMode() == 1) {
                ring(beagle, true);
            }
        }
    }

    /**
     * rssi matters only for ACTION_RSSI; every other caller passes 0.
     */
    private static void post(String action, String mac, int rssi) {
        StatusEvent event = new StatusEvent();
        event.setAction(action);
        event.setMac(mac);
        event.setRssi(rssi);
        EventBus.getDefault().post(event);
    }

    /**
     * Returns null when the MAC has no stored Beagle.
     */
    private static Beagle getBeagle(String mac) {
        return App.getInstance().getDaoSession().getBeagleDao().load(mac);
    }

    private static List<SilentPeriod> periods(String mac) {
        return App.getInstance().getDaoSession().getSilentPeriodDao().queryBuilder()
                .where(SilentPeriodDao.Properties.Mac.eq(mac)).list();
    }

    private static BluetoothManager manager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * False when the phone has no Bluetooth adapter or the adapter is off.
     */
    public static boolean isBluetoothOpen(Context context) {
        BluetoothAdapter adapter = manager(context).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the system's BluetoothManager for the GATT state rather than mConnected.
     */
    public static boolean isDeviceConnected(Context context, String mac) {
        BluetoothManager manager = manager(context);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(mac);
        return manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    public static void connect(String mac) {
        // A plain connect sends no bind request afterwards.
        connect(mac, false);
    }

    /**
     * Opens the connection to the tag unless one is open or opening; with bind, the tag is then asked to bind
     * to this phone and the answer comes as a BindEvent.
     */
    public static synchronized void connect(String mac, boolean bind) {
        // mBinding is marked before the existing-link check, so on both paths the next bind reply
        // is expected.
        if (bind) mBinding.add(mac);
        // The entry exists from connectGatt on, before the link is up. A plain connect during that
        // time returns here and changes nothing.
        if (mGatts.containsKey(mac)) {
            LogUtil.d(TAG, "已有连接: " + mac);
            // 已连接的设备（如绑定超时后重试）直接发送绑定请求
            if (bind) sendBindRequest(mac);
            return;
        }
        LogUtil.i(TAG, "连接 " + mac + (bind ? "（绑定）" : ""));
        BluetoothDevice device = manager(App.getInstance()).getAdapter().getRemoteDevice(mac);
        // With autoConnect false, this is a direct connection attempt. The gatt is stored in the
        // same synchronized call that creates it, so the disconnected callback's remove(mac, gatt)
        // can match it.
        mGatts.put(mac, device.connectGatt(App.getInstance(), false, mCallback));
    }

    // 绑定：发送带手机标识的绑定请求
    private static void sendBindRequest(String mac) {
        // Written to UUID_S_EXTRA_C. The tag answers on the notify characteristic, and that answer
        // reaches onReply.
        BluetoothUtils.sendValueToBle(mac, BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C,
                BluetoothUtils.bindRequest(new SPUtils().getCustomDeviceId()));
    }

    /**
     * Synchronized with connect, so a connect and a disconnect of the same MAC do not interleave.
     * Both maps are cleared first, so getBluetoothGatt gives null at once.
     */
    public static synchronized void disconnect(String mac) {
        BluetoothGatt gatt = mGatts.remove(mac);
        mConnected.remove(mac);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * The tag's connection while it is connected, else null.
     */
    public static BluetoothGatt getBluetoothGatt(String mac) {
        // A gatt that is still connecting is in mGatts but not in mConnected, so this stays null
        // until STATE_CONNECTED.
        return mConnected.contains(mac) ? mGatts.get(mac) : null;
    }

    /**
     * Silent rule: no ring while the silent switch is on and either the phone is on one of the tag's silent
     * Wi-Fi networks (ssid without quotes; while the places switch is on) or now lies in one of its
     * SilentPeriods (while the periods switch is on; days "0;2", 0 = Sunday; from start to end inclusive,
     * past midnight when the end is before the start).
     */
    public static boolean isSilent(String mac, Calendar now, String ssid) {
        SPUtils sp = new SPUtils();
        // With the master switch off, the phone is never silent, whatever the places and periods
        // say.
        if (!sp.isSilentEable()) return false;
        // Places are checked before periods and do not depend on the periods switch.
        if (sp.isPlaceEable() && ssid != null && sp.getSilentWifis(mac).contains(ssid)) return true;
        if (!sp.isPeriodEable()) return false;
        // Calendar.SUNDAY is 1, so day runs from 0 for Sunday to 6 for Saturday, matching the
        // stored digits.
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        // Minutes since midnight; for example, 22:30 gives 1350.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (SilentPeriod p : periods(mac)) {
            List<String> days = Arrays.asList(p.getDays().split(";"));
            int start = p.getHourStart() * 60 + p.getMinuteStart();
            int end = p.getHourEnd() * 60 + p.getMinuteEnd();
            boolean today = days.contains(String.valueOf(day));
            // Example: period 22:00 to 07:00 (start 1320, end 420) with days "5" (Friday). Friday
            // 23:00 is silent because 1380 >= 1320. Saturday 06:00 is silent because 360 <= 420
            // and (6 + 6) % 7 = 5, the previous day, is in days. A same-day period of 09:00 to
            // 17:00 needs today and 540 <= minute <= 1020.
            if (start <= end ? today && minute >= start && minute <= end
                    : today && minute >= start || days.contains(String.valueOf((day + 6) % 7)) && minute <= end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips quotes the same way as SilentOneActivity.addSsid, so the result compares with the
     * stored SSIDs. Returns null without a WifiInfo, and "<unknown ssid>" comes back unchanged.
     */
    private static String currentSsid() {
        WifiInfo info = ((WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Rings the phone for the tag: a notification whose tap or dismissal reaches NotificationReceiver, and the
     * alarm tone until cancelBell().
     */
    private static synchronized void ring(Beagle beagle, boolean find) {
        String mac = beagle.getMac();
        // The check runs at each ring, so a silent tag gets neither a notification nor a tone.
        if (isSilent(mac, Calendar.getInstance(), currentSsid())) {
            LogUtil.i(TAG, "静默中，不响铃: " + mac);
            return;
        }
        LogUtil.i(TAG, (find ? "寻找手机" : "防丢报警") + "，响铃: " + mac);
        App app = App.getInstance();
        // Posted on the channel id "beagle". On Android 8 and later, a notification shows only if
        // that channel has been created.
        Notification notification = new NotificationCompat.Builder(app, "beagle")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(beagle.getAlias())
                .setContentText(app.getString(find ? R.string.bell_find : R.string.bell_warn))
                .setContentIntent(bellIntent(find ? NotificationReceiver.ACTION_FIND_CLICK : NotificationReceiver.ACTION_WARN_CLICK, mac))
                .setDeleteIntent(bellIntent(find ? NotificationReceiver.ACTION_FIND_CANCEL : NotificationReceiver.ACTION_WARN_CANCEL, mac))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        // Because every ring uses ID_BELL, a newer ring replaces the previous notification, and
        // only the latest tag's alarm is shown.
        app.getmNotificationManager().notify(ID_BELL, notification);
        // If a tone is already playing, it keeps playing and no second player is started.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mPlayer.setDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                mPlayer.setLooping(true);
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
                // A failure anywhere in setup or start releases and clears the player, so the next
                // ring tries again. The notification stays posted.
                LogUtil.e(TAG, "铃声播放失败: " + e);
                mPlayer.release();
                mPlayer = null;
            }
        }
    }

    private static PendingIntent bellIntent(String action, String mac) {
        Intent intent = new Intent(App.getInstance(), NotificationReceiver.class)
                .setAction(action)
                .putExtra(NotificationReceiver.KEY_MAC, mac);
        // Every intent uses request code 0, and PendingIntents match by action and component but
        // not by extras. FLAG_UPDATE_CURRENT therefore puts the newest MAC into the earlier intent
        // with the same action.
        return PendingIntent.getBroadcast(App.getInstance(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stops the ringing tone and removes its notification.
     */
    public static synchronized void cancelBell() {
        // When nothing is ringing, only the notification cancel runs.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        App.getInstance().getmNotificationManager().cancel(ID_BELL);
    }
}
