package com.fenvitor.beaglepro.net;

import com.afap.utils.ToastUtil;
import com.fenvitor.beaglepro.R;
import com.fenvitor.beaglepro.util.LogUtil;

import rx.Subscriber;

/**
 * Subscriber for server requests: onCompleted does nothing, onError logs and tells the user that the
 * request failed.
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        LogUtil.e("BaseSubscriber", "request failed: " + e);
        ToastUtil.showShort(R.string.tip_request_failed);
    }
}
