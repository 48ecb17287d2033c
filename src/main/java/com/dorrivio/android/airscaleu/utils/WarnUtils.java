package com.dorrivio.android.airscaleu.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class WarnUtils {

    /**
     * Shows the message with an OK button; listener (may be null) gets the OK click.
     */
    public static void AlertDialog(Context context, String message, boolean cancelable, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
