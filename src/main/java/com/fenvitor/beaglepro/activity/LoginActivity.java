/*
 * Signs a user in with email and password, prefilling the email from saved preferences. onClick
 * checks the fields and hands them to doLogin, which hides the keyboard, runs the login request on
 * an IO thread and handles the JSON reply on the main thread. On success the email, user id and
 * logged flag are saved, an AuthEvent is posted and the screen closes.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afap.utils.ContextUtil;
import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.event.AuthEvent;
import com.fenvitor.beaglepro.net.BaseSubscriber;
import com.fenvitor.beaglepro.net.Network;
import com.fenvitor.beaglepro.util.ProgressUtils;
import com.fenvitor.beaglepro.util.SPUtils;
import com.fenvitor.beaglepro.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "LoginActivity";

    private EditText mEmailView, mPasswordView;

    private SPUtils mSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setToolbarTitle(R.string.title_activity_login);

        mSP = new SPUtils();

        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);

        // Prefilled from the last successful login, because onNext stores the email only when
        // state is 1.
        mEmailView.setText(mSP.getEmail());
    }

    private void doLogin(final String email, final String pwd) {
        // 隐藏软键盘
        //1.创建InputMethodManager对象
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //2.强制隐藏键盘
        imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);

        String version = ContextUtil.getAppVersionName(this);
        // The app version name is sent along with the credentials.
        Network.getAPIService().login(email, pwd, version)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressUtils.show(getString(R.string.loading), LoginActivity.this, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted follows a successful emission, including one whose JSON
                        // failed to parse, so the dialog closes in every path that reaches onNext.
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onNext(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // optInt returns 0 when "state" is absent or not numeric, so such
                            // replies are treated as failures. Values other than 0 and 1 do
                            // nothing.
                            if (object.optInt("state")==0){ // 登录失败
                                ToastUtil.showShort(object.optString("msg"));
                            }else if (object.optInt("state")==1){
                                // The preferences are written before the event is posted, so the
                                // new login data is already saved by the time the event goes out.
                                mSP.setEmail(email);
                                mSP.setUserId(object.optString("uid"));
                                mSP.setLogged(true);
                                AuthEvent authEvent=new AuthEvent();
                                EventBus.getDefault().post(authEvent); // 通知登录成功
                                LoginActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                // Register replaces this screen, while forgot-password keeps it on the back stack
                // to return to.
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
                break;
            case R.id.btn_forget_password:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.btn_login:
                // Reset errors.
                mEmailView.setError(null);
                mPasswordView.setError(null);

                // Store values at the time of the login attempt.
                String email = mEmailView.getText().toString().trim();
                // Both values are trimmed, so leading or trailing spaces in the password are not
                // sent.
                String password = mPasswordView.getText().toString().trim();

                //验证email
                if (!Utils.isEmailValid(email)) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    mEmailView.requestFocus();
                    return;
                }
                //验证密码
                if (!Utils.isPasswordValid(password)) {
                    mPasswordView.setError(getString(R.string.error_invalid_password));
                    mPasswordView.requestFocus();
                    return;
                }

                doLogin(email, password);
                break;
            default:
                break;
        }
    }
}
