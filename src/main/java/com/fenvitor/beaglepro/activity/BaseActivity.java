package com.fenvitor.beaglepro.activity;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenvitor.beaglepro.App;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.DaoSession;

/**
 * Every layout set through setContentView holds a Toolbar with the id toolbar: it becomes the action bar,
 * and its back arrow acts as the back key.
 */
public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * -1: no title.
     */
    public void setToolbarTitle(int resId) {
        if (resId == -1) {
            setTitle("");
        } else {
            setTitle(resId);
        }
    }

    public App getApp() {
        return (App) getApplication();
    }

    public DaoSession getDaoSession() {
        return getApp().getDaoSession();
    }

    /**
     * The stored device with this mac, or null.
     */
    public Beagle getBeagleByMac(String mac) {
        return getDaoSession().getBeagleDao().load(mac);
    }
}
