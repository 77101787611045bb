/*
 * Edits the silent settings of the one Beagle passed in, taking one of two paths in onCreate by
 * key_mode. On the places path, initWifis merges the connected network, the last scan results and
 * the already ticked SSIDs into one list for WifiAdapter, which also gets mSelectedWifis. onPause
 * writes whatever that list then holds to SPUtils. On the periods path, loadPeriods queries this
 * mac's SilentPeriod rows and rebuilds the list text, first on create and again each time
 * SilentTimeEditActivity returns RESULT_OK.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.adapter.WifiAdapter;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.SilentPeriod;
import com.fenvitor.beaglepro.greendao.SilentPeriodDao;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.SPUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Silent settings of one Beagle (extras key_mode and beagle). key_mode 1: ticks the Wi-Fi
 * networks (SSIDs without quotes) kept in SPUtils as its silent places. key_mode 2: lists its
 * silent periods; add and tap open SilentTimeEditActivity.
 */
public class SilentOneActivity extends BaseActivity {
    private final String TAG = SilentOneActivity.class.getSimpleName();

    private Beagle mBeagle;
    private int mMode;
    private SPUtils mSP = new SPUtils();
    /**
     * Stays null on the periods path, which is how onPause knows there is nothing to save. On the
     * places path it is the list handed to WifiAdapter and saved on each pause.
     */
    private List<String> mSelectedWifis;
    /**
     * Kept in the same order as the adapter entries, so a list position maps straight to its
     * SilentPeriod.
     */
    private List<SilentPeriod> mPeriods;
    private ArrayAdapter<String> mPeriodAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_one);
        mMode = getIntent().getIntExtra("key_mode", 1);
        // The caller must pass the beagle extra, since the log line below already reads its mac.
        mBeagle = (Beagle) getIntent().getSerializableExtra("beagle");
        setToolbarTitle(mMode == 1 ? R.string.silent_title_places : R.string.silent_title_periods);
        LogUtil.i(TAG, "key_mode: " + mMode + ", mac: " + mBeagle.getMac());
        if (mMode == 1) {
            initWifis();
        } else {
            initPeriods();
        }
    }

    private void initWifis() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<String> ssids = new ArrayList<>();
        WifiInfo info = wm.getConnectionInfo();
        if (info != null) {
            addSsid(ssids, info.getSSID());
        }
        // getScanResults returns what the last system scan found and starts no new scan, so this
        // part may be empty or out of date.
        for (ScanResult result : wm.getScanResults()) {
            addSsid(ssids, result.SSID);
        }
        // Ticked networks out of reach stay listed, so they can be unticked.
        mSelectedWifis = new ArrayList<>(mSP.getSilentWifis(mBeagle.getMac()));
        for (String ssid : mSelectedWifis) {
            addSsid(ssids, ssid);
        }
        RecyclerView recyclerView = findViewById(R.id.recycler_silent_wifi);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new WifiAdapter(this, ssids, mSelectedWifis));
    }

    private void addSsid(List<String> ssids, String ssid) {
        // WifiInfo quotes the SSID and gives "<unknown ssid>" when it may not tell.
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return;
        }
        // Example: the connected SSID "\"Home\"" (6 chars) becomes Home, while a bare scan SSID
        // passes unchanged. A lone quote character is kept as it is, because the length must
        // exceed 1.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // An SSID of only two quotes is empty after stripping and is dropped. contains keeps the
        // first-seen order, so the connected network stays at the top and later copies are
        // skipped.
        if (!TextUtils.isEmpty(ssid) && !ssids.contains(ssid)) {
            ssids.add(ssid);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including leaving for another app, so ticks persist without a save
        // button. Copying into a HashSet collapses duplicates and does not keep the order.
        if (mSelectedWifis != null) {
            mSP.setSilentWifis(mBeagle.getMac(), new HashSet<>(mSelectedWifis));
        }
    }

    private void initPeriods() {
        View addBtn = findViewById(R.id.btn_add_period);
        addBtn.setVisibility(View.VISIBLE);
        // A null period means a new one, and SilentTimeEditActivity then gets no KEY_PERIOD extra.
        addBtn.setOnClickListener(v -> openPeriod(null));
        mPeriods = new ArrayList<>();
        mPeriodAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = findViewById(R.id.list_silent_periods);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(mPeriodAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openPeriod(mPeriods.get(position)));
        loadPeriods();
    }

    private void openPeriod(SilentPeriod period) {
        Intent intent = new Intent(this, SilentTimeEditActivity.class);
        intent.putExtra(SilentTimeEditActivity.KEY_BEAGLE, mBeagle);
        if (period != null) {
            intent.putExtra(SilentTimeEditActivity.KEY_PERIOD, period);
        }
        // The request code is not checked in onActivityResult, so any RESULT_OK reloads the list.
        startActivityForResult(intent, 0);
    }

    private void loadPeriods() {
        mPeriods = getDaoSession().getSilentPeriodDao().queryBuilder()
                .where(SilentPeriodDao.Properties.Mac.eq(mBeagle.getMac())).list();
        // Names follow the default locale. The array has an empty entry at index 0, so only the
        // stored digits 0 to 6 map to a name.
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        // Clearing and refilling keeps the adapter entries aligned with the freshly queried
        // mPeriods.
        mPeriodAdapter.clear();
        for (SilentPeriod p : mPeriods) {
            // Days "0;2": 0 is Sunday, which is index 1 of the weekday names.
            StringBuilder days = new StringBuilder();
            for (String d : p.getDays().split(";")) {
                // Example: days "1;5" gives "Mon Fri " in an English locale. A digit outside 0 to
                // 6, a non-number or an empty days string throws here.
                days.append(weekdays[Integer.parseInt(d) + 1]).append(' ');
            }
            // Example: alias Night, days "1;5", 22:00 to 07:30 gives "Night\nMon Fri 22:00 -
            // 07:30". Locale.US keeps the digits ASCII.
            mPeriodAdapter.add(String.format(Locale.US, "%s\n%s%02d:%02d - %02d:%02d", p.getAlias(), days,
                    p.getHourStart(), p.getMinuteStart(), p.getHourEnd(), p.getMinuteEnd()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit leaves the list as it was.
        if (resultCode == RESULT_OK) {
            loadPeriods();
        }
    }
}
