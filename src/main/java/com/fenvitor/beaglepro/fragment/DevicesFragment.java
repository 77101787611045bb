/*
 * Shows every stored Beagle as a horizontally scrolling row of cards and reports which card is
 * centred. Devices are loaded from the DAO into mBeagleList, loadDevices rebuilds the row and
 * installs a snap-to-card touch handler, and the selected device goes to the DeviceListener
 * through onDeviceChanged. mCurrentIndex is the shared state: the touch handler sets it, reLoad
 * clamps it to the new list size, and card clicks open settings for the device at that index.
 * mDeviceViews maps each MAC to its card so refreshDeviceStatus can recolour that avatar's border.
 */
package com.fenvitor.beaglepro.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.activity.DeviceSettingActivity;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.listener.DeviceListener;
import com.fenvitor.beaglepro.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesFragment extends Fragment {
    private final String TAG = "DevicesFragment";
    private DeviceListener mDeviceListener;
    private HorizontalScrollView mScrollView;
    private LinearLayout area_device;
    private List<Beagle> mBeagleList;
    private LayoutInflater mInflater;
    private Map<String, View> mDeviceViews;
    private int mCurrentIndex=0;
    /**
     * Avatar backgrounds cycle by card position using i%3, so the fourth device gets the first
     * colour again.
     */
    private int[] bgs=new int[]{R.drawable.bg_device_blue,R.drawable.bg_device_yellow,R.drawable.bg_device_green};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.header_device_mulit,container,false);
    }

    /**
     * Set this before the activity is created if the first onDeviceChanged from loadDevices should
     * be received; while it is null, callbacks are skipped.
     */
    public void setDeviceListener(DeviceListener listener) {
        mDeviceListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDeviceViews = new HashMap<>();
        mBeagleList = new ArrayList<>();
        List<Beagle> beagles = App.getInstance().getDaoSession().getBeagleDao().loadAll();
        mBeagleList.addAll(beagles);
        mInflater = LayoutInflater.from(getActivity());
        mScrollView = getView().findViewById(R.id.horizontalscrollview);
        area_device = getView().findViewById(R.id.area_device);
        loadDevices(true);
    }

    /**
     * setting is true only on the first build, where every avatar starts with a red border; reLoad
     * passes false and leaves the border as inflated.
     */
    private void loadDevices(boolean setting) {
        int width = Utils.getWindowWidth(getActivity());
        final int itemWidth = width/2;
        View paddingLeft = new View(getActivity());
        View paddingRight = new View(getActivity());
        // Old cards are cleared, then a quarter-width spacer goes on each side: on a 1080 px
        // screen the 540 px cards start at 270 px, so card 0 is centred when scrollX is 0.
        area_device.removeAllViews();
        area_device.addView(paddingLeft, new LinearLayout.LayoutParams(width/4, 0));
        for (int i = 0; i < mBeagleList.size(); i++) {
            Beagle beagle = mBeagleList.get(i);
            View deviceView = mInflater.inflate(R.layout.atom_device, null);
            // Keyed by MAC, so a rebuild replaces a device's entry with its new card.
            mDeviceViews.put(beagle.getMac(),deviceView);
            CircleImageView avatar = deviceView.findViewById(R.id.device_avatar);
            if (setting) {
                avatar.setBorderColorResource(R.color.red);
            }
            TextView name = deviceView.findViewById(R.id.device_name);
            TextView mode = deviceView.findViewById(R.id.device_mode);
            avatar.setBackgroundResource(bgs[i%3]);
            if (!TextUtils.isEmpty(beagle.getIconPath())) {
                App.getInstance().getImageLoader().displayImage(beagle.getIconPath(), avatar);
            }
            name.setText(beagle.getAlias());
            // 模式 0 为拴狗绳模式
            mode.setText(beagle.getMode().intValue()==0 ? R.string.mode_tether : R.string.mode_find);
            // The click ignores which card was tapped and opens settings for the device at
            // mCurrentIndex; the guard returns when that index is past the end of the list.
            deviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mCurrentIndex>mBeagleList.size()-1){
                        return;
                    }
                    Intent intent = new Intent(getActivity(), DeviceSettingActivity.class);
                    intent.putExtra("mac",mBeagleList.get(mCurrentIndex).getMac());
                    startActivity(intent);
                }
            });
            area_device.addView(deviceView, new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        area_device.addView(paddingRight, new LinearLayout.LayoutParams(width/4, 0));
        mScrollView.setSmoothScrollingEnabled(true);
        // Returns false so the scroll view still handles the touch itself; on finger lift the
        // position is rounded to the nearest card and snapped to it.
        mScrollView.setOnTouchListener((view, motionEvent) -> {
            if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                int scrollX = mScrollView.getScrollX();// 获取水平滚动条左侧所在位置
                // Example: itemWidth 540 and scrollX 800 give 800/540 = 1.48, which rounds to card
                // 1, and the snap then scrolls to x 540.
                final int position = Math.round((scrollX * 1.0f) / itemWidth);
                // Posted so the snap runs after the scroll view has processed this ACTION_UP on
                // its own.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.smoothScrollTo(itemWidth * position, 200);
                    }
                });
                // The listener is told only when the snapped card differs from the current one.
                if (position != mCurrentIndex) {
                    mCurrentIndex = position;
                    if (mDeviceListener != null  && mBeagleList.size()>0) {
                        mDeviceListener.onDeviceChanged(mBeagleList.get(mCurrentIndex));
                    }
                }
            }
            return false;
        });

        // After each rebuild, the listener gets the current device, or null when no devices are
        // stored.
        if (mBeagleList.size() > 0) {
            if (mDeviceListener != null) {
                mDeviceListener.onDeviceChanged(mBeagleList.get(mCurrentIndex));
            }
        }else {
            if (mDeviceListener != null) {
                mDeviceListener.onDeviceChanged(null);
            }
        }
    }


    /**
     * Refetches all devices and clamps mCurrentIndex into the new range before rebuilding; with an
     * empty list the index becomes -1, and loadDevices then reports null.
     */
    public void reLoad() {
        mBeagleList.clear();
        List<Beagle> beagles = App.getInstance().getDaoSession().getBeagleDao().loadAll();
        mBeagleList.addAll(beagles);
        if(mCurrentIndex<0){
            mCurrentIndex = 0;
        }
        if(mCurrentIndex>= mBeagleList.size()){
            mCurrentIndex = mBeagleList.size()-1;
        }
        loadDevices(false);
    }

    /**
     * Red border when offline, white when online; a MAC with no card is ignored.
     */
    public void refreshDeviceStatus(String mac, boolean online) {
        View view = mDeviceViews.get(mac);
        if(view!=null){
            CircleImageView avatar = view.findViewById(R.id.device_avatar);
            if (!online) {
                avatar.setBorderColorResource(R.color.red);
            } else {
                avatar.setBorderColorResource(R.color.white);
            }
        }
    }
}
