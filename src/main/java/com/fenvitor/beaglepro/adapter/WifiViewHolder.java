/*
 * Holds the name label and checkbox of one Wi-Fi row, looked up once when the holder is created.
 */
package com.fenvitor.beaglepro.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.beaglepro.R;

public class WifiViewHolder extends RecyclerView.ViewHolder {
    public TextView wifi_name;
    public CheckBox wifi_ck;
    public WifiViewHolder(View itemView) {
        super(itemView);
        wifi_name = itemView.findViewById(R.id.wifi_name);
        wifi_ck = itemView.findViewById(R.id.ck_wifi);
    }
}
