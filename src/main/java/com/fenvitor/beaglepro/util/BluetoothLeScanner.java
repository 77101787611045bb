/*
 * Starts or stops the default adapter's LE scan with the callback given at construction, and posts
 * a delayed stop to a main-thread handler so that a scan started here ends on its own.
 */
package com.fenvitor.beaglepro.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the adapter's LE scan for SCAN_PERIOD at most; results go to the given callback.
 */
public class BluetoothLeScanner {
    private static final String TAG = "BluetoothLeScanner";
    private static final long SCAN_PERIOD = 30 * 1000;

    private final BluetoothAdapter.LeScanCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable object is kept in a field so that removeCallbacks can find and cancel the
     * stop that was posted earlier.
     */
    private final Runnable mStop = () -> scanLeDevice(false);
    private boolean mScanning;

    public BluetoothLeScanner(BluetoothAdapter.LeScanCallback callback) {
        mCallback = callback;
    }

    public void scanLeDevice(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Cancelling the pending stop first means each start restarts the 30-second window, and a
        // manual stop leaves no stop queued behind it.
        mHandler.removeCallbacks(mStop);
        mScanning = enable;
        if (enable) {
            LogUtil.d(TAG, "开始扫描");
            mHandler.postDelayed(mStop, SCAN_PERIOD);
            adapter.startLeScan(mCallback);
        } else {
            LogUtil.d(TAG, "停止扫描");
            adapter.stopLeScan(mCallback);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }
}
