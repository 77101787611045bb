/*
 * Loads every stored Beagle from the DAO once in onCreate. Each is shown as alias and mac on two
 * lines in a plain list. A tap passes that Beagle, together with the mode this screen was started
 * with, to SilentOneActivity. The list is built only in onCreate, so a Beagle added or removed
 * meanwhile shows only after the screen is created again.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bound Beagles. A tap opens SilentOneActivity for that Beagle with the same key_mode
 * (1 places, 2 periods).
 */
public class SilentActivity extends BaseActivity {
    private final String TAG = SilentActivity.class.getSimpleName();

    private int mMode;
    private List<Beagle> mBeagles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent);
        // A missing extra gives 1, the places mode. Any value other than 1 gets the periods title.
        mMode = getIntent().getIntExtra("key_mode", 1);
        setToolbarTitle(mMode == 1 ? R.string.silent_title_places : R.string.silent_title_periods);
        LogUtil.i(TAG, "key_mode: " + mMode);

        mBeagles = getDaoSession().getBeagleDao().loadAll();
        List<String> names = new ArrayList<>();
        for (Beagle beagle : mBeagles) {
            names.add(beagle.getAlias() + "\n" + beagle.getMac());
        }
        ListView listView = findViewById(R.id.list_silent_beagles);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, SilentOneActivity.class);
            intent.putExtra("key_mode", mMode);
            // position indexes mBeagles directly, which holds because names was built from it in
            // the same order. The Beagle goes as a Serializable extra and SilentOneActivity reads
            // it back with getSerializableExtra.
            intent.putExtra("beagle", mBeagles.get(position));
            startActivity(intent);
        });
    }
}
