/*
 * Collects an email, a password typed twice and a terms acceptance, validates them in a fixed
 * order, and sends a registration request. attemptRegister stops at the first failing check,
 * marking that field or showing a toast. Only when all checks pass does doRegister hide the
 * keyboard, call the register API with app and OS versions, and show a progress dialog while
 * waiting. A response with state 1 stores the email, user id and logged-in flag through SPUtils,
 * posts an AuthEvent and finishes the activity; state 0 shows the server's message.
 */
package com.fenvitor.beaglepro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.afap.utils.ContextUtil;
import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.activity.WebViewActivity;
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

public class RegisterFormFragment extends Fragment {
    private final String TAG = "RegisterFormFragment";
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mPasswordView2;
    private CheckBox mTermsCheckBox;

    /**
     * Created in onActivityCreated; the success handler writes the session into it.
     */
    private SPUtils mSP;

    public static RegisterFormFragment newInstance() {
        return new RegisterFormFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_form, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSP = new SPUtils();
        mEmailView = getView().findViewById(R.id.email);
        mPasswordView = getView().findViewById(R.id.password);
        mPasswordView2 = getView().findViewById(R.id.password2);
        mTermsCheckBox = getView().findViewById(R.id.terms_checkbox);
        getView().findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
        getView().findViewById(R.id.btn_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // KEY_TITLE carries a string resource id, not text, so the receiving activity must
                // read it as an int.
                intent.putExtra(WebViewActivity.KEY_TITLE, R.string.register_terms);
                intent.putExtra(WebViewActivity.KEY_URL, "file:///android_asset/Terms and Conditions.html");
                startActivity(intent);
            }
        });
    }


    private void attemptRegister() {
        // Clears errors left on the email and first password fields by an earlier attempt.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // Input is trimmed, so spaces around a password are dropped before it is validated and
        // sent.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();
        String password2 = mPasswordView2.getText().toString().trim();

        if (!Utils.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
            return;
        }

        if (!Utils.isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            mPasswordView.requestFocus();
            return;
        }

        if (!Utils.isPasswordValid(password2)) {
            mPasswordView2.setError(getString(R.string.error_invalid_password));
            mPasswordView2.requestFocus();
            return;
        }

        // Reached only when both passwords are individually valid; a mismatch is flagged on the
        // first password field.
        if(!TextUtils.equals(password, password2)){
            mPasswordView.setError(getString(R.string.error_twice_password));
            mPasswordView.requestFocus();
            return;
        }

        // The terms check is the last gate and shows a toast because the checkbox has no error
        // text.
        if(!mTermsCheckBox.isChecked()){
            ToastUtil.showShort(R.string.error_terms_agree);
            return;
        }

        doRegister(email, password);

    }

    /**
     * email is final because the subscriber's onNext stores it after the request succeeds;
     * password goes only into the request.
     */
    private void doRegister(final String email, String password) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);

        String app_ver = ContextUtil.getAppVersionName(getContext());
        String os_ver = Build.VERSION.RELEASE;
        Network.getAPIService().register(email, password, app_ver, os_ver, "android")
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressUtils.show(getString(R.string.loading), getActivity(), true);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<String>() {
                    @Override
                    public void onCompleted() {
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ProgressUtils.dismiss();
                    }

                    @Override
                    public void onNext(String val) {
                        try {
                            // Parses the response as JSON: state 0 shows the server message, state
                            // 1 saves the session, any other state does nothing, and text that is
                            // not JSON shows a failure toast.
                            JSONObject jo = new JSONObject(val);
                            if (jo.optInt("state") == 0) {
                                ToastUtil.showShort(jo.optString("msg"));
                            } else if (jo.optInt("state") == 1) {
                                //注册成功
                                mSP.setEmail(email);
                                mSP.setUserId(jo.optString("uid"));
                                mSP.setLogged(true);
                                ToastUtil.showShort(R.string.tip_register_success);
                                EventBus.getDefault().post(new AuthEvent());
                                // Session data is saved and AuthEvent is posted before the screen
                                // closes, unless the user has already left it.
                                if (getActivity() != null) getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showShort(R.string.tip_request_failed);
                        }

                    }
                });
    }

}
