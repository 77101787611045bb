/*
 * A file picker that starts at the external storage root and lists non-hidden folders and ".img"
 * files, with folders first and names in locale order. Tapping a folder makes it the current
 * folder and reloads the list. Tapping a file returns its absolute path as the "path" extra with
 * RESULT_OK and closes the screen. Back moves up one level until the root is reached, then leaves
 * as usual. LoadFiles reads mCurrentFolder on an io thread and refills mAdapterList, the same list
 * instance the adapter was built with.
 */
package com.fenvitor.beaglepro.activity;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.adapter.FileAdapter;
import com.fenvitor.beaglepro.adapter.FileViewHolder;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChooseFirmwareActivity extends BaseActivity {
    private final String TAG = "ChooseFirmwareActivity";

    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;
    protected FileAdapter mAdapter;

    private File mSDCard;
    /**
     * Stays at mSDCard or below, since it changes only by stepping into a listed subfolder, or by
     * going up while it differs from mSDCard.
     */
    private File mCurrentFolder;
    /**
     * The same list object is given to FileAdapter, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<File> mAdapterList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_firmware);
        setToolbarTitle(R.string.title_activity_choose_firmware);

        mSDCard = Environment.getExternalStorageDirectory();
        mCurrentFolder = mSDCard;

        mAdapterList = new ArrayList<File>();

        mRecyclerView = findViewById(R.id.recyclerview);

        mAdapter = new FileAdapter(ChooseFirmwareActivity.this, mAdapterList, new FileAdapter.FileItemListener() {
            @Override
            public void OnItemClickListener(FileViewHolder holder, int position) {
                // The position indexes mAdapterList, the list the adapter draws.
                File file = mAdapterList.get(position);
                if (file.isDirectory()) {
                    mCurrentFolder = file;
                    LoadFiles();
                }
                else {
                    Bundle bd = new Bundle();
                    bd.putString("path", file.getAbsolutePath());
                    // The path goes back on this activity's own launching intent, so any extras
                    // the caller put there are returned with it.
                    setResult(RESULT_OK, getIntent().putExtras(bd));
                    finish();
                }
            }
        });
        mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager)mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        LoadFiles();
    }

    /**
     * Lists mCurrentFolder on io into a new list. onNext puts it into the adapter's list on the
     * main thread, which then refreshes the adapter once the load completes.
     */
    private void LoadFiles() {
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                List<File> files = new ArrayList<File>();
                // mCurrentFolder is read when the io thread runs this block, which happens after a
                // tap or back press has already changed it.
                File[] filesArray = mCurrentFolder.listFiles(mLocFileFilter);
                // A folder that cannot be read lists as null and is shown empty.
                if (filesArray != null) {
                    for (File f : filesArray) {
                        files.add(f);
                    }
                }

                // Sorting runs on the io thread too, so large folders do not block the UI.
                Collections.sort(files, mLocFileComparator);
                subscriber.onNext(files);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                        // Runs after onNext has refilled the list, so the adapter redraws once
                        // with the new contents.
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If listing or sorting throws, onNext never runs, so the previous
                        // folder's entries stay on screen even though mCurrentFolder already
                        // points at the new folder.
                        ToastUtil.showShort("Error");
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void onNext(Object o) {
                        mAdapterList.clear();
                        mAdapterList.addAll((List<File>) o);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Compares absolute paths. Example: with root /storage/emulated/0 and current
        // /storage/emulated/0/fw, the paths differ, so the parent (the root) is loaded; a second
        // back press then matches the root and leaves.
        if (!TextUtils.equals(mSDCard.getAbsolutePath(), mCurrentFolder.getAbsolutePath())) {
            mCurrentFolder = mCurrentFolder.getParentFile();
            LoadFiles();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Hidden entries are dropped. Folders are kept whatever their name, but files only when the
     * path ends in ".img", case-sensitively, so "A.IMG" is left out.
     */
    private FileFilter mLocFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isHidden())
                return false;
            return file.isDirectory() || file.getAbsolutePath().endsWith(".img");
        }
    };
    /**
     * Folders come before files, and each group is ordered by name with the default locale's
     * Collator. Example: folder "b", files "a.img" and "B.img" sort as "b", "a.img", "B.img".
     */
    private Comparator<File> mLocFileComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.isDirectory() && !rhs.isDirectory())
                return -1;
            else if (!lhs.isDirectory() && rhs.isDirectory())
                return 1;
            // A Collator is fetched on every comparison, so a locale change applies on the next
            // load.
            return Collator.getInstance(Locale.getDefault()).compare(lhs.getName(), rhs.getName());
        }
    };
}
