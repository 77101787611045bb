package com.fenvitor.beaglepro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afap.utils.ContextUtil;
import com.afap.utils.ToastUtil;
import com.csr.uenergy.ota.model.CsKeyXmlParser;
import com.csr.uenergy.ota.model.CskeyItem;
import com.csr.uenergy.ota.model.IOtaMessageListener;
import com.csr.uenergy.ota.model.OtaUpdateManager;
import com.csr.uenergy.ota.model.State;
import com.csr.uenergy.ota.model.UserKeyConfiguration;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.event.BatteryEvent;
import com.fenvitor.beaglepro.event.DownloadEvent;
import com.fenvitor.beaglepro.event.FirmwareEvent;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.net.BaseSubscriber;
import com.fenvitor.beaglepro.net.Constant;
import com.fenvitor.beaglepro.net.Network;
import com.fenvitor.beaglepro.util.BluetoothUtils;
import com.fenvitor.beaglepro.util.DialogUtils;
import com.fenvitor.beaglepro.util.GlideEngine;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.ProgressUtils;
import com.fenvitor.beaglepro.util.SPUtils;
import com.fenvitor.beaglepro.util.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 固件升级
 */
public class DeviceEditActivity extends BaseActivity implements IOtaMessageListener, View.OnClickListener {


    private final String TAG = DeviceEditActivity.class.getSimpleName();
    private final int REQUEST_CODE_FILE = 1;// 请求资源码
    /**
     * Request code given to the album picker in showPhotoDialog and matched in onActivityResult to
     * start cropping.
     */
    private final int CODE_REQUEST_PHOTO = 10006;// 拍照
    /**
     * Request code of the crop screen; its result saves the cropped file as the device icon.
     */
    private final int CODE_REQUEST_CROP = 10007;// 裁剪
    /**
     * Zero means no CS build id is known yet; every connection-state change resets mCSVersion to
     * it, and the bundled key database is parsed with it.
     */
    private static final int DEFAULT_CS_VERSION = 0;
    /**
     * Grouped with the default branch in onOtaMessageUpdate, so this id logs nothing.
     */
    private static final int MESSAGE_UNKNOWN = -1;

    /**
     * Its text and click listener are set by compareVersion and on transfer completion; a null
     * listener means there is nothing to install.
     */
    private TextView btn_update;

    /**
     * 固件下载地址
     */
    private String fileUrl = "";

    /**
     * md5 校验
     */
    private String fileMd5 = "";
    /**
     * Stays -1 until the XLST CS block is read; startDownloading refuses to merge the image while
     * it is -1.
     */
    private int mCrystalTrim = -1;
    /**
     * Hex string from onIdentityRootUpdate or from the identity-root CS block; passed to
     * setImageData when the image is merged.
     */
    private String mIdentityRoot;
    /**
     * Hex string from onEncryptionRootUpdate or from the encryption-root CS block; also passed to
     * setImageData.
     */
    private String mEncryptionRoot;
    /**
     * Target handed to OtaUpdateManager.connect after the user confirms an update.
     */
    private BluetoothDevice mDevice;
    /**
     * Lowest app version the server asks for; compareVersion withholds the update while the
     * installed app version is lower.
     */
    private String minAppVersion;
    /**
     * Source of the user id for the download URL and of the login state checked before server
     * registration.
     */
    private SPUtils mSP;
    private ProgressBar mProgressBar;
    private TextView mProgressingval;
    /**
     * Null until a FirmwareEvent for this device arrives; compareVersion does nothing until both
     * this and mOnlineVersion are set.
     */
    private String mLocalVersion;
    /**
     * Null until the server answers with a user id available; it gates compareVersion the same way
     * as mLocalVersion.
     */
    private String mOnlineVersion;
    private ImageView avatar;
    private TextView device_name;
    /**
     * Database row for this device; every edit here is written back with getBeagleDao().update and
     * announced with an ACTION_FRESH event.
     */
    private Beagle mBeagle;
    /**
     * Exclusive upper bound for a CS build id accepted by LoadCskeysFromXmlFileTask; ids of 0 or
     * less are rejected too.
     */
    private static final int MAX_CS_KEY_NUMBER = 100;
    /**
     * Loaded from the raw userkey resource only when the user confirms an update;
     * loadUserKeyConfiguration and setApplicaitonId read it, so they have to run after that load.
     */
    private UserKeyConfiguration mUserConfig;
    /**
     * Crop destination, created when a photo is picked and checked for existence when the crop
     * returns.
     */
    private File outFile;
    /**
     * Build id taken from the first two bytes of the build-id CS block; once non-zero it makes
     * onCsBlockData ignore a larger build id.
     */
    private int mCSVersion = DEFAULT_CS_VERSION;
    /**
     * Built on the first edit click and reused afterwards, so the text field is filled with the
     * alias only when the dialog is first created.
     */
    private Dialog mRenameDialog;

    /* This variable is used to keep track of the line number on the text
     * view where messages are output. When it reaches the maximum number of
     * lines then the text view are is cleared and it starts from the
     * beginning again.
     */
    private int mMessageLine = 0;// Message log count
    /**
     * Its maxLines value decides when showMessageLog clears the log.
     */
    private TextView mDataField;// Message log TextView

