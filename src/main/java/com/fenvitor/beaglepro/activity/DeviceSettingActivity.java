/*
 * Settings screen for one Beagle record, looked up by the "mac" extra through getBeagleByMac.
 * Location and phone-alarm switches are local: they write the record at once through save. Mode,
 * find light and tether beep are device-side settings: they send a command over BLE under a
 * progress dialog, and change the view and the record only when a StatusEvent for this mac arrives
 * on the EventBus. Each save posts ACTION_FRESH. The screen registers on the bus in onCreate and
 * unregisters in onDestroy.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.util.BluetoothUtils;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.ProgressUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "DeviceSettingActivity";

    /**
     * Two labels used as a radio pair; setModeView marks one selected and recolors both.
     */
    private TextView mode_tether;
    private TextView mode_find;
    private Beagle mBeagle;
    /**
     * Read once in onCreate and used for every record lookup and BLE command.
     */
    private String mMac;
    /**
     * Kept as fields so the event handler can set them after the device confirms a change.
     */
    private SwitchCompat switch_find_light;
    private SwitchCompat switch_tether_beep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);
        // Registering before the lookup means onDestroy's unregister always has a matching
        // register, even when the screen finishes early.
        EventBus.getDefault().register(this);
        setToolbarTitle(R.string.title_activity_device_settings);
        mMac = getIntent().getStringExtra("mac");
        loadBaseInfo();
        // loadBaseInfo has already called finish; returning here keeps init from dereferencing a
        // null record.
        if (mBeagle == null) {
            finish();
            return;
        }
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK reloads the record and redraws the name and icon. If the record is gone by
        // then, loadBaseInfo closes this screen.
        if (resultCode == RESULT_OK) {
            loadBaseInfo();
        }
    }

    /**
     * Replaces mBeagle with a fresh copy. The switch listeners read the field, not a captured
     * copy, so their later writes go to the new instance.
     */
    private void loadBaseInfo() {
        mBeagle = getBeagleByMac(mMac);
        if (mBeagle == null) {
            finish();
            return;
        }

        ImageView avatar = findViewById(R.id.device_avatar);
        TextView name = findViewById(R.id.device_name);
        View extra = findViewById(R.id.device_mode);

        name.setText(mBeagle.getAlias());

        // The mode row in the header is always hidden on this screen.
        extra.setVisibility(View.GONE);

        // The icon loads only for a non-empty path; otherwise the avatar keeps what the layout
        // gives it.
        if (!TextUtils.isEmpty(mBeagle.getIconPath()))
            App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
    }

    private void init() {
        // 防丢模式-寻找模式
        mode_tether = findViewById(R.id.mode_tether);
        mode_find = findViewById(R.id.mode_find);
        // The stored mode decides the initial highlight: 0 selects tether and any other value
        // selects find.
        setModeView(mBeagle.getMode());
        mode_tether.setOnClickListener(this);
        mode_find.setOnClickListener(this);
        // 更多
        findViewById(R.id.btn_silent_places).setOnClickListener(this);
        findViewById(R.id.btn_silent_period).setOnClickListener(this);
        findViewById(R.id.btn_beagle_management).setOnClickListener(this);
        // 位置信息将被记录
        SwitchCompat switch_location = findViewById(R.id.switch_location);
        // The value is set before the listener is attached, so filling in the stored value does
        // not trigger a save.
        switch_location.setChecked(mBeagle.getLocation());
        switch_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Local setting: the record is saved right away and nothing is sent to the device.
                mBeagle.setLocation(isChecked);
                save();
            }
        });
        // 手机端发出警报
        SwitchCompat switch_phone_alarm = findViewById(R.id.switch_phone_alarm);
        switch_phone_alarm.setChecked(mBeagle.getPhoneAlarm());
        switch_phone_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBeagle.setPhoneAlarm(isChecked);
                save();
            }
        });
        // 防丢监控者发出警报
        switch_tether_beep = findViewById(R.id.switch_tether_beep);
        // 先设置checked，但是不触发事件
        switch_tether_beep.setChecked(mBeagle.getTetherBeep());
        switch_tether_beep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // 不是手动触发的不管
                if (!buttonView.isPressed()) return;

                // 指令转换
                ProgressUtils.show(R.string.tip_opreration_ing, DeviceSettingActivity.this, true);
                // The isPressed guard matters because the revert below and the event handler both
                // call setChecked, which fires this listener again; without the guard each of
                // those would send another command.
                byte[] data;
                if (isChecked)
                    data = BluetoothUtils.VALUE_TETHER_BEEP_ON;
                else
                    data = BluetoothUtils.VALUE_TETHER_BEEP_OFF;
                // 先预置图标
                buttonView.setChecked(!isChecked);
                // The switch was flipped back just above, so it shows the new state only after a
                // matching event arrives. The command goes to the extra service's characteristic.
                BluetoothUtils.sendValueToBle(mMac, BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C, data);
            }
        });
        // 寻物灯
        switch_find_light = findViewById(R.id.switch_find_light);
        // 先设置checked，但是不触发事件
        switch_find_light.setChecked(mBeagle.getFindLight());
        switch_find_light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // 不是手动触发的不管
                if (!buttonView.isPressed()) return;

                // 指令转换
                ProgressUtils.show(R.string.tip_opreration_ing, DeviceSettingActivity.this, true);
                // Same flow as the tether-beep switch: chosen bytes, revert, send, then wait for a
                // matching event.
                byte[] data;
                if (isChecked)
                    data = BluetoothUtils.VALUE_FIND_LIGHT_ON;
                else
                    data = BluetoothUtils.VALUE_FIND_LIGHT_OFF;
                // 先预置图标
                buttonView.setChecked(!isChecked);
                BluetoothUtils.sendValueToBle(mMac, BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C, data);
            }
        });
    }

    /**
     * Mode 0 highlights tether; any other value, for example 2, highlights find.
     */
    private void setModeView(final int mode) {
        if (mode == 0) {
            mode_tether.setSelected(true);
            mode_tether.setTextColor(ContextCompat.getColor(DeviceSettingActivity.this, R.color.bg_mode_selected));
            mode_find.setSelected(false);
            mode_find.setTextColor(ContextCompat.getColor(DeviceSettingActivity.this, R.color.bg_mode_unselected));
        } else {
            mode_find.setSelected(true);
            mode_find.setTextColor(ContextCompat.getColor(DeviceSettingActivity.this, R.color.bg_mode_selected));
            mode_tether.setSelected(false);
            mode_tether.setTextColor(ContextCompat.getColor(DeviceSettingActivity.this, R.color.bg_mode_unselected));
        }
    }

    /**
     * Nothing on screen or in storage changes here. Both happen in onEventMainThread, which is
     * also the only place in this screen that dismisses the dialog.
     */
    private void changeMode(final int mode) {
        ProgressUtils.show(R.string.tip_opreration_ing, DeviceSettingActivity.this, true);
        byte[] data;
        if (mode == 0)
            data = BluetoothUtils.VALUE_MODE_THETHER;
        else
            data = BluetoothUtils.VALUE_MODE_FIND;
        BluetoothUtils.sendValueToBle(mMac, BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C, data);
    }

    /***
     * 保存
     */
    private void save() {
        // The whole entity is written, then ACTION_FRESH is posted without a mac so other
        // screens can reload.
        getDaoSession().getBeagleDao().update(mBeagle);
        // The ACTION_FRESH posted here carries no mac, so this screen's own handler drops it at
        // the mac check as long as the record's mac is set.
        StatusEvent se = new StatusEvent();
        se.setAction(StatusEvent.ACTION_FRESH);
        EventBus.getDefault().post(se);
    }

    /**
     * MAIN thread mode lets the handler touch views directly, even when the event is posted from a
     * BLE callback thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent event) {
        // Events for other devices are ignored and leave the progress dialog open, as are all events
        // once the device is gone and the screen is closing.
        if (mBeagle == null || !TextUtils.equals(mBeagle.getMac(), event.getMac()))
            return;

        // Each confirmed action follows the same steps: dismiss the dialog, toast, update the
        // view, store the value and save. The setChecked calls here do not resend commands,
        // because the switch is not pressed.
        String action = event.getAction();
        if (TextUtils.equals(action, StatusEvent.ACTION_MODE_THETHER)) {
            LogUtil.i(TAG, "设置“防丢”模式成功");
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            setModeView(0);
            mBeagle.setMode(0);
            save();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_MODE_FIND)) {
            LogUtil.i(TAG, "设置“寻找”模式成功");
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            setModeView(1);
            mBeagle.setMode(1);
            save();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_FIND_LIGHT_ON)) {
            LogUtil.i(TAG, "打开闪烁灯");
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            switch_find_light.setChecked(true);
            mBeagle.setFindLight(true);
            save();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_FIND_LIGHT_OFF)) {
            LogUtil.i(TAG, "关闭闪烁灯");
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            switch_find_light.setChecked(false);
            mBeagle.setFindLight(false);
            save();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_TETHER_BEEP_ON)) {
            LogUtil.i(TAG, "打开警报");
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            switch_tether_beep.setChecked(true);
            mBeagle.setTetherBeep(true);
            save();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_TETHER_BEEP_OFF)) {
            LogUtil.i(TAG, "关闭警报");
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            switch_tether_beep.setChecked(false);
            mBeagle.setTetherBeep(false);
            save();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_UNBIND)) {
            // Unbinding closes the screen without saving.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mode_tether:
                changeMode(0);
                break;
            case R.id.mode_find:
                changeMode(1);
                break;
            // 以下为狗仔的管理
            case R.id.btn_silent_places:
                // "key_mode" 1 opens the silent-places list and 2 the silent-period list; the
                // whole record is passed as the "beagle" extra.
                Intent silent_intent = new Intent(this, SilentOneActivity.class);
                silent_intent.putExtra("key_mode", 1);
                silent_intent.putExtra("beagle", mBeagle);
                startActivity(silent_intent);
                break;
            case R.id.btn_silent_period:
                Intent period_intent = new Intent(this, SilentOneActivity.class);
                period_intent.putExtra("key_mode", 2);
                period_intent.putExtra("beagle", mBeagle);
                startActivity(period_intent);
                break;
            case R.id.btn_beagle_management:
                Intent bm_intent = new Intent(this, DeviceEditActivity.class);
                bm_intent.putExtra("mac", mBeagle.getMac());
                // Request code 0 is the only one used; onActivityResult does not check it.
                startActivityForResult(bm_intent, 0);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register in onCreate; without it the bus would keep delivering events to
        // this finished activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
