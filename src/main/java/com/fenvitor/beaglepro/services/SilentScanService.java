/*
 * Runs a periodic background BLE scan and reports sightings of advertisers to the server together
 * with the phone's position. onCreate arms a repeating alarm whose PendingIntent restarts this
 * service, so every alarm lands in onStartCommand. That method skips the run while any Beagle is
 * updating, then gets a fused location fix, either directly or through the GoogleApiClient
 * onConnected callback. With a fix in hand it calls startScan. The scan callback matches
 * advertised addresses and passes them to findOtherBeagle, which posts them with the shared
 * lat/lon fields. stopTask cancels the alarm and stops the service.
 */
package com.fenvitor.beaglepro.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.afap.utils.ByteUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.model.AdRecord;
import com.fenvitor.beaglepro.net.BaseSubscriber;
import com.fenvitor.beaglepro.net.Network;
import com.fenvitor.beaglepro.util.AdRecordUtils;
import com.fenvitor.beaglepro.util.BluetoothLeScanner;
import com.fenvitor.beaglepro.util.LogUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SilentScanService extends Service {
    private static final String TAG = "SilentScanService";

    /**
     * Set in onCreate, so getInstance returns null until the service has been created at least
     * once.
     */
    private static SilentScanService mInstance;

    public static SilentScanService getInstance() {
        return mInstance;
    }

    private AlarmManager mAlarmManager = null;
    private PendingIntent mPendingIntent = null;

    private BluetoothLeScanner mScanner;//低功耗蓝牙扫描

    private GoogleApiClient mGoogleApiClient;

    private double lon = 0.0;//存放本地定位的精确经度
    private double lat = 0.0;//存放本地定位的精确纬度

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "---->>>>onCreate()");
        mInstance = this;
        Intent intentSelf = new Intent(getApplicationContext(), SilentScanService.class);
        mAlarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        // The intent targets this same service. Each alarm firing therefore delivers a fresh
        // onStartCommand to the running instance, or recreates the service if it was stopped.
        mPendingIntent = PendingIntent.getService(this, 0, intentSelf, PendingIntent.FLAG_IMMUTABLE);

        //SystemClock.elapsedRealtime() 获取系统启动时间（Time since boot）
        long triggerAt = SystemClock.elapsedRealtime() + 1 * 60 * 1000;//1分钟后开始执行定时任务
        long interval = 10 * 60 * 1000;//每10分钟执行一次
        // The elapsed-realtime clock counts from boot, including sleep, and the WAKEUP type wakes
        // the device. The first run comes 60,000 ms after creation and later runs come every
        // 600,000 ms.
        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, interval, mPendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "---->>>>onStartCommand()");
        //检查是否有设备处于更新状态中，不执行后台扫描任务
        List<Beagle> list = App.getInstance().getDaoSession().getBeagleDao().loadAll();
        for (Beagle beagle : list) {
            if (beagle.getUpdateStatus().intValue() == 1) {
                LogUtil.w(TAG, "设备正在升级，不执行后台扫描任务：" + beagle.getMac());
                return super.onStartCommand(intent, Service.START_STICKY, startId);
            }
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // When Bluetooth is off, nothing is done for this run.
        if (mBluetoothAdapter.isEnabled()) {
            // The coordinates are reset so that a fix from an earlier run is never reported.
            // 0.0/0.0 serves as the "no fix" marker that findOtherBeagle checks.
            lon = 0.0;
            lat = 0.0;
            //获取本地定位信息
            initLocation();
            if (mGoogleApiClient.isConnected()) {//已启动定位
                LogUtil.d(TAG, "定位已启动，直接调取位置");
                Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLocation != null) {
                    LogUtil.i(TAG, "后台定位成功： [" + mLocation.getLatitude() + "," + mLocation.getLongitude() + "],精度:" + mLocation.getAccuracy());
                    lon = mLocation.getLongitude();
                    lat = mLocation.getLatitude();
                    // The scan starts only after a fix is obtained. If getLastLocation returns
                    // null, this run ends without scanning.
                    startScan();
                } else {
                    LogUtil.i(TAG, "后台定位失败");
                }
            } else {//没有定位，执行定位
                LogUtil.d(TAG, "定位没有启动，执行start");
                // The first run only connects. The position is filled in later by onConnected, which
                // then starts the scan.
                mGoogleApiClient.connect();
            }
        } else {
            LogUtil.e(TAG, "^^^蓝牙没打开^^^");
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    private void initLocation() {
        if (mGoogleApiClient != null) {
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Does the same work as the already-connected branch of onStartCommand,
                        // but for the run that triggered connect().
                        Location mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLocation != null) {
                            LogUtil.i(TAG, "后台定位成功： [" + mLocation.getLatitude() + "," + mLocation.getLongitude() + "],经度:" + mLocation.getAccuracy());
                            lon = mLocation.getLongitude();
                            lat = mLocation.getLatitude();
                            startScan();
                        } else {
                            LogUtil.i(TAG, "后台定位失败");
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // Suspension and failure are only logged. On the next alarm isConnected is
                        // false, so onStartCommand calls connect again.
                        LogUtil.i(TAG, "onConnectionSuspended:" + i);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        LogUtil.i(TAG, "onConnectionFailed");
                    }
                })
                .build();
    }

    /**
     * 后台扫描设备，广播数据中的地址与设备地址一致时上报服务器
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Splits the raw advertisement bytes into AD records and inspects each one.
            List<AdRecord> list = AdRecordUtils.parseScanRecordAsList(scanRecord);
            for (int i = 0; i < list.size(); i++) {
                AdRecord adRecord = list.get(i);
                // 0xFF is the BLE AD type for manufacturer specific data.
                if (adRecord.getType() == 0xFF) {
                    // The hex text of the payload is reshaped by dropping brackets and turning
                    // comma-space into colons. This lets it be compared with the colon-separated
                    // form returned by getAddress().
                    String tempAddress = ByteUtil.byteArrayToHexString(adRecord.getData()).replace("[", "").replace("]", "").replace(", ", ":");
                    LogUtil.v(TAG, tempAddress);
                    // Only an advertiser whose manufacturer data carries its own address is
                    // reported, so several matching records in one packet each trigger a report.
                    if (TextUtils.equals(tempAddress, device.getAddress())) {
                        LogUtil.d("后台静默扫描，发现后上报", tempAddress);
                        findOtherBeagle(tempAddress);
                    }
                }
            }

        }
    };

    private void findOtherBeagle(String address) {
        // The check works as an example: after a reset with no fix, lat and lon are both 0.0 and
        // the sighting is dropped. A real fix with either coordinate nonzero passes.
        if (lon == 0.0 && lat == 0.0) {//不上报未定位成功的设备
            LogUtil.i(TAG, "扫描到设备但是未定位成功！！！");
            return;
        }
        // The request runs on an io thread and delivers on the main thread. Both callbacks are
        // empty, so the outcome is ignored and no retry happens.
        Network.getAPIService().findOtherBeagle(address, lon, lat)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                    }
                });
    }

    private void startScan() {
        // Each call replaces mScanner with a new scanner bound to the shared callback. The timers
        // below act on whichever scanner the field holds when they fire.
        mScanner = new BluetoothLeScanner(mLeScanCallback);
        if (BleHelper.isBluetoothOpen(getApplicationContext())) {
            //执行后台扫描：延迟3秒后开始扫描，10秒后停止
            Observable.timer(3, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Object o) {
                    // 开始后台扫描
                    mScanner.scanLeDevice(true);
                }
            });
            Observable.timer(10, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(Object o) {
                    // 停止后台扫描
                    mScanner.scanLeDevice(false);
                    LogUtil.i(TAG, "后台扫描10秒，结束");
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The client is disconnected only when connected. The next creation of the service builds
        // a new one, because initLocation sees a fresh null field.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /* 终止定时任务和service */
    public void stopTask() {
        LogUtil.d(TAG, "---->>>>结束任务!");
        if (mAlarmManager != null) {
            //取消掉原来的pendingIntent
            mAlarmManager.cancel(mPendingIntent);
        }
        if (mInstance != null) {
            // stopSelf leads to onDestroy, which disconnects the location client.
            mInstance.stopSelf();
        }
    }
}
