/*
 * Handles broadcasts from the app's status bar notifications according to the action string.
 * ONGOING starts MainActivity and stops the ringing. A click or dismissal of a FIND or WARN
 * notification only stops the ringing through BleHelper.cancelBell. Any other action is logged and
 * then ignored.
 */
package com.fenvitor.beaglepro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvitor.beaglepro.activity.MainActivity;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.util.LogUtil;

/**
 * 接收状态栏通知点击、取消等事件
 */
public class NotificationReceiver extends BroadcastReceiver {
    private final String TAG = "NotificationReceiver";

    /**
     * These action strings must match the ones the notifications are built with, or the broadcasts
     * fall through every branch.
     */
    public static final String ACTION_FIND_CANCEL = "ACTION_FIND_CANCEL";
    public static final String ACTION_FIND_CLICK = "ACTION_FIND_CLICK";

    public static final String ACTION_WARN_CANCEL = "ACTION_WARN_CANCEL";
    public static final String ACTION_WARN_CLICK = "ACTION_WARN_CLICK";

    public static final String ACTION_ONGOING = "ONGOING";



    public static final String KEY_MAC = "KEY_MAC";


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.i(TAG, "接收到状态栏通知点击、取消等事件：" + action);
        if (TextUtils.equals(ACTION_ONGOING, action)) {
            LogUtil.i(TAG, "开启主页，并发送响铃关闭通知");
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setClass(context, MainActivity.class);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because a receiver's context is not an activity. Together with
            // ACTION_MAIN and the launcher category, the launch behaves like opening the app from
            // its icon.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launchIntent);
            BleHelper.cancelBell();
        } else if (TextUtils.equals(ACTION_FIND_CLICK, action) || TextUtils.equals(ACTION_FIND_CANCEL, action)) {
            LogUtil.i(TAG, "手机主动FIND模式，点击取消响铃");
            BleHelper.cancelBell();
        } else if (TextUtils.equals(ACTION_WARN_CLICK, action) || TextUtils.equals(ACTION_WARN_CANCEL, action)) {
            LogUtil.i(TAG, "Tether模式断开警报，点击取消响铃");
            BleHelper.cancelBell();
        }
    }
}
