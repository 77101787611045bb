/*
 * Shows a prompt whose two buttons start LoginActivity and RegisterActivity. The screen stays
 * registered on the default EventBus from onCreate to onDestroy, so it still hears AuthEvent while
 * the login or register screen it opened is on top. Each AuthEvent makes it read the login state
 * again from SPUtils and finish once logged in, so the user lands back past the prompt.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.event.AuthEvent;
import com.fenvitor.beaglepro.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 提示先登录：offers Login and Register, and closes once an AuthEvent finds the user logged in.
 */
public class LoginTipActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_tip);
        setToolbarTitle(R.string.login_tip_title);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_register).setOnClickListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons get this listener, so the switch covers every click. Any other id
        // would fall through with no action.
        switch (v.getId()) {
            case R.id.btn_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.btn_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    /**
     * A logout also posts AuthEvent. isLogged is then false and the prompt stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AuthEvent event) {
        if (new SPUtils().isLogged()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
