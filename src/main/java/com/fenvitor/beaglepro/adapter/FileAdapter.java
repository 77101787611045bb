/*
 * Shows files and folders in a RecyclerView, one row each with an icon and the entry's name.
 * Clicks are caught in FileViewHolder, which hands the holder and its position to the listener
 * given here.
 */
package com.fenvitor.beaglepro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.beaglepro.R;

import java.io.File;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {
    private List<File> mData;
    protected LayoutInflater mInflater;
    private FileItemListener mListener;
    /**
     * Called with the clicked holder and its adapter position; the caller looks the File up in its
     * own list.
     */
    public interface FileItemListener {
        void OnItemClickListener(FileViewHolder holder, int position);
    }
    public FileAdapter(Context context, List<File> data, FileItemListener listener) {
        // The list is kept by reference, so the caller's changes show only after a notify call.
        this.mData = data;
        this.mInflater = LayoutInflater.from(context);
        this.mListener = listener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_atom_file, parent, false);
        return new FileViewHolder(view, mListener);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        File f = mData.get(position);
        // Directories get the folder icon and everything else the file icon; only the last path
        // segment is shown as the name.
        if (f.isDirectory()) {
            holder.file_icon.setImageResource(R.drawable.ic_folder);
        } else {
            holder.file_icon.setImageResource(R.drawable.ic_file);
        }
        holder.file_name.setText(f.getName());
    }
}
