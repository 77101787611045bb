/*
 * Asks the server to start password recovery for an email address. onClick checks the trimmed
 * email with Utils.isEmailValid and then calls findPassword. findPassword sends the request on an
 * io thread while a progress dialog shows, and reads the reply's integer "state": 0 shows the
 * server's "msg" and keeps the screen open, and 1 shows a success toast and closes it.
 */
package com.fenvitor.beaglepro.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.net.BaseSubscriber;
import com.fenvitor.beaglepro.net.Network;
import com.fenvitor.beaglepro.util.ProgressUtils;
import com.fenvitor.beaglepro.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "ForgetPasswordActivity";

    private EditText mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setToolbarTitle(R.string.title_activity_forget_password);
        mEmailView = findViewById(R.id.email);
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    // 寻找回密码
    private void findPassword(String email) {
        // The first subscribeOn puts the request on io. The later subscribeOn(mainThread) makes
        // doOnSubscribe, and so the dialog, run on the UI thread.
        Network.getAPIService().findPassword(email)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressUtils.show(getString(R.string.loading), ForgetPasswordActivity.this, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onCompleted() {
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The dialog is dismissed here as well, since onCompleted does not follow
                        // an error.
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onNext(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // optInt gives 0 when "state" is missing or not numeric, so a reply
                            // without it also shows the msg toast.
                            if (jo.optInt("state") == 0) {
                                String tip = jo.optString("msg");
                                ToastUtil.showShort(tip);
                                return;
                            }

                            // Any other state, for example 2, matches neither branch: no toast
                            // appears and the screen stays open.
                            if (jo.optInt("state") == 1) {
                                ToastUtil.showShort(R.string.tip_find_password_success);
                                ForgetPasswordActivity.this.finish();
                            }
                            return;
                        } catch (JSONException e) {
                            // An unparseable reply is reported and the screen stays open.
                            e.printStackTrace();
                            ToastUtil.showShort(R.string.tip_request_failed);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Reset errors.
                mEmailView.setError(null);
                String email = mEmailView.getText().toString().trim();
                // An invalid email sets the error, moves focus to the field and sends no request.
                if (!Utils.isEmailValid(email)) {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    mEmailView.requestFocus();
                    return;
                }
                findPassword(email);
                break;
        }
    }
}
