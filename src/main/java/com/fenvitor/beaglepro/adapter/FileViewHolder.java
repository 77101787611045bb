/*
 * Holds one file row's icon and name views and forwards row clicks to the adapter's listener.
 */
package com.fenvitor.beaglepro.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.beaglepro.R;

public class FileViewHolder extends RecyclerView.ViewHolder {
    public TextView file_name;
    public ImageView file_icon;

    private FileAdapter.FileItemListener mListener;
    public FileViewHolder(View itemView, FileAdapter.FileItemListener listener) {
        super(itemView);
        mListener = listener;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so it follows items that have
                // shifted; RecyclerView reports NO_POSITION (-1) while the row is being removed.
                mListener.OnItemClickListener(FileViewHolder.this, getAdapterPosition());
            }
        });
        file_icon = itemView.findViewById(R.id.file_icon);
        file_name = itemView.findViewById(R.id.file_name);
    }
}
