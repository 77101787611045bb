/*
 * Lists Bluetooth devices found in a scan, one row per device with its name, MAC address and a
 * five-bar signal meter. The device list and the map from address to RSSI are held by reference,
 * so the caller updates them and then notifies the adapter. Row views are inflated once and reused
 * through a holder kept in the view's tag.
 */
package com.fenvitor.beaglepro.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitor.beaglepro.R;

import java.util.List;
import java.util.Map;

public class BeagleAdapter extends BaseAdapter {
    private List<BluetoothDevice> mData;
    /**
     * Keyed by device address; every listed device needs an entry, since getView unboxes the value
     * to int.
     */
    private Map<String, Integer> mRssMap;
    private LayoutInflater mInflater;

    public BeagleAdapter(Context ctx, List<BluetoothDevice> data, Map<String,Integer> rssi) {
        this.mData = data;
        this.mRssMap = rssi;
        this.mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a device when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and look up child views only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_atom_beagle, parent, false);
            holder = new ViewHolder();
            holder.tv_name = view.findViewById(R.id.beagle_name);
            holder.tv_mac = view.findViewById(R.id.beagle_mac);
            //信号强度
            holder.signal_1 = view.findViewById(R.id.signal_1);
            holder.signal_2 = view.findViewById(R.id.signal_2);
            holder.signal_3 = view.findViewById(R.id.signal_3);
            holder.signal_4 = view.findViewById(R.id.signal_4);
            holder.signal_5 = view.findViewById(R.id.signal_5);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BluetoothDevice item = mData.get(position);
        holder.tv_name.setText(item.getName());
        holder.tv_mac.setText(String.format("MAC: %s", item.getAddress()));
        int signal = mRssMap.get(item.getAddress());
        // Maps RSSI in dBm to 0 to 5 bars with strict thresholds: -60 fails > -55 but passes >
        // -70, giving 3; exactly -40 gives 4, and -100 or weaker gives 0.
        int status = 0;
        if (signal > -40) {
            status = 5;
        } else if (signal > -55) {
            status = 4;
        } else if (signal > -70) {
            status = 3;
        } else if (signal > -85) {
            status = 2;
        } else if (signal > -100) {
            status = 1;
        }
        holder.setSignal(status);
        return view;
    }
    /**
     * Caches one row's views so getView skips findViewById when a row is reused.
     */
    private class ViewHolder {

        private TextView tv_name;

        private TextView tv_mac;

        private ImageView signal_1;
        private ImageView signal_2;
        private ImageView signal_3;
        private ImageView signal_4;
        private ImageView signal_5;

        void setSignal(int status) {
            // All five bars are reset first because a recycled row still shows the previous
            // device's bars; then the first status bars are lit, and 0 or any value outside 1 to 5
            // leaves them all off.
            signal_1.setImageResource(R.drawable.signal_off);
            signal_2.setImageResource(R.drawable.signal_off);
            signal_3.setImageResource(R.drawable.signal_off);
            signal_4.setImageResource(R.drawable.signal_off);
            signal_5.setImageResource(R.drawable.signal_off);
            if (status == 1) {
                signal_1.setImageResource(R.drawable.signal_on);
            }else if (status == 2) {
                signal_1.setImageResource(R.drawable.signal_on);
                signal_2.setImageResource(R.drawable.signal_on);
            }else if (status == 3) {
                signal_1.setImageResource(R.drawable.signal_on);
                signal_2.setImageResource(R.drawable.signal_on);
                signal_3.setImageResource(R.drawable.signal_on);
            }else if (status == 4) {
                signal_1.setImageResource(R.drawable.signal_on);
                signal_2.setImageResource(R.drawable.signal_on);
                signal_3.setImageResource(R.drawable.signal_on);
                signal_4.setImageResource(R.drawable.signal_on);
            }else if (status == 5) {
                signal_1.setImageResource(R.drawable.signal_on);
                signal_2.setImageResource(R.drawable.signal_on);
                signal_3.setImageResource(R.drawable.signal_on);
                signal_4.setImageResource(R.drawable.signal_on);
                signal_5.setImageResource(R.drawable.signal_on);
            }
        }
    }
}
