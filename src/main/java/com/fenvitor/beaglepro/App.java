/*
 * Application entry point that wires up the app's process-wide services and keeps bound Bluetooth
 * devices connected. onCreate sets the static instance and preferences, creates the notification
 * channel, and only then may post the ongoing notification, because that notification uses the
 * channel. It then registers a receiver for Bluetooth adapter and device broadcasts and starts a
 * timer that periodically reconnects devices stored in the greenDAO database. The image loader,
 * notification manager and DAO session are created lazily on first use and then reused.
 */
package com.fenvitor.beaglepro;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.afap.utils.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.DaoMaster;
import com.fenvitor.beaglepro.greendao.DaoSession;
import com.fenvitor.beaglepro.receiver.BluetoothReceiver;
import com.fenvitor.beaglepro.receiver.NotificationReceiver;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.SPUtils;

import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {

	private final String TAG = App.class.getSimpleName();
	/**
	 * Assigned in onCreate, so getInstance returns null only if called before the application is
	 * created.
	 */
	private static App mInstance;
	private ImageLoader mImageLoader;
	private NotificationManagerCompat mNotificationManager;
	/**
	 * A fixed id lets showOngoingOnBar replace its earlier notification and lets hideOngoingOnBar
	 * cancel it.
	 */
	private final int ID_ONGING = 100666;//常驻通知的id
	
	private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
	
	private SPUtils mSP;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Must be created before initBle, which reads the status-bar preference from it.
		mSP = new SPUtils();
		
		// 初始化控制台调试工具
		LogUtil.init();
		ToastUtil.init(this);
		
		// 通知渠道需在显示常驻通知之前创建
		initNotificationChannel();
		
		initBle();

		// 初始化图片加载工具
		getImageLoader();
	}
	
	private void initNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	         // The id "beagle" must match the channel passed to the builder in showOngoingOnBar;
	         // below API 26 channels don't exist and this block is skipped.
	         NotificationChannel channel = new NotificationChannel("beagle","beagle",
	                            NotificationManager.IMPORTANCE_DEFAULT);
	         channel.enableLights(false);
	         channel.setLightColor(Color.RED);
	         channel.setShowBadge(false);
	         NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        manager.createNotificationChannel(channel);
	    }
	}

	private void initBle() {
		//程序启动时，显示在通知栏
		if(mSP.isShowOnStatusBar()) showOngoingOnBar();
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Registered on the application context, so broadcasts are received for as long as the
		// process lives.
		registerReceiver(new BluetoothReceiver(), filter);
		
		TimerTask task = new TimerTask() {
            @Override
            public void run() {
            	checkBeagleSatus();
            }
        };
        // Timer runs its task on its own background thread, so checkBeagleSatus runs off the main
        // thread.
        mTimer = new Timer();
        //延时6秒执行定时器，之后每60秒检查一次
        mTimer.schedule(task, 1000 * 6, 1000 * 60);
	}
	
	private Timer mTimer;

	public static synchronized App getInstance() {
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = ImageLoader.getInstance();
			// Disk and memory caching are both off, and RGB_565 uses 2 bytes per pixel instead of
			// 4 for ARGB_8888.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(false)
					.cacheInMemory(false)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.threadPoolSize(2)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.imageDownloader(new BaseImageDownloader(this))
					.defaultDisplayImageOptions(options)
					.build();
			mImageLoader.init(config);
		}
		return mImageLoader;
	}

	public NotificationManagerCompat getmNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
		}
		return mNotificationManager;
	}

	public void showOngoingOnBar() {
		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.setAction(NotificationReceiver.ACTION_ONGOING);
		// Tapping the notification sends the ACTION_ONGOING broadcast to NotificationReceiver;
		// FLAG_IMMUTABLE is required for pending intents on API 31 and later.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification;
        notification = new NotificationCompat.Builder(this,"beagle")
              .setTicker(getString(R.string.app_name))
              .setContentTitle(mSP.isLogged()?mSP.getEmail():getString(R.string.app_name))
              .setContentText(getString(R.string.ongoing))
              .setAutoCancel(false)
              .setOngoing(true)
              .setSmallIcon(R.drawable.ic_notification)
              .setContentIntent(pendingIntent)
              .setPriority(NotificationCompat.PRIORITY_MAX).build();

        // Assigning replaces the builder's flags; FLAG_ONLY_ALERT_ONCE keeps a repost with the
        // same id from alerting again.
        notification.flags = Notification.FLAG_NO_CLEAR | 
	            Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

		getmNotificationManager().notify(ID_ONGING, notification);
	}
	
	public void hideOngoingOnBar() {
		getmNotificationManager().cancel(ID_ONGING);
	}
	
	/**
     * 取得DaoMaster
     */
    private DaoMaster getDaoMaster() {
        if (mDaoMaster == null) {
            // DevOpenHelper drops and recreates all tables when the schema version changes, so
            // stored devices are lost on upgrade.
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(this, "beagle", null);
            mDaoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        return mDaoMaster;
    }

    /**
     * Synchronized because the timer thread and the main thread can both call it; getDaoMaster is
     * reached only through here.
     */
    public synchronized DaoSession getDaoSession() {
        if (mDaoSession == null) {
            if (mDaoMaster == null) mDaoMaster = getDaoMaster();
            mDaoSession = mDaoMaster.newSession();
        }
        return mDaoSession;
    }
    
    /**
     * Returns early, in order, when BLUETOOTH_CONNECT is not granted on API 31+, when Bluetooth is
     * off, or when no device is stored.
     */
    public void checkBeagleSatus() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S 
    			&& ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
    		LogUtil.w(TAG, "^^^还没获取蓝牙连接权限^^^"); 
    		return;
    	}
    	LogUtil.v(TAG, "checkBeagleSatus"); 
    	
    	if(!BleHelper.isBluetoothOpen(this)) {
    		LogUtil.w(TAG, "^^^蓝牙没打开^^^"); 
    		return;
    	}
    	
        if (getDaoSession().getBeagleDao().loadAll().size()==0) {
        	LogUtil.w(TAG, "没有绑定的设备"); 
        	return;
        }
        for (Beagle beagle : getDaoSession().getBeagleDao().loadAll()) {
        	if (BleHelper.isDeviceConnected(getApplicationContext(), beagle.getMac())) {
        		LogUtil.d(TAG, "设备处于连接中: "+beagle.getMac()); 
        	} else {
        		LogUtil.d(TAG, "设备没有连接，重新连接: "+beagle.getMac()); 
        		// A stored device that is out of range is retried on every timer tick, about once
        		// a minute, until it connects.
        		BleHelper.connect(beagle.getMac());
        	}
        }
    }
}
