/*
 * Runs the main screen for the user's bound tracker devices. A DevicesFragment lists the devices
 * stored in the greenDAO database, and its listener sets currentBeagle, which the signal bars, the
 * find button and the alarm switches below then act on. onCreate builds the drawer, views and
 * fragment, starts SilentScanService and schedules a periodic MyJobService. Each onResume checks
 * BLUETOOTH_CONNECT, connects every stored device after a delay and starts a timer that requests
 * RSSI every 6 s. BLE results come back as EventBus StatusEvents on the main thread and update the
 * fragment, the signal bars and the per-MAC ringing state in mFindStatus. When the user is logged
 * in, the local device list is also synced with the server.
 */
package com.fenvitor.beaglepro.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afap.utils.ContextUtil;
import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.event.AuthEvent;
import com.fenvitor.beaglepro.event.BindEvent;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.fragment.DevicesFragment;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.listener.DeviceListener;
import com.fenvitor.beaglepro.net.BaseSubscriber;
import com.fenvitor.beaglepro.net.Network;
import com.fenvitor.beaglepro.services.MyJobService;
import com.fenvitor.beaglepro.services.SilentScanService;
import com.fenvitor.beaglepro.util.BluetoothUtils;
import com.fenvitor.beaglepro.util.DialogUtils;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.ProgressUtils;
import com.fenvitor.beaglepro.util.SPUtils;
import com.fenvitor.beaglepro.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * MainActivity,
 * App First Screen...
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Passed to requestPermissions in checkPermissionsAndShowDevice and matched again in
     * onRequestPermissionsResult.
     */
    private final int CODE_REQUEST_PERMISSION_BLUETOOTH_CONNECT = 11001;  //权限请求的getCode
    /**
     * Request code for the system "enable Bluetooth" dialog that startConnectDevices opens.
     */
    private final int REQ_CODE_BLUETOOTH_OPEN = 10002;

    /**
     * Created in onResume and cancelled and cleared in onPause. A cancelled Timer cannot schedule
     * new tasks, so each resume builds a fresh one.
     */
    private Timer mRssiTimer;
    /**
     * Reset to true before every camera permission request, then ANDed with the combined result.
     */
    private boolean canTakePhoto = true;//有相机和磁盘读写权限
    private TextView mEmailTextView;
    private SPUtils mSP;
    /**
     * Starts as an empty Beagle rather than null. The DeviceListener set in initTopFragment
     * replaces it, and the map, find and switch controls all act on its MAC.
     */
    private Beagle currentBeagle = new Beagle(); //当前选中的Beagle设备
    /**
     * Cleared to null whenever the signal drops to zero bars. Because of that reset, each return
     * of the signal can withdraw the lost report at most once.
     */
    private String mWithdrawMac; // device whose lost report was last withdrawn automatically
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * @Description Fragment
     */
    private DevicesFragment mDevicesFragment;

    /**
     * 声明UI变量
     */
    private View tip_no_devices;
    private View content_frame;
    private View area_device_status;
    private View main_scrollView;
    private ImageView signal_1;
    private ImageView signal_2;
    private ImageView signal_3;
    private ImageView signal_4;
    private ImageView signal_5;
    private TextView signal_text;
    private SwitchCompat switch_phone_alarm;
    private SwitchCompat switch_tether_beep;

    /**
     * @param savedInstanceState
     * @Description Lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setToolbarTitle(R.string.app_name);
        // Unregistered in onDestroy. The three @Subscribe handlers below run on the main thread.
        EventBus.getDefault().register(this);
        // mSP must exist before initLeftMenu, which reads every drawer switch from it. initViews
        // must also run before initTopFragment, because the fragment's listener calls
        // refreshDeviceStatus, which uses those views.
        mSP = new SPUtils();
        initLeftMenu();
        initViews();
        initTopFragment();
        // 后台静默扫描，onDestroy中停止
        startService(new Intent(this, SilentScanService.class));

        // The identifier is generated only when none is stored, so later launches keep the first
        // value.
        if (TextUtils.isEmpty(mSP.getCustomDeviceId())) {
            String uuid = Utils.getLocalIdentifier();
            mSP.setCustomDeviceId(uuid);
        }
        // Scheduling again with the same job id 1006 replaces the existing job, so repeated
        // onCreate calls do not stack jobs. The period of 910,000 ms is 15 min 10 s, just above
        // the platform minimum of 900,000 ms for periodic jobs.
        JobScheduler mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        //创建一个JobInfo.Builder对象，其构造参数是JobService的id和其对应的ComponentName
        JobInfo.Builder builder = new JobInfo.Builder(1006, new ComponentName(this, MyJobService.class));
        //周期任务的间隔略大于15分钟
        builder.setPeriodic(910000L);

        //设置网络类型为任意
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0). Both outcomes are only
        // logged.
        if (mJobScheduler.schedule(builder.build()) <= 0) {
            LogUtil.i(TAG, "MyJobService 工作失败");
        } else {
            LogUtil.i(TAG, "MyJobService 工作成功");
        }
    }

    /*---请求蓝牙连接所需的权限---*/
    private void checkPermissionsAndShowDevice() {
        // Reads all devices from the database on every call. With an empty list the method returns
        // before any permission prompt or connection attempt.
        List<Beagle> beagles=App.getInstance().getDaoSession().getBeagleDao().loadAll();
        if(beagles.size()==0){ //没有绑定任何设备，那就不需要申请蓝牙连接权限了
            LogUtil.i(TAG, "当前未绑定任何设备");
            return;
        }
        //Android12之后需要bluetooth_connect权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //判断是否已经获取该权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                startConnectDevices();
            } else {
                // With no rationale to show (the first time, or after "don't ask again") the
                // permission is requested. After a refusal a dialog offers the app settings page.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                    // The answer arrives in onRequestPermissionsResult. On a grant that callback
                    // calls this method again, which then reaches startConnectDevices.
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, CODE_REQUEST_PERMISSION_BLUETOOTH_CONNECT);
                } else {
                    // OK opens the app's settings page through Utils.gotoAppSettings. Cancel only
                    // closes the dialog, and nothing is connected.
                    new AlertDialog.Builder(this).setTitle(R.string.permission_required)
                            .setMessage(R.string.permission_ble_connect)
                            .setPositiveButton(R.string.ok, (dialogInterface, i)
                                    -> Utils.gotoAppSettings(this, 0))
                            .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            }).create().show();
                }
            }
        }else{ //Android12之前不需要bluetooth_connect权限
            // Below Android 12, BLUETOOTH_CONNECT is not a runtime permission, so devices are
            // connected directly.
            startConnectDevices();
        }
    }

    /**
     * 从当前的Activity界面开启其他界面会执行onPause()，回到当前界面会执行onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume");
        // Runs on every return to this screen, so the visibility, the permission check and the
        // reconnection are all redone after any other activity closes.
        showNoDeviceTip();
        checkPermissionsAndShowDevice();
        // The task runs on the Timer's own background thread, not the main thread. It only
        // requests an RSSI read for each stored device; the values are shown when ACTION_RSSI
        // StatusEvents reach the handler below.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {  /* 周期读取所有设备的RSSI */
                List<Beagle> beagles=getDaoSession().getBeagleDao().loadAll();
                for(Beagle beagle:beagles){
                    BluetoothUtils.readRemoteRssi(beagle.getMac());
                }
            }
        };
        // The first read comes 3 s after resume, then one every 6 s until onPause cancels the
        // timer.
        mRssiTimer = new Timer();
        //定时任务--读取RSSI
        mRssiTimer.schedule(task, 3000, 6000);
        // When notifications are off, the dialog is shown and the method returns early. On that
        // resume the status-bar item and the server sync in getOnlineBeagles are both skipped.
        boolean notificationEnable = NotificationManagerCompat.from(this).areNotificationsEnabled();
        /**---提示开启通知栏推送权限---*/
        if (!notificationEnable) {
            AlertDialog notificationDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.prompt)
                    .setMessage(R.string.tip_notification_enable)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        // ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26. If starting it
                        // throws, the catch falls back to the general app details page.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.cancel, ((dialogInterface, i)
                            -> dialogInterface.dismiss())).create();
            // Not cancelable, so the dialog closes only through OK or Cancel.
            notificationDialog.setCancelable(false);
            notificationDialog.show();
            return;
        }
        // Re-shows the ongoing status-bar item on each resume while the preference is on.
        if (mSP.isShowOnStatusBar()) {
            //已经开启，那么就显示
            getApp().showOngoingOnBar();
        }
        getOnlineBeagles();


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the timer started in onResume, so RSSI polling runs only while this screen is
        // in the foreground.
        LogUtil.i(TAG, "onPause,停止定时信号读取");
        //停止定时器
        mRssiTimer.cancel();
        mRssiTimer = null;
    }

    /**
     * Android 6.0 权限对话框处理回调{@link android.app.Activity#requestPermissions}
     *
     * @param requestCode  我们传的判断码
     * @param permissions  我们请求的权限
     * @param grantResults 请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        LogUtil.w(TAG, "进入权限申请的回调");
        switch (requestCode) {
            case CODE_REQUEST_PERMISSION_BLUETOOTH_CONNECT: {//蓝牙连接权限的申请回调
                LogUtil.w(TAG, "进入权限申请的回调:{CODE_REQUEST_PERMISSION_BLUETOOTH_CONNECT}");
                // grantResults can be empty when the request is interrupted, which is why the
                // length is checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  //恰好只申请了一个权限，所以长度只有1
                    LogUtil.i(TAG, "用户授予了权限：{Manifest.permission.BLUETOOTH_CONNECT}");
                    // Runs the check again. With the permission now granted, it goes on to
                    // startConnectDevices.
                    checkPermissionsAndShowDevice();
                } else {
                    // On refusal both branches only log; nothing else is attempted until the next
                    // onResume.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT)) {
                        LogUtil.w(TAG, "进入权限申请的回调222");
                    } else {
                        LogUtil.w(TAG, "进入权限申请的回调333");
                    }
                }

                break;
            }
        }
        // Runs for every request code. The empty oldMac means refreshDeviceStatus skips stopping a
        // previous device's ringing.
        refreshDeviceStatus("");
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Stops the background scan that onCreate started, when its instance exists.
        if (SilentScanService.getInstance() != null) {
            SilentScanService.getInstance().stopTask();
        }
        super.onDestroy();
    }

    /**
     * 显示或隐藏[未添加任何设备]的提示
     */
    private void showNoDeviceTip() {
        // All three views are switched together. The tip shows only when no device is stored;
        // otherwise the fragment frame and the scroll content show.
        List<Beagle> beagles = App.getInstance().getDaoSession().getBeagleDao().loadAll();
        if (beagles.size() == 0) {
            tip_no_devices.setVisibility(View.VISIBLE);
            content_frame.setVisibility(View.GONE);
            main_scrollView.setVisibility(View.GONE);
        } else {
            tip_no_devices.setVisibility(View.GONE);
            content_frame.setVisibility(View.VISIBLE);
            main_scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 添加Fragment，如果Fragment的某个属性要设置，请在Fragment中提供方法
     */
    private void initTopFragment() {
        // Guards against adding a second fragment into content_frame.
        if (mDevicesFragment != null) {
            LogUtil.d(TAG, "mDevicesFragment已经初始化");
            return;
        }
        LogUtil.i(TAG, "初始化Fragment");
        // The old MAC is captured before currentBeagle is replaced, so refreshDeviceStatus can
        // stop ringing on the previously selected device. It becomes "" when currentBeagle is
        // null.
        DeviceListener listener = beagle -> {
            String oldMac = currentBeagle != null ? currentBeagle.getMac() : "";
            currentBeagle = beagle;
            refreshDeviceStatus(oldMac);
        };
        // Uses the platform android.app FragmentManager, matching the DevicesFragment type this
        // activity adds.
        FragmentManager fragmentManager = getFragmentManager();
        mDevicesFragment = new DevicesFragment();
        mDevicesFragment.setDeviceListener(listener);
        // 开启一个Fragment事务
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content_frame, mDevicesFragment);
        transaction.commit();
    }

    /*---延迟1.2秒后开始尝试连接设备的蓝牙---*/
    private void startConnectDevices() {
        // Posting on a view runs the block on the main thread 1200 ms later.
        area_device_status.postDelayed(() -> {
            // If Bluetooth is off, nothing is connected in this pass. Returning from the system
            // dialog resumes the activity, and onResume runs the whole check again.
            if (!BleHelper.isBluetoothOpen(getApplicationContext())) {   //提示开启蓝牙
                Intent btOpenIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(btOpenIntent, REQ_CODE_BLUETOOTH_OPEN);
            } else {//如果打开了蓝牙，那么查一下数据库，看有没有添加过设备，然后进行连接
                // Connects every stored device, not only the selected one.
                List<Beagle> beagles = getDaoSession().getBeagleDao().loadAll();
                for (Beagle beagle : beagles) {
                    LogUtil.i(TAG, "连接设备: " + beagle.getMac());
                    BleHelper.connect(beagle.getMac());
                }
            }
        }, 1200);
    }

    /**
     * @Description About LeftMenu View
     */
    private void initLeftMenu() {
        mDrawerLayout = findViewById(R.id.dl_left);
        // Both drawer callbacks only call super; the toggle is what links the toolbar button to
        // the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                toolbar, R.string.open, R.string.close) {
            //菜单打开
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            //关闭
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // 同步状态(加上这句，左上角会有动态的箭头图标，不加只会显示原始图标。)
        mDrawerToggle.syncState();
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The email label is the btn_logged view itself, so tapping the shown email opens
        // ChangePasswordActivity.
        mEmailTextView = findViewById(R.id.btn_logged);
        findViewById(R.id.btn_logged).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        findViewById(R.id.silent_place).setOnClickListener(this);
        findViewById(R.id.silent_period).setOnClickListener(this);
        SwitchCompat switch_silentGlobal = findViewById(R.id.switch_silent_global);
        SwitchCompat switch_locationGlobal = findViewById(R.id.switch_location_global);
        SwitchCompat switch_placeGlobal = findViewById(R.id.switch_place_global);
        SwitchCompat switch_periodGlobal = findViewById(R.id.switch_period_global);
        SwitchCompat switch_show_on_status_bar = findViewById(R.id.show_on_status_bar);
        // Switch states are loaded from preferences before the listeners are attached, so these
        // initial setChecked calls do not write the values back.
        switch_silentGlobal.setChecked(mSP.isSilentEable());
        switch_locationGlobal.setChecked(mSP.isLocationEable());
        switch_placeGlobal.setChecked(mSP.isPlaceEable());
        switch_periodGlobal.setChecked(mSP.isPeriodEable());
        switch_show_on_status_bar.setChecked(mSP.isShowOnStatusBar());
        switch_silentGlobal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSP.setSilentEable(isChecked);
            }
        });
        switch_locationGlobal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSP.setLocationEable(isChecked);
            }
        });
        switch_placeGlobal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSP.setPlaceEable(isChecked);
            }
        });
        switch_periodGlobal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSP.setPeriodEable(isChecked);
            }
        });
        switch_show_on_status_bar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Besides saving the preference, this shows or hides the ongoing item at once
                // instead of waiting for the next onResume.
                mSP.setShowOnStatusBar(isChecked);
                if (isChecked) {
                    //已经开启，那么就显示
                    getApp().showOngoingOnBar();
                } else {
                    //已经关闭，那么就隐藏
                    getApp().hideOngoingOnBar();
                }
            }
        });
        // Only one area is made visible here. The AuthEvent handler later sets both areas
        // explicitly when the login state changes.
        String email = mSP.getEmail();
        if (!TextUtils.isEmpty(email) && mSP.isLogged()) {
            findViewById(R.id.area_logged_in).setVisibility(View.VISIBLE);
            mEmailTextView.setText(email);
        } else {
            findViewById(R.id.area_register).setVisibility(View.VISIBLE);
        }
        TextView versionNameTV = findViewById(R.id.versionName);
        String versionName = ContextUtil.getAppVersionName(this);
        // Fills the app_version_format string resource with the installed version name.
        versionNameTV.setText(String.format(getString(R.string.app_version_format), versionName));
    }

    /**
     * View初始化
     */
    private void initViews() {
        //绑定设备的语句提醒
        tip_no_devices = findViewById(R.id.tip_no_devices);
        // 容纳FragmentView的自定义布局
        content_frame = findViewById(R.id.content_frame);
        //除了语句提醒以外的所有内容都包含在本ScrollView中
        main_scrollView = findViewById(R.id.main_scrollView);
        //设备状态面板的布局
        area_device_status = findViewById(R.id.area_device_status);
        signal_1 = findViewById(R.id.signal_1);
        signal_2 = findViewById(R.id.signal_2);
        signal_3 = findViewById(R.id.signal_3);
        signal_4 = findViewById(R.id.signal_4);
        signal_5 = findViewById(R.id.signal_5);
        signal_text = findViewById(R.id.text_signal);
        findViewById(R.id.btn_map).setOnClickListener(this);
        findViewById(R.id.btn_find).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_clear_cache).setOnClickListener(this);
        findViewById(R.id.btn_goto_settings).setOnClickListener(this);
        //手机警报开关
        switch_phone_alarm = findViewById(R.id.switch_phone_alarm);
        // Saves the selected device at once. This listener has no isPressed check, so the
        // setChecked call in refreshDeviceStatus also runs it and writes back the value just read.
        switch_phone_alarm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            currentBeagle.setPhoneAlarm(isChecked);
            getDaoSession().getBeagleDao().update(currentBeagle);
        });
        //跟随蜂鸣器开关
        switch_tether_beep = findViewById(R.id.switch_tether_beep);
        switch_tether_beep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips programmatic setChecked calls, from refreshDeviceStatus, the beep events
                // and the revert below, so only a user tap sends a command.
                if (!buttonView.isPressed()) { //不是用户主动点按的开关
                    return;
                }
                ProgressUtils.show(R.string.tip_opreration_ing, MainActivity.this, true);
                // Picks the command matching the new state the user asked for.
                byte[] value = isChecked ? BluetoothUtils.VALUE_TETHER_BEEP_ON : BluetoothUtils.VALUE_TETHER_BEEP_OFF;
                // Puts the switch back to its old state until the device confirms. The
                // ACTION_TETHER_BEEP_ON/OFF events then set it, dismiss the progress dialog and
                // save the value.
                buttonView.setChecked(!isChecked);
                BluetoothUtils.sendValueToBle(currentBeagle.getMac(), BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C, value);
            }
        });
    }

    /**
     * @param oldMac 用于 判断哪些设备停止寻的操作
     * @Description 刷新设备状态
     */
    private void refreshDeviceStatus(String oldMac) {
        //清除RSSI显示
        setSignal(0);
        // The signal bars are cleared first and refilled by the next RSSI event. A null selection
        // hides the status panel and opens WelcomeActivity instead.
        if (currentBeagle != null) {
            //主动去读取RSSI
            BluetoothUtils.readRemoteRssi(currentBeagle.getMac());
            // A device that was never toggled gets an explicit false, while an existing ringing
            // state is kept when the device is selected again.
            mFindStatus.putIfAbsent(currentBeagle.getMac(), false);
            // An empty oldMac (the first selection, or the permission callback) or reselecting the
            // same device skips the stop step.
            if (!TextUtils.isEmpty(oldMac)) {
                if (!TextUtils.equals(oldMac, currentBeagle.getMac())) {
                    //当前选中设备改变，选中的设备就是当前设备
                    if (Boolean.TRUE.equals(mFindStatus.get(oldMac))) {
                        mFindStatus.put(oldMac, false);
                        // currentBeagle is already the new device here, so the button text
                        // reflects the new device's state.
                        changeFindBtn();
                        LogUtil.i(TAG, "---切换之前的设备在响铃，停止其响铃---");
                        byte[] value = {0};
                        BluetoothUtils.sendValueToBle(oldMac, BluetoothUtils.UUID_S_IMMEDIATE, BluetoothUtils.UUID_S_IMMEDIATE_C_ALERT, value);
                    }
                }
            }
            area_device_status.setVisibility(View.VISIBLE);
            // Mode 1 shows only the find button. Any other mode shows the alarm switches, loaded
            // from the stored device.
            if (currentBeagle.getMode() == 1) {
                findViewById(R.id.btn_find).setVisibility(View.VISIBLE);
                findViewById(R.id.area_btn).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_find).setVisibility(View.GONE);
                findViewById(R.id.area_btn).setVisibility(View.VISIBLE);
                switch_phone_alarm.setChecked(currentBeagle.getPhoneAlarm());
                switch_tether_beep.setChecked(currentBeagle.getTetherBeep());
            }
        } else {
            area_device_status.setVisibility(View.GONE);
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
        }
    }

    /**
     * Maps RSSI in dBm to 0–5 bars. For example, -65 fails > -60 but passes > -70, giving 4 bars,
     * and -105 gives 1 bar. Zero or positive values and anything at or below -110 give 0, as does
     * the call with 0 that clears the display.
     */
    private void setSignal(int rssi) {
        //设置信号格数
        int count = 0;
        if (rssi < 0) {
            if (rssi > -60) {
                count = 5;
            } else if (rssi > -70) {
                count = 4;
            } else if (rssi > -80) {
                count = 3;
            } else if (rssi > -100) {
                count = 2;
            } else if (rssi > -110) {
                count = 1;
            }
        }
        // All five bars are reset to off first, so each count only has to turn its bars on.
        signal_1.setImageResource(R.drawable.signal_off);
        signal_2.setImageResource(R.drawable.signal_off);
        signal_3.setImageResource(R.drawable.signal_off);
        signal_4.setImageResource(R.drawable.signal_off);
        signal_5.setImageResource(R.drawable.signal_off);
        // Counts 1 and 2 share one label, as do counts 3 and 4.
        signal_text.setText(R.string.tip_signal_1_0);
        if (count == 1) {
            signal_1.setImageResource(R.drawable.signal_on);
            signal_text.setText(R.string.tip_signal_1_1);
        } else if (count == 2) {
            signal_1.setImageResource(R.drawable.signal_on);
            signal_2.setImageResource(R.drawable.signal_on);
            signal_text.setText(R.string.tip_signal_1_1);
        } else if (count == 3) {
            signal_1.setImageResource(R.drawable.signal_on);
            signal_2.setImageResource(R.drawable.signal_on);
            signal_3.setImageResource(R.drawable.signal_on);
            signal_text.setText(R.string.tip_signal_1_3);
        } else if (count == 4) {
            signal_1.setImageResource(R.drawable.signal_on);
            signal_2.setImageResource(R.drawable.signal_on);
            signal_3.setImageResource(R.drawable.signal_on);
            signal_4.setImageResource(R.drawable.signal_on);
            signal_text.setText(R.string.tip_signal_1_3);
        } else if (count == 5) {
            signal_1.setImageResource(R.drawable.signal_on);
            signal_2.setImageResource(R.drawable.signal_on);
            signal_3.setImageResource(R.drawable.signal_on);
            signal_4.setImageResource(R.drawable.signal_on);
            signal_5.setImageResource(R.drawable.signal_on);
            signal_text.setText(R.string.tip_signal_1_5);
        }
        // The bars and label above are updated even with no selection; the lost-report handling
        // below needs a device.
        if (currentBeagle == null) return;
        // With no signal, the label becomes a link to report the device lost (lost status 0) or to
        // cancel a report (any other status).
        if (count == 0) {
            mWithdrawMac = null;
            signal_text.setText(currentBeagle.getLostStatus() == 0 ? R.string.report_lost : R.string.report_lost_cancel);
            signal_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reporting needs a logged-in user with a stored user id; otherwise a toast is
                    // shown and no dialog opens.
                    if (!mSP.isLogged() || TextUtils.isEmpty(mSP.getUserId())) {
                        ToastUtil.showShort(R.string.tip_unlogin);
                        return;
                    }
                    new DialogUtils(MainActivity.this).createConfirmDialog(
                            currentBeagle.getLostStatus() == 0 ? getString(R.string.report_lost_tip) : getString(R.string.report_lost_cancel_tip),
                            new DialogUtils.ConfirmDialogListener() {
                                @Override
                                public void positive() {
                                    // Reads currentBeagle when the user confirms, so the report
                                    // goes to whichever device is selected at that moment. Status
                                    // 0 becomes 1, and anything else becomes 0.
                                    reportBeagle(currentBeagle.getMac(), currentBeagle.getLostStatus() == 0 ? 1 : 0);
                                }

                                @Override
                                public void negative() {

                                }

                                @Override
                                public void neutral() {

                                }
                            }).show();
                }
            });
        } else {
            // Once the signal is present, the label is plain text again.
            signal_text.setOnClickListener(null);
            // Signal is back for a device marked lost (status 1), so the lost report is withdrawn
            // automatically: once each time the signal returns, and only for a logged-in user.
            if (currentBeagle.getLostStatus() == 1 && mSP.isLogged() && !TextUtils.equals(mWithdrawMac, currentBeagle.getMac())) {
                // mWithdrawMac is set before the request, so the RSSI events arriving every 6 s do
                // not send it again while lost status is still 1. If the signal drops to 0 and
                // comes back, the report is withdrawn once more.
                mWithdrawMac = currentBeagle.getMac();
                reportBeagle(currentBeagle.getMac(), 0);
            }
        }
    }


    /**
     * @Description EventBus
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AuthEvent event) {
        // Sets both areas every time, unlike initLeftMenu, so logging in or out switches the
        // drawer header correctly.
        LogUtil.i(TAG, "AuthEvent-->");
        String email = mSP.getEmail();
        if (!TextUtils.isEmpty(email) && mSP.isLogged()) {
            findViewById(R.id.area_register).setVisibility(View.GONE);
            findViewById(R.id.area_logged_in).setVisibility(View.VISIBLE);
            mEmailTextView.setText(email);
        } else {
            findViewById(R.id.area_register).setVisibility(View.VISIBLE);
            findViewById(R.id.area_logged_in).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BindEvent event) {
        String action = event.getAction();
        String mac = event.getMac();
        LogUtil.w(TAG, "BindEvent-->action=" + action + "&mac=" + mac);
        // After a successful bind, the list and tip are refreshed, the mode selection screen opens
        // for the new device, and the device is registered on the server when the user is logged
        // in.
        if (TextUtils.equals(action, BindEvent.ACTION_BIND_SUCCESS)) {
            mDevicesFragment.reLoad();
            showNoDeviceTip();
            Beagle beagle = getBeagleByMac(mac);
            Intent intent = new Intent(MainActivity.this, ModeSelectionActivity.class);
            intent.putExtra(ModeSelectionActivity.KEY_BEAGLE, beagle);
            startActivity(intent);
            registerBeagle(beagle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent event) {
        // Dispatches on the event's action string. Events for devices other than the selected one
        // still refresh the fragment.
        String action = event.getAction();
        String mac = event.getMac();
        LogUtil.d(TAG, "StatusEvent-->action=" + action + "&mac=" + mac);
        if (TextUtils.equals(action, StatusEvent.ACTION_BIND)) {
            mDevicesFragment.reLoad();
            showNoDeviceTip();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_UNBIND)) {
            mDevicesFragment.reLoad();
            showNoDeviceTip();
            // After a local unbind, the device is also deleted on the server when the user is
            // logged in.
            deleteOnlineBeagle(mac);
        } else if (TextUtils.equals(action, StatusEvent.ACTION_FRESH)) {
            mDevicesFragment.reLoad();
            showNoDeviceTip();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_IMMEDIATE)) {
            LogUtil.i(TAG, "设置/解除立即报警成功");
        } else if (TextUtils.equals(action, StatusEvent.ACTION_SERVICECONNECTED)) { //读取完所有Service后，再通过蓝牙来设置模式
            // Once the device's services are read, RSSI is requested and the stored mode is
            // written to the device. Mode 1 sends the find value, any other mode sends the tether
            // value, and an unknown MAC sends nothing.
            BluetoothUtils.readRemoteRssi(mac);
            Beagle beagle = getBeagleByMac(mac);
            if (beagle != null && beagle.getMode() == 1) {
                LogUtil.d(TAG, "Double--->设置“寻找”模式");
                BluetoothUtils.sendValueToBle(mac, BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C, BluetoothUtils.VALUE_MODE_FIND);
            } else if (beagle != null) {
                LogUtil.d(TAG, "Double--->设置“防丢”模式");
                BluetoothUtils.sendValueToBle(mac, BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C, BluetoothUtils.VALUE_MODE_THETHER);
            }
        } else if (TextUtils.equals(action, StatusEvent.ACTION_MODE_THETHER)) {
            LogUtil.d(TAG, "Double--->设置“防丢”模式成功");
        } else if (TextUtils.equals(action, StatusEvent.ACTION_MODE_FIND)) {
            LogUtil.d(TAG, "Double--->设置“寻找”模式成功");
        } else if (TextUtils.equals(action, StatusEvent.ACTION_GATT_DISCONNECTED)) {
            // Marks the device disconnected in the list. The bars go to zero only when it is the
            // selected device.
            mDevicesFragment.refreshDeviceStatus(mac, false);
            //如果当前设备断开，则无信号
            if (currentBeagle != null && TextUtils.equals(mac, currentBeagle.getMac())) {
                setSignal(0);
            }
        } else if (TextUtils.equals(action, StatusEvent.ACTION_RSSI)) {
            // Any RSSI reading marks the device as connected in the list, but only the selected
            // device's reading drives the bars.
            mDevicesFragment.refreshDeviceStatus(mac, true);
            LogUtil.v(TAG, "信号值：" + event.getRssi() + "，MAC:" + mac);
            if (currentBeagle != null && TextUtils.equals(mac, currentBeagle.getMac())) {
                setSignal(event.getRssi());
            }
        } else if (TextUtils.equals(action, StatusEvent.ACTION_PRESS_SHORT)) {
            // The pressed device stops its own ringing: its find state is cleared.
            mFindStatus.put(mac, false);
            changeFindBtn();
        } else if (TextUtils.equals(action, StatusEvent.ACTION_TETHER_BEEP_ON)) {
            LogUtil.i(TAG, "打开警报");
            // Confirms the command sent by the tether-beep switch: the progress dialog is closed,
            // and the switch and stored device are updated. The switch's isPressed check keeps
            // this setChecked from sending another command.
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            switch_tether_beep.setChecked(true);
            currentBeagle.setTetherBeep(true);
            getDaoSession().getBeagleDao().update(currentBeagle);
        } else if (TextUtils.equals(action, StatusEvent.ACTION_TETHER_BEEP_OFF)) {
            LogUtil.i(TAG, "关闭警报");
            ProgressUtils.dismiss();
            ToastUtil.showShort(R.string.tip_opreration_success);
            switch_tether_beep.setChecked(false);
            currentBeagle.setTetherBeep(false);
            getDaoSession().getBeagleDao().update(currentBeagle);
        }
    }

    /**
     * Ringing state per MAC, shared by the find button, device switching and short-press events. A
     * missing entry counts as not ringing.
     */
    Map<String, Boolean> mFindStatus = new HashMap<>();

    /**
     * Toggles ringing for one device. For example, with no entry the old state reads false, true
     * is stored, and the ON value is sent; pressing again stores false and sends OFF.
     */
    private void setBeagleimmediateAlarm(String mac) {
        boolean findStatus = Boolean.TRUE.equals(mFindStatus.get(mac));
        mFindStatus.put(mac, !findStatus);
        changeFindBtn();
        byte[] value = findStatus ? BluetoothUtils.VALUE_IMMEDIATE_OFF : BluetoothUtils.VALUE_IMMEDIATE_ON;
        BluetoothUtils.sendValueToBle(mac, BluetoothUtils.UUID_S_IMMEDIATE, BluetoothUtils.UUID_S_IMMEDIATE_C_ALERT, value);
    }

    /**
     * The button text follows only the selected device's entry in mFindStatus.
     */
    private void changeFindBtn() {
        if (Boolean.TRUE.equals(mFindStatus.get(currentBeagle.getMac()))) {
            ((TextView) findViewById(R.id.btn_find)).setText(R.string.stop);
        } else {
            ((TextView) findViewById(R.id.btn_find)).setText(R.string.find);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so the activity and its
        // background scan stay alive.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Loaded on every click, but only the two silent-mode entries use the list.
        List<Beagle> beagles = getDaoSession().getBeagleDao().loadAll();
        switch (v.getId()) {
            case R.id.btn_map:
                Intent intent = new Intent(MainActivity.this, GoogleMapActivity.class);
                intent.putExtra(GoogleMapActivity.KEY_MAC, currentBeagle.getMac());
                startActivity(intent);
                break;
            case R.id.btn_find:
                setBeagleimmediateAlarm(currentBeagle.getMac());
                break;
            case R.id.btn_camera:
                // The flag is reset before each request. requestEachCombined emits one result for
                // both permissions, granted only when both are.
                canTakePhoto = true;

                new RxPermissions(this)
                        .requestEachCombined(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(permission -> {
                            // The combined result is granted only when both permissions are
                            // granted; a refusal opens a dialog pointing to app settings.
                            canTakePhoto = canTakePhoto && permission.granted;
                            if (canTakePhoto) {
                                startActivity(new Intent(MainActivity.this, CustomCameraActivity.class));
                            } else {
                                new AlertDialog.Builder(this).setTitle(R.string.permission_required)
                                        .setMessage(R.string.permission_camera_sdcard)
                                        .setPositiveButton(R.string.ok, (dialogInterface, i)
                                                -> Utils.gotoAppSettings(this, 0))
                                        .create().show();
                            }
                        });
                break;
            case R.id.btn_goto_settings:
                // Opens this app's system details page and closes the drawer.
                Intent packageIntent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(packageIntent);
                mDrawerLayout.closeDrawers();
                break;
            case R.id.btn_login:
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                mDrawerLayout.closeDrawers();
                break;
            case R.id.btn_register:
                startActivity(new Intent(MainActivity.this, RegisterActivity.class));
                mDrawerLayout.closeDrawers();
                break;
            case R.id.btn_logged:
                startActivity(new Intent(MainActivity.this, ChangePasswordActivity.class));
                mDrawerLayout.closeDrawers();
                break;
            case R.id.btn_add:
                startActivity(new Intent(MainActivity.this, PairActivity.class));
                mDrawerLayout.closeDrawers();
                break;
            case R.id.silent_place:
                if (beagles.size() == 0) {
                    ToastUtil.showShort(R.string.tip_no_device);
                    return;
                }
                Intent placeIntent = new Intent(MainActivity.this, SilentActivity.class);
                // SilentActivity receives key_mode 1 for place-based silence and 2 for
                // period-based silence, and opens only when at least one device is stored.
                placeIntent.putExtra("key_mode", 1);
                startActivity(placeIntent);
                mDrawerToggle.onDrawerClosed(mDrawerLayout);
                break;
            case R.id.silent_period:
                if (beagles.size() == 0) {
                    ToastUtil.showShort(R.string.tip_no_device);
                    return;
                }
                Intent periodIntent = new Intent(MainActivity.this, SilentActivity.class);
                periodIntent.putExtra("key_mode", 2);
                startActivity(periodIntent);
                mDrawerToggle.onDrawerClosed(mDrawerLayout);
                break;

            case R.id.btn_clear_cache:
                //先删除files目录和外部存储目录
                deleteFolder(getFilesDir());
                deleteFolder(getExternalCacheDir());
                for (File file : getExternalCacheDirs()) {
                    deleteFolder(file);
                }
                for (File file : getExternalFilesDirs(null)) {
                    deleteFolder(file);
                }
                //对于cache目录，我们使用另外的方案
                File[] dataFiles = getCacheDir().getParentFile().listFiles();
                // listFiles returns null when the directory cannot be read, so an empty array is
                // used instead.
                for (File file : dataFiles != null ? dataFiles : new File[0]) {
                    LogUtil.v(TAG, file.getAbsolutePath());
                    if (file.getAbsolutePath()
                            .toLowerCase().
                            contains("cache")) {
                        deleteFolder(file);
                    }
                }
                mDrawerLayout.closeDrawers();
                break;
        }
    }

    /**
     * Children are deleted first because File.delete() fails on a directory that is not empty.
     * Failed deletes are ignored, as are a null dir (storage not available) and a failed listing.
     */
    private void deleteFolder(File file) {
        if (file == null) return;
        if (file.isDirectory()) {
            //递归遍历
            LogUtil.d(TAG, "遍历文件夹");
            // Same null handling as the clear-cache loop, so an unreadable directory only skips
            // its children.
            File[] files = file.listFiles();
            for (File tmp : files != null ? files : new File[0]) {
                deleteFolder(tmp);
            }
            LogUtil.d(TAG, "删除文件夹本身" + file.getAbsolutePath());
            file.delete();
        } else {
            //直接删除的就是文件，递归出口
            LogUtil.d(TAG, "删除文件" + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * 获取绑定的所有追踪器
     */
    private void getOnlineBeagles() {
        // Server sync needs a logged-in user with a stored user id; otherwise nothing is
        // requested.
        String userId = mSP.getUserId();
        if (!mSP.isLogged() || TextUtils.isEmpty(userId)) {
            return;
        }
        String versionName = ContextUtil.getAppVersionName(this);
        // The request runs on the IO scheduler and the reply is handled on the main thread, where
        // the database and views are used.
        Network.getAPIService()
                .getMyBeagleList(userId, versionName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    // Network errors are ignored, and the local list stays as it is.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String resultJson) {
                        try {
                            JSONObject retObj = new JSONObject(resultJson);
                            // Each local MAC is compared with the "identifier" of every server
                            // entry. For example, with local A and B and server A, only B is
                            // registered. Server-only devices are left untouched locally.
                            JSONArray myBeagleList = retObj.optJSONArray("list");
                            List<Beagle> beagles = getDaoSession().getBeagleDao().loadAll();
                            for (int i = 0; i < beagles.size(); i++) {
                                String mac = beagles.get(i).getMac();
                                boolean exist = false;
                                for (int j = 0; j < myBeagleList.length(); j++) {
                                    JSONObject obj = myBeagleList.optJSONObject(j);
                                    if (TextUtils.equals(obj.optString("identifier"), mac)) {
                                        exist = true;
                                    }
                                }
                                if (!exist) { //若在线上没找到这个设备，那么我们就添加这个设备
                                    registerBeagle(beagles.get(i));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 删除与查询对应的追踪器
     */
    private void deleteOnlineBeagle(String mac) {
        // Same login guard as the other server calls; the device is removed only remotely, since
        // the local unbind already happened.
        String userId = mSP.getUserId();
        if (!mSP.isLogged() || TextUtils.isEmpty(userId)) {
            return;
        }
        Network.getAPIService()
                .delBeagle(mac, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String resultJson) {
                    }
                });
    }

    /**
     * 注册你的设备到注册到服务器用于管理
     */
    private void registerBeagle(Beagle beagle) {
        String userId = mSP.getUserId();
        if (!mSP.isLogged() || TextUtils.isEmpty(userId)) {
            return;
        }
        // Sends the MAC, an empty second argument, the user id and the device alias. Replies and
        // errors are not handled.
        Network.getAPIService()
                .registerNewBeagle(beagle.getMac(), "", userId, beagle.getAlias())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String resultJson) {
                    }
                });
    }

    /**
     * Has no login check of its own; the report link checks the login and user id, and the
     * automatic withdrawal checks isLogged.
     */
    private void reportBeagle(String mac, int status) {
        // The device is looked up when the call starts, and that same instance is updated when the
        // reply succeeds.
        Beagle beagle = getBeagleByMac(mac);
        String userId = mSP.getUserId();
        Network.getAPIService()
                .reportBeagleState(mac, status, userId)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressUtils.show(getString(R.string.loading), MainActivity.this, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onCompleted() {
                        // The progress dialog is closed on both completion and error.
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onNext(String resultJson) {
                        try {
                            JSONObject retObj = new JSONObject(resultJson);
                            // A "state" of "0" means failure, and the server's "msg" is shown. Any
                            // other value stores the new lost status and reloads the list.
                            if (TextUtils.equals(retObj.optString("state"), "0")) {   //请求失败了
                                ToastUtil.showShort(retObj.optString("msg"));
                            } else {    //操作成功了
                                beagle.setLostStatus(status);
                                getDaoSession().getBeagleDao().update(beagle);
                                mDevicesFragment.reLoad();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

}
