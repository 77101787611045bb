/*
 * Keeps the one dialog in a static field that all callers share. show dismisses and drops any
 * previous dialog, then builds a new one from the given context.
 */
package com.fenvitor.beaglepro.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time: show() replaces the one showing.
 */
public class ProgressUtils {

    private static ProgressDialog mDialog;

    public static void show(int msgId, Context context, boolean cancelable) {
        show(context.getString(msgId), context, cancelable);
    }

    public static void show(String msg, Context context, boolean cancelable) {
        dismiss();
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(msg);
        mDialog.setCancelable(cancelable);
        mDialog.show();
    }

    public static void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The field is cleared even when the dialog is not showing, such as after the user
        // cancelled it, so a later show starts from an empty field.
        mDialog = null;
    }
}
