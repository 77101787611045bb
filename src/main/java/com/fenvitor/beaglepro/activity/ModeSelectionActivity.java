/*
 * Switches a Bluetooth device between a tether mode (0) and a find mode (1). A button tap writes
 * the matching byte value to a device characteristic, and the result arrives later as a
 * StatusEvent on the EventBus. The handler saves the confirmed mode to the database, and only
 * after a user tap does it close the progress dialog, post a refresh event and finish.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.util.BluetoothUtils;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.ProgressUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 模式切换（包括 防丢 & 寻找）
 */
public class ModeSelectionActivity extends BaseActivity {
    private static final String TAG = "ModeSelectionActivity";

    public static final String KEY_BEAGLE = "beagle";//设备
    /**
     * A deserialized copy from the intent, so changes to it reach storage only through the
     * explicit BeagleDao update calls.
     */
    private Beagle mBeagle;

    /**
     * Set only by the buttons. It separates a confirmation this screen asked for from mode events
     * that arrive unprompted.
     */
    private boolean isUserClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_selection);
        // Registered before any write can be sent, so the confirming event cannot be missed; it is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        setToolbarTitle(R.string.title_activity_mode_selection);

        Intent intent = getIntent();
        mBeagle = (Beagle) intent.getSerializableExtra(KEY_BEAGLE);

        findViewById(R.id.mode_tether).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserClick = true;
                changeMode(0);
            }
        });
        findViewById(R.id.mode_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isUserClick = true;
                changeMode(1);
            }
        });

    }

    /**
     * 要改变  hardware 的模式
     *
     * @param mode 模式，0 为防丢，1 为寻找
     */
    private void changeMode(int mode) {
        // The dialog is dismissed only in the event handler, so it stays up until the device
        // confirms the new mode.
        ProgressUtils.show(R.string.tip_opreration_ing, this, true);
        byte[] value;
        if (mode == 0) {
            value = BluetoothUtils.VALUE_MODE_THETHER;
        } else {
            value = BluetoothUtils.VALUE_MODE_FIND;
        }
        BluetoothUtils.sendValueToBle(mBeagle.getMac(), BluetoothUtils.UUID_S_EXTRA,
                BluetoothUtils.UUID_S_EXTRA_C, value);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent event) {
        // Status events for other devices are ignored, so confirmations are matched by MAC
        // address.
        if (!TextUtils.equals(mBeagle.getMac(), event.getMac())) {
            return;
        }
        String action = event.getAction();
        boolean flag = false;
        if (TextUtils.equals(action, StatusEvent.ACTION_MODE_THETHER)) {
            LogUtil.i(TAG, "设置“防丢”模式成功");
            flag = true;
            mBeagle.setMode(0);
            // The mode is saved even when isUserClick is false, so the stored mode follows any
            // confirmation for this device.
            getDaoSession().getBeagleDao().update(mBeagle);
        } else if (TextUtils.equals(action, StatusEvent.ACTION_MODE_FIND)) {
            LogUtil.i(TAG, "设置“寻找”模式成功");
            flag = true;
            mBeagle.setMode(1);
            getDaoSession().getBeagleDao().update(mBeagle);
        }
        // Other actions leave flag false, so unrelated status events from this device do not close
        // the screen.
        if (flag && isUserClick) {
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            //通知列表刷新
            StatusEvent fresh = new StatusEvent();
            fresh.setAction(StatusEvent.ACTION_FRESH);
            EventBus.getDefault().post(fresh);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches the handler once the activity is
        // being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
