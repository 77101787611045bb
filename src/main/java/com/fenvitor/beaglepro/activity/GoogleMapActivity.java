/*
 * Shows a device's most recently stored location as a marker on a Google map, looking it up by the
 * device address passed in the launching intent. onCreate asks for the map asynchronously, and
 * onMapReady wires a long-press location source, requests fine location permission and then calls
 * initMap whatever the answer. initMap reads the newest saved row, places a marker, moves the
 * camera there and sets up the my-location button. The activity's resume and pause calls gate the
 * location source so long presses count only while the screen is in the foreground.
 */
package com.fenvitor.beaglepro.activity;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.afap.utils.ToastUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.greendao.LocInfo;
import com.fenvitor.beaglepro.greendao.LocInfoDao;
import com.fenvitor.beaglepro.util.LogUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 在 google map 上展示设备最后记录的位置/经纬度（已存于App本地）。
 */
public class GoogleMapActivity extends BaseActivity implements OnMapReadyCallback {

    private final String TAG = "GoogleMapActivity";

    public static final String KEY_MAC = "mac";

    /**
     * Read once in onCreate and used as the only filter in the location query, so a missing extra
     * makes the query find no rows.
     */
    private String mac; // 设备地址

    /**
     * Created in onCreate rather than in onMapReady, because onResume and onPause call into it and
     * may run before the map is ready.
     */
    private LongPressLocationSource mLocationSource;// 位置信息源

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_googlemap);
        setToolbarTitle(R.string.title_activity_maps);

        Intent intent = getIntent();
        mac = intent.getStringExtra(KEY_MAC); // 获取数据

        mLocationSource = new LongPressLocationSource();

        // 引用SupportMapFragment并加载地图
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later on the main thread; nothing map-related can be set up before that
        // callback.
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // Long presses give the my-location layer its position.
        map.setLocationSource(mLocationSource);
        // The same object is both the source and the long-click listener, so a long press is what
        // feeds a position to the my-location layer. Setting a custom source replaces the map's
        // default provider.
        map.setOnMapLongClickListener(mLocationSource);
        // 1.检测权限
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(permission -> {
                    // The location layer is turned on only when permission is granted. The other
                    // two branches still call initMap, so the saved marker appears even without
                    // permission.
                    if (permission.granted) {
                        // 权限已授予
                        LogUtil.d(TAG, "权限: ACCESS_FINE_LOCATION,授予情况: true");
                        map.setMyLocationEnabled(true); // 启用显示当前位置,但是手机存在gsp定位就会得到定位了，相当于设置定位源
                        initMap(map); // 设置定位
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // Denied permission without ask never again
                        LogUtil.d(TAG, "权限: ACCESS_FINE_LOCATION,需要再次请求");
                        initMap(map);
                    } else {
                        // Denied permission with ask never again
                        // Need to go to the settings
                        LogUtil.d(TAG, "权限: ACCESS_FINE_LOCATION,被永久决绝");
                        initMap(map);
                    }
                });
    }

    private void initMap(final GoogleMap map) {
        QueryBuilder<LocInfo> builder = getDaoSession().getLocInfoDao().queryBuilder();
        // Sorting by Time descending puts the newest record first, so list.get(0) below is the
        // last known point for this device.
        builder.where(LocInfoDao.Properties.Mac.eq(mac)).orderDesc(LocInfoDao.Properties.Time);
        final List<LocInfo> list = builder.list();
        // With no stored rows there is no marker or camera move, and zoom controls are left at
        // their defaults. The my-location button listener is still set.
        if (list.size() > 0) {
            final LocInfo info = list.get(0);
            LatLng lastPoint = new LatLng(info.getLatitude(), info.getLongitude());
            // google map  添加 marker
            map.addMarker(new MarkerOptions().position(lastPoint).title(getString(R.string.last_point)));
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String str = "Time: " + format.format(info.getTime());
                    str = str + "\nLatitude: " + info.getLatitude();
                    str = str + "\nLongitude: " + info.getLongitude();
                    ToastUtil.showShort(str);
                    // Returning false lets the map's default marker handling also run, so the
                    // title's info window still shows alongside the toast.
                    return false;
                }
            });
            UiSettings settings = map.getUiSettings();
            settings.setZoomControlsEnabled(true);
            settings.setMyLocationButtonEnabled(true);

            // 将镜头移到最后记录的位置并缩放
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastPoint, 15);
            map.moveCamera(cameraUpdate);
        }
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // This stays null until the source has reported a position, for example before any
                // long press, and then the camera stays put.
                Location location = map.getMyLocation();
                if (location != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
                    map.moveCamera(cameraUpdate);
                }
                // Returning false lets the map's own my-location behaviour run after this handler.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocationSource.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationSource.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A static nested class, so it holds no reference to the activity. The map hands it a listener
     * in activate and takes it back in deactivate.
     */
    private static class LongPressLocationSource implements LocationSource, GoogleMap.OnMapLongClickListener {
        private boolean mPaused;

        private OnLocationChangedListener mListener;

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            mListener = onLocationChangedListener;
        }

        @Override
        public void deactivate() {
            mListener = null;
        }

        @Override
        public void onMapLongClick(LatLng point) {
            // A press is dropped when the map has not activated the source or the activity is
            // paused.
            if (mListener != null && !mPaused) { // 自定义定位源：长按位置作为当前位置
                Location location = new Location("LongPressLocationProvider");
                location.setLatitude(point.latitude);
                location.setLongitude(point.longitude);
                // Accuracy is in metres; 100 gives the location dot a 100 m radius.
                location.setAccuracy(100);
                mListener.onLocationChanged(location);
            }

        }

        public void onPause() {
            mPaused = true;
        }

        public void onResume() {
            mPaused = false;
        }

    }

}
