package com.fenvitor.beaglepro.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.Button;

import com.fenvitor.beaglepro.R;

import java.lang.reflect.Field;

/**
 * Confirm dialogs whose buttons call a ConfirmDialogListener.
 */
public class DialogUtils {

    public interface ConfirmDialogListener {
        void positive();

        void negative();

        void neutral();
    }

    private final Context mContext;

    public DialogUtils(Context context) {
        mContext = context;
    }

    /**
     * Message with OK (positive) and Cancel (negative).
     */
    public AlertDialog createConfirmDialog(String msg, ConfirmDialogListener listener) {
        return createConfirmDialog(null, msg, mContext.getString(R.string.ok), mContext.getString(R.string.cancel), null, listener);
    }

    /**
     * A null title or neutral text leaves that part out.
     */
    public AlertDialog createConfirmDialog(String title, String msg, String ok, String cancel, String neutral,
                                           ConfirmDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, (dialog, which) -> listener.positive())
                .setNegativeButton(cancel, (dialog, which) -> listener.negative());
        if (neutral != null) {
            builder.setNeutralButton(neutral, (dialog, which) -> listener.neutral());
        }
        return builder.create();
    }

    /**
     * Call on a created android.app.AlertDialog: from then on a button click calls the button's listener
     * but leaves the dialog open, so the listener decides whether to dismiss it.
     */
    public static void cancelAutoDismiss(Dialog dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        alert.setOnShowListener(d -> {
            int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            String[] fields = {"mButtonPositiveMessage", "mButtonNegativeMessage", "mButtonNeutralMessage"};
            for (int i = 0; i < buttons.length; i++) {
                DialogInterface.OnClickListener listener = buttonListener(alert, fields[i]);
                Button button = alert.getButton(buttons[i]);
                int which = buttons[i];
                if (listener != null && button != null) {
                    button.setOnClickListener(v -> listener.onClick(alert, which));
                }
            }
        });
    }

    // The platform keeps each button's listener in a Message of the dialog's AlertController.
    private static DialogInterface.OnClickListener buttonListener(AlertDialog dialog, String name) {
        try {
            Field alertField = AlertDialog.class.getDeclaredField("mAlert");
            alertField.setAccessible(true);
            Object controller = alertField.get(dialog);
            Field msgField = controller.getClass().getDeclaredField(name);
            msgField.setAccessible(true);
            Message msg = (Message) msgField.get(controller);
            return msg == null ? null : (DialogInterface.OnClickListener) msg.obj;
        } catch (ReflectiveOperationException e) {
            LogUtil.e("DialogUtils", "cancelAutoDismiss: " + e);
            return null;
        }
    }
}
