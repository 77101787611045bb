/*
 * Registers with the default EventBus once the parent camera screen is set up and unregisters
 * before it is torn down. While the screen exists, a StatusEvent with the short-press action calls
 * the inherited takePicture. A press on any tag triggers it, and the tag's mac is only logged.
 */
package com.fenvitor.beaglepro.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.util.LogUtil;
import com.torrino.cameraview.CameraActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 自定义相机：按下设备按键（短按）拍照，和快门按钮一样。
 */
public class CustomCameraActivity extends CameraActivity {
    private final String TAG = CustomCameraActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread. Other StatusEvent actions, such as RSSI or mode replies, are
     * ignored, and TextUtils.equals lets a null action through without throwing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent event) {
        if (TextUtils.equals(event.getAction(), StatusEvent.ACTION_PRESS_SHORT)) {
            LogUtil.d(TAG, "设备按键拍照:" + event.getMac());
            takePicture();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
