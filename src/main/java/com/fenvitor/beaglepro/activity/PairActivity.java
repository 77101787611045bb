/*
 * Lets the user find nearby BLE devices that are not yet bound and start binding one of them.
 * Startup runs as a chain. First comes the location permission, then on Android 12 and later the
 * Bluetooth scan and connect permissions. Next it checks that location and Bluetooth are switched
 * on, and only then starts a scan whose callback fills the list shown by the adapter. Settings
 * screens opened along the way report back through onActivityResult, which restarts the chain from
 * the location check unless Bluetooth was left off. Tapping a row asks for confirmation, calls
 * BleHelper.connect, shows a waiting dialog and arms a 25 second timer; a BindEvent from the
 * EventBus ends the wait, and the timer only warns if no event came first.
 */
package com.fenvitor.beaglepro.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.afap.utils.ByteUtil;
import com.afap.utils.DeviceUtils;
import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.adapter.BeagleAdapter;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.event.BindEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.model.AdRecord;
import com.fenvitor.beaglepro.util.AdRecordUtils;
import com.fenvitor.beaglepro.util.BluetoothLeScanner;
import com.fenvitor.beaglepro.util.DialogUtils;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PairActivity extends BaseActivity {

    private final String TAG = PairActivity.class.getSimpleName();
    /**
     * Built in onCreate over mAdapterList and mRssMap; the scan callback changes those collections
     * and then calls notifyDataSetChanged on it.
     */
    protected BeagleAdapter mAdapter;

    //定位权限请求请求码
    private final int REQ_CODE_LOCATION_PERMISSION = 10000;
    //定位开关打开请求码
    private final int REQ_CODE_LOCATION_OPEN = 10001;
    //蓝牙开关打开请求码
    private final int REQ_CODE_BLUETOOTH_OPEN = 10002;

    protected ListView mListView;
    /**
     * Devices shown in the list, in the order they were found. Entries are only appended, at most
     * once per address, and a clicked row's position indexes into this list.
     */
    private List<BluetoothDevice> mAdapterList;

    /**
     * Wraps mLeScanCallback; scanning starts only in startScan at the end of the permission chain
     * and is stopped in onDestroy if still running.
     */
    private BluetoothLeScanner mScanner;

    /**
     * Already bound devices, read from the database once in onCreate. Scanned addresses found here
     * are never listed, and its size drives the binding limit checked on item click.
     */
    private List<Beagle> mDeviceList;

    /**
     * Cleared by startTimer and set by any BindEvent; the timer shows its timeout dialog only
     * while this is still false.
     */
    private boolean isReceivedBindResult = false;

    /**
     * Waiting dialog created lazily by showDialog and reused for later binds; dismissed by a
     * BindEvent or by the timeout.
     */
    private Dialog mBindDialog;

    private View mLoadding;

    /**
     * Latest RSSI per MAC address, written for every advertisement received, including devices
     * that are never listed.
     */
    private Map<String, Integer> mRssMap;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // All list and map changes are posted to the UI thread, so mAdapterList, mRssMap and
            // the views are only touched from one thread.
            runOnUiThread(() -> {
                // 更新信号强度
                mRssMap.put(device.getAddress(), rssi);
                // A device is considered only if it is neither bound nor already listed, which
                // keeps each address at most once in the list.
                if (!isDeviceExist(device.getAddress()) && !isListExsit(device.getAddress())) {
                    List<AdRecord> records = AdRecordUtils.parseScanRecordAsList(scanRecord);
                    for (int i = 0; i < records.size(); i++) {
                        // 0xFF is the manufacturer-specific data type of the Bluetooth advertising
                        // format; only such records are examined.
                        if (records.get(i).getType() == 0xFF) {
                            // Strips the brackets and turns each ", " separator into a colon, so a
                            // string like "[A5, 5A]" becomes "A5:5A" and can be compared with the
                            // colon-separated address.
                            String data = ByteUtil.byteArrayToHexString(records.get(i).getData()).replace("[", "").replace("]", "").replace(", ", ":");
                            // The record must equal one of two fixed prefixes followed by this
                            // device's own address, the second also followed by ":FF:FF". A record
                            // carrying a different address is ignored. The break stops at the
                            // first match so the device is added once.
                            if (TextUtils.equals(data, "A5:5A" + ":" + device.getAddress()) || TextUtils.equals(data, "CC:01" + ":" + device.getAddress() + ":FF:FF")) {
                                mAdapterList.add(device);
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
                // Throttles list refreshes and spinner updates to at most one per second of scan
                // results. With the last refresh at time T, callbacks at T+400 ms and T+900 ms
                // skip this block, while one at T+1200 ms refreshes and resets timestamp. It runs
                // for every callback, listed device or not, so RSSI changes reach the screen.
                if (System.currentTimeMillis() - timestamp > 1000) {
                    LogUtil.v(TAG, "刷新列表");
                    timestamp = System.currentTimeMillis();
                    mAdapter.notifyDataSetChanged();
                    // The spinner stays visible while nothing has been found and hides once the
                    // list has an entry.
                    if (mAdapterList.size() == 0) {
                        mLoadding.setVisibility(View.VISIBLE);
                    } else {
                        mLoadding.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        setToolbarTitle(R.string.pair);

        // Registered before any bind can start so BindEvent results are not missed; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        mLoadding = findViewById(R.id.loadding);
        // Read once here; isDeviceExist and the limit check both use this snapshot.
        mDeviceList = getDaoSession().getBeagleDao().loadAll();
        mAdapterList = new ArrayList<>();
        mRssMap = new HashMap<>();

        mListView = findViewById(R.id.listView);
        mAdapter = new BeagleAdapter(this, mAdapterList, mRssMap);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The check is strictly greater than 15, so with 15 bound devices the dialog still
            // opens and with 16 it is refused.
            if (mDeviceList.size() > 15) {
                // 设备过多
                ToastUtil.showShort(R.string.reach_limit);
                return;
            }

            String msg = String.format(getString(R.string.bind_device_format), mAdapterList.get(position).getAddress());
            DialogUtils mDialogUtils = new DialogUtils(this);
            Dialog dialog = mDialogUtils.createConfirmDialog(msg, new DialogUtils.ConfirmDialogListener() {
                @Override
                public void positive() {
                    // 绑定流程
                    if ((position >= 0) && (position < mAdapterList.size())) {
                        // The position is re-checked because confirmation happens after the click.
                        // After connect is called for this address, the waiting dialog and the 25
                        // s timeout start, and the outcome arrives later as a BindEvent.
                        BleHelper.connect(mAdapterList.get(position).getAddress(), true);
                        showDialog();
                        // 启动计时器，25s， 超时提示连接超时
                        startTimer();
                    }
                }

                @Override
                public void negative() {
                }

                @Override
                public void neutral() {
                }
            });

            dialog.show();
        });

        // Created after the list and map exist because its callback writes into them.
        mScanner = new BluetoothLeScanner(mLeScanCallback);

        //检查位置权限，并引导用户打开定位功能。
        checkLocationPermission();
    }

    /**
     * First step of the startup chain. If fine location is already granted it moves straight on;
     * otherwise a non-cancelable dialog explains the need before the request. Granted continues to
     * checkBluetoothPermission and a plain denial closes the screen. A permanent denial opens the
     * app settings, and returning from there re-enters this method through onActivityResult.
     */
    private void checkLocationPermission() {
        LogUtil.i(TAG, "开始检查【定位】权限");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtil.w(TAG, "未获取【定位】权限，开始提示用户授权。");
            AlertDialog dialog = new AlertDialog.Builder(PairActivity.this)
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.permission_location_ble)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> {
                        new RxPermissions(PairActivity.this)
                                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                                .subscribe(permission -> {
                                    if (permission.granted) {
                                        LogUtil.d(TAG, "【定位】权限被授予");
                                        checkBluetoothPermission();
                                    } else if (permission.shouldShowRequestPermissionRationale) {
                                        LogUtil.d(TAG, "【定位】权限需要再次请求");
                                        //用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                                        finish();
                                    } else {
                                        LogUtil.w(TAG, "【定位】权限被永久决绝，需要手动选择。");
                                        //用户拒绝了该权限，并且选中『不再询问』，提醒用户手动打开权限
                                        Utils.gotoAppSettings(PairActivity.this, REQ_CODE_LOCATION_PERMISSION);
                                    }
                                });
                    })
                    .setNegativeButton(R.string.cancel, (dialog12, which) -> finish())
                    .setCancelable(false)
                    .create();
            dialog.show();
        } else {
            LogUtil.d(TAG, "已获取【定位】权限。");
            checkBluetoothPermission();
        }
    }

    private void checkBluetoothPermission() {
        LogUtil.i(TAG, "开始检查【蓝牙】权限");
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (S).
        // Older versions go straight to scanning. requestEachCombined answers both permissions
        // once: granted only when both are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            new RxPermissions(this)
                    .requestEachCombined(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                    .subscribe(permission -> {
                        if (permission.granted) {
                            LogUtil.d(TAG, "【蓝牙】权限被授予");
                            startScan();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            LogUtil.d(TAG, "【蓝牙】权限需要再次请求");
                            finish();
                        } else {
                            LogUtil.w(TAG, "【蓝牙】权限被永久决绝，需要手动选择。");
                            // The settings screen is opened with REQ_CODE_LOCATION_PERMISSION,
                            // which onActivityResult treats like any non-Bluetooth code by
                            // restarting from checkLocationPermission.
                            AlertDialog dialog = new AlertDialog.Builder(PairActivity.this)
                                    .setTitle(R.string.permission_required)
                                    .setMessage(R.string.permission_ble_scan)
                                    .setPositiveButton(R.string.ok, (dialog1, which) -> Utils.gotoAppSettings(PairActivity.this, REQ_CODE_LOCATION_PERMISSION))
                                    .setNegativeButton(R.string.cancel, (dialog12, which) -> finish())
                                    .setCancelable(false)
                                    .create();
                            dialog.show();
                        }
                    });
        } else {
            startScan();
        }
    }

    /**
     * Only the Bluetooth enable request is handled separately: leaving Bluetooth off closes the
     * screen. If Bluetooth is now on, or for any other request code (location settings, app
     * settings), the whole chain re-runs from checkLocationPermission, so every earlier check is
     * repeated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "requestCode: " + requestCode + ",resultCode: " + resultCode + ",data: " + data);
        if (requestCode == REQ_CODE_BLUETOOTH_OPEN) {
            // 开启蓝牙
            if (BleHelper.isBluetoothOpen(this)) {
                LogUtil.d(TAG, "蓝牙打开了");
                checkLocationPermission();
            } else {
                LogUtil.d(TAG, "蓝牙不打开，关闭");
                finish();
            }
        } else {
            checkLocationPermission();
        }
    }

    /**
     * Time of the last throttled list refresh; because it starts at construction time, the first
     * refresh comes at least one second after the screen was created.
     */
    private long timestamp = System.currentTimeMillis();

    /**
     * Pending timeout, kept so a BindEvent or onDestroy can cancel it; set back to null when
     * cancelled.
     */
    Subscription mSubscription = null;

    // 启动计时器页面处理提示超时
    private void startTimer() {
        isReceivedBindResult = false;
        mSubscription =
                Observable.timer(25, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Long>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Long aLong) {
                                LogUtil.w(TAG, "触发计时器事件");
                                if (!isReceivedBindResult) {
                                    if (mBindDialog != null && mBindDialog.isShowing()) {
                                        mBindDialog.dismiss();
                                    }
                                    AlertDialog dialog = new AlertDialog.Builder(PairActivity.this)
                                            .setTitle(R.string.prompt)
                                            .setMessage(R.string.tip_bind_timeout)
                                            .setPositiveButton(R.string.ok, null)
                                            .create();
                                    dialog.show();
                                }
                            }
                        });
    }

    /**
     * Linear search of the bound-device snapshot by MAC; TextUtils.equals also accepts null values
     * without throwing.
     */
    private boolean isDeviceExist(String mac) {
        for (Beagle device : mDeviceList) {
            if (TextUtils.equals(device.getMac(), mac)) {
                LogUtil.d(TAG, "MAC地址为：" + mac + "的设备已经绑定了");
                return true;
            }
        }
        return false;
    }

    /**
     * Same search against the addresses already shown in the list.
     */
    private boolean isListExsit(String mac) {
        for (BluetoothDevice d : mAdapterList) {
            if (TextUtils.equals(d.getAddress(), mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Last startup step. Location services must be on; otherwise a non-cancelable dialog opens the
     * location settings, and returning from them re-runs the chain via onActivityResult. With
     * location on, it either shows the spinner and starts scanning, or asks the system to enable
     * Bluetooth with REQ_CODE_BLUETOOTH_OPEN.
     */
    private void startScan() {

        if (!DeviceUtils.isLocationEnabled(this)) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.prompt)
                    .setMessage(R.string.permission_location_open)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> {
                        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(locationIntent, REQ_CODE_LOCATION_OPEN);
                    })
                    .setNegativeButton(R.string.cancel, (dialog12, which) -> finish())
                    .setCancelable(false)
                    .create();
            dialog.show();
            return;
        }
        if (BleHelper.isBluetoothOpen(PairActivity.this)) {
            LogUtil.d(TAG, "--> 开始扫描蓝牙设备");
            mLoadding.setVisibility(View.VISIBLE);
            mScanner.scanLeDevice(true);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQ_CODE_BLUETOOTH_OPEN);
        }
    }

    private void showDialog() {
        if (mBindDialog == null) {
            View view = View.inflate(this, R.layout.dialog_bind, null);
            mBindDialog = new AlertDialog.Builder(this).setView(view).create();
        }
        mBindDialog.show();
    }

    /**
     * Receives the binding outcome on the main thread. Any BindEvent, whatever its action or MAC,
     * marks the result as received, closes the waiting dialog and cancels the timeout. Success
     * closes the screen; failure and already-bound only show a message and leave the list open for
     * another try; other actions show nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BindEvent event) {

        String action = event.getAction();
        LogUtil.i(TAG, "BindEvent-->action=" + action + "&mac=" + event.getMac());

        isReceivedBindResult = true;
        if (mBindDialog != null && mBindDialog.isShowing()) {
            mBindDialog.dismiss();
        }

        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }

        if (TextUtils.equals(action, BindEvent.ACTION_BIND_SUCCESS)) {// 绑定成功
            ToastUtil.showShort(R.string.tip_bind_success);
            finish();
        } else if (TextUtils.equals(action, BindEvent.ACTION_BIND_FAIL)) {// 绑定失败
            ToastUtil.showShort(R.string.tip_bind_fail);
        } else if (TextUtils.equals(action, BindEvent.ACTION_BIND_EXIST)) {// 已绑定
            ToastUtil.showShort(R.string.tip_bind_exsit);
        }
    }

    /**
     * Stops an active scan so the callback no longer updates this screen, cancels any pending
     * timeout and unregisters from the EventBus to match the register in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanner.isScanning()) {
            mScanner.scanLeDevice(false);
        }
        // 页面销毁后不再弹出超时提示
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
        EventBus.getDefault().unregister(this);
    }
}