    /**
     * Set only after a downloaded file passes the MD5 check; startDownloading returns without
     * doing anything while it is null.
     */
    private String mFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_edit);
        setToolbarTitle(R.string.device_edit);
        // Registered before the firmware read below, so the FirmwareEvent that answers it can
        // reach this activity.
        EventBus.getDefault().register(this);
        mSP = new SPUtils();
        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        // All later steps read the device's address, alias, icon and update status from this
        // record.
        mBeagle = getBeagleByMac(mac);
        String mDeviceName = mBeagle.getAlias();
        try {
            // Takes the device from the live GATT connection; the catch below falls back to the
            // adapter when there is none.
            mDevice = BleHelper.getBluetoothGatt(mBeagle.getMac()).getDevice();
        } catch (Exception e) {
            e.printStackTrace();
            // Not connected now: the update still needs the device, which the address gives.
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        }
        // Must run before any getInstance call on the manager; onDestroy releases it with destroy.
        OtaUpdateManager.initialize(this);
        avatar = findViewById(R.id.device_avatar);
        device_name = findViewById(R.id.device_name);
        device_name.setText(mDeviceName);
        findViewById(R.id.device_mode).setVisibility(View.GONE);
        // An empty icon path leaves the layout's own image and selects no quick-icon button.
        if (!TextUtils.isEmpty(mBeagle.getIconPath())) {
            App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
            // Highlights the quick-icon button whose drawable matches the stored path, if any.
            initQuickIcon();
        }
        TextView mac_view = findViewById(R.id.device_mac);
        mac_view.setText("MAC: " + mBeagle.getMac());
        // Requests the firmware version; the answer comes back as a FirmwareEvent, handled below,
        // which fills mLocalVersion.
        BluetoothUtils.readCharacteristic(mBeagle.getMac(), BluetoothUtils.UUID_S_DEVICEINFO, BluetoothUtils.UUID_S_DEVICEINFO_C_FIRMWARE);
        avatar.setOnClickListener(this);
        btn_update = findViewById(R.id.btn_update);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
        mDataField = findViewById(R.id.data_value);
        mProgressBar = findViewById(R.id.download_progress);
        mProgressingval = findViewById(R.id.progress_indicator);
        // Runs in parallel with the BLE read above; whichever result arrives second lets
        // compareVersion decide.
        getOnlineVersion();
    }

    /**
     * Fetches the latest firmware description on the io scheduler and handles it on the main
     * thread. The response is JSON with version, md5, url and androidAppVersion fields. With no
     * stored user id the response is dropped, so mOnlineVersion stays null and no update is
     * offered.
     */
    private void getOnlineVersion() {
        Network.getAPIService().getNewOTAVersion("").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<String>() {
            @Override
            public void onCompleted() {
                // Closes any loading indicator left open when the request ends.
                ProgressUtils.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Closes the loading indicator on failure too, after the base subscriber's own
                // handling.
                ProgressUtils.dismiss();
            }

            @Override
            public void onNext(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String userId = mSP.getUserId();
                    if (TextUtils.isEmpty(userId)) {
                        // Returning here leaves fileUrl, fileMd5 and mOnlineVersion untouched.
                        return;
                    }
                    mOnlineVersion = object.optString("version");
                    fileMd5 = object.optString("md5");
                    // The file is not downloaded from the url field directly; its value is sent as
                    // fileName to the app host's download.json endpoint along with the user id.
                    fileUrl = Constant.HOST_APP + "download.json?uid=" + userId + "&fileName=" + object.optString("url");
                    // optString returns an empty string when the field is missing; isNewer then
                    // treats it as version 0, which never blocks the update.
                    minAppVersion = object.optString("androidAppVersion");
                    compareVersion();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns host validation on for confirmation methods 2 and 4 and off for any other value;
     * mUserConfig has to be loaded first, as the update dialog's positive handler does.
     */
    private void loadUserKeyConfiguration() {

        // confirmation methods 2 and 4 require host validation
        if ((mUserConfig.getConfirmationMethod() == 2) ||
                (mUserConfig.getConfirmationMethod() == 4)) {
            OtaUpdateManager.getInstance().setHostValidation(true);
        } else
            OtaUpdateManager.getInstance().setHostValidation(false);

    }

    /**
     * Offers the update only when the server's firmware is newer than the device's and the app
     * meets minAppVersion. For example online "1.2.10" against local "1.2.9" is newer, but a
     * minAppVersion of "2.0" with the app at "1.9.3" keeps the button on the "latest" text with no
     * listener.
     */
    private void compareVersion() {
        if (mLocalVersion == null || mOnlineVersion == null) {
            return;
        }
        // 服务器固件更新，且本 App 版本不低于其要求时提供升级
        if (isNewer(mOnlineVersion, mLocalVersion) && !isNewer(minAppVersion, ContextUtil.getAppVersionName(this))) {
            btn_update.setText(String.format(getString(R.string.firmware_update_format), mOnlineVersion));
            btn_update.setOnClickListener(this);
        } else {
            btn_update.setText(R.string.firmware_latest);
            btn_update.setTextColor(ContextCompat.getColor(this, R.color.green));
            btn_update.setOnClickListener(null);
        }
    }

    // 按 "." 逐段比较数字，a 比 b 新时返回 true
    private static boolean isNewer(String a, String b) {
        // Missing segments count as 0 and non-digits are stripped, with "0" prefixed so an empty
        // segment parses as 0. Tracing "1.10" against "1.9": segment 0 gives 1 - 1 = 0, segment 1
        // gives 10 - 9 = 1, so the result is true. "1.2" against "1.2.0" never differs and returns
        // false.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0)
                    - (i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D", "")) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    /**
     * Posts a StatusEvent that carries only an action, with no MAC; this activity's own
     * StatusEvent handler reacts only to ACTION_UNBIND.
     */
    private void postEvent(String action) {
        StatusEvent event = new StatusEvent();
        event.setAction(action);
        EventBus.getDefault().post(event);
    }

    /**
     * Shows the level as up to four bars for this device only: below 10 one low bar, 10 to 39 two
     * full, 40 to 69 three, 70 and above four. For example a level of 55 fills three bars and
     * leaves the fourth empty. Each battery update also asks again for the firmware version.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BatteryEvent event) {
        String mac = event.getMac();
        if (TextUtils.equals(mBeagle.getMac(), mac)) {
            ImageView battery_1 = findViewById(R.id.battery_1);
            ImageView battery_2 = findViewById(R.id.battery_2);
            ImageView battery_3 = findViewById(R.id.battery_3);
            ImageView battery_4 = findViewById(R.id.battery_4);
            int level = event.getLevel();
            // Clears every bar first, so a drop in level leaves no bars still drawn from an
            // earlier, higher reading.
            for (ImageView bar : new ImageView[]{battery_1, battery_2, battery_3, battery_4}) {
                bar.setImageResource(R.drawable.battery_empty);
            }
            if (level < 10) {
                battery_1.setImageResource(R.drawable.battery_low);
            } else if (level < 40) {
                battery_1.setImageResource(R.drawable.battery_full);
                battery_2.setImageResource(R.drawable.battery_full);
            } else if (level < 70) {
                battery_1.setImageResource(R.drawable.battery_full);
                battery_2.setImageResource(R.drawable.battery_full);
                battery_3.setImageResource(R.drawable.battery_full);
            } else {
                battery_1.setImageResource(R.drawable.battery_full);
                battery_2.setImageResource(R.drawable.battery_full);
                battery_3.setImageResource(R.drawable.battery_full);
                battery_4.setImageResource(R.drawable.battery_full);
            }
            BluetoothUtils.readCharacteristic(mBeagle.getMac(), BluetoothUtils.UUID_S_DEVICEINFO, BluetoothUtils.UUID_S_DEVICEINFO_C_FIRMWARE);
        }
    }

    /**
     * Records the device's firmware version for this device only, shows it, and re-runs the
     * version comparison.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FirmwareEvent event) {
        String mac = event.getMac();
        if (TextUtils.equals(mBeagle.getMac(), mac)) {
            findViewById(R.id.btn_delete).setOnClickListener(this);
            mLocalVersion = event.getVersion();
            // Strips the characteristic's text prefix, so "Application version 1.3.2" becomes
            // "1.3.2" before comparison.
            mLocalVersion = mLocalVersion.replace("Application version ", "").trim();
            TextView firmware = findViewById(R.id.device_firmware);
            firmware.setText(String.format(getString(R.string.firmware_version_format), mLocalVersion));
            compareVersion();
        }
    }

    /**
     * Closes the screen with RESULT_OK when an unbind is reported. The MAC is not compared with
     * this device's, so any ACTION_UNBIND event disconnects the MAC it carries and finishes the
     * activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent event) {
        String action = event.getAction();
        String mac = event.getMac();
        if (TextUtils.equals(action, StatusEvent.ACTION_UNBIND)) {
            BleHelper.disconnect(mac);
            setResult(RESULT_OK);
            LogUtil.i(TAG, "解绑设备:" + mac);
            finish();
        }
    }

    /**
     * Handles a finished firmware download. The file's MD5 has to equal the server's md5 exactly,
     * since TextUtils.equals is case-sensitive, before the file path is stored and the user is
     * asked to confirm.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadEvent event) {
        String path = event.getPath();
        File file = new File(path);
        String fileMD5 = Utils.getFileMD5(file);
        LogUtil.d(TAG, "---->>>>" + fileMD5);
        // 文件不完整或者文件出错时不升级
        if (!TextUtils.equals(fileMd5, fileMD5)) {
            return;
        }
        if (mBeagle == null) return;
        // startDownloading later reads this path once the OTA state machine reaches transfer
        // control.
        mFilePath = file.getAbsolutePath();
        showMessageLog(String.format(getString(R.string.firmware_path_format), mFilePath));
        DialogUtils confirm = new DialogUtils(this);
        Dialog updateDialog = confirm.createConfirmDialog("Confirm firmware upgrade?",
                new DialogUtils.ConfirmDialogListener() {
                    @Override
                    public void positive() {
                        // This loading indicator stays up until showOtaProgressbar or
                        // hideOtaProgressbar dismisses it.
                        ProgressUtils.show(R.string.loading, DeviceEditActivity.this, false);
                        // The user key configuration has to be loaded before host validation is
                        // set here and before setApplicaitonId runs later.
                        mUserConfig = new UserKeyConfiguration();
                        mUserConfig.load(getResources().openRawResource(R.raw.userkey));
                        loadUserKeyConfiguration();
                        // Drops the app's regular link to the device before the OTA manager opens
                        // its own.
                        BleHelper.disconnect(mBeagle.getMac());
                        // Status 1 makes onBackPressed ask before leaving and makes onDestroy or a
                        // disconnect put the status back to 0.
                        mBeagle.setUpdateStatus(1);
                        getDaoSession().getBeagleDao().update(mBeagle);
                        // The OTA connection is opened 1500 ms after the disconnect request, on
                        // the main thread through the view's handler.
                        device_name.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OtaUpdateManager.getInstance().connect(mDevice, DeviceEditActivity.this);
                            }
                        }, 1500);
                    }

                    @Override
                    public void negative() {

                    }

                    @Override
                    public void neutral() {

                    }
                });
        updateDialog.show();
    }

    /**
     * Restores the default drawable and uses the app name as alias, then persists the change,
     * shows it, and broadcasts a refresh.
     */
    private void resetIcon() {
        // default device icon
        mBeagle.setIconPath("drawable://" + R.drawable.ic_device_default);
        device_name.setText(R.string.app_name);
        mBeagle.setAlias(getString(R.string.app_name));
        getDaoSession().getBeagleDao().update(mBeagle);
        App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
        setResult(RESULT_OK);
        postEvent(StatusEvent.ACTION_FRESH);
    }

    /**
     * Deselects all six quick-icon buttons so that the caller can select just one.
     */
    private void resetQuickIcon() {
        findViewById(R.id.btn_quick_bag).setSelected(false);
        findViewById(R.id.btn_quick_camera).setSelected(false);
        findViewById(R.id.btn_quick_car).setSelected(false);
        findViewById(R.id.btn_quick_key).setSelected(false);
        findViewById(R.id.btn_quick_pet).setSelected(false);
        findViewById(R.id.btn_quick_wallet).setSelected(false);
    }

    private void initQuickIcon() {
        String iconPath = mBeagle.getIconPath();
        switch (iconPath) {
            case "drawable://" + R.drawable.ic_quick_camera:
                findViewById(R.id.btn_quick_camera).setSelected(true);
                break;
            case "drawable://" + R.drawable.ic_quick_key:
                findViewById(R.id.btn_quick_key).setSelected(true);
                break;
            case "drawable://" + R.drawable.ic_quick_pet:
                findViewById(R.id.btn_quick_pet).setSelected(true);
                break;
            case "drawable://" + R.drawable.ic_quick_bag:
                findViewById(R.id.btn_quick_bag).setSelected(true);
                break;
            case "drawable://" + R.drawable.ic_quick_wallet:
                findViewById(R.id.btn_quick_wallet).setSelected(true);
                break;
            case "drawable://" + R.drawable.ic_quick_car:
                findViewById(R.id.btn_quick_car).setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the album picker with video, puzzle and clean menus off; the result returns to
     * onActivityResult under CODE_REQUEST_PHOTO. The authority string has to match a FileProvider
     * declared for the app.
     */
    private void showPhotoDialog() {
        EasyPhotos.createAlbum(this, true, false, GlideEngine.getInstance())
                .setFileProviderAuthority("com.fenvitor.beaglepro.fileprovider")
                .setVideo(false)
                .setPuzzleMenu(false)
                .setCleanMenu(false)
                .start(CODE_REQUEST_PHOTO);
    }

    /**
     * Turns the chosen photo into a device icon in two rounds. The picker result starts a square
     * crop into a new file in the external cache, and the crop result stores that file as the
     * icon.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CODE_REQUEST_PHOTO && resultCode == RESULT_OK) {
            // Only the first returned photo is used.
            ArrayList<Photo> resultPhotos = data.getParcelableArrayListExtra("keyOfEasyPhotosResult");
            // A random UUID name gives each crop its own file, so a new icon does not overwrite
            // the file behind the previous one.
            outFile = new File(getExternalCacheDir(), UUID.randomUUID() + ".png");
            Uri destinationUri = Uri.fromFile(outFile);
            Uri sourceUri = resultPhotos.get(0).uri;
            Intent cropIntent = new Intent(DeviceEditActivity.this, UCropActivity.class);
            Bundle options = new Bundle();
            options.putParcelable("com.yalantis.ucrop.OutputUri", destinationUri);//输出文件
            options.putParcelable("com.yalantis.ucrop.InputUri", sourceUri);//需要裁切的图片
            // The single 1:1 entry leaves the crop screen no other aspect ratio to offer.
            AspectRatio aspectRatio = new AspectRatio("1:1", 1, 1);
            ArrayList<AspectRatio> aspectRatios = new ArrayList<>();
            aspectRatios.add(aspectRatio);
            options.putParcelableArrayList("com.yalantis.ucrop.AspectRatioOptions", aspectRatios);
            LogUtil.i(TAG, "输出：" + destinationUri.getPath());
            LogUtil.i(TAG, "原图：" + sourceUri.getPath());
            cropIntent.putExtras(options);
            startActivityForResult(cropIntent, CODE_REQUEST_CROP);
        } else if (requestCode == CODE_REQUEST_CROP && resultCode == RESULT_OK && outFile.exists()) {
            mBeagle.setIconPath("file://" + outFile.getAbsolutePath());
            getDaoSession().getBeagleDao().update(mBeagle);
            App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
            setResult(RESULT_OK);
            postEvent(StatusEvent.ACTION_FRESH);
            // A custom photo matches no preset, so every quick-icon button is deselected.
            resetQuickIcon();
        }
    }

    /**
     * Dispatches every click on this screen by view id.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // Starts the download of fileUrl; the DownloadEvent handler checks any finished
                // file against fileMd5 before offering to install it.
                Utils.downloadFile(fileUrl);
                break;
            // Three choices: positive asks the device to unbind and waits for ACTION_UNBIND to
            // close the screen, negative only logs, and neutral removes the device locally without
            // contacting it.
            case R.id.btn_delete:
                DialogUtils confirm = new DialogUtils(this);
                Dialog deleteDialog = confirm.createConfirmDialog(getString(R.string.prompt),
                        getString(R.string.confirm_delete),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        getString(R.string.enforce),
                        new DialogUtils.ConfirmDialogListener() {
                            @Override
                            public void positive() {
                                LogUtil.i(TAG, "positive");
                                // The database row is not removed here; the StatusEvent handler
                                // disconnects and finishes once the unbind is reported.
                                BluetoothUtils.sendValueToBle(mBeagle.getMac(), BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C_UNBIND, BluetoothUtils.VALUE_UNBIND);
                            }

                            @Override
                            public void negative() {
                                LogUtil.i(TAG, "negative");
                            }

                            @Override
                            public void neutral() {
                                // Deletes the row by its MAC key, drops the connection and leaves
                                // at once, without the device's confirmation.
                                getDaoSession().getBeagleDao().deleteByKey(mBeagle.getMac());
                                BleHelper.disconnect(mBeagle.getMac());
                                postEvent(StatusEvent.ACTION_FRESH);
                                setResult(RESULT_OK);
                                LogUtil.i(TAG, "强制解绑设备:" + mBeagle.getMac());
                                finish();
                            }
                        });
                deleteDialog.show();
                break;
            case R.id.device_avatar:
                // Opens the picker once storage read access is granted; if the user may still be
                // asked, it only logs, and if access is permanently refused it opens the app's
                // settings page.
                new RxPermissions(this).requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe(permission -> {
                            if (permission.granted) {
                                LogUtil.d(TAG, "权限被授予");
                                showPhotoDialog();
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                LogUtil.d(TAG, "权限需要再次请求");
                            } else {
                                LogUtil.d(TAG, "权限被永久决绝，需要手动选择。");
                                Utils.gotoAppSettings(this, 0);
                            }
                        });
                break;
            // The quick-icon buttons toggle: tapping the preset already in use resets to the
            // default icon and name. Otherwise the preset icon and its name are stored, shown and
            // broadcast, and only this button stays selected. For example, with camera selected,
            // tapping key sets the key drawable and alias, and resetQuickIcon deselects camera.
            case R.id.btn_quick_camera:
                if (TextUtils.equals("drawable://" + R.drawable.ic_quick_camera, mBeagle.getIconPath())) {
                    resetIcon();
                    v.setSelected(false);
                    return;
                }
                mBeagle.setIconPath("drawable://" + R.drawable.ic_quick_camera);
                device_name.setText(R.string.quick_camera);
                mBeagle.setAlias(getString(R.string.quick_camera));
                getDaoSession().getBeagleDao().update(mBeagle);
                App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
                setResult(RESULT_OK);
                postEvent(StatusEvent.ACTION_FRESH);
                resetQuickIcon();
                v.setSelected(true);
                break;
            case R.id.btn_quick_key:
                if (TextUtils.equals("drawable://" + R.drawable.ic_quick_key, mBeagle.getIconPath())) {
                    resetIcon();
                    v.setSelected(false);
                    return;
                }
                mBeagle.setIconPath("drawable://" + R.drawable.ic_quick_key);
                device_name.setText(R.string.quick_key);
                mBeagle.setAlias(getString(R.string.quick_key));
                getDaoSession().getBeagleDao().update(mBeagle);
                App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
                setResult(RESULT_OK);
                postEvent(StatusEvent.ACTION_FRESH);
                resetQuickIcon();
                v.setSelected(true);
                break;
            case R.id.btn_quick_pet:
                if (TextUtils.equals("drawable://" + R.drawable.ic_quick_pet, mBeagle.getIconPath())) {
                    resetIcon();
                    v.setSelected(false);
                    return;
                }
                mBeagle.setIconPath("drawable://" + R.drawable.ic_quick_pet);
                device_name.setText(R.string.quick_pet);
                mBeagle.setAlias(getString(R.string.quick_pet));
                getDaoSession().getBeagleDao().update(mBeagle);
                App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
                setResult(RESULT_OK);
                postEvent(StatusEvent.ACTION_FRESH);
                resetQuickIcon();
                v.setSelected(true);
                break;
            case R.id.btn_quick_bag:
                if (TextUtils.equals("drawable://" + R.drawable.ic_quick_bag, mBeagle.getIconPath())) {
                    resetIcon();
                    v.setSelected(false);
                    return;
                }
                mBeagle.setIconPath("drawable://" + R.drawable.ic_quick_bag);
                device_name.setText(R.string.quick_bag);
                mBeagle.setAlias(getString(R.string.quick_bag));
                getDaoSession().getBeagleDao().update(mBeagle);
                App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
                setResult(RESULT_OK);
                postEvent(StatusEvent.ACTION_FRESH);
                resetQuickIcon();
                v.setSelected(true);
                break;
            case R.id.btn_quick_wallet:
                if (TextUtils.equals("drawable://" + R.drawable.ic_quick_wallet, mBeagle.getIconPath())) {
                    resetIcon();
                    v.setSelected(false);
                    return;
                }
                mBeagle.setIconPath("drawable://" + R.drawable.ic_quick_wallet);
                device_name.setText(R.string.quick_wallet);
                mBeagle.setAlias(getString(R.string.quick_wallet));
                getDaoSession().getBeagleDao().update(mBeagle);
                App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
                setResult(RESULT_OK);
                postEvent(StatusEvent.ACTION_FRESH);
                resetQuickIcon();
                v.setSelected(true);
                break;
            case R.id.btn_quick_car:
                if (TextUtils.equals("drawable://" + R.drawable.ic_quick_car, mBeagle.getIconPath())) {
                    resetIcon();
                    v.setSelected(false);
                    return;
                }
                mBeagle.setIconPath("drawable://" + R.drawable.ic_quick_car);
                device_name.setText(R.string.quick_car);
                mBeagle.setAlias(getString(R.string.quick_car));
                getDaoSession().getBeagleDao().update(mBeagle);
                App.getInstance().getImageLoader().displayImage(mBeagle.getIconPath(), avatar);
                setResult(RESULT_OK);
                postEvent(StatusEvent.ACTION_FRESH);
                resetQuickIcon();
                v.setSelected(true);
                break;
            // Same permission flow as tapping the avatar, leading to the picker and crop.
            case R.id.btn_quick_custom:
                new RxPermissions(this).requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe(permission -> {
                            if (permission.granted) {
                                LogUtil.d(TAG, "权限被授予");
                                showPhotoDialog();
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                LogUtil.d(TAG, "权限需要再次请求");
                            } else {
                                LogUtil.d(TAG, "权限被永久决绝，需要手动选择。");
                                Utils.gotoAppSettings(this, 0);
                            }
                        });
                break;
            // Shows the rename dialog, building it only on first use.
            case R.id.btn_edit:
                if (mRenameDialog == null) {
                    View dialog_rename = getLayoutInflater().inflate(R.layout.dialog_rename, null, false);
                    EditText d_rn_device = dialog_rename.findViewById(R.id.et_device_name);
                    d_rn_device.setText(mBeagle.getAlias());
                    mRenameDialog = new AlertDialog.Builder(this).setTitle(R.string.device_rename)
                            .setView(dialog_rename).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The alias is trimmed; an empty result shows a toast and
                                    // returns without dismissing, so the dialog stays open for
                                    // another try.
                                    String alias = d_rn_device.getText().toString().trim();
                                    if (TextUtils.isEmpty(alias)) {
                                        ToastUtil.showShort(R.string.tip_alias_required);
                                        return;
                                    }
                                    // Writes the new name to the device as alias.getBytes(), which
                                    // uses the platform default charset, before saving it locally
                                    // and on the server.
                                    BluetoothUtils.sendValueToBle(mBeagle.getMac(), BluetoothUtils.UUID_S_EXTRA, BluetoothUtils.UUID_S_EXTRA_C_RENAME, alias.getBytes());
                                    device_name.setText(alias);
                                    mBeagle.setAlias(alias);
                                    getDaoSession().getBeagleDao().update(mBeagle);
                                    registerBeagle(mBeagle);
                                    setResult(RESULT_OK);
                                    postEvent(StatusEvent.ACTION_FRESH);
                                    mRenameDialog.dismiss();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mRenameDialog.dismiss();
                                }
                            }).create();
                    // Not cancelable, so it closes only through the handlers that call dismiss.
                    mRenameDialog.setCancelable(false);
                    DialogUtils.cancelAutoDismiss(mRenameDialog);
                }
                mRenameDialog.show();
                break;
        }

    }

    /**
     * Sends the device's MAC, an empty second argument, the user id and the alias to the server;
     * it does nothing when the user is not logged in or has no user id.
     */
    private void registerBeagle(Beagle beagle) {
        String userId = mSP.getUserId();
        if (!mSP.isLogged() || TextUtils.isEmpty(userId)) {
            return;
        }
        Network.getAPIService().registerNewBeagle(beagle.getMac(), "", userId, beagle.getAlias()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<String>() {
            // Network errors produce no message to the user.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // State 0 shows the server's msg text, state 1 shows the app name, and any
                    // other state shows nothing.
                    if (object.optInt("state") == 0) {// 失败
                        ToastUtil.showShort(object.optString("msg"));
                    } else if (object.optInt("state") == 1) {
                        ToastUtil.showShort(R.string.app_name);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * While an update is running (status 1), leaving needs confirmation; the positive choice runs
     * the normal back action, and onDestroy then resets the status.
     */
    @Override
    public void onBackPressed() {
        if (mBeagle.getUpdateStatus() == 1) {
            DialogUtils confirm = new DialogUtils(this);
            Dialog deleteDialog = confirm.createConfirmDialog(getString(R.string.confirm_update_exit),
                    new DialogUtils.ConfirmDialogListener() {
                        @Override
                        public void positive() {
                            DeviceEditActivity.super.onBackPressed();
                        }

                        @Override
                        public void negative() {

                        }

                        @Override
                        public void neutral() {

                        }
                    });
            deleteDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears an unfinished update mark so the row does not stay at status 1, releases the OTA
     * manager's hold on this listener and stops EventBus delivery; status 2 is left as it is.
     */
    @Override
    protected void onDestroy() {
        if (mBeagle.getUpdateStatus() == 1) {
            LogUtil.w(TAG, "升级未完成，重置状态");
            mBeagle.setUpdateStatus(0);
            getDaoSession().getBeagleDao().update(mBeagle);
        }
        if (OtaUpdateManager.getInstance() != null) {
            OtaUpdateManager.getInstance().destroy(this);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only reports success; the address itself is not shown or stored.
     */
    @Override
    public void onBtAddressUpdate(String btAddr) {
        String msg = this.getResources().getString(R.string.ble_read_btaddress) + this.getResources().getString(R.string.ble_ota_success);
        showMessageLog(msg);
    }

    /**
     * Logs the trim value as two hex digits, e.g. 26 becomes "0x1a"; mCrystalTrim is set only from
     * the XLST CS block.
     */
    @Override
    public void onCrystalTrimUpdate(int crystalTrim) {
        String msg = this.getResources().getString(R.string.ble_read_xlst) + this.getResources().getString(R.string.ble_ota_success) + String.format("0x%02x", crystalTrim);
        showMessageLog(msg);
    }

    @Override
    public void onIdentityRootUpdate(String idRoot) {
        // Kept for setImageData when the image is merged.
        mIdentityRoot = idRoot;
        String msg = this.getResources().getString(R.string.ble_identity_root_value) + idRoot;
        showMessageLog(msg);
    }

    @Override
    public void onEncryptionRootUpdate(String encryRoot) {
        // Kept for setImageData when the image is merged.
        mEncryptionRoot = encryRoot;
        String msg = this.getResources().getString(R.string.ble_encryption_root_value) + encryRoot;
        showMessageLog(msg);
    }

    @Override
    public void onBootloaderVersionUpdate(String version) {
        LogUtil.e(TAG,"onBootloaderVersionUpdate");
    }

    /**
     * A numeric version above 4 starts reading CS blocks on the UI thread, e.g. "5" starts and "4"
     * does not; a non-numeric version only prints its stack trace.
     */
    @Override
    public void onCsrOtaVersionUpdate(String version) {
        String msg = this.getResources().getString(R.string.ble_csr_ota_version_desc) + this.getResources().getString(R.string.ble_ota_success);
        showMessageLog(msg);
        try {
            if (Integer.parseInt(version) > 4) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OtaUpdateManager.getInstance().readNextCsBlock();
                    }
                });
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSoftwareVersionUpdate(String version) {
        String msg = this.getResources().getString(R.string.btloader_software_version) + version;
        showMessageLog(msg);
    }

    @Override
    public void onApplicationVersionUpdate(String version) {
        String msg = this.getResources().getString(R.string.ble_csr_ota_version_desc) + this.getResources().getString(R.string.ble_ota_success);
        showMessageLog(msg);
    }

    /**
     * Maps the manager's message ids to error texts; ids without a case, including
     * MESSAGE_UNKNOWN, log nothing. Id 7 also hides the progress bar on the UI thread.
     */
    @Override
    public void onOtaMessageUpdate(int messageId) {
        String msg = null;

        switch (messageId) {
            case 1:
                msg = this.getString(R.string.error_message_id_readcskey_btaddress);
                break;
            case 2:
                msg = this.getString(R.string.error_message_id_readcskey_xlst);
                break;
            case 3:
                msg = this.getString(R.string.error_message_id_readcskey_idroot);
                break;
            case 4:
                msg = this.getString(R.string.error_message_id_readcskey_encroot);
                break;
            case 5:
                msg = this.getString(R.string.error_message_id_challenge_response);
                break;
            case 6:
                msg = this.getString(R.string.error_message_id_enable_ota);
                break;
            case 7:
                msg = this.getString(R.string.error_message_id_write_to_target);
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideOtaProgressbar();
                    }
                });
                break;
            case 10:
                msg = this.getString(R.string.error_message_id_null_service);
                break;
            case 12:
                msg = this.getString(R.string.error_message_id_set_application_id);
                break;
            case 8:
                msg = this.getString(R.string.error_message_id_bl_transfercontrol_notification);
                break;
            case MESSAGE_UNKNOWN:
            default:
                break;
        }
        if (msg != null) {
            showMessageLog(msg);
        }
    }

    /**
     * Every handled state resets mCSVersion, so the next CS block read accepts a build id again.
     * State 3 always sets updateStatus back to 0 and saves it, even after a completed update.
     */
    @Override
    public void onConnectionStateUpdate(int state) {

        // 2: connected, 3: disconnected, -1: OTA not supported
        if (state == 2) {
            showMessageLog(this.getResources().getString(R.string.gatt_connected_desc));
            mCSVersion = DEFAULT_CS_VERSION;
        } else if (state == 3) {
            mBeagle.setUpdateStatus(0);
            getDaoSession().getBeagleDao().update(mBeagle);
            hideOtaProgressbar();
            showMessageLog(this.getResources().getString(R.string.menu_disconnect));
            mCSVersion = DEFAULT_CS_VERSION;
        } else if (state == -1) {
            showMessageLog(this.getResources().getString(R.string.ble_not_support_ota_feature));
            mCSVersion = DEFAULT_CS_VERSION;
        }


    }

    /**
     * Any state other than the two handled values is reported as not bonded.
     */
    @Override
    public void onBondStateUpdate(int state) {

        // 17: bonded, 16: bonding
        if (state == 17) {

            showMessageLog(this.getResources().getString(R.string.ble_bonded_state_desc));
        } else if (state == 16) {

            showMessageLog(this.getResources().getString(R.string.ble_bonding_desc));
        } else {

            showMessageLog(this.getResources().getString(R.string.ble_nobond_desc));
        }

    }

    /**
     * The percentage drives the bar, whose maximum showOtaProgressbar sets to 100; for example 42,
     * 1000 and 420 display "42%,total=1000,sent=420 bytes".
     */
    @Override
    public void onOtaProgressUpdate(int ProgressPrecentage, int progressTotal, int progressSent) {

        mProgressBar.setProgress(ProgressPrecentage);
        String msg = String.format("%d", ProgressPrecentage) + "%,"
                + String.format("total=%d,sent=%d bytes", progressTotal, progressSent);
        mProgressingval.setText(msg);

    }

    /**
     * Logs each OTA step. Reaching transfer control starts merging and sending the image,
     * completion marks the device as updated, and an abort hides the progress bar; states without
     * a case do nothing.
     */
    @Override
    public void onOtaStateUpdate(State.OtaState state) {

        switch (state) {

            case STATE_OTA_INIT_READ_BT_ADDRESS:
                String str = this.getResources().getString(R.string.ble_read_btaddress);
                showMessageLog(str);
                break;
            case STATE_OTA_INIT_READ_XTAL_TRIM:
                str = this.getResources().getString(R.string.ble_read_xlst);
                showMessageLog(str);
                break;
            case STATE_OTA_SET_MODE:
                str = this.getResources().getString(R.string.ble_boot_loader_mode);
                showMessageLog(str);
                break;
            case STATE_OTA_INIT_READ_IDENTITY_ROOT:
                str = this.getResources().getString(R.string.ble_read_identity_root);
                showMessageLog(str);
                break;
            case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
                str = this.getResources().getString(R.string.ble_read_encryption_root);
                showMessageLog(str);
                str = this.getResources().getString(R.string.ota_started);
                showMessageLog(str);
                break;
            case STATE_OTA_SET_CURRENT_APP:
                str = this.getResources().getString(R.string.ble_set_onchip_application_desc);
                showMessageLog(str);
                break;
            case STATE_OTA_SET_TRANSFER_CTRL:
                str = this.getResources().getString(R.string.ble_downloading_desc);
                showMessageLog(str);
                // Merges the CS keys into the downloaded image and, if that succeeds, starts
                // sending it.
                startDownloading();
                break;
            case STATE_OTA_SET_TRANSFER_COMPLETE:
                hideOtaProgressbar();
                str = this.getResources().getString(R.string.ble_download_complete_desc);
                showMessageLog(str);
                LogUtil.d(TAG, "固件升级完毕");
                // Changes the button to the up-to-date look and removes its listener, so the same
                // image cannot be started again.
                btn_update.setText(R.string.firmware_latest);
                btn_update.setTextColor(ContextCompat.getColor(this, R.color.green));
                btn_update.setOnClickListener(null);
                // Status 2 records a finished update; onDestroy and onBackPressed treat it like
                // "no update running".
                mBeagle.setUpdateStatus(2);
                getDaoSession().getBeagleDao().update(mBeagle);
                break;
            case STATE_OTA_PAUSE_DATA_TRANSFER:
                str = this.getResources().getString(R.string.ble_download_paused_desc);
                showMessageLog(str);
                break;
            case STATE_OTA_ABORT_DATA_TRANSFER:
                hideOtaProgressbar();
                str = this.getResources().getString(R.string.ble_download_cancelled_desc);
                showMessageLog(str);
                break;
            case STATE_OTA_INIT_READ_CHALLENGE:
                str = this.getResources().getString(R.string.ble_read_challenge_key);
                showMessageLog(str);
                break;
            case STATE_OTA_WRITE_RESPONSE:
                str = this.getResources().getString(R.string.ble_respond_challenge_key);
                showMessageLog(str);
                break;
            case STATE_OTA_READ_CS_BLOCK:
                str = this.getResources().getString(R.string.ble_read_cs_block);
                showMessageLog(str);
                break;
            case STATE_OTA_RECONNECT_GATT:
                str = this.getResources().getString(R.string.reconnect_gatt);
                showMessageLog(str);
                break;
        }
    }

    /**
     * Reacts to the bootloader's transfer-control status codes. Status 1 sets up and starts the
     * transfer, status 0 reads the data transfer characteristic, named codes are logged, and any
     * other code logs an unknown status.
     */
    @Override
    public void onOtaTransferControlStatus(short status) {

        switch (status) {
            case 1:
                // transfer control initialised: read the CS keys from the bootloader, then start
                OtaUpdateManager otaManager = OtaUpdateManager.getInstance();
                // Without bootloader software version support, status 1 does nothing and the
                // update does not start from here.
                if (otaManager.getBootloaderSoftwareVersionSupported()) {
                    otaManager.registerBootloaderTransferControlNotifiocation();
                    otaManager.readBootloadVersion();
                    otaManager.readBootloaderSoftwareVersion();
                    // Each CS key request is followed by a read of the data transfer
                    // characteristic, in this fixed order.
                    if (otaManager.getReadCskeyFromBootloader()) {
                        otaManager.readCSKeysFromBootloaderService(21, 1);
                        otaManager.readDataTransferCharacteristic();
                        otaManager.readCSKeysFromBootloaderService(22, 2);
                        otaManager.readDataTransferCharacteristic();
                        otaManager.readCSKeysFromBootloaderService(23, 17);
                        otaManager.readDataTransferCharacteristic();
                        otaManager.readCSKeysFromBootloaderService(24, 18);
                        otaManager.readDataTransferCharacteristic();
                    }
                    // Sets the application id and marks transfer control in progress, on the UI
                    // thread.
                    this.onOtauStarted();
                }
                break;
            case 15:
                showMessageLog(this.getResources().getString(R.string.bl_contransfer_control_inprogress));
                break;
            case 3:
                showMessageLog(this.getResources().getString(R.string.bl_contransfer_control_paused));
                break;
            case 4:
                showMessageLog(this.getResources().getString(R.string.bl_contransfer_control_completed));
                break;
            case 5:
                showMessageLog(this.getResources().getString(R.string.bl_contransfer_control_failed));
                break;
            case 6:
                showMessageLog(this.getResources().getString(R.string.bl_contransfer_control_aborted));
                break;
            case 0:
                otaManager = OtaUpdateManager.getInstance();
                // Skips the read when the bootloader software version is not supported.
                if (otaManager.getBootloaderSoftwareVersionSupported())
                    otaManager.readDataTransferCharacteristic();
                break;
            default:
                showMessageLog(this.getResources().getString(R.string.bl_contransfer_control_unknown));
                break;
        }
    }

    /**
     * Get CSKeys and CSBlock values
     *
     * @param value
     */
    @Override
    public void onCsBlockData(byte[] value) {
        // Values under two bytes are dropped because the cases below read a 16-bit little-endian
        // number from the first two bytes.
        if (value == null || value.length == 0 || value.length == 1)
            return;

        State.ReadCsBlockState state = State.getReadCsBlockState();
        // Without a current read state the data cannot be matched to a key, so nothing is read
        // next.
        if (state == null)
            return;

        // ignore a newer build id once a CS version is already known
        if (state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            // For example with mCSVersion 7, a build id of {0x09, 0x00} is 9 and is dropped
            // without advancing the read; while mCSVersion is 0, any build id goes through.
            if ((mCSVersion < ((value[1] & 0xFF) << 8 | (value[0] & 0xFF))) && (mCSVersion != DEFAULT_CS_VERSION))
                return;
        }

        switch (state) {
            case READ_CS_BLOCK_BT_ADDRESS:

                // The address bytes are stored as they came, for merging into the image.
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), value);
                break;
            case READ_CS_BLOCK_XLST:

                // Little-endian: the bytes {0x34, 0x12} give 0x1234, which is 4660; this makes
                // startDownloading willing to proceed.
                mCrystalTrim = (value[1] & 0xFF) << 8 | (value[0] & 0xFF);

                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), value);
                break;
            case READ_CS_BLOCK_IDENTITY_ROOT:

                String idroot = "";
                // Builds lowercase hex with two digits per byte; Formatter maps negative bytes
                // into 0 to 255, so {0x0a, (byte) 0xff} gives "0aff".
                for (byte val : value) {
                    idroot += String.format("%02x", val);
                }
                mIdentityRoot = idroot;
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), value);
                break;

            case READ_CS_BLOCK_ENCRYPTION_ROOT:

                String encroot = "";
                for (byte val : value) {
                    encroot += String.format("%02x", val);
                }
                mEncryptionRoot = encroot;
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), value);
                break;
            case READ_CS_BLOCK_BUILD_ID:

                // Returns here instead of advancing; LoadCskeysFromXmlFileTask moves to the next
                // block once the key list for this build id has loaded.
                mCSVersion = (value[1] & 0xFF) << 8 | (value[0] & 0xFF);
                new LoadCskeysFromXmlFileTask().execute(mCSVersion);
                return;
            default:
                // An unexpected state is logged but still advances to the next block.
                String msg = this.getResources().getString(R.string.invalid_csblock_id);
                showMessageLog(msg);
                break;
        }

        //add for read from bootloader service
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Moves the read state forward before reading, so the next onCsBlockData call is
                // matched to the next key.
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            }
        });
    }

    /**
     * send otau enabled command after enabled otau.
     */
    @Override
    public void onOtauEnabled(boolean enabled) {

        // Switches the target into OTA mode and logs that the update started.
        OtaUpdateManager.getInstance().enableOTAMode();
        String msg = this.getResources().getString(R.string.ota_started);
        showMessageLog(msg);
    }

    /**
     * the related features:
     * <ul>
     * <li>set application id</li>
     * <li>set transfer control to 0x0F</li>
     */
    @Override
    public void onOtauStarted() {

        // Has to run after mUserConfig is loaded, because setApplicaitonId reads its upgrade
        // behaviour.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                setApplicaitonId();
                OtaUpdateManager.getInstance().setTransferControlInProgress();
            }
        });
    }

    /**
     * Show output message information on text view.
     *
     * @param msg
     */
    private void showMessageLog(String msg) {
        // Every message also goes to the debug log, even a null one, which is then not shown on
        // screen.
        LogUtil.d(TAG, "--->" + msg);
        if (msg != null) {

            try {

                // Counts appended messages; with a max-lines value of 10, the call after ten
                // messages clears the view and resets the count before appending.
                if (mMessageLine++ >= mDataField.getMaxLines()) {
                    mDataField.setText("");
                    mMessageLine = 0;
                }

                // UK medium time format prints a 24-hour time such as "<14:05:09> " before each
                // message.
                String currentDateTimeString = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.UK).format(new Date());
                mDataField.append("<" + currentDateTimeString + "> ");
                mDataField.append(msg);
                mDataField.append("\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * set the merged cskey value
     *
     * @param id
     * @param value
     */
    private void setMergedCskeyValue(int id, byte[] value) {
        // Copies value into a new item built from the first key in the manager's list whose id
        // matches, then adds it to the merged list. A null list or no matching id adds nothing,
        // and a copy that throws is logged with no item added.
        ArrayList<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();

        if (cskeyList == null) return;

        try {
            for (CskeyItem cskey : cskeyList) {
                if (cskey.id == id) {
                    CskeyItem newCskey = new CskeyItem(cskey.name, cskey.id, cskey.offset, cskey.length);
                    System.arraycopy(value, 0, newCskey.value, 0, value.length);
                    OtaUpdateManager.getInstance().addMergedCskeyItem(newCskey);
                    break;
                }
            }
        } catch (Exception ex) {
            LogUtil.w(TAG, "Reading CS Block throw exception!");
        }
    }

    /**
     * A task to load CS keys to image file and start updating.
     *
     */
    private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {

        /**
         * Reads the whole image into one array sized from the file length and passes it, with the
         * MAC, crystal trim and both roots, to setImageData; any IO exception leaves the result
         * false.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            Boolean res = false;
            File file = new File(params[0]);
            // The long length is cast to int to size the buffer.
            int size = (int) file.length();
            byte[] imageData = new byte[size];
            BufferedInputStream bis;

            try {

                LogUtil.e(TAG, "MergeCsKeysToImage------------------->doInBackground---------->");
                bis = new BufferedInputStream(new FileInputStream(file));
                bis.read(imageData, 0, size);
                boolean imageSet = OtaUpdateManager.getInstance().setImageData(imageData, mBeagle.getMac(), mCrystalTrim, mIdentityRoot, mEncryptionRoot);
                bis.close();
                res = imageSet;
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            return res;
        }

        /**
         * On success replaces the loading indicator with a progress bar at 0 and sends the first
         * image chunk; on failure hides the bar and logs the merge error.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {

                LogUtil.e(TAG, "MergeCsKeysToImage------------------->onPostExecute---------->");
                showOtaProgressbar();
                OtaUpdateManager.getInstance().sendNextImageChunk();
            } else {

                String msg;
                hideOtaProgressbar();
                msg = getResources().getString(R.string.merging_image_cs_key_exception);
                showMessageLog(msg);
            }
        }
    }

    /**
     * Loads the CS key list for a build id on a background thread, then continues the CS block
     * reads on the main thread.
     */
    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {

        /**
         * Either the name of the bundled database or the path of the external file, used only in
         * the log message.
         */
        private String mXmlFilepath;

        @Override
        protected Boolean doInBackground(Integer... params) {

            InputStream is = null;
            ArrayList<CskeyItem> cskeyList = null;
            CsKeyXmlParser parser = null;
            Boolean ret = false;
            Integer version = params[0];

            LogUtil.w(TAG, "Cskey build id is:" + version);

            // Accepts build ids from 1 to 99; for example 42 goes on, while 0 and 100 are rejected
            // and leave the key list unchanged.
            if (version <= 0 || version >= MAX_CS_KEY_NUMBER) {

                LogUtil.e(TAG, "Cskey build id is not right," + version);
                return ret;
            }

            File file = new File(CsKeyXmlParser.CSKEY_XML_FILE);
            // Make an  instance of the Parser
            try {

                parser = new CsKeyXmlParser();
                mXmlFilepath = getResources().getString(R.string.default_cskey_db_xml);
                // An external CSKEY_XML_FILE is parsed for this build id; otherwise the bundled
                // raw database is parsed with DEFAULT_CS_VERSION, not the build id.
                if (file.exists()) {
                    is = new FileInputStream(file);
                    cskeyList = (ArrayList<CskeyItem>) parser.parse(is, version);
                    mXmlFilepath = file.getPath();
                } else {

                    is = getResources().openRawResource(R.raw.cskey_db);
                    cskeyList = (ArrayList<CskeyItem>) parser.parse(is, DEFAULT_CS_VERSION);
                }

                // Closing here and then nulling the stream keeps the finally block from closing it
                // a second time.
                is.close();
                is = null;

                // Only a non-empty list is handed to the manager and counts as success.
                if (cskeyList != null && cskeyList.size() > 0) {

                    OtaUpdateManager.getInstance().setCskeyList(cskeyList);
                    ret = true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                // Closes a stream left open when parsing threw.
                if (is != null) {

                    try {

                        is.close();
                        is = null;
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {

                String msg = getResources().getString(R.string.loading_cskey_db_xml) + ":" + mXmlFilepath;
                showMessageLog(msg);
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            } else {

                LogUtil.w(TAG, getResources().getString(R.string.cskey_db_xml_io_error));
            }
        }
    }

    /**
     * Notify the OTA Manager to start downloading after the update image
     * is chose.
     */
    private void startDownloading() {

        // Both the verified image path and the crystal trim are needed for the merge; without the
        // trim a message is logged and the update stops at this step.
        if (mFilePath == null)
            return;

        if (mCrystalTrim == -1) {
            String msg = getResources().getString(R.string.null_btaddress_xlst);
            showMessageLog(msg);
            return;
        }

        (new MergeCsKeysToImage()).execute(mFilePath);
    }

    /**
     * set applicaiton id
     */
    private void setApplicaitonId() {

        // Upgrade behaviour 1 or 4 selects application 1 on the chip; any other value leaves the
        // chip's setting unchanged.
        if (mUserConfig.getUpgradeBehaviour() == 1) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        } else if (mUserConfig.getUpgradeBehaviour() == 4) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }

    /**
     * Display the progress bar and reset the values of progress bar and progress value
     */
    private void showOtaProgressbar() {
        // Dismisses the loading indicator shown at confirmation and starts the bar at 0 of 100.
        ProgressUtils.dismiss();
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressingval.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
    }

    /**
     * Hide the progress bar and progress value
     */
    private void hideOtaProgressbar() {
        // INVISIBLE keeps the bar's layout space, so the log view does not shift.
        ProgressUtils.dismiss();
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressingval.setVisibility(View.INVISIBLE);
    }

}
