/*
 * Lets a signed-in user change their password or log out. onCreate shows the email stored in
 * SPUtils. onClick checks the three password fields in order and, if all pass, calls doChange,
 * which sends the email, the old password, the new password and the user id through the API
 * service. A reply whose "state" is true closes the screen, and any other reply shows a toast.
 * Logging out only clears the local logged flag and posts an AuthEvent before closing.
 */
package com.fenvitor.beaglepro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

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

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "ChangePasswordActivity";

    /**
     * Created in onCreate and used in three places: for the email shown on screen, for the email
     * and user id sent with the change, and for the logged flag cleared on logout.
     */
    private SPUtils mSP;
    private EditText mOldPassword;
    private EditText mNewPassword1;
    private EditText mNewPassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        setToolbarTitle(R.string.title_activity_change_password);
        mSP = new SPUtils();
        TextView logged = findViewById(R.id.logged);
        logged.setText(String.format(getString(R.string.tip_logged_format), mSP.getEmail()));

        mOldPassword = findViewById(R.id.password_old);
        mNewPassword1 = findViewById(R.id.password_new1);
        mNewPassword2 = findViewById(R.id.password_new2);

    }

    /**
     * Expects both passwords already trimmed and validated by onClick; only the first new-password
     * field is passed in, since onClick has already checked that the second one matches it.
     */
    private void doChange(final String password_old, String password_new) {
        // 隐藏输入法
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mOldPassword.getWindowToken(), 0);
        // In RxJava 1 the first subscribeOn (io) sets where the request is subscribed. The later
        // subscribeOn(mainThread) sets where doOnSubscribe runs, so the progress dialog is created
        // on the UI thread.
        Network.getAPIService().changePassword(mSP.getEmail(), password_old, password_new, mSP.getUserId())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressUtils.show(getString(R.string.loading), ChangePasswordActivity.this, true);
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
                        // The dialog is also dismissed here because, by the Rx contract,
                        // onCompleted never follows onError.
                        super.onError(e);
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onNext(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // optBoolean gives false when "state" is missing or is neither a
                            // boolean nor the string "true", so {"msg":"x"} shows "Fail" and the
                            // screen stays open.
                            if (!jo.optBoolean("state")) {
                                ToastUtil.showShort("Fail");
                                return;
                            }

                            // Reached only when state is true, so the screen closes on success.
                            if (jo.optBoolean("state")) {
                                ChangePasswordActivity.this.finish();
                            }
                        } catch (JSONException e) {
                            // Only a reply that is not a JSON object lands here; the toast is
                            // shown and the screen stays open.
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
                // 隐藏输入法
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The old-password field's window token serves all three fields, because they sit
                // in the same window.
                imm.hideSoftInputFromWindow(mOldPassword.getWindowToken(), 0);
                // All old errors are cleared first, so that after the checks below at most one
                // field shows an error.
                mOldPassword.setError(null);
                mNewPassword1.setError(null);
                mNewPassword2.setError(null);

                String oldpwd = mOldPassword.getText().toString().trim();
                String newpwd1 = mNewPassword1.getText().toString().trim();
                String newpwd2 = mNewPassword2.getText().toString().trim();
                // Checks stop at the first failing field and focus it. No request is sent until
                // all four checks pass.
                if (!Utils.isPasswordValid(oldpwd)) {
                    mOldPassword.setError(getString(R.string.error_invalid_password));
                    mOldPassword.requestFocus();
                    return;
                }
                if (!Utils.isPasswordValid(newpwd1)) {
                    mNewPassword1.setError(getString(R.string.error_invalid_password));
                    mNewPassword1.requestFocus();
                    return;
                }
                if (!Utils.isPasswordValid(newpwd2)) {
                    mNewPassword2.setError(getString(R.string.error_invalid_password));
                    mNewPassword2.requestFocus();
                    return;
                }
                // Both values are compared after trimming, so "abc1 " and "abc1" count as equal.
                if (!TextUtils.equals(newpwd1, newpwd2)) {
                    mNewPassword2.setError(getString(R.string.error_twice_password));
                    mNewPassword2.requestFocus();
                    return;
                }

                doChange(oldpwd, newpwd1);

                break;
            case R.id.btn_logged_out:
                // Logout is local only: no server call is made, and any AuthEvent subscribers on
                // the default bus react to the posted event.
                mSP.setLogged(false);

                AuthEvent event = new AuthEvent();
                EventBus.getDefault().post(event);

                finish();
                break;
        }
    }
}
