/*
 * Creates or edits a silent period for one device: which weekdays it applies to, a start and end
 * time picked on four wheels, and an alias. The device and an optional existing period arrive as
 * Serializable intent extras. onCreate reads them, builds the views, then either preselects Sunday
 * or restores the saved period into the day toggles and wheels. Saving from the menu reads the
 * same views back, inserts a new record through the DAO session or updates the existing one, then
 * returns RESULT_OK and finishes.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afap.utils.ToastUtil;
import com.afap.widget.wheel.AbstractWheelTextAdapter;
import com.afap.widget.wheel.WheelView;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.SilentPeriod;
import com.fenvitor.beaglepro.util.Constant;

public class SilentTimeEditActivity extends BaseActivity {

    /**
     * Intent extra keys: KEY_BEAGLE must carry a Beagle, since initView reads its alias
     * unconditionally; KEY_PERIOD is optional, and without it the screen is in create mode.
     */
    public static final String KEY_BEAGLE = "beagle";
    public static final String KEY_PERIOD = "period";

    /**
     * Null when creating a new period; otherwise the record that save changes in place and
     * updates.
     */
    private SilentPeriod mPeriod;
    private Beagle mBeagle;

    private EditText mAliasEdit;
    /**
     * Indexed 0 to 6 from Sunday to Saturday; each view's selected flag is the only record of
     * which days are chosen, and its index is what gets stored.
     */
    private TextView[] mDayViews;

    private WheelView mViewHourStart, mViewHourEnd, mViewMinuteStart, mViewMinuteEnd;

    private ListWheelAdapter hoursStartAdapter, hoursEndAdapter, minutesStartAdapter, minutesEndAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_period_edit);
        setToolbarTitle(R.string.silent_times_edit);
        mPeriod = (SilentPeriod) getIntent().getSerializableExtra(KEY_PERIOD);
        mBeagle = (Beagle) getIntent().getSerializableExtra(KEY_BEAGLE);
        // Both extras are read before initView because it fills the device name from mBeagle, and
        // the day and wheel restore below needs the views initView finds.
        initView();

        // A new period starts with only Sunday selected.
        if (mPeriod == null) {
            mDayViews[0].setSelected(true);
            mDayViews[0].setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            mAliasEdit.setText(mPeriod.getAlias());
            // Days are stored as day indexes joined by semicolons, so "1;3" selects Monday and
            // Wednesday; each piece must parse to 0..6 to index mDayViews.
            String[] pds = mPeriod.getDays().split(";");
            for (int i = 0; i < pds.length; i++) {
                mDayViews[Integer.parseInt(pds[i])].setSelected(true);
                mDayViews[Integer.parseInt(pds[i])].setTextColor(ContextCompat.getColor(SilentTimeEditActivity.this, R.color.white));
            }
            // Stored hours and minutes are wheel item indexes, not parsed labels, so restoring
            // sets each wheel's index directly.
            mViewHourStart.setCurrentItem(mPeriod.getHourStart());
            mViewHourEnd.setCurrentItem(mPeriod.getHourEnd());
            mViewMinuteStart.setCurrentItem(mPeriod.getMinuteStart(),true);
            mViewMinuteEnd.setCurrentItem(mPeriod.getMinuteEnd(), false);
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.device_name)).setText(mBeagle.getAlias());
        mAliasEdit = findViewById(R.id.edit_alias);

        mDayViews = new TextView[7];
        mDayViews[0] = findViewById(R.id.day_sunday);
        mDayViews[1] = findViewById(R.id.day_monday);
        mDayViews[2] = findViewById(R.id.day_tuesday);
        mDayViews[3] = findViewById(R.id.day_wednesday);
        mDayViews[4] = findViewById(R.id.day_thursday);
        mDayViews[5] = findViewById(R.id.day_friday);
        mDayViews[6] = findViewById(R.id.day_saturday);

        int white = ContextCompat.getColor(this, R.color.white);
        int gray = ContextCompat.getColor(this, R.color.text_day_unselected);

        // Tapping a day toggles its selected flag and text colour together, keeping the colour in
        // step with the flag that save reads.
        for (TextView item : mDayViews) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        v.setSelected(false);
                        ((TextView)v).setTextColor(gray);
                    } else {
                        v.setSelected(true);
                        ((TextView)v).setTextColor(white);
                    }
                }
            });
        }

        mViewHourStart = findViewById(R.id.hour_start);
        mViewHourEnd = findViewById(R.id.hour_end);
        mViewMinuteStart = findViewById(R.id.minute_start);
        mViewMinuteEnd = findViewById(R.id.minute_end);

        mViewHourStart.setVisibleItems(3);
        mViewHourEnd.setVisibleItems(3);
        mViewMinuteStart.setVisibleItems(3);
        mViewMinuteEnd.setVisibleItems(3);

        // Each wheel gets its own adapter instance, though start and end wheels share the same
        // label arrays.
        hoursStartAdapter = new ListWheelAdapter(this, Constant.hours);
        hoursEndAdapter = new ListWheelAdapter(this, Constant.hours);
        minutesStartAdapter = new ListWheelAdapter(this, Constant.minutes);
        minutesEndAdapter = new ListWheelAdapter(this, Constant.minutes);

        mViewHourStart.setViewAdapter(hoursStartAdapter);
        mViewHourEnd.setViewAdapter(hoursEndAdapter);
        mViewMinuteStart.setViewAdapter(minutesStartAdapter);
        mViewMinuteEnd.setViewAdapter(minutesEndAdapter);

    }

    /**
     * Wheel adapter over a fixed label array, styled with text size 14 and a dark grey colour.
     */
    class ListWheelAdapter extends AbstractWheelTextAdapter {
        private String[] items;

        public ListWheelAdapter(Context context, String[] items) {
            super(context);
            this.items = items;
            setTextSize(14);
            setTextColor(Color.parseColor("#333333"));
        }

        @Override
        public void setTextSize(int size) {
            super.setTextSize(size);
        }


        @Override
        public void setTextColor(int color) {
            super.setTextColor(color);
        }

        @Override
        public CharSequence getItemText(int index) {
            // Indexes outside the array yield null instead of throwing.
            if (index >= 0 && index < items.length) {
                return items[index];
            }
            return null;
        }

        @Override
        public int getItemsCount() {
            return items.length;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_silent_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save validates first: an empty trimmed alias or no selected day shows a toast and keeps
        // the screen open; returning true marks the item as handled either way.
        if (id == R.id.action_save) {
            String alias = (mAliasEdit.getText().toString().trim());
            if (TextUtils.isEmpty(alias)) {
                ToastUtil.showShort(R.string.tip_alias_required);
                return true;
            }
            String days = "";
            // Builds the semicolon list in day order, adding a separator only after the first
            // entry: Monday and Friday give "1", then "1;5".
            for (int i = 0; i < mDayViews.length; i++) {
                if (mDayViews[i].isSelected()) {
                    days = TextUtils.isEmpty(days) ? days + i : days + ";" + i;
                }
            }
            if(TextUtils.isEmpty(days)){
                ToastUtil.showShort(R.string.tip_slient_time_days_required);
                return true;
            }
            // A new period is tied to the device by its MAC and inserted; an existing one keeps
            // its MAC and is updated. Both paths report RESULT_OK and close.
            if (mPeriod == null) {
                SilentPeriod sp = new SilentPeriod();
                sp.setAlias(alias);
                sp.setMac(mBeagle.getMac());
                sp.setDays(days);
                sp.setHourStart(mViewHourStart.getCurrentItem());
                sp.setHourEnd(mViewHourEnd.getCurrentItem());
                sp.setMinuteStart(mViewMinuteStart.getCurrentItem());
                sp.setMinuteEnd(mViewMinuteEnd.getCurrentItem());
                getDaoSession().getSilentPeriodDao().insert(sp);
                setResult(RESULT_OK);
                finish();
            } else {
                mPeriod.setAlias(alias);
                mPeriod.setDays(days);
                mPeriod.setHourStart(mViewHourStart.getCurrentItem());
                mPeriod.setHourEnd(mViewHourEnd.getCurrentItem());
                mPeriod.setMinuteStart(mViewMinuteStart.getCurrentItem());
                mPeriod.setMinuteEnd(mViewMinuteEnd.getCurrentItem());
                getDaoSession().getSilentPeriodDao().update(mPeriod);
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
