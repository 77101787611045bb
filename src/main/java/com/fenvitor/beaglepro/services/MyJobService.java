/*
 * Records the device's last known network position for BLE devices that are connected and flagged
 * for location logging, as a scheduled background job. onStartJob posts the work to a Handler and
 * returns at once. The posted runnable checks location permission, reads the cached network fix,
 * passes it to saveLocation and then calls jobFinished. saveLocation logs the fix and writes one
 * LocInfo row per qualifying Beagle found in the greenDAO session of App.
 */
package com.fenvitor.beaglepro.services;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.LocInfo;
import com.fenvitor.beaglepro.util.LogUtil;

import java.util.List;

public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "MyJobService onCreate 服务被创建");
    }

    /**
     * @param params
     * @return true 任务在Handler中异步执行
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        LogUtil.i(TAG, "MyJobService onStartJob -->");
        // A Handler built without a Looper uses the calling thread's looper. JobService callbacks
        // run on the main thread, so the runnable runs there after onStartJob has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                //获取最后已知的网络定位并保存
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    LogUtil.i(TAG, "没有定位权限，终止！");
                    // Either permission is enough. Only when both are missing does the run end
                    // here, and passing true asks the scheduler to reschedule the job.
                    jobFinished(params, true);
                    return;
                }
                // Reads the cached network-provider fix without requesting a new one. When nothing
                // is cached the result is null, and the run only logs before finishing.
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null) {
                    LogUtil.i(TAG, "location --> NULL！！！！！！！");
                } else {
                    LogUtil.i(TAG, "location -->"
                            + "Latitude:" + location.getLatitude() + ",Longitude:" + location.getLongitude()
                            + ",time:" + location.getTime()
                            + ",updateTime:" + System.currentTimeMillis()
                    );
                    saveLocation(location);
                }
                // The run is done, so no retry is asked for.
                jobFinished(params, false);
            }
        });

        // 任务在Handler中执行，完成后调用jobFinished
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtil.i(TAG, "-->onStopJob");
        // Returning true asks the scheduler to reschedule the job when the system stops it before
        // jobFinished was called.
        return true;
    }

    private void saveLocation(Location location) {
        if (location == null) {
            return;
        }
        //记录位置信息到本地数据库
        StringBuffer sb = new StringBuffer(256);
        sb.append("time");
        sb.append(" : ");
        sb.append(location.getTime());

        sb.append("\nlatitude");
        sb.append(" : ");
        sb.append(location.getLatitude());

        sb.append("\nlongitude");
        sb.append(" : ");
        sb.append(location.getLongitude());

        sb.append("\nbear");
        sb.append(" : ");
        sb.append(location.getBearing());

        sb.append("\naccuracy");
        sb.append(" : ");
        sb.append(location.getAccuracy());

        LogUtil.i(TAG, sb.toString());

        // The location flag and the live connection are checked for every stored Beagle. For
        // example, with three stored devices of which only one is both flagged and connected,
        // exactly one LocInfo row is inserted. The first two checks only log.
        List<Beagle> list = App.getInstance().getDaoSession().getBeagleDao().loadAll();
        for (Beagle beagle : list) {
            String mac = beagle.getMac();
            boolean isLocation = beagle.getLocation();
            if (!BleHelper.isDeviceConnected(getApplicationContext(), mac)) {
                LogUtil.i(TAG, "设备不处于连接状态:" + mac);
            }
            if (!isLocation) {
                LogUtil.i(TAG, "设备未设置记录地理位置:" + mac);
            }
            if (isLocation && BleHelper.isDeviceConnected(getApplicationContext(), mac)) {
                LogUtil.i(TAG, "记录位置信息：" + mac);
                LocInfo loc = new LocInfo();
                loc.setMac(beagle.getMac());
                loc.setLatitude(location.getLatitude());
                loc.setLongitude(location.getLongitude());
                // The row's time is the current wall-clock time, not location.getTime(), so it
                // records when the job saved the fix.
                loc.setTime(System.currentTimeMillis());
                App.getInstance().getDaoSession().getLocInfoDao().insert(loc);
            }
        }
    }
}
