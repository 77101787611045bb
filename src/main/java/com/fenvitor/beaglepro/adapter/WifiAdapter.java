/*
 * Shows Wi-Fi network names with a checkbox each, so the user can pick a subset. The selection
 * list is shared with the caller and changed in place on each checkbox click, so the caller reads
 * the result from its own list without a callback.
 */
package com.fenvitor.beaglepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.beaglepro.R;

import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter<WifiViewHolder> {
    private List<String> mData, mSelectedData;
    protected LayoutInflater mInflater;
    public WifiAdapter(Context context, List<String> data,List<String> selectData) {
        this.mData = data;
        this.mSelectedData = selectData;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_atom_wifi, parent, false);
        WifiViewHolder holder = new WifiViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(final WifiViewHolder holder, final int position) {
        holder.wifi_name.setText(mData.get(position));
        // The checked state is set on every bind because a recycled holder keeps the previous
        // row's state.
        if (mSelectedData.contains(mData.get(position))) {
            holder.wifi_ck.setChecked(true);
        } else {
            holder.wifi_ck.setChecked(false);
        }
        // A new listener per bind captures this row's position, which is looked up in mData when
        // the box is clicked.
        holder.wifi_ck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CheckBox)v).isChecked()){
                    mSelectedData.add(mData.get(position));
                }else{
                    mSelectedData.remove(mData.get(position));
                }

            }
        });

    }
}
