/*
 * Landing screen that sends the user to pairing or, when not signed in, to a login prompt, and
 * closes itself once a bind succeeds. It subscribes to the default EventBus in onCreate and
 * unsubscribes in onDestroy, so BindEvent posts reach it only while it exists. Events are
 * delivered on the main thread, where finish can be called directly.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.event.BindEvent;
import com.fenvitor.beaglepro.util.LogUtil;
import com.fenvitor.beaglepro.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomeActivity extends AppCompatActivity {

    private SPUtils mSP;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        EventBus.getDefault().register(this);
        mSP = new SPUtils();
        findViewById(R.id.tv_pair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userId = mSP.getUserId();
                // Both checks must pass: even with the logged-in flag set, an empty stored user id
                // sends the user to the login tip instead of pairing.
                if (mSP.isLogged() && !TextUtils.isEmpty(userId)) {
                    Intent newIntent = new Intent(WelcomeActivity.this, PairActivity.class);
                    startActivity(newIntent);
                } else {
                    Intent newIntent = new Intent(WelcomeActivity.this, LoginTipActivity.class);
                    startActivity(newIntent);
                }
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BindEvent event) {
        String action = event.getAction();
        // Logged for every BindEvent, but only ACTION_BIND_SUCCESS closes the page.
        LogUtil.i("WelcomeActivity", "欢迎页接收到绑定成功事件，关闭页面");
        if (TextUtils.equals(action, BindEvent.ACTION_BIND_SUCCESS)) {
            finish();
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_welcome, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate, so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
